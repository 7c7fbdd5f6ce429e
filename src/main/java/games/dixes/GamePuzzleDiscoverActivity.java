/*
 * Loads a puzzle through NetworkCallTask, which fills jDixes and jPuzzle, caches figure and effect
 * bitmaps, starts GamePuzzleDiscoverService and registers the broadcast receiver. Its
 * onPostExecute then sets size, draws the cubes with createDixe in back-to-front order and builds
 * the border cells with showResponse. Answers and bonuses go out through ResponseCallTask (cell
 * taps), NdefReaderTask (scanned tags) and BonusCallTask (bonus icon taps). Their onPostExecute
 * methods and the receiver change alDixes and clPuzzle's children together, because insertion
 * indexes for new views are counted from alDixes. DataHolder.working is shared by those three
 * tasks, so a new answer or bonus is refused while one is pending, and bonus flags set on one path
 * change how later updates draw cubes.
 */
package games.dixes;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

/**
 * Single-player puzzle screen. Dixes arrive through local broadcasts and are drawn in a zoomable,
 * pannable layout in back-to-front order. Above level 200, the opponent's puzzle and bonuses are
 * mirrored in a small second layout. Win, loss and timeout statuses end the game and hide the
 * controls.
 *
 * Shows three sets of 30 clickable cells around the puzzle border; only one set is visible at a
 * time. In each set, slot 0 is the toggle symbol that switches sets, and slots 1..29 are response
 * cells that submit a "proposed" value through ResponseCallTask.
 *
 * Screen that lays out a puzzle from jPuzzle, matching each cube to a jDixes entry by id, then
 * reads NFC tag ids and sends each one to the server as a proposed answer.
 */
public class GamePuzzleDiscoverActivity extends ParentActivity {
    /**
     * Compared with the type of an NDEF_DISCOVERED intent in handleIntent. A tag whose NDEF intent
     * has any other MIME type is only logged and never sent to the server.
     */
    private static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Index n gives the uppercase hex digit for the value n (0 to 15), so the byte 0x3F becomes
     * '3' from index 3 and 'F' from index 15.
     *
     * Uppercase hex digits indexed by nibble value 0 to 15; bytesToHex relies on this order.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * These four arrays are static, so they are shared by every instance of this activity and keep
     * their contents when the activity is recreated. They stay null until something assigns them.
     *
     * Must be set before showResponse. It holds drawable ids, and indices 0..8 are read.
     */
    public static int[] iSymboles = null;
    /**
     * Filled in onCreate with ten drawable ids, in the same symbol order as iSymboles. createDixe
     * reads index value minus one for symbol values 1 to 9 and picks the pre-drawn art for the
     * first face, the front face or the top face from these three arrays, so symbol 4 on the front
     * face draws iSymbolesFront[3].
     */
    public static int[] iSymbolesFirst = null;
    public static int[] iSymbolesFront = null;
    public static int[] iSymbolesUp = null;
    /**
     * This flag is static and boxed, so it is shared across instances. It starts false, never
     * null.
     *
     * Static, so the music setting is shared by every instance.
     *
     * Static, so the music setting is shared by every instance of this activity.
     *
     * This is static, so it is shared by every instance and outlives this activity.
     *
     * Static, so the setting is shared by every instance of this screen.
     */
    public static Boolean bMusic = false;
    /**
     * Cube unit in pixels, set in NetworkCallTask.onPostExecute to 13% of rootContainer's width,
     * so a 1080-pixel-wide container gives 140. Every placement formula in createDixe, fall,
     * changeReflects and the blink marker multiplies by it, so anything placed before that
     * assignment is computed with size 0.
     */
    private int size;
    /**
     * Taken from the launching intent and sent as the key parameter of each server request; it is
     * also handed to GamePuzzleDiscoverService as an extra.
     */
    private String gameKey;
    /**
     * Raw "level" extra. onCreate parses it into level with Integer.parseInt, which throws on a
     * non-numeric value, so the launching intent must carry digits here.
     */
    private String sLevel;
    /**
     * Passed back to GameInitPuzzleActivity by onBackPressed, so Back returns to the setup screen
     * of this same game.
     */
    private String gameId;
    /**
     * Loaded from the puzzle only when level is 4 or more, and shown in a dialog by the info
     * button, which onCreate makes visible from level 4 on.
     */
    private String description;
    /**
     * Square of 10 × size used for each cube view. createDixe scales the view to 0.1 about its
     * centre, so a cube appears about size pixels wide while its bitmap is painted at ten times
     * that resolution.
     */
    private ConstraintLayout.LayoutParams layoutParams410;
    /**
     * Square of size pixels shared by the three reflect views and ivBlink; it is built together
     * with the other params once size is known.
     */
    private ConstraintLayout.LayoutParams layoutParams41;
    /**
     * One-size square used for the mini figure view.
     */
    private ConstraintLayout.LayoutParams layoutParams5;
    /**
     * Shows the cube count. ResponseCallTask, NdefReaderTask and addDixe count entries whose depth
     * is not 0, so temporary falling copies are left out, while BonusCallTask shows the full list
     * size.
     */
    private TextView tvNumberDixes;
    private TextView tvAlert;
    private TextView tvSymboles;
    private TextView tvFigures;
    private TextView tvMenu;
    private TextView tvDescription;
    /**
     * Shows minX minus 1 after each correct answer.
     */
    private TextView tvNumber;
    /**
     * Catalogue from the "dixes" array of /get-puzzle. Each entry carries id, symb1 to symb5,
     * figure and figure_image. The position of an entry in this array is the numDixe argument of
     * createDixe, and placed cubes are matched to their entry by id.
     */
    private JSONArray jDixes = null;
    /**
     * Placement list from the "puzzle" array: one object per cube with x, y, z, id, first, second
     * and up. NetworkCallTask.onPostExecute writes maxFront and maxUp into these objects.
     */
    private JSONArray jPuzzle = null;
    /**
     * One PuzzleDixe per cube view in clPuzzle, plus a temporary front copy with depth 0 while a
     * fall animation runs; fall removes that copy when it ends. Draw indexes for new views are
     * counted from this list, so removing a view from clPuzzle without its entry, or the reverse,
     * shifts the depth of later insertions.
     */
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<PuzzleDixe>();
    /**
     * All three bonus slots start at -1 before anything assigns them.
     *
     * A bonus slot holding -1 is empty.
     */
    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;
    /**
     * Blinking cube shown at the current column while the opponent's 401 effect runs. It is
     * created in NetworkCallTask.onPostExecute; each correct answer removes it and adds it again
     * at the new column's depth, so it stays in draw order.
     */
    private ImageView ivBlink;
    /**
     * blinkAnimation drives ivBlink and blinkAnimation2 the four alert borders. Both fade from
     * opaque to transparent in 1000 ms and reverse forever, a full blink taking 2 seconds;
     * separate objects let ivBlink's blink be cancelled without stopping the borders.
     */
    private Animation blinkAnimation,blinkAnimation2;

    /**
     * Kept as fields so changeReflects can detach their listeners and cancel the previous cycle
     * before building a new one; the old sets would otherwise keep starting each other.
     */
    private AnimationSet as1,as2,as3;

    private AlertDialog alertSymboles = null;
    private AlertDialog alertFigures = null;
    private ImageView ivSymb1 = null;
    private ImageView ivSymb2 = null;
    private ImageView ivSymb3 = null;
    private ImageView ivSymb4 = null;
    private ImageView ivSymb5 = null;
    private ImageView ivSymb6 = null;
    private ImageView ivSymb7 = null;
    private ImageView ivSymb8 = null;
    private ImageView ivSymb9 = null;
    private ImageView ivSymboles;
    /**
     * The old-star views are the empty frames shown at game end; the new-star views are the filled
     * stars laid over them, shown at once for stars already held and popped in for stars just
     * earned.
     */
    private ImageView ivOldStar1 = null;
    private ImageView ivOldStar2 = null;
    private ImageView ivOldStar3 = null;
    private ImageView ivNewStar1 = null;
    private ImageView ivNewStar2 = null;
    private ImageView ivNewStar3 = null;
    private ImageView ivFigures;
    private ImageView ivInfo;
    private ImageView ivMenu;

    /**
     * Switched to warning images when the count of placed cubes reaches jDixes.length() − 1 or 29,
     * and to transparent otherwise.
     */
    private ImageView ivAlertUp = null;
    private ImageView ivAlertBottom = null;
    private ImageView ivAlertLeft = null;
    private ImageView ivAlertRight = null;
    /**
     * Combo feedback: setGoods shows one to three good marks and a wrong answer shows ivBad1; each
     * jumps to full size and then shrinks away over 10 seconds.
     */
    private ImageView ivGood1,ivGood2,ivGood3;
    /**
     * ivBonus1 to ivBonus3 are the player's bonus slots, paired with the bonus1 to bonus3 codes
     * and cdtView1 to cdtView3.
     */
    private ImageView ivBad1,ivBonus1,ivBonus2,ivBonus3;
    /**
     * Icons of up to three opponent bonuses, filled from "other_bonus" in broadcast messages.
     */
    private ImageView ivOtherBonus1,ivOtherBonus2,ivOtherBonus3;


    /**
     * Countdown shown next to a bonus slot while its timed effect runs.
     */
    private CountDownTimerView cdtView1, cdtView2, cdtView3;
    private Chronometer simpleChronometer;

    /**
     * Three light-sweep views laid over the current cube. changeReflects replaces these fields
     * with new instances, so callers remove the old views from clPuzzle before calling it and add
     * the new ones afterwards.
     */
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    float mScaleFactor = 1.0f;
    /**
     * Last raw touch position. Each ACTION_MOVE scrolls clPuzzle by the distance from it and then
     * stores the new position.
     */
    private float currentX;
    private float currentY;
    /**
     * Set to 50% and 47.5% of rootContainer's size when the puzzle loads; the pinch listener only
     * logs them.
     */
    private float startFocusX;
    private float startFocusY;

    /**
     * Shows the figure of the cube at the current column. It is created when cube (1,1,1) is laid
     * out, filled by ImageCallTask, and made visible by bonus 303.
     */
    private ImageView ivMiniFigure = null;
    private ImageView ivDisconnected = null;
    /**
     * Text for the error dialog: the generic message, replaced when the exception message is
     * exactly "network" or "google".
     */
    private String network_msg = null;
    /**
     * Looping background music, created after loading only when bMusic is set; onDestroy releases
     * it.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Set when a second finger touches and cleared on the last finger's ACTION_UP, so one-finger
     * panning stays off for the whole pinch gesture.
     */
    Boolean scaling = false;
    /**
     * Effect icons read from the puzzle_effects directory, keyed by bare file name. Lookups use
     * 15000000 plus the effect code as a string, so effect 202 is looked up as "15000202"; a
     * missing file gives a null bitmap and the icon shows nothing.
     */
    private HashMap<String,Bitmap> hmEffects = new HashMap<>();

    /**
     * Local bonus flags. Each is set when its effect starts and cleared when it ends, and other
     * paths read them to dim, shrink, keep or reposition what they draw afterwards.
     */
    private boolean bonus104 = false;
    private boolean bonus202 = false;
    private boolean bonus204 = false;
    private boolean bonus302 = false;
    private boolean bonus304 = false;
    private boolean bonus305 = false;
    private boolean bonus401 = false;
    private boolean bonus600 = false;
    /**
     * Set while the opponent's 504 effect lasts; setBonus's click handler ignores taps on bonus
     * icons while it is true.
     */
    private boolean otherbonus504 = false;
    /**
     * Light image shared by the reflect views, decoded once in onCreate.
     */
    private Bitmap bReflect;
    /**
     * Alpha 150 of 255, so symbols painted onto cube bitmaps in createDixe are about 59% opaque.
     */
    private Paint alphaPaint;
    /**
     * Source of the random start delays, below 6000 ms, that changeReflects gives each reflect
     * set.
     */
    Random rand = new Random();
    /**
     * text_ok and text_ko are shown at game end or after a wrong answer below level 8; they become
     * empty strings when the puzzle lacks them.
     */
    private  String text,text_ok,text_ko;

    /**
     * Both arrays have 90 slots (indexes 0 to 89). View slots start null, and id slots start at 0
     * until they are filled.
     *
     * Fixed at 90 response views.
     *
     * Three sets of 30 views: 0..29, 30..59 and 60..89. Slots 0, 30 and 60 are the set toggles.
     */
    private ImageView[] ivResponse = new ImageView[90];
    /**
     * Figure id shown by each cell, or 0 for a symbol cell. Bonus 104 compares these ids with the
     * figures listed in jDixes and hides cells whose figure is absent from the puzzle.
     */
    private int[] idResponse = new int[90];

    /**
     * Figure bitmaps keyed by "3000001" to "3000020" and "3000101" to "3000120", read from the
     * figures_skills directory while loading. An id with no readable file maps to null, and its
     * cell shows no image.
     */
    private HashMap<String,Bitmap> hmFigures = new HashMap<>();

    /**
     * Numeric level from the intent. It selects visible controls (info button and chronometer
     * above 3, opponent mirror from 200, wrong-answer text below 8) and is sent with every
     * request.
     */
    private int level;

    /**
     * Null when the device has no NFC, so each dispatch call checks it first.
     */
    private NfcAdapter mNfcAdapter;

    /**
     * Parent of the 90 border cells and the mini figure; showResponse places cells from its width
     * and height.
     */
    ConstraintLayout rootContainer;

    /**
     * Base cube bitmaps, never painted on: createDixe copies mbCubes for normal cubes and mbCubes2
     * for "bonus" cubes, then draws the symbols on the copy.
     */
    private Bitmap mbCubes, mbCubes2;

    /**
     * Grid step of the border cells: one eighth of clPuzzle's width and one ninth of its height,
     * recomputed each time showResponse runs.
     */
    private int iBorderWidth, iBorderHeight;
    /**
     * Zoomable board holding the cubes, reflects and blink marker. Child order is draw order, so a
     * view added at index n is drawn behind every child after it; the depth counts throughout this
     * class exist to choose that n.
     */
    ZoomableConstraintLayout clPuzzle;
    /**
     * Mirror of the opponent's board, rebuilt from each broadcast whose status contains "puzzle".
     */
    ConstraintLayout clOtherPuzzle;

    /**
     * Set in NetworkCallTask.doInBackground just before the service starts; it stays null if
     * loading is cancelled first.
     */
    private Intent serviceIntent;

    /**
     * Handle of the loading task, cancelled in onDestroy.
     */
    private AsyncTask networkCall = null;

    /**
     * Registered with LocalBroadcastManager for "REQUEST_PROCESSED" once loading ends, and
     * unregistered on win, loss, timeout or destroy.
     */
    BroadcastReceiver receiver;

    /**
     * Shown by a request task's onPreExecute when no request is pending and hidden when an answer
     * is handled.
     */
    private ProgressBar pbGlobal;

    /**
     * Binds views, sets up pan and pinch on clPuzzle, reads level and keys from the intent,
     * creates the broadcast receiver, handles a launching NFC intent, wires the buttons and starts
     * NetworkCallTask. The receiver is only created here; NetworkCallTask registers it after the
     * service starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puzzle_discover);
        // Keeps the display on during play, since answers can come from scanned tags with no
        // screen touch for a long time.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        rootContainer = findViewById(R.id.rootContainer);
        clPuzzle = findViewById(R.id.clPuzzle);
        clOtherPuzzle = findViewById(R.id.clOtherPuzzle);
        ivAlertBottom = findViewById(R.id.alert_bottom);
        // Hardware layers let the endless alpha blink be composed without redrawing the images
        // each frame.
        ivAlertBottom.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivAlertUp = findViewById(R.id.alert_up);
        ivAlertUp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivAlertRight = findViewById(R.id.alert_right);
        ivAlertRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivAlertLeft = findViewById(R.id.alert_left);
        ivAlertLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        blinkAnimation2 = new AlphaAnimation(1, 0);
        blinkAnimation2.setDuration(1000);
        blinkAnimation2.setInterpolator(new LinearInterpolator());
        blinkAnimation2.setRepeatCount(Animation.INFINITE);
        blinkAnimation2.setRepeatMode(Animation.REVERSE);

        // setAnimation attaches the animation without an explicit start, so the blink plays once
        // the views are drawn; sharing one object keeps the four borders in step.
        ivAlertBottom.setAnimation(blinkAnimation2);
        ivAlertUp.setAnimation(blinkAnimation2);
        ivAlertLeft.setAnimation(blinkAnimation2);
        ivAlertRight.setAnimation(blinkAnimation2);

        // Each touch event first goes to the scale detector, which calls OnPinchListener; the
        // switch below handles panning from the same events.
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new OnPinchListener());
        clPuzzle.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                scaleGestureDetector.onTouchEvent(event);

                // The masked action drops the pointer index, so a second finger reports
                // ACTION_POINTER_DOWN rather than a code combined with its index.
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        currentX = event.getRawX();
                        currentY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: the finger moves from raw x 300 to 340, so dx = 300 − 340 = −40
                        // is passed to clPuzzle.scroll, and currentX becomes 340 for the next
                        // move.
                        if (!scaling) {
                            float x = event.getRawX();
                            float y = event.getRawY();
                            float dx = currentX - x;
                            float dy = currentY - y;
                            clPuzzle.scroll(dx, dy);
                            currentX = x;
                            currentY = y;
                        }
                        break;
                    // Only second and later fingers produce this action, so a pinch turns panning
                    // off until ACTION_UP.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        scaling = true;
                        break;
                    // Storing the lift point keeps the next move from jumping by the distance
                    // travelled since the last stored position.
                    case MotionEvent.ACTION_UP:
                        Log.d("Puzzle", "ACTION_UP : pointer : " + event.getPointerCount());
                        currentX = (int) event.getRawX();
                        currentY = (int) event.getRawY();
                        scaling = false;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.d("Puzzle", "ACTION_POINTER_UP : pointer : " + event.getPointerCount());
                        break;
                }
                // Returning true keeps this listener receiving the rest of the gesture.
                return true;
            }
        });

        pbGlobal = findViewById(R.id.global_progressbar);
        tvNumber = findViewById(R.id.textView_Number);
        tvNumber.setTypeface(font_quicksand);
        tvNumberDixes = findViewById(R.id.textView_NumberDixes);
        tvNumberDixes.setTypeface(font_quicksand);
        cdtView1 = findViewById(R.id.timer1);
        cdtView2 = findViewById(R.id.timer2);
        cdtView3 = findViewById(R.id.timer3);

        // The launching intent must carry "level" as a numeric string along with "gameKey" and
        // "gameId".
        Bundle extras = getIntent().getExtras();
        sLevel = extras.getString("level");
        level = Integer.parseInt(sLevel);
        gameKey = extras.getString("gameKey");
        gameId = extras.getString("gameId");

        ivInfo = findViewById(R.id.button_info);
        // The description the info button shows is only loaded from level 4, matching this test.
        if (level > 3) {
            ivInfo.setVisibility(View.VISIBLE);
        }

        // Below level 200 the opponent mirror stays hidden; a broadcast still redraws its
        // contents.
        if (level < 200) {
            clOtherPuzzle.setVisibility(View.INVISIBLE);
        }

        ivGood1 = findViewById(R.id.imageView_good1);
        ivGood1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivGood2 = findViewById(R.id.imageView_good2);
        ivGood2.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivGood3 = findViewById(R.id.imageView_good3);
        ivGood3.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivBad1 = findViewById(R.id.imageView_bad1);
        ivBad1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivBonus1 = findViewById(R.id.imageView_bonus1);
        ivBonus2 = findViewById(R.id.imageView_bonus2);
        ivBonus3 = findViewById(R.id.imageView_bonus3);
        ivOtherBonus1 = findViewById(R.id.imageView_other_bonus1);
        ivOtherBonus2 = findViewById(R.id.imageView_other_bonus2);
        ivOtherBonus3 = findViewById(R.id.imageView_other_bonus3);

        ivNewStar1 = findViewById(R.id.imageView_newStar1);
        ivNewStar2 = findViewById(R.id.imageView_newStar2);
        ivNewStar3 = findViewById(R.id.imageView_newStar3);
        ivOldStar1 = findViewById(R.id.imageView_oldStar1);
        ivOldStar2 = findViewById(R.id.imageView_oldStar2);
        ivOldStar3 = findViewById(R.id.imageView_oldStar3);

        // Same settings as blinkAnimation2 but a separate object, so ivBlink's blink can be
        // cancelled alone.
        blinkAnimation = new AlphaAnimation(1, 0);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        alphaPaint = new Paint();
        alphaPaint.setAlpha(150);

        // Decoded once; createDixe copies mbCubes and mbCubes2 so these originals stay unpainted,
        // and onDestroy recycles only the per-cube copies.
        bReflect = BitmapFactory.decodeResource(this.getResources(), R.drawable.reflet4);
        mbCubes = BitmapFactory.decodeResource(this.getResources(), R.drawable.minigames_cubes);
        mbCubes2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.minigames_cubes2);

        // Their layout params are set in NetworkCallTask.onPostExecute, once size is known.
        reflect1 = new ImageView(this);
        reflect1.setImageBitmap(bReflect);
        reflect1.setScaleType(ImageView.ScaleType.FIT_START);
        reflect1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        reflect2 = new ImageView(this);
        reflect2.setImageBitmap(bReflect);
        reflect2.setScaleType(ImageView.ScaleType.FIT_START);
        reflect2.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        reflect3 = new ImageView(this);
        reflect3.setImageBitmap(bReflect);
        reflect3.setScaleType(ImageView.ScaleType.FIT_START);
        reflect3.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Cleared on entry so a request flag left set by another screen does not block the first
        // answer here.
        DataHolder.working = false;
        simpleChronometer = findViewById(R.id.simpleChronometer);
        simpleChronometer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Levels 1 to 3 hide the chronometer, though it is still started after loading.
        if (level == 1 || level == 2 || level == 3) {
            simpleChronometer.setVisibility(View.INVISIBLE);
        }

        // Handles statuses pushed by GamePuzzleDiscoverService through local broadcasts, on the
        // main thread. "STATUS" names the event and "MSG" holds its JSON. A status ending in
        // "+puzzle" redraws the mirror first and is then handled like the same status without the
        // suffix. Any exception is logged and the rest of that broadcast is skipped.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String state = intent.getStringExtra("STATUS");
                    if (state == null) {
                        return;
                    }

                    // a status containing "puzzle" also carries the other player's puzzle; the status itself is handled below
                    if(state.contains("puzzle")) {
                        Log.d("GamePuzzleDiscover", "update other puzzle : " + state);
                        clOtherPuzzle.removeAllViews();
                        String txtMsg = intent.getStringExtra("MSG");
                        // "other_puzzle" is a cube list with x, y and z; "other_bonus" is an array
                        // of effect codes.
                        JSONObject jsonMsg = new JSONObject(txtMsg);
                        JSONArray jOtherPuzzle = jsonMsg.getJSONArray("other_puzzle");

                        JSONArray jOtherBonus = jsonMsg.getJSONArray("other_bonus");

                        // trouver les limites
                        int iTrueMaxy, iTrueMaxz, iTrueMaxx;
                        // Starting at 0, an empty list leaves all maxima at 0 and the drawing
                        // loops below run no iterations.
                        iTrueMaxy = 0;
                        iTrueMaxz = 0;
                        iTrueMaxx = 0;
                        for(int i=0; i<jOtherPuzzle.length(); i++) {
                            if(iTrueMaxx < jOtherPuzzle.getJSONObject(i).getInt("x"))
                                iTrueMaxx = jOtherPuzzle.getJSONObject(i).getInt("x");
                            if(iTrueMaxy < jOtherPuzzle.getJSONObject(i).getInt("y"))
                                iTrueMaxy = jOtherPuzzle.getJSONObject(i).getInt("y");
                            if(iTrueMaxz < jOtherPuzzle.getJSONObject(i).getInt("z"))
                                iTrueMaxz = jOtherPuzzle.getJSONObject(i).getInt("z");
                        }

                        // Each mirror cube is 14% of the mirror's width and height; margeGauche,
                        // 6.5% of its width, is the unit of the position formulas.
                        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                                (int)(0.14f * (float) clOtherPuzzle.getWidth()),
                                (int)(0.14f * (float) clOtherPuzzle.getHeight()));
                        int margeGauche = (int) (0.065f * (float) clOtherPuzzle.getWidth());

                        // z rises, y rises and x falls, so farther columns are added first and
                        // nearer cubes are drawn over them.
                        for(int z=1; z<=iTrueMaxz; z++) {
                            for (int y = 1; y<=iTrueMaxy; y++) {
                                for (int x=iTrueMaxx; x>=1; x--) {
                                    for(int i=0; i<jOtherPuzzle.length(); i++) {
                                        if (jOtherPuzzle.getJSONObject(i).getInt("x") == x && jOtherPuzzle.getJSONObject(i).getInt("y") == y && jOtherPuzzle.getJSONObject(i).getInt("z") == z) {
                                            ImageView newBulle = new ImageView(GamePuzzleDiscoverActivity.this);
                                            newBulle.setScaleType(ImageView.ScaleType.FIT_START);
                                            newBulle.setLayoutParams(params);
                                            newBulle.setImageBitmap(mbCubes);
                                            // Higher x moves a cube left by 0.52 units and up by
                                            // 0.28, higher z left by 0.495 and down by 0.26,
                                            // higher y up by 0.655. Example x=1, y=1, z=1: X = m ×
                                            // (12 − 1.04 − 0.495) = 10.465 m and Y = m × (0.2 −
                                            // 0.56 + 3.275 + 0.26) = 3.175 m.
                                            newBulle.setX((margeGauche) * (float)(12-(0.52*(x+1))-(0.495*z)));
                                            newBulle.setY((margeGauche) * (float)(0.2-(0.28*(x+1))+(0.655*(6-y))+(0.26*z)));
                                            clOtherPuzzle.addView(newBulle, clOtherPuzzle.getChildCount());
                                        }
                                    }
                                }
                            }
                        }

                        // All three icons are hidden first, so a message listing fewer bonuses
                        // clears the slots it no longer names.
                        Log.d("GamePuzzleVersus", "jOtherBonus : " + jOtherBonus.length());
                        ivOtherBonus1.setVisibility(View.INVISIBLE);
                        ivOtherBonus2.setVisibility(View.INVISIBLE);
                        ivOtherBonus3.setVisibility(View.INVISIBLE);

                        // Only the first three codes are shown; any further codes are skipped.
                        for(int i=0; i<jOtherBonus.length(); i++) {
                            int index = jOtherBonus.getInt(i);
                            // Example: code 401 becomes 15000401, looked up as "15000401" in
                            // hmEffects.
                            index += 15000000;
                            if(i == 0) {
                                Log.d("GamePuzzleVersus", "jOtherBonus 1 : " + index);
                                ivOtherBonus1.setImageBitmap(hmEffects.get(String.valueOf(index)));
                                ivOtherBonus1.setVisibility(View.VISIBLE);
                            } else if(i == 1) {
                                ivOtherBonus2.setImageBitmap(hmEffects.get(String.valueOf(index)));
                                ivOtherBonus2.setVisibility(View.VISIBLE);
                            } else if(i == 2) {
                                ivOtherBonus3.setImageBitmap(hmEffects.get(String.valueOf(index)));
                                ivOtherBonus3.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Win pushed by the server: receiver and service are stopped so no further
                    // statuses arrive, music stops, a one-shot sound plays, the answer controls
                    // are hidden and the final time and stars are shown.
                    if (state.equals("win")) { // gagné !
                        pbGlobal.setVisibility(View.INVISIBLE);

                        LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);
                        stopService(serviceIntent);

                        if (bMusic) {
                            if (mPlayer != null && mPlayer.isPlaying())
                                mPlayer.stop();
                        }
                        // One-shot player: prepared asynchronously, started when ready and
                        // released on completion, so no field has to keep it.
                        MediaPlayer mp = new MediaPlayer();
                        mp.setAudioStreamType(AudioManager.STREAM_RING);
                        mp.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558419"));
                        mp.prepareAsync();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });

                        tvDescription.setText(text_ok);

                        ivMenu.setVisibility(View.VISIBLE);
                        tvMenu.setVisibility(View.VISIBLE);
                        tvSymboles.setVisibility(View.INVISIBLE);
                        ivSymboles.setVisibility(View.INVISIBLE);
                        tvFigures.setVisibility(View.INVISIBLE);
                        ivFigures.setVisibility(View.INVISIBLE);
                        ivMiniFigure.setVisibility(View.INVISIBLE);

                        // Slots 0 to 89 are filled by showResponse after loading, so this loop
                        // needs the puzzle to have loaded.
                        for (int i = 0; i < 90; i++) {
                            ivResponse[i].setVisibility(View.INVISIBLE);
                        }
                        ivBonus1.setVisibility(View.INVISIBLE);
                        ivBonus2.setVisibility(View.INVISIBLE);
                        ivBonus3.setVisibility(View.INVISIBLE);

                        ivAlertBottom.setImageResource(android.R.color.transparent);
                        ivAlertUp.setImageResource(android.R.color.transparent);
                        ivAlertRight.setImageResource(android.R.color.transparent);
                        ivAlertLeft.setImageResource(android.R.color.transparent);

                        cdtView1.setVisibility(View.INVISIBLE);
                        cdtView2.setVisibility(View.INVISIBLE);
                        cdtView3.setVisibility(View.INVISIBLE);
                        if (ivOtherBonus1 != null) {
                            ivOtherBonus1.setVisibility(View.INVISIBLE);
                        }
                        if (ivOtherBonus2 != null) {
                            ivOtherBonus2.setVisibility(View.INVISIBLE);
                        }
                        if (ivOtherBonus3 != null) {
                            ivOtherBonus3.setVisibility(View.INVISIBLE);
                        }

                        String txtMsg = intent.getStringExtra("MSG");
                        JSONObject jsonMsg = new JSONObject(txtMsg);
                        // "time" is in seconds: 125 gives minutes "02" and seconds 5, shown as
                        // "02:05". The chronometer is stopped first so it does not overwrite the
                        // text.
                        String minutes = String.format("%02d", jsonMsg.getInt("time") / 60);
                        int seconds = jsonMsg.getInt("time") % 60;
                        simpleChronometer.stop();
                        simpleChronometer.setText(minutes + ":" + String.format("%02d", seconds));

                        // Stars held before this game are shown filled at once; newly earned ones
                        // pop in below.
                        int oldStars = jsonMsg.getInt("oldStars");
                        ivOldStar1.setVisibility(View.VISIBLE);
                        ivOldStar2.setVisibility(View.VISIBLE);
                        ivOldStar3.setVisibility(View.VISIBLE);
                        if (oldStars >= 1) {
                            ivNewStar1.setVisibility(View.VISIBLE);
                        }
                        if (oldStars >= 2) {
                            ivNewStar2.setVisibility(View.VISIBLE);
                        }
                        if (oldStars == 3) {
                            ivNewStar3.setVisibility(View.VISIBLE);
                        }

                        int newStars = jsonMsg.getInt("newStars");
                        // Example oldStars 1, newStars 3: star 1 is already shown, this test
                        // fails, and stars 2 and 3 jump to scale 4 in 1 ms, then become visible
                        // and shrink to 1 over 2 seconds.
                        if ((oldStars == 0) && (newStars >= 1)) {
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivNewStar1.setVisibility(View.VISIBLE);
                                    ivNewStar1.animate().setDuration(2000).scaleX(1f).scaleY(1f).start();
                                }
                            };
                            ivNewStar1.animate().setDuration(1).scaleX(4f).scaleY(4f).withEndAction(endAction).start();
                        }
                        if ((oldStars <= 1) && (newStars >= 2)) {
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivNewStar2.setVisibility(View.VISIBLE);
                                    ivNewStar2.animate().setDuration(2000).scaleX(1f).scaleY(1f).start();
                                }
                            };
                            ivNewStar2.animate().setDuration(1).scaleX(4f).scaleY(4f).withEndAction(endAction).start();
                        }
                        if ((oldStars <= 2) && (newStars == 3)) {
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivNewStar3.setVisibility(View.VISIBLE);
                                    ivNewStar3.animate().setDuration(2000).scaleX(1f).scaleY(1f).start();
                                }
                            };
                            ivNewStar3.animate().setDuration(1).scaleX(4f).scaleY(4f).withEndAction(endAction).start();
                        }

                        // Dims every cube to 40% as the finished-board look.
                        Iterator<PuzzleDixe> iterator = alDixes.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().image.setAlpha(0.4f);
                        }
                    } else if (state.equals("lost")) { // perdu !
                        pbGlobal.setVisibility(View.INVISIBLE);

                        LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);
                        stopService(serviceIntent);

                        if (bMusic) {
                            if (mPlayer != null && mPlayer.isPlaying())
                                mPlayer.stop();
                        }
                        MediaPlayer mp = new MediaPlayer();
                        mp.setAudioStreamType(AudioManager.STREAM_RING);
                        mp.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558407"));
                        mp.prepareAsync();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });

                        tvDescription.setText(text_ko);

                        ivMenu.setVisibility(View.VISIBLE);
                        tvMenu.setVisibility(View.VISIBLE);
                        tvSymboles.setVisibility(View.INVISIBLE);
                        ivSymboles.setVisibility(View.INVISIBLE);
                        tvFigures.setVisibility(View.INVISIBLE);
                        ivFigures.setVisibility(View.INVISIBLE);
                        ivMiniFigure.setVisibility(View.INVISIBLE);

                        for (int i = 0; i < 90; i++) {
                            ivResponse[i].setVisibility(View.INVISIBLE);
                        }
                        ivBonus1.setVisibility(View.INVISIBLE);
                        ivBonus2.setVisibility(View.INVISIBLE);
                        ivBonus3.setVisibility(View.INVISIBLE);
                        cdtView1.setVisibility(View.INVISIBLE);
                        cdtView2.setVisibility(View.INVISIBLE);
                        cdtView3.setVisibility(View.INVISIBLE);
                        if (ivOtherBonus1 != null) {
                            ivOtherBonus1.setVisibility(View.INVISIBLE);
                        }
                        if (ivOtherBonus2 != null) {
                            ivOtherBonus2.setVisibility(View.INVISIBLE);
                        }
                        if (ivOtherBonus3 != null) {
                            ivOtherBonus3.setVisibility(View.INVISIBLE);
                        }

                        String txtMsg = intent.getStringExtra("MSG");
                        JSONObject jsonMsg = new JSONObject(txtMsg);
                        String minutes = String.format("%02d", jsonMsg.getInt("time") / 60);
                        int seconds = jsonMsg.getInt("time") % 60;

                        ivAlertBottom.setImageResource(android.R.color.transparent);
                        ivAlertUp.setImageResource(android.R.color.transparent);
                        ivAlertRight.setImageResource(android.R.color.transparent);
                        ivAlertLeft.setImageResource(android.R.color.transparent);

                        simpleChronometer.stop();
                        simpleChronometer.setText(minutes + ":" + String.format("%02d", seconds));
                    } else if (state.equals("timeout")) {
                        pbGlobal.setVisibility(View.INVISIBLE);

                        if (bMusic) {
                            if (mPlayer != null && mPlayer.isPlaying())
                                mPlayer.stop();
                        }
                        ivMenu.setVisibility(View.VISIBLE);
                        tvMenu.setVisibility(View.VISIBLE);

                        LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);
                        stopService(serviceIntent);

                        tvDescription.setText(DataHolder.res.getString(R.string.msg_games_disconnected));

                        tvSymboles.setVisibility(View.INVISIBLE);
                        ivSymboles.setVisibility(View.INVISIBLE);
                        tvFigures.setVisibility(View.INVISIBLE);
                        ivFigures.setVisibility(View.INVISIBLE);
                        ivMiniFigure.setVisibility(View.INVISIBLE);

                        for (int i = 0; i < 90; i++) {
                            ivResponse[i].setVisibility(View.INVISIBLE);
                        }
                        ivBonus1.setVisibility(View.INVISIBLE);
                        ivBonus2.setVisibility(View.INVISIBLE);
                        ivBonus3.setVisibility(View.INVISIBLE);
                        cdtView1.setVisibility(View.INVISIBLE);
                        cdtView2.setVisibility(View.INVISIBLE);
                        cdtView3.setVisibility(View.INVISIBLE);
                        ivOtherBonus1.setVisibility(View.INVISIBLE);
                        ivOtherBonus2.setVisibility(View.INVISIBLE);
                        ivOtherBonus3.setVisibility(View.INVISIBLE);

                        ivAlertBottom.setImageResource(android.R.color.transparent);
                        ivAlertUp.setImageResource(android.R.color.transparent);
                        ivAlertRight.setImageResource(android.R.color.transparent);
                        ivAlertLeft.setImageResource(android.R.color.transparent);

                        simpleChronometer.stop();
                    } else if (state.equals("bonus") || state.equals("bonus+puzzle")) {
                        try {
                            String txtMsg = intent.getStringExtra("MSG");
                            JSONObject jsonMsg = new JSONObject(txtMsg);
                            int currentIndex;
                            int index = 0;
                            // Counts cubes that must stay behind the redrawn one: those in a
                            // higher column, those in the same column with lower z, and those with
                            // the same x and z but lower y. Example: message (x=2, y=2, z=1) with
                            // cubes (3,1,1) and (2,1,1) gives index 2.
                            Iterator<PuzzleDixe> iterator0 = alDixes.iterator();
                            while (iterator0.hasNext()) {
                                PuzzleDixe pDixe = iterator0.next();
                                currentIndex = index;
                                if ((jsonMsg.getInt("x") < pDixe.x) || ((jsonMsg.getInt("x") == pDixe.x) && (jsonMsg.getInt("z") > pDixe.z))) {
                                    currentIndex = index + 1;
                                } else if ((jsonMsg.getInt("x") == pDixe.x) && (jsonMsg.getInt("z") == pDixe.z) && (jsonMsg.getInt("y") > pDixe.y)) {
                                    currentIndex = index + 1;
                                }
                                index = currentIndex;
                            }

                            // Only the entry at exactly x, y, z is replaced; its old view leaves
                            // clPuzzle before the new one goes in at index.
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pDixe = iterator.next();
                                if ((jsonMsg.getInt("x") != pDixe.x) || (jsonMsg.getInt("y") != pDixe.y) || (jsonMsg.getInt("z") != pDixe.z)) {
                                    continue;
                                }
                                for (int i = 0; i < jDixes.length(); i++) {
                                    if (pDixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        ImageView ivDixe = createDixe("bonus", pDixe.first, pDixe.second, pDixe.up, i, pDixe.x, pDixe.y, pDixe.z);
                                        clPuzzle.removeView(pDixe.image);
                                        pDixe.image = ivDixe;
                                        clPuzzle.addView(ivDixe, index);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus401start") || state.equals("otherbonus401start+puzzle")) {
                        try {
                            String txtMsg = intent.getStringExtra("MSG");
                            JSONObject jsonMsg = new JSONObject(txtMsg);
                            int minX = jsonMsg.getInt("minX");
                            int currentIndex = 0;
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pDixe = iterator.next();
                                if (minX < pDixe.x) {
                                    currentIndex++;
                                }
                            }
                            currentIndex++;
                            float yPos = size * (float) (3.1 - 0.28 * minX + 0.655 * 5 + 0.26 * 1);
                            float xPos = size * (float) (6 - 0.52 * minX - 0.495 * 1);
                            ivBlink.setX(xPos);
                            ivBlink.setY(yPos);
                            ivBlink.startAnimation(blinkAnimation);
                            clPuzzle.addView(ivBlink, currentIndex);
                            bonus401 = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus401end") || state.equals("otherbonus401end+puzzle")) {
                        // Moving the marker off-screen and cancelling both the view's animation
                        // and the animation itself before removal keeps a pending frame from
                        // drawing it at its old place.
                        try {
                            ivBlink.setX(10000);
                            ivBlink.clearAnimation();
                            blinkAnimation.cancel();
                            blinkAnimation.reset();
                            clPuzzle.removeView(ivBlink);
                            bonus401 = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus504start") || state.equals("otherbonus504start+puzzle")) {
                        try {
                            otherbonus504 = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus504end") || state.equals("otherbonus504end+puzzle")) {
                        try {
                            otherbonus504 = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus403start") || state.equals("otherbonus403start+puzzle")) {
                        clOtherPuzzle.setVisibility(View.INVISIBLE);
                        ivOtherBonus1.setVisibility(View.INVISIBLE);
                        ivOtherBonus2.setVisibility(View.INVISIBLE);
                        ivOtherBonus3.setVisibility(View.INVISIBLE);
                    } else if (state.equals("otherbonus403end") || state.equals("otherbonus403end+puzzle")) {
                        clOtherPuzzle.setVisibility(View.VISIBLE);
                        ivOtherBonus1.setVisibility(View.VISIBLE);
                        ivOtherBonus2.setVisibility(View.VISIBLE);
                        ivOtherBonus3.setVisibility(View.VISIBLE);
                    } else if (state.equals("otherbonus600start") || state.equals("otherbonus600start+puzzle")) {
                        try {
                            String txtMsg = intent.getStringExtra("MSG");
                            JSONObject jsonMsg = new JSONObject(txtMsg);
                            int minX = jsonMsg.getInt("minX");
                            for (int i = 0; i < alDixes.size(); i++) {
                                if (alDixes.get(i).x > minX) {
                                    alDixes.get(i).image.setScaleX(0.01f);
                                    alDixes.get(i).image.setScaleY(0.01f);
                                }
                            }
                            bonus600 = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus600end") || state.equals("otherbonus600end+puzzle")) {
                        try {
                            String txtMsg = intent.getStringExtra("MSG");
                            JSONObject jsonMsg = new JSONObject(txtMsg);
                            int minX = jsonMsg.getInt("minX");
                            for (int i = 0; i < alDixes.size(); i++) {
                                if (alDixes.get(i).x > minX) {
                                    alDixes.get(i).image.setScaleX(0.1f);
                                    alDixes.get(i).image.setScaleY(0.1f);
                                }
                            }
                            bonus600 = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus602start") || state.equals("otherbonus602start+puzzle")) {
                        try {
                            showResponse(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus602end") || state.equals("otherbonus602end+puzzle")) {
                        try {
                            showResponse(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("otherbonus500") || state.equals("otherbonus500+puzzle")) {
                        try {
                            String txtMsg = intent.getStringExtra("MSG");
                            JSONObject jsonMsg = new JSONObject(txtMsg);
                            int index = jsonMsg.getInt("delEffect");
                            if (bonus1 == index) {
                                bonus1 = -1;
                                ivBonus1.setVisibility(View.INVISIBLE);
                            } else if (bonus2 == index) {
                                bonus2 = -1;
                                ivBonus2.setVisibility(View.INVISIBLE);
                            } else if (bonus3 == index) {
                                bonus3 = -1;
                                ivBonus3.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state.equals("bonus202end") || state.equals("bonus202end+puzzle")) {
                        try {
                            String txtMsg = intent.getStringExtra("MSG");
                            JSONObject jsonMsg = new JSONObject(txtMsg);
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pDixe = iterator.next();
                                if ((pDixe.x >= jsonMsg.getInt("minX")) && ((pDixe.y != 1) || (pDixe.z != 1))) {
                                    pDixe.image.setAlpha((float) 1);
                                }
                            }
                        } catch (Exception e) {
                            // the error is ignored
                        }
                    } else if (state.equals("bonus302end") || state.equals("bonus302end+puzzle")) {
                        try {
                            String txtMsg = intent.getStringExtra("MSG");
                            JSONObject jsonMsg = new JSONObject(txtMsg);
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pDixe = iterator.next();
                                if (pDixe.x == jsonMsg.getInt("minX")) {
                                    pDixe.image.setAlpha((float) 1);
                                }
                            }
                        } catch (Exception e) {
                            // the error is ignored
                        }
                    } else if (state.equals("addDixe") || state.equals("addDixe+puzzle")) {
                        String txtMsg = intent.getStringExtra("MSG");
                        JSONObject jsonMsg = new JSONObject(txtMsg);

                        JSONArray jDixesNew = new JSONArray();
                        for (int d = 0; d < jsonMsg.getJSONArray("dixes").length(); d++) {
                            JSONObject jDixe = jsonMsg.getJSONArray("dixes").getJSONObject(d);
                            boolean alreadyPlaced = false;
                            Iterator<PuzzleDixe> iterator2 = alDixes.iterator();
                            while (iterator2.hasNext()) {
                                PuzzleDixe pDixe = iterator2.next();
                                if ((pDixe.x == jDixe.getInt("x")) && (pDixe.y == jDixe.getInt("y")) && (pDixe.z == jDixe.getInt("z"))) {
                                    alreadyPlaced = true;
                                }
                            }
                            if (!alreadyPlaced) {
                                jDixesNew.put(jDixe);
                            }
                        }

                        // Counts new front cubes (y=1, z=1); fall receives this count minus the
                        // running index of each front cube.
                        int nbDixesFront = 0;
                        int nbDixes;
                        for (int i = 0; i < jDixesNew.length(); i++) {
                            JSONObject dixe = jDixesNew.getJSONObject(i);
                            if ((dixe.getInt("y") == 1) && (dixe.getInt("z") == 1)) {
                                nbDixesFront++;
                            }
                        }

                        // The key x×100 + y×10 + z sorts cubes by x, then y, then z, as long as y
                        // and z stay below 10; example (2,3,1) gives 231. Filling from the end
                        // means that of two entries with the same key, the earlier one in the
                        // array is kept.
                        Hashtable<Integer, JSONObject> htDixesFromPuzzle = new Hashtable<Integer, JSONObject>();
                        for (int i = jDixesNew.length() - 1; i >= 0; i--) {
                            JSONObject dixe = jDixesNew.getJSONObject(i);
                            htDixesFromPuzzle.put((dixe.getInt("x") * 100) + (dixe.getInt("y") * 10) + (dixe.getInt("z")), jDixesNew.getJSONObject(i));
                        }
                        List<Integer> listDixesFromPuzzle = Collections.list(htDixesFromPuzzle.keys());
                        Collections.sort(listDixesFromPuzzle);

                        Iterator<Integer> iterator4 = listDixesFromPuzzle.iterator();
                        int currentIndex0;
                        int iFrontDixe = 0;
                        nbDixes = 0;
                        while (iterator4.hasNext()) {
                            Integer index = iterator4.next();

                            // One short sound per added cube, each with its own player released on
                            // completion.
                            MediaPlayer mp = new MediaPlayer();
                            mp.setAudioStreamType(AudioManager.STREAM_RING);
                            mp.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558410"));
                            mp.prepareAsync();
                            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });

                            // jDixes is scanned for the catalogue entry with this id; the index i
                            // found is what createDixe needs to read its symbols.
                            JSONObject dixe = htDixesFromPuzzle.get(index);
                            String currentId = dixe.getString("id");
                            for (int i = 0; i < jDixes.length(); i++) {
                                if (currentId.equals(jDixes.getJSONObject(i).getString("id"))) {
                                    int dixeX = dixe.getInt("x");
                                    int dixeY = dixe.getInt("y");
                                    int dixeZ = dixe.getInt("z");
                                    nbDixes++;

                                    // Same depth rule as the bonus branch: the new view is
                                    // inserted after every cube farther back, so it is drawn over
                                    // them.
                                    currentIndex0 = 0;
                                    Iterator<PuzzleDixe> iterator0 = alDixes.iterator();
                                    while (iterator0.hasNext()) {
                                        PuzzleDixe pDixe = iterator0.next();
                                        if (dixeX < pDixe.x) {
                                            currentIndex0++;
                                        } else if ((dixeX == pDixe.x) && (dixeZ > pDixe.z)) {
                                            currentIndex0++;
                                        } else if ((dixeX == pDixe.x) && (dixeZ == pDixe.z) && (dixeY > pDixe.y)) {
                                            currentIndex0++;
                                        }
                                    }

                                    PuzzleDixe pDixe;
                                    // A front cube without bonus 304 gets two views: a "new" copy
                                    // lacking the first-face symbol, which falls, and the finished
                                    // view, kept hidden in place. fall shows the finished view
                                    // when the copy lands and then removes the copy, whose
                                    // PuzzleDixe has depth 0.
                                    if ((bonus304 == false) && (dixeY == 1) && (dixeZ == 1)) {
                                        ImageView ivDixeFront = createDixe("new", dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), i, dixeX, dixeY, dixeZ);
                                        ImageView ivDixe = createDixe("normal", dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), i, dixeX, dixeY, dixeZ);
                                        ivDixeFront.setVisibility(View.INVISIBLE);
                                        ivDixe.setVisibility(View.INVISIBLE);
                                        ivDixeFront.setX(0);
                                        ivDixeFront.setY(0);

                                        pDixe = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), ivDixe, dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), dixeX, dixeY, dixeZ, 1, jDixes.getJSONObject(i).getString("figure"), jDixes.getJSONObject(i).getString("figure_image"));
                                        PuzzleDixe pDixeFront = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), ivDixeFront, dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), dixeX, dixeY, dixeZ, 0, jDixes.getJSONObject(i).getString("figure"), jDixes.getJSONObject(i).getString("figure_image"));

                                        // Both go in at the same index, so the copy ends one
                                        // position later and is drawn over the finished view while
                                        // it falls.
                                        clPuzzle.addView(ivDixeFront, currentIndex0);
                                        clPuzzle.addView(ivDixe, currentIndex0);

                                        alDixes.add(pDixe);
                                        alDixes.add(pDixeFront);

                                        // Depth-0 copies are skipped so the count shows real cubes
                                        // only.
                                        int nbPlacedDixes = 0;
                                        Iterator<PuzzleDixe> iterator5 = alDixes.iterator();
                                        while (iterator5.hasNext()) {
                                            PuzzleDixe curPDixe = iterator5.next();
                                            if (curPDixe.depth != 0) {
                                                nbPlacedDixes++;
                                            }
                                        }
                                        tvNumberDixes.setText(String.valueOf(nbPlacedDixes));

                                        // Example with 20 catalogue entries: the warning appears
                                        // once 19 cubes are placed; the 29 limit applies whatever
                                        // the catalogue length.
                                        if ((nbPlacedDixes >= jDixes.length() - 1) || (nbPlacedDixes >= 29)) {
                                            ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                                            ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                                            ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                                            ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                                        } else {
                                            ivAlertBottom.setImageResource(android.R.color.transparent);
                                            ivAlertUp.setImageResource(android.R.color.transparent);
                                            ivAlertRight.setImageResource(android.R.color.transparent);
                                            ivAlertLeft.setImageResource(android.R.color.transparent);
                                        }

                                        Log.d("GamePuzzleActivity", "isAccel : " + ivDixeFront.isHardwareAccelerated());
                                        // The hardware layer goes on the view that animates, whose
                                        // transform changes every frame.
                                        ivDixeFront.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                                        // front dixes fall one after the other, in reverse order
                                        fall(pDixe, pDixeFront, nbDixesFront - iFrontDixe, nbDixes);
                                        iFrontDixe++;
                                    } else {
                                        // A back cube, or any cube while bonus 304 is active,
                                        // falls as its single view; it starts hidden at (0,0) so
                                        // the absolute translations in fall place it.
                                        ImageView ivDixe = createDixe("normal", dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), i, dixeX, dixeY, dixeZ);
                                        ivDixe.setVisibility(View.INVISIBLE);
                                        ivDixe.setX(0);
                                        ivDixe.setY(0);
                                        clPuzzle.addView(ivDixe, currentIndex0);
                                        pDixe = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), ivDixe, dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), dixeX, dixeY, dixeZ, 1, jDixes.getJSONObject(i).getString("figure"), jDixes.getJSONObject(i).getString("figure_image"));
                                        alDixes.add(pDixe);

                                        int nbPlacedDixes = 0;
                                        Iterator<PuzzleDixe> iterator5 = alDixes.iterator();
                                        while (iterator5.hasNext()) {
                                            PuzzleDixe curPDixe = iterator5.next();
                                            if (curPDixe.depth != 0) {
                                                nbPlacedDixes++;
                                            }
                                        }
                                        tvNumberDixes.setText(String.valueOf(nbPlacedDixes));
                                        if ((nbPlacedDixes >= jDixes.length() - 1) || (nbPlacedDixes >= 29)) {
                                            ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                                            ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                                            ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                                            ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                                        } else {
                                            ivAlertBottom.setImageResource(android.R.color.transparent);
                                            ivAlertUp.setImageResource(android.R.color.transparent);
                                            ivAlertRight.setImageResource(android.R.color.transparent);
                                            ivAlertLeft.setImageResource(android.R.color.transparent);
                                        }

                                        ivDixe.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                                        // With no copy, fall animates this view itself and has no
                                        // swap to do at the end.
                                        fall(pDixe, null, currentIndex0, nbDixes);
                                    }

                                    // New cubes follow effects already running: bonus 202 dims
                                    // non-front cubes and the opponent's 600 effect shrinks them.
                                    if (bonus202) {
                                        if ((dixeY != 1) || (dixeZ != 1)) {
                                            pDixe.image.setAlpha((float) 0.4);
                                        }
                                    }
                                    if (bonus600) {
                                        pDixe.image.setScaleX(0.01f);
                                        pDixe.image.setScaleY(0.01f);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // handleIntent also runs on the launching intent, so a tag that started this activity is
        // checked too.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        handleIntent(getIntent());

        DataHolder.puzzleShowDixes = false;

        tvAlert = findViewById(R.id.textView_alert);
        tvAlert.setTypeface(font_quicksand);
        tvDescription = findViewById(R.id.textView_description);
        tvDescription.setTypeface(font_quicksand);

        tvMenu = findViewById(R.id.button_menuTxt);
        tvMenu.setTypeface(font_grunge);
        tvMenu.setTextColor(Color.parseColor("#ffffff"));

        ivMenu = findViewById(R.id.button_menu);
        // Opens GameInitPuzzleActivity with a fixed gameId value rather than this game's id.
        ivMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivMenu.setImageResource(R.drawable.bouton_vert_clicked);
                Intent intent = new Intent(GamePuzzleDiscoverActivity.this, GameInitPuzzleActivity.class);
                intent.putExtra("gameId", "4000006");
                startActivity(intent);
            }
        });

        // The Symbols and Figures buttons start hidden at every level.
        tvSymboles = findViewById(R.id.button_symbTxt);
        tvSymboles.setTypeface(font_grunge);
        tvSymboles.setTextColor(Color.parseColor("#ffffff"));
        ivSymboles = findViewById(R.id.button_symb);
        ivSymboles.setLayerType(View.LAYER_TYPE_NONE, null);
        tvSymboles.setLayerType(View.LAYER_TYPE_NONE, null);
        ivSymboles.setVisibility(View.INVISIBLE);
        tvSymboles.setVisibility(View.INVISIBLE);

        tvFigures = findViewById(R.id.button_figuresTxt);
        tvFigures.setTypeface(font_grunge);
        tvFigures.setTextColor(Color.parseColor("#ffffff"));
        ivFigures = findViewById(R.id.button_figures);
        ivFigures.setLayerType(View.LAYER_TYPE_NONE, null);
        tvFigures.setLayerType(View.LAYER_TYPE_NONE, null);
        ivFigures.setVisibility(View.INVISIBLE);
        tvFigures.setVisibility(View.INVISIBLE);

        if (level >= 200) {
            tvSymboles.setVisibility(View.INVISIBLE);
            ivSymboles.setVisibility(View.INVISIBLE);
            tvFigures.setVisibility(View.INVISIBLE);
            ivFigures.setVisibility(View.INVISIBLE);
        }

        // Index n holds symbol n+1, so symbol value s is drawn from iSymboles[s − 1]; index 9
        // holds the character symbol.
        iSymboles = new int[]{R.drawable.symb1_transparency, R.drawable.symb2_transparency, R.drawable.symb3_transparency,
                R.drawable.symb4_transparency, R.drawable.symb5_transparency, R.drawable.symb6_transparency,
                R.drawable.symb7_transparency, R.drawable.symb8_transparency, R.drawable.symb9_transparency,
                R.drawable.symbole_personnage};

        iSymbolesFirst = new int[]{R.drawable.symb1_transparency_first, R.drawable.symb2_transparency_first, R.drawable.symb3_transparency_first,
                R.drawable.symb4_transparency_first, R.drawable.symb5_transparency_first, R.drawable.symb6_transparency_first,
                R.drawable.symb7_transparency_first, R.drawable.symb8_transparency_first, R.drawable.symb9_transparency_first,
                R.drawable.symbole_personnage};

        iSymbolesFront = new int[]{R.drawable.symb1_transparency_front, R.drawable.symb2_transparency_front, R.drawable.symb3_transparency_front,
                R.drawable.symb4_transparency_front, R.drawable.symb5_transparency_front, R.drawable.symb6_transparency_front,
                R.drawable.symb7_transparency_front, R.drawable.symb8_transparency_front, R.drawable.symb9_transparency_front,
                R.drawable.symbole_personnage};

        iSymbolesUp = new int[]{R.drawable.symb1_transparency_up, R.drawable.symb2_transparency_up, R.drawable.symb3_transparency_up,
                R.drawable.symb4_transparency_up, R.drawable.symb5_transparency_up, R.drawable.symb6_transparency_up,
                R.drawable.symb7_transparency_up, R.drawable.symb8_transparency_up, R.drawable.symb9_transparency_up,
                R.drawable.symbole_personnage};

        ImageView ivBackground = findViewById(R.id.image_background);
        getBackground("page", "7000022", ivBackground, "");
        getOptions(ivBackground);

        // A player marked connected but without an account is reconnected; if that throws, the
        // dialog's OK leaves the screen through goHistory.
        if (DataHolder.connected && (DataHolder.account == null)) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                }
                new android.app.AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(network_msg)
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GamePuzzleDiscoverActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        }

        // Run on the thread pool so it does not wait behind other AsyncTasks on the default serial
        // executor.
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Plays a cube's arrival: it grows from nothing during a delay, drops 2.7 units, squashes and
     * rebounds twice, and keeps its final transform. With dixeTrash set, the copy animates and the
     * real view appears at the end. The delay is priorityColumn × 500 + y × 200 + a random 0–199
     * ms; example priorityColumn 2, y 1, random 50 gives 1250 ms.
     */
    private void fall(final PuzzleDixe dixeFall, final PuzzleDixe dixeTrash, int priority, int priorityColumn) {

        // The copy animates when there is one, otherwise the cube's own view.
        ImageView ivAnim = dixeFall.image;
        if(dixeTrash != null) ivAnim = dixeTrash.image;

        // Offsets for a view placed at (0,0). decY + 2.7 size equals createDixe's Y formula, whose
        // base is −1.4 instead of −4.1, so the drop lands where createDixe places the cube.
        // Example x=1, y=1, z=1: decX = 0.485 size and decY = −0.845 size, landing at 1.855 size.
        float decX = size * (float) ((1.5 - ((double) dixeFall.x * 0.52) - ((double) dixeFall.z * 0.495)));
        float decY = size * (float) ((-4.1 - ((double) dixeFall.x * 0.28) + ((double) (6 - dixeFall.y) * 0.655) + ((double) dixeFall.z * 0.26)));

        AnimationSet as = new AnimationSet(true);

        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only a swap needs end work: fade the copy in 1 ms, then remove its view and its
                // depth-0 entry, and show the finished view.
                if (dixeTrash != null) {
                    Log.d("GamePuzzleDiscover", "depth max : " + GamePuzzleDiscoverActivity.this.clPuzzle.getChildCount());
                    final Runnable r = new Runnable() {
                        public void run() {
                            // remove old image
                            GamePuzzleDiscoverActivity.this.clPuzzle.removeView(dixeTrash.image);
                            // remove dixe from all dipes array list
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pieceDixe = iterator.next();
                                // Matching on position and depth 0 removes the copy's entry only,
                                // never the real cube at the same place.
                                if (pieceDixe.x == dixeFall.x && pieceDixe.y == dixeFall.y && pieceDixe.z == dixeFall.z && pieceDixe.depth == 0) {
                                    iterator.remove();
                                }
                            }
                        }
                    };
                    dixeTrash.image.animate()
                            .alpha(0.0f).setDuration(1)
                            .withEndAction(r)
                            .start();
                    dixeFall.image.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Made visible before starting; the first alpha and scale steps begin at 0, so it still
        // appears from nothing.
        ivAnim.setVisibility(View.VISIBLE);

        AlphaAnimation aaDE = new AlphaAnimation(0, 1);
        aaDE.setDuration(1);
        as.addAnimation(aaDE);

        // Grows from scale 0 to 1 about the centre over the whole delay, so a cube with a later
        // turn grows for longer.
        ScaleAnimation scaleDescT1 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        // Up to 199 ms of random spread keeps cubes sharing a delay from landing together.
        int randomTemps1 = new Random().nextInt(200);
        scaleDescT1.setDuration((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1);
        as.addAnimation(scaleDescT1);

        // The drop: 500 ms, starting when the delay ends.
        TranslateAnimation taChuteDE = new TranslateAnimation(TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decY, TranslateAnimation.ABSOLUTE, decY + 2.7f * size);
        taChuteDE.setInterpolator(new BounceInterpolator());
        taChuteDE.setDuration(500);
        taChuteDE.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1);
        as.addAnimation(taChuteDE);

        // First rebound: 0.1 size down over 250 ms, right after the drop.
        TranslateAnimation taRebondDE = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0.1f * size);
        taRebondDE.setInterpolator(new BounceInterpolator());
        taRebondDE.setDuration(250);
        taRebondDE.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 500);
        as.addAnimation(taRebondDE);

        // Squash to 80% height about the fixed pivot (decX, decY + 7.7 size), from 300 ms into the
        // drop for 350 ms.
        ScaleAnimation scalePliureDE = new ScaleAnimation(1f, 1f, 1f, 0.8f, TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decY + 7.7f * size);
        scalePliureDE.setDuration(350);
        scalePliureDE.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 300);
        as.addAnimation(scalePliureDE);

        // Stretch to 130% height about (decX, decY + 7.2 size), from 750 ms for 400 ms, together
        // with the 0.62 size lift below.
        ScaleAnimation scaleDetenteDE = new ScaleAnimation(1f, 1f, 1f, 1.3f, TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decY + 7.2f * size);
        scaleDetenteDE.setDuration(400);
        scaleDetenteDE.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 750);
        as.addAnimation(scaleDetenteDE);

        TranslateAnimation taChuteDE2 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -0.62f * size);
        taChuteDE2.setInterpolator(new BounceInterpolator());
        taChuteDE2.setDuration(400);
        taChuteDE2.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 750);
        as.addAnimation(taChuteDE2);

        // Second squash to 96% and a 0.35 size settle, both from 1150 ms for 400 ms, end the
        // bounce 1550 ms after the delay.
        ScaleAnimation scalePliureDE2 = new ScaleAnimation(1f, 1f, 1f, 0.96f, TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decY + 7.7f * size);
        scalePliureDE2.setDuration(400);
        scalePliureDE2.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 1150);
        as.addAnimation(scalePliureDE2);

        TranslateAnimation taRebondDE2 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0.35f * size);
        taRebondDE2.setInterpolator(new BounceInterpolator());
        taRebondDE2.setDuration(400);
        taRebondDE2.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 1150);
        as.addAnimation(taRebondDE2);

        // Keeps the final transforms so the view stays where it landed after the set ends.
        as.setFillAfter(true);
        ivAnim.startAnimation(as);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Opens the setup screen for this game's id; super is not called, so Back does not finish this
     * activity by itself.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, GameInitPuzzleActivity.class);
        intent.putExtra("gameId", gameId);
        startActivity(intent);
    }

    /**
     * Stops the music and clears the symbol image views; the player itself is released in
     * onDestroy.
     */
    @Override
    protected void onStop() {

        if (bMusic && mPlayer != null) mPlayer.stop();
        if (ivSymb1 != null) ivSymb1.setImageBitmap(null);
        if (ivSymb2 != null) ivSymb2.setImageBitmap(null);
        if (ivSymb3 != null) ivSymb3.setImageBitmap(null);
        if (ivSymb4 != null) ivSymb4.setImageBitmap(null);
        if (ivSymb5 != null) ivSymb5.setImageBitmap(null);
        if (ivSymb6 != null) ivSymb6.setImageBitmap(null);
        if (ivSymb7 != null) ivSymb7.setImageBitmap(null);
        if (ivSymb8 != null) ivSymb8.setImageBitmap(null);
        if (ivSymb9 != null) ivSymb9.setImageBitmap(null);
        if (ivSymb1 != null) ivSymb1.setOnClickListener(null);
        if (ivSymb2 != null) ivSymb2.setOnClickListener(null);
        if (ivSymb3 != null) ivSymb3.setOnClickListener(null);
        if (ivSymb4 != null) ivSymb4.setOnClickListener(null);
        if (ivSymb5 != null) ivSymb5.setOnClickListener(null);
        if (ivSymb6 != null) ivSymb6.setOnClickListener(null);
        if (ivSymb7 != null) ivSymb7.setOnClickListener(null);
        if (ivSymb8 != null) ivSymb8.setOnClickListener(null);
        if (ivSymb9 != null) ivSymb9.setOnClickListener(null);

        ivSymb1 = null;
        ivSymb2 = null;
        ivSymb3 = null;
        ivSymb4 = null;
        ivSymb5 = null;
        ivSymb6 = null;
        ivSymb7 = null;
        ivSymb8 = null;
        ivSymb9 = null;

        super.onStop();
    }

    /**
     * Stops and releases the music, removes the board views and recycles each cube's bitmap, then
     * unregisters the receiver and stops the service and the loading task.
     */
    @Override
    protected void onDestroy() {

        if (bMusic && mPlayer != null) mPlayer.stop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        // Nettoyer toutes les images de fond
        clPuzzle.removeAllViews();

        // On nettoie les images du cache
        for (PuzzleDixe dixe : alDixes) {
            // Each cube view holds its own bitmap copy from createDixe, so recycling it leaves
            // mbCubes and mbCubes2 untouched.
            if (dixe.image.getDrawable() != null)
                ((BitmapDrawable) dixe.image.getDrawable()).getBitmap().recycle();
        }

        // LocalBroadcastManager returns without effect for a receiver that is not registered, as
        // after a win has already unregistered it.
        LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);

        // serviceIntent is null when loading never reached the service start.
        if (serviceIntent != null) stopService(serviceIntent);

        // On arrete l'asynchro si elle était lancé
        if (networkCall != null) networkCall.cancel(true);

        super.onDestroy();
    }

    /**
     * Reconnects a missing account, then asks for foreground NFC dispatch so tags scanned while
     * this screen is in front arrive at onNewIntent.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (DataHolder.connected && !(DataHolder.account != null)) {
            try {
                reconnect();
            } catch (Exception e) {

                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);

                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                new android.app.AlertDialog.Builder(this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg)
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GamePuzzleDiscoverActivity.this);
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
            }
        }

        // Dispatch errors are ignored; tags then simply do not reach this screen.
        try {
            if (mNfcAdapter != null)
                setupForegroundDispatch(GamePuzzleDiscoverActivity.this, mNfcAdapter);
        } catch (Exception e) {
        }
    }

    /**
     * Foreground dispatch has to be turned off before the activity pauses, so this mirrors the
     * call in onResume.
     */
    @Override
    protected void onPause() {
        try {
            if (mNfcAdapter != null)
                stopForegroundDispatch(GamePuzzleDiscoverActivity.this, mNfcAdapter);
        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * Tags scanned while this activity is on top arrive here because the dispatch intent carries
     * FLAG_ACTIVITY_SINGLE_TOP.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Starts NdefReaderTask for a scanned tag. TAG_DISCOVERED is read directly, NDEF_DISCOVERED
     * only for text/plain, and TECH_DISCOVERED only when the tag lists Ndef; any other action,
     * such as a normal launch, does nothing.
     */
    private void handleIntent(Intent intent) {

        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            new NdefReaderTask(GamePuzzleDiscoverActivity.this).execute(tag);
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask(GamePuzzleDiscoverActivity.this).execute(tag);
            } else {
                Log.d("DeckActivity", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Ndef.class.getName() is the string the tech list uses for NDEF; the first match
            // starts one task and ends the loop.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask(GamePuzzleDiscoverActivity.this).execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * Routes tag intents to this activity while it is in the foreground. The single filter names
     * only ACTION_TAG_DISCOVERED, and the tech list is empty.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {

        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());

        // SINGLE_TOP makes the pending intent reach onNewIntent of the running activity instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        final IntentFilter[] filters = new IntentFilter[1];
        final String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * Called from onPause, before the activity leaves the foreground.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Shows combo feedback. Combos 1 and 2 show that many good marks with one sound, 3 or more
     * shows all three with another; a value below 1 changes nothing. Each mark jumps to full size
     * in 1 ms and shrinks over 10 seconds, except that for combos 1 and 2 the shrink is skipped
     * while bonus 204 or 305 is active.
     */
    private void setGoods(int combo) {

        try {

            if (combo == 1) {
                final MediaPlayer mpGood = new MediaPlayer();
                mpGood.setAudioStreamType(AudioManager.STREAM_RING);
                mpGood.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/2131558403"));
                mpGood.prepareAsync();
                mpGood.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mpGood.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mpGood.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.INVISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                // Clearing cancels any view animation left on the mark; the property animator
                // below then restarts from full scale.
                ivGood1.clearAnimation();
                final Runnable r = new Runnable() {
                    public void run() {
                        if (!bonus204 && !bonus305)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                // withEndAction waits for the 1 ms grow, so the 10-second shrink starts from scale
                // 1.
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r).start();
            }
            else if (combo == 2) {
                final MediaPlayer mpGood = new MediaPlayer();
                mpGood.setAudioStreamType(AudioManager.STREAM_RING);
                mpGood.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/2131558403"));
                mpGood.prepareAsync();
                mpGood.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mpGood.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mpGood.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();
                final Runnable r1 = new Runnable() {
                    public void run() {
                        if (!bonus204 && !bonus305)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r1).start();

                ivGood2.clearAnimation();
                final Runnable r2 = new Runnable() {
                    public void run() {
                        if (!bonus204 && !bonus305)
                            ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood2.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r2).start();
            }
            else if (combo >= 3) {
                // Combo 3 or more shrinks all three marks whatever the bonus flags.
                final MediaPlayer mpGood = new MediaPlayer();
                mpGood.setAudioStreamType(AudioManager.STREAM_RING);
                mpGood.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/2131558405"));
                mpGood.prepareAsync();
                mpGood.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mpGood.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mpGood.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.VISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();
                final Runnable r3 = new Runnable() {
                    public void run() {
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r3).start();

                ivGood2.clearAnimation();
                final Runnable r4 = new Runnable() {
                    public void run() {
                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood2.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r4).start();

                ivGood3.clearAnimation();
                final Runnable r5 = new Runnable() {
                    public void run() {
                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood3.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r5).start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the bonus effect in the given slot, starts its timer or wires its click handling,
     * and stores the effect in the slot named by sBonus.
     */
    private void setBonus(final int bonusEffect, final ImageView ivBonus, final CountDownTimerView cdtView, final int minX, final String sBonus) {
        // Resets the alpha and scale left by a previous bonus in this slot, whose ending faded it
        // to 0.5 or shrank it.
        ivBonus.setAlpha(1f);
        ivBonus.setScaleX(1f);
        ivBonus.setScaleY(1f);
        ivBonus.setImageBitmap(hmEffects.get(String.valueOf(15000000+bonusEffect)));
        ivBonus.setVisibility(View.VISIBLE);
        ivBonus.setAdjustViewBounds(true);
        // 2xx and 3xx codes get their own entrance animations, 1xx and 4xx a plain 100 ms scale,
        // other codes none.
        if (bonusEffect >= 100 && bonusEffect < 200)
            ivBonus.animate().scaleX(1f).scaleY(1F).setDuration(100).start();
        else if (bonusEffect >= 200 && bonusEffect < 300)
            animateBonusRare(ivBonus);
        else if (bonusEffect >= 300 && bonusEffect < 400)
            animateBonusElite(ivBonus);
        else if (bonusEffect >= 400 && bonusEffect < 500)
            ivBonus.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
        // These four take effect at once for a fixed time: 104 for 180 s, 201 for 30 s, 202 for 60
        // s and 204 for 120 s. The countdown shows the time, and a fade of the icon to 0.5 alpha
        // over the same span runs the end action.
        if (bonusEffect == 104 || bonusEffect == 201 || bonusEffect == 202 || bonusEffect == 204) {
            cdtView.setVisibility(View.VISIBLE);
            int seconds = 0;
            if (bonusEffect == 104) seconds = 180;
            else if (bonusEffect == 201) seconds = 30;
            else if (bonusEffect == 202) seconds = 60;
            else if (bonusEffect == 204) seconds = 120;
            cdtView.start(seconds);
            if (bonusEffect == 104) {
                try {
                    bonus104 = true;
                    // Bonus 104 hides figure cells whose figure is not in the puzzle, in whichever
                    // of the first two sets is showing; the set toggles hide them again when the
                    // set changes. Example: if no entry of jDixes has figure "3000007", the cell
                    // whose idResponse is 3000007 is hidden.
                    if (ivResponse[0].getVisibility() == View.VISIBLE) {
                        for (int i = 3000001; i <= 3000020; i++) {
                            boolean found = false;
                            for (int k = 0; k < jDixes.length(); k++) {
                                if (jDixes.getJSONObject(k).getString("figure").equals(String.valueOf(i))) found = true;
                            }
                            if (!found) {
                                for (int k = 0; k < idResponse.length; k++) {
                                    if (idResponse[k] == i)
                                        ivResponse[k].setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    } else if (ivResponse[30].getVisibility() == View.VISIBLE) {
                        for (int i = 3000101; i <= 3000120; i++) {
                            boolean found = false;
                            for (int k = 0; k < jDixes.length(); k++) {
                                if (jDixes.getJSONObject(k).getString("figure").equals(String.valueOf(i))) found = true;
                            }
                            if (!found) {
                                for (int k = 0; k < idResponse.length; k++) {
                                    if (idResponse[k] == i)
                                        ivResponse[k].setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            } else if (bonusEffect == 202) {
                // Dims non-front cubes (any but y=1, z=1) from column minX on to 40%; while
                // bonus202 holds, addDixe dims later arrivals too.
                bonus202 = true;
                for (PuzzleDixe pd : alDixes) {
                    if (pd.x >= minX && (pd.y != 1 || pd.z != 1))
                        pd.image.setAlpha(0.4f);
                }
            } else if (bonusEffect == 204) {
                // Read by setGoods to keep good marks on screen while the bonus lasts.
                bonus204 = true;
            }
            // Frees the slot and hides the icon when the timer ends, then undoes the effect's
            // flags.
            Runnable end = new Runnable(){
                @Override
                public void run() {
                    if (sBonus.equals("bonus1")) bonus1 = -1;
                    else if (sBonus.equals("bonus2")) bonus2 = -1;
                    else if (sBonus.equals("bonus3")) bonus3 = -1;
                    cdtView.setVisibility(View.INVISIBLE);
                    ivBonus.setVisibility(View.INVISIBLE);
                    if (bonusEffect == 104) {
                        bonus104 = false;
                        // Only the responses of the set currently shown are made visible again.
                        int start = (ivResponse[30].getVisibility() == View.VISIBLE) ? 30 : ((ivResponse[60].getVisibility() == View.VISIBLE) ? 60 : 0);
                        for(int i=start; i<start+30; i++)
                            ivResponse[i].setVisibility(View.VISIBLE);
                    } else if (bonusEffect == 202) bonus202 = false;
                    else if (bonusEffect == 204) {
                        bonus204 = false;
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                }
            };
            // The fade's duration doubles as the timer: 60 seconds give 60000 ms before end runs.
            ivBonus.animate().alpha(0.5f).setDuration(seconds * 1000).withEndAction(end).start();
        }
                // Effects the player triggers by tapping the icon; each tap sends a BonusCallTask.
                // Codes outside this list get no tap handler.
                if (bonusEffect == 100 || bonusEffect == 101 || bonusEffect == 102 || bonusEffect == 200 || bonusEffect == 203 || bonusEffect == 300 || bonusEffect == 301 || bonusEffect == 302 || bonusEffect == 303 || bonusEffect == 304 || bonusEffect == 305 || bonusEffect == 400 || bonusEffect == 401 || bonusEffect == 402 || bonusEffect == 403 || bonusEffect == 404 || bonusEffect == 500 || bonusEffect == 501 || bonusEffect == 502 || bonusEffect == 503 || bonusEffect == 505 || bonusEffect == 600 || bonusEffect == 601 || bonusEffect == 602) ivBonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the opponent's 504 effect runs, taps do nothing and the handler stays in
                // place, so the bonus can be used later.
                if (!otherbonus504) {
                    // Removing the handler first makes each bonus usable once.
                    ivBonus.setOnClickListener(null);
                    int seconds = 0;
                    // Tapped effects that last: 304 and 403 run 180 s, 302 runs 10 s, 503 120 s,
                    // 601 300 s, and the others in this list 60 s.
                    if (bonusEffect == 203 || bonusEffect == 204 || bonusEffect == 302 || bonusEffect == 303 || bonusEffect == 304 || bonusEffect == 305 || bonusEffect == 401 || bonusEffect == 402 || bonusEffect == 403 || bonusEffect == 404 || bonusEffect == 501 || bonusEffect == 502 || bonusEffect == 503 || bonusEffect == 600 || bonusEffect == 601 || bonusEffect == 602 || bonusEffect == 603) {
                        if (bonusEffect == 304 || bonusEffect == 403) seconds = 180;
                        else if (bonusEffect == 203 || bonusEffect == 303 || bonusEffect == 305 || bonusEffect == 401 || bonusEffect == 402 || bonusEffect == 404 || bonusEffect == 501 || bonusEffect == 502 || bonusEffect == 600 || bonusEffect == 602 || bonusEffect == 603)
                            seconds = 60;
                        else if (bonusEffect == 302) seconds = 10;
                        else if (bonusEffect == 503) seconds = 120;
                        else if (bonusEffect == 601) seconds = 300;
                        ivBonus.setAdjustViewBounds(true);
                        cdtView.setVisibility(View.VISIBLE);
                        cdtView.start(seconds);
                        // When the timer ends the slot is freed, the mini figure of 303 is hidden
                        // again, and the 302, 304 and 305 flags that BonusCallTask set are
                        // cleared.
                        Runnable end = new Runnable(){
                            @Override
                            public void run() {
                                if (sBonus.equals("bonus1")) bonus1 = -1;
                                else if (sBonus.equals("bonus2")) bonus2 = -1;
                                else if (sBonus.equals("bonus3")) bonus3 = -1;
                                cdtView.setVisibility(View.INVISIBLE);
                                ivBonus.setVisibility(View.INVISIBLE);
                                if (bonusEffect == 303)
                                    ivMiniFigure.setVisibility(View.INVISIBLE);
                                if (bonusEffect == 302)
                                    bonus302 = false;
                                if (bonusEffect == 304)
                                    bonus304 = false;
                                if (bonusEffect == 305)
                                    bonus305 = false;
                            }
                        };
                        ivBonus.animate().alpha(0.5f).setDuration(seconds * 1000).withEndAction(end).start();
                    } else {
                        // Bonus 505 cancels opponent effects here: the mirror and its icons
                        // reappear, cubes beyond minX go back to 0.1 scale, the bonus600 and
                        // bonus401 flags are cleared and the cells are rebuilt in order.
                        if (bonusEffect == 505) {
                            clOtherPuzzle.setVisibility(View.VISIBLE);
                            ivOtherBonus1.setVisibility(View.VISIBLE);
                            ivOtherBonus2.setVisibility(View.VISIBLE);
                            ivOtherBonus3.setVisibility(View.VISIBLE);
                            for (int i = 0; i < alDixes.size(); i++) {
                                if (alDixes.get(i).x > minX) {
                                    alDixes.get(i).image.setScaleX(0.10f);
                                    alDixes.get(i).image.setScaleY(0.10f);
                                }
                            }
                            bonus600 = false;
                            bonus401 = false;
                            showResponse(false);
                        }
                        // Instant effects free their slot at once and shrink the icon away over 3
                        // seconds.
                        if (sBonus.equals("bonus1"))
                            bonus1 = -1;
                        else if (sBonus.equals("bonus2"))
                            bonus2 = -1;
                        else if (sBonus.equals("bonus3"))
                            bonus3 = -1;
                        ivBonus.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).start();
                    }
                    // The server applies the effect; BonusCallTask.onPostExecute then changes the
                    // board from its reply.
                    Hashtable hashtable = new Hashtable<>();
                    hashtable.put("bonusEffect", bonusEffect);
                    new BonusCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hashtable);
                }
            }
        });
        // The slot records the effect code so new bonuses skip it and bonus 103 or the opponent's
        // 500 effect can find it; end actions later set it back to −1.
        if (sBonus.equals("bonus1"))
            bonus1 = bonusEffect;
        else if (sBonus.equals("bonus2"))
            bonus2 = bonusEffect;
        else if (sBonus.equals("bonus3"))
            bonus3 = bonusEffect;
    }

    // Warps the bitmap so that the four source points map onto the four destination points.
    private static Bitmap cornerPin(Bitmap src, float[] src_pnts, float[] dst_pnts) {
        int width  = src.getWidth();
        int height = src.getHeight();

        Matrix matrix = new Matrix();
        // The four source corners map to the four destination corners, a perspective transform,
        // and createBitmap draws the warped copy with filtering.
        matrix.setPolyToPoly(src_pnts, 0, dst_pnts, 0, 4);
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        // src is recycled, so a caller must not use the bitmap it passed in after this call.
        src.recycle();
        return bitmap;
    }

    /**
     * Builds one cube view: a mutable copy of the cube bitmap with three symbols painted on it
     * (the first face, skipped for type "new"; the front face; the top face), then positions it.
     * side1, side2 and side3 pick the field shown on each face: "0" to "4" select symb1 to symb5
     * and "5" the figure. numDixe indexes jDixes. A failure is logged and the view is returned
     * without a bitmap.
     */
    private ImageView createDixe(String typeDixe, final String side1, final String side2, final String side3, final int numDixe, final int posX, final int posY, final int posZ) {
        ImageView imageView = new ImageView(this);
        final Bitmap bitmapFinal;
        imageView.setLayoutParams(layoutParams410);
        // The 10 × size view is shown at one tenth scale about its centre, giving a cube about
        // size pixels wide with a sharp bitmap; other code treats 0.1 as the normal scale.
        imageView.setScaleX((float) 0.1);
        imageView.setScaleY((float) 0.1);

        try {
            if (typeDixe.equals("normal") || typeDixe.equals("new")) {
                // copy(ARGB_8888, true) returns a mutable bitmap, which the Canvas below needs;
                // the shared original is not changed.
                bitmapFinal = mbCubes.copy(Bitmap.Config.ARGB_8888, true);
                // Example x=1, y=1, z=1: X = size × (1.5 − 0.52 − 0.495) = 0.485 size and Y = size
                // × (−1.4 − 0.28 + 3.275 + 0.26) = 1.855 size.
                imageView.setX(size * (float) (1.5 - posX * 0.52 - posZ * 0.495));
                imageView.setY(size * (float) (-1.4 - posX * 0.28 + (6 - posY) * 0.655 + posZ * 0.26));
            } else if (typeDixe.equals("bonus_ok")) {
                bitmapFinal = mbCubes.copy(Bitmap.Config.ARGB_8888, true);

                // Uses x − 1, so the cube is drawn one column nearer, 0.52 size right and 0.28
                // size lower than a normal one, at 40% opacity.
                imageView.setX(size * (float) (1.5 - (posX - 1) * 0.52 - posZ * 0.495));
                imageView.setY(size * (float) (-1.4 - (posX - 1) * 0.28 + (6 - posY) * 0.655 + posZ * 0.26));
                imageView.setAlpha((float) 0.4);
            } else if (typeDixe.equals("bonus")) {
                // Opponent-marked cube: the alternate cube art, one column nearer, at 90% opacity.
                bitmapFinal = mbCubes2.copy(Bitmap.Config.ARGB_8888, true);

                imageView.setX(size * (float) (1.5 - (posX - 1) * 0.52 - posZ * 0.495));
                imageView.setY(size * (float) (-1.4 - (posX - 1) * 0.28 + (6 - posY) * 0.655 + posZ * 0.26));
                imageView.setAlpha((float) 0.9);
                Log.d("GamePuzzleDiscover", "bonus X : " + posX + "; bonus Y : " + posY);
            } else {
                // An unknown type leaves no bitmap, the Canvas below cannot be built, and the
                // catch returns an empty view.
                bitmapFinal = null;
            }

            Canvas additionalCanvas = new Canvas(bitmapFinal);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (!typeDixe.equals("new")) {
                Matrix m = null;
                String s = null;
                Bitmap symb2;
                // A side outside "0" to "5" leaves s null and parseInt throws, so the cube comes
                // back without a bitmap.
                if (side1.equals("0")) s = jDixes.getJSONObject(numDixe).getString("symb1");
                if (side1.equals("1")) s = jDixes.getJSONObject(numDixe).getString("symb2");
                if (side1.equals("2")) s = jDixes.getJSONObject(numDixe).getString("symb3");
                if (side1.equals("3")) s = jDixes.getJSONObject(numDixe).getString("symb4");
                if (side1.equals("4")) s = jDixes.getJSONObject(numDixe).getString("symb5");
                if (side1.equals("5"))
                    s = jDixes.getJSONObject(numDixe).getString("figure");
                // Values below 100 are plain symbols drawn from iSymboles[s − 1]; larger values
                // are figure ids looked up in hmFigures.
                if (Integer.parseInt(s) < 100)
                    symb2 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(s) - 1]);
                else
                    symb2 = hmFigures.get(jDixes.getJSONObject(numDixe).getString("figure"));

                // Symbols 1 to 9 have pre-drawn first-face art, which is translated and scaled to
                // 42% of the cube bitmap and drawn with alphaPaint.
                if (Integer.parseInt(s) < 10) {
                    m = new Matrix();
                    m.reset();
                    Bitmap symb2beforePin = BitmapFactory.decodeResource(getResources(), iSymbolesFirst[Integer.parseInt(s) - 1]);
                    m.postTranslate(bitmapFinal.getWidth() * 1.35F, bitmapFinal.getHeight() * 1.0F);
                    symb2beforePin = Bitmap.createBitmap(symb2beforePin, 0, 0, symb2beforePin.getWidth(), symb2beforePin.getHeight(), m, true);
                    m.postScale(bitmapFinal.getWidth() * 0.42F / symb2beforePin.getWidth(), bitmapFinal.getHeight() * 0.42F / symb2beforePin.getHeight());

                    additionalCanvas.drawBitmap(symb2beforePin, m, alphaPaint);
                } else {
                    // Other values are scaled to 40% of the cube, warped onto the first face by
                    // cornerPin and drawn 58% across and 28% down.
                    m = new Matrix();
                    m.reset();
                    m.postScale(bitmapFinal.getWidth() * 0.4F / symb2.getWidth(), bitmapFinal.getHeight() * 0.4F / symb2.getHeight());
                    symb2 = Bitmap.createBitmap(symb2, 0, 0, symb2.getWidth(), symb2.getHeight(), m, true);
                    int width = symb2.getWidth();
                    int height = symb2.getHeight();
                    // distort the symbol's corners onto the first visible face
                    float[] point1 = new float[]{0, 0, 0, height, width, height, width, 0};
                    // The right-hand corners move: bottom-right up to 45% of the height and
                    // top-right above the image to −65%, slanting it along the face.
                    float[] point2 = new float[]{0, 0, 0, height, width, height * 0.45F, width, -0.65F * height};
                    symb2 = cornerPin(symb2, point1, point2);

                    m.reset();
                    m.postTranslate(bitmapFinal.getWidth() * 0.58F, bitmapFinal.getHeight() * 0.28F);
                    additionalCanvas.drawBitmap(symb2, m, alphaPaint);
                }
            }
            Matrix p = null;
            String s;
            Bitmap symb2;
            s = null;
            // Front face: side2 selects the field with the same mapping.
            if (side2.equals("0"))
                s = jDixes.getJSONObject(numDixe).getString("symb1");
            if (side2.equals("1"))
                s = jDixes.getJSONObject(numDixe).getString("symb2");
            if (side2.equals("2"))
                s = jDixes.getJSONObject(numDixe).getString("symb3");
            if (side2.equals("3"))
                s = jDixes.getJSONObject(numDixe).getString("symb4");
            if (side2.equals("4"))
                s = jDixes.getJSONObject(numDixe).getString("symb5");
            if (side2.equals("5"))
                s = jDixes.getJSONObject(numDixe).getString("figure");
            if (Integer.parseInt(s) < 100)
                symb2 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(s) - 1]);
            else {
                symb2 = hmFigures.get(jDixes.getJSONObject(numDixe).getString("figure"));
            }

            // Front-face art for symbols 1 to 9: offset to 10% across and 90% down, scaled to 44%
            // of the cube.
            if (Integer.parseInt(s) < 10) {
                p = new Matrix();
                p.reset();
                Bitmap symb2beforePin = BitmapFactory.decodeResource(getResources(), iSymbolesFront[Integer.parseInt(s) - 1]);
                p.postTranslate(bitmapFinal.getWidth() * 0.1F, bitmapFinal.getHeight() * 0.9F);
                symb2beforePin = Bitmap.createBitmap(symb2beforePin, 0, 0, symb2beforePin.getWidth(), symb2beforePin.getHeight(), p, true);
                p.postScale(bitmapFinal.getWidth() * 0.44F / symb2beforePin.getWidth(), bitmapFinal.getHeight() * 0.44F / symb2beforePin.getHeight());

                additionalCanvas.drawBitmap(symb2beforePin, p, alphaPaint);
            } else {
                // Other values on the front face are warped with the same corners ImageCallTask
                // uses for "front".
                p = new Matrix();
                p.reset();
                Log.d("GamePuzzleDiscover", "postScale : x : " + (size * 0.7F / symb2.getWidth()) + "; y : " + (size * 0.7F / symb2.getHeight()) + "; size : " + size + "; symb2.getWidth : " + symb2.getWidth() + "; symb2.getHeight : " + symb2.getHeight());
                p.postScale(bitmapFinal.getWidth() * 0.4F / symb2.getWidth(), bitmapFinal.getHeight() * 0.4F / symb2.getHeight());
                symb2 = Bitmap.createBitmap(symb2, 0, 0, symb2.getWidth(), symb2.getHeight(), p, true);
                int width = symb2.getWidth();
                int height = symb2.getHeight();
                // source corners: the whole symbol
                float[] point1 = new float[]{0, 0, 0, height, width, height, width, 0};
                // target corners on the front face
                float[] point2 = new float[]{0, 0, 0, height * 1.2F, width, height * 1.8F, width, height * 0.60F};
                symb2 = cornerPin(symb2, point1, point2);

                p.reset();
                p.postTranslate(bitmapFinal.getWidth() * 0.05F, bitmapFinal.getHeight() * 0.25F);
                additionalCanvas.drawBitmap(symb2, p, alphaPaint);
            }
            // Top face: side3 selects the field with the same mapping.
            s = null;
            if (side3.equals("0"))
                s = jDixes.getJSONObject(numDixe).getString("symb1");
            if (side3.equals("1"))
                s = jDixes.getJSONObject(numDixe).getString("symb2");
            if (side3.equals("2"))
                s = jDixes.getJSONObject(numDixe).getString("symb3");
            if (side3.equals("3"))
                s = jDixes.getJSONObject(numDixe).getString("symb4");
            if (side3.equals("4"))
                s = jDixes.getJSONObject(numDixe).getString("symb5");
            if (side3.equals("5"))
                s = jDixes.getJSONObject(numDixe).getString("figure");
            Bitmap symb3;
            if (Integer.parseInt(s) < 100)
                symb3 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(s) - 1]);
            else {
                symb3 = hmFigures.get(jDixes.getJSONObject(numDixe).getString("figure"));
            }
            // Top-face art for symbols 1 to 9: offset to 60% across and −13% down, scaled to 48%
            // of the cube.
            if (Integer.parseInt(s) < 10) {
                p = new Matrix();
                p.reset();
                Bitmap symb2beforePin = BitmapFactory.decodeResource(getResources(), iSymbolesUp[Integer.parseInt(s) - 1]);
                p.postTranslate(bitmapFinal.getWidth() * 0.60F, bitmapFinal.getHeight() * -0.13F);
                symb2beforePin = Bitmap.createBitmap(symb2beforePin, 0, 0, symb2beforePin.getWidth(), symb2beforePin.getHeight(), p, true);
                p.postScale(bitmapFinal.getWidth() * 0.48F / symb2beforePin.getWidth(), bitmapFinal.getHeight() * 0.48F / symb2beforePin.getHeight());

                additionalCanvas.drawBitmap(symb2beforePin, p, alphaPaint);
            } else {
                // Other values on the top face are squashed to 60% width and 23% height instead of
                // warped, then placed 22% across and 6% down.
                p = new Matrix();
                p.reset();
                p.postScale(bitmapFinal.getWidth() * 0.6F / symb3.getWidth(), bitmapFinal.getHeight() * 0.23F / symb3.getHeight());
                p.postTranslate(bitmapFinal.getWidth() * 0.22F, bitmapFinal.getHeight() * 0.06F);

                additionalCanvas.drawBitmap(symb3, p, alphaPaint);
            }
            // setAdjustViewBounds keeps the bitmap's aspect inside the square view.
            imageView.setImageBitmap(bitmapFinal);
            imageView.setAdjustViewBounds(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageView;
    }

    /**
     * Collects every regular file under directory into files, recursing into subdirectories.
     * listFiles returns null for a missing or unreadable directory, and that level is skipped.
     */
    public void listf(File directory, List<File> files) {
        File[] fList = directory.listFiles();
        if (fList != null)
            for (File file : fList) {
                if (file.isFile()) {
                    files.add(file);
                } else if (file.isDirectory()) {
                    listf(new File(file.getAbsolutePath()), files);
                }
            }
    }

    /**
     * Rebuilds the 90 border cells. The set that was showing stays showing in the new cells, the
     * old cells leave rootContainer first, and with color true the contents are rotated by a
     * random offset. clPuzzle and rootContainer must be laid out, as positions come from their
     * measured sizes.
     */
    public void showResponse(boolean color) {
        // 1000001: first set shown, 1000002: second set shown, 0: third set shown
        int color_selected=0;
        // On the first call the array is empty, color_selected stays 0 and the third set, 60 to
        // 89, is the one shown.
        if (ivResponse[0] != null) {
            if (ivResponse[0].getVisibility()==View.VISIBLE) {
                color_selected = 1000001;
            }
            if (ivResponse[30].getVisibility()==View.VISIBLE) {
                color_selected = 1000002;
            }
            for (int j = 0; j < 90; j++) {
                rootContainer.removeView(ivResponse[j]);
            }
        }

        // Integer division: an 800 × 900 pixel clPuzzle gives steps of 100 and 100.
        iBorderWidth = (int) Math.floor(clPuzzle.getWidth() / 8);
        iBorderHeight = (int) Math.floor(clPuzzle.getHeight() / 9);

        Random rand = new Random();
        int iRand = rand.nextInt(30);

        ConstraintLayout.LayoutParams clp;

        // Symbole wakantanka
        ivResponse[0] = new ImageView(this);
        // Toggle of the first set, visible only if the first set was showing.
        if (color_selected==1000001) {
            ivResponse[0].setVisibility(View.VISIBLE);
        } else
            ivResponse[0].setVisibility(View.INVISIBLE);
        // The three toggles are three quarters of a row step square and share one spot, an eighth
        // of a step in from the top-left corner and 10% of rootContainer's height down; only one
        // is visible.
        clp = new ConstraintLayout.LayoutParams(iBorderHeight*3/4,iBorderHeight*3/4);
        ivResponse[0].setX(iBorderWidth * 1 / 8);
        ivResponse[0].setY(rootContainer.getHeight() * 0.1f + iBorderHeight * 1 / 8);
        ivResponse[0].setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.symbole_wakantanka));
        // Tapping hides the first set, itself included, and shows the second set with its toggle.
        ivResponse[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    for (int i=0;i<30;i++) {
                        ivResponse[i].setVisibility(View.INVISIBLE);
                    }
                    for (int i=30;i<60;i++) {
                        ivResponse[i].setVisibility(View.VISIBLE);
                    }
                    // Gestion BONUS

                    if (bonus104) {
                        // With bonus 104 active, figures 3000101 to 3000120 absent from the puzzle
                        // are hidden again in the newly shown set.
                        for (int i = 3000101; i <= 3000120; i++) {
                            boolean present=false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    present=true;
                                }
                            }
                            if (!present) {
                                for (int n = 30; n < 60; n++) {
                                    if (idResponse[n] == i) {
                                        ivResponse[n].setVisibility(View.INVISIBLE);
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
        ivResponse[0].setLayoutParams(clp);
        rootContainer.addView(ivResponse[0]);

        // Symbole hortuserbarius
        ivResponse[30] = new ImageView(this);
        if (color_selected==1000002) {
            ivResponse[30].setVisibility(View.VISIBLE);
        } else
            ivResponse[30].setVisibility(View.INVISIBLE);
        ivResponse[30].setX(iBorderWidth * 1 / 8);
        ivResponse[30].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 1 / 8);
        ivResponse[30].setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.symbole_hortuserbarius));
        // Tapping the second set's toggle shows the first set.
        ivResponse[30].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    for (int i=30;i<60;i++) {
                        ivResponse[i].setVisibility(View.INVISIBLE);
                    }
                    for (int i=0;i<30;i++) {
                        ivResponse[i].setVisibility(View.VISIBLE);
                    }

                    // Gestion BONUS

                    if (bonus104) {
                        for (int i = 3000001; i <= 3000020; i++) {
                            boolean present=false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    present=true;
                                }
                            }
                            if (!present) {
                                for (int n = 0; n < 30; n++) {
                                    if (idResponse[n] == i) {
                                        ivResponse[n].setVisibility(View.INVISIBLE);
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
        ivResponse[30].setLayoutParams(clp);
        rootContainer.addView(ivResponse[30]);

        // Symbole hortuswakan
        ivResponse[60] = new ImageView(this);
        if (color_selected==0) {
            ivResponse[60].setVisibility(View.VISIBLE);
        } else
            ivResponse[60].setVisibility(View.INVISIBLE);
        ivResponse[60].setX(iBorderWidth * 1 / 8);
        ivResponse[60].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 1 / 8);
        ivResponse[60].setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.symbole_hortuswakan));
        // Tapping the third set's toggle also shows the first set.
        ivResponse[60].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    for (int i=60;i<90;i++) {
                        ivResponse[i].setVisibility(View.INVISIBLE);
                    }
                    for (int i=0;i<30;i++) {
                        ivResponse[i].setVisibility(View.VISIBLE);
                    }

                    // Gestion bonus

                    if (bonus104) {
                        for (int i = 3000001; i <= 3000020; i++) {
                            boolean present=false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    present=true;
                                }
                            }
                            if (!present) {
                                for (int n = 0; n < 30; n++) {
                                    if (idResponse[n] == i) {
                                        ivResponse[n].setVisibility(View.INVISIBLE);
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
        ivResponse[60].setLayoutParams(clp);
        rootContainer.addView(ivResponse[60]);


        // First set: cells 1 to 29 around the board.
        for (int i = 1; i < 30; i++) {
            int iSymbole = i;
            // Rotation: iSymbole = i + iRand, reduced by 29 when it reaches 30, so it stays in 1
            // to 29. Example iRand 10, i 25: 35 − 29 = 6.
            if (color){
                iSymbole = i + iRand;
                if (iSymbole >= 30) {
                    iSymbole = iSymbole - 29;
                }
            }

            ivResponse[i] = new ImageView(this);
            if (color_selected==1000001) {
                ivResponse[i].setVisibility(View.VISIBLE);
            } else
                ivResponse[i].setVisibility(View.INVISIBLE);
            // Cells 1 to 14 are sized from the row step, 15 to 29 from the column step, both at
            // 90%.
            if (i < 15) {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9),(int)(iBorderHeight*0.9));
            } else {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9),(int)(iBorderWidth*0.9));
            }
            // Placement: 1 to 7 along the top at x = i steps; 8 to 15 along the bottom, 8 row
            // steps down, starting at x 0; 16 to 22 down the left edge; 23 to 29 down the right
            // edge, one column step in from rootContainer's right side.
            if (i <= 7) {
                ivResponse[i].setX(iBorderWidth * i);
                ivResponse[i].setY(rootContainer.getHeight()*0.1f);
            }else if (i <= 15) {
                ivResponse[i].setX(iBorderWidth * (i - 8));
                ivResponse[i].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 8);
            }else if (i <= 22) {
                ivResponse[i].setX(0.0f);
                ivResponse[i].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 15));
            }else {
                ivResponse[i].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[i].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 22));
            }
            // A final copy lets each click handler keep this cell's value.
            final int cpt = iSymbole;
            // Multiples of 3 (3, 6 … 27) are symbol cells: 27 shows symbol 1 and proposes "1"; the
            // others show iSymboles[iSymbole / 3] and propose iSymbole / 3 + 1, so 3 gives symbol
            // 2 and 24 gives symbol 9.
            if (iSymbole % 3 == 0) {
                idResponse[i]=0;
                if (iSymbole==27) {
                    ivResponse[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else {
                    ivResponse[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iSymbole / 3]));
                    ivResponse[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", String.valueOf((cpt / 3)+1));
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                }
            } else {
                // (2 × iSymbole) / 3 is integer division, so the 20 non-multiples of 3 map to
                // 3000001 to 3000020 in order: 1 gives 3000001, 2 gives 3000002, 4 gives 3000003
                // and 29 gives 3000020.
                double dIdCadre = (3*1000000)+((2*iSymbole)/3);
                Log.d("GamePuzzleActivity","id for cadre " + String.valueOf(i) + " : "+ String.valueOf((int) Math.floor(dIdCadre+1)));
                ivResponse[i].setImageBitmap(hmFigures.get(String.valueOf((int)Math.floor(dIdCadre+1))));
                idResponse[i]=(int) (Math.floor(dIdCadre+1));
                ivResponse[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Hashtable<String,String> hash = new Hashtable<String,String>();
                        // The proposed value equals the id stored in idResponse for this cell.
                        hash.put("proposed", String.valueOf((int)Math.floor((2*cpt)/3)+3000000+1));
                        new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                    }
                });
            }
            ivResponse[i].setLayoutParams(clp);
            rootContainer.addView(ivResponse[i]);
        }

        // Second set: same layout, rotation and symbol cells; its figure cells use ids 100 higher,
        // 3000101 to 3000120.
        for (int i = 1; i < 30; i++) {
            int iSymbole = i;
            if (color){
                iSymbole = i + iRand;
                if (iSymbole >= 30) {
                    iSymbole = iSymbole - 29;
                }
            }

            ivResponse[i+30] = new ImageView(this);
            if (color_selected==1000002) {
                ivResponse[i+30].setVisibility(View.VISIBLE);
            } else
                ivResponse[i+30].setVisibility(View.INVISIBLE);
            if (i < 15) {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9),(int)(iBorderHeight*0.9));
            } else {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9),(int)(iBorderWidth*0.9));
            }
            if (i <= 7) {
                ivResponse[i+30].setX(iBorderWidth * i);
                ivResponse[i+30].setY(rootContainer.getHeight()*0.1f);
            }else if (i <= 15) {
                ivResponse[i+30].setX(iBorderWidth * (i - 8));
                ivResponse[i+30].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 8);
            }else if (i <= 22) {
                ivResponse[i+30].setX(0.0f);
                ivResponse[i+30].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 15));
            }else {
                ivResponse[i+30].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[i+30].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 22));
            }
            final int cpt = iSymbole;
            if (iSymbole % 3 == 0) {
                idResponse[i+30]=0;
                if (iSymbole==27) {
                    ivResponse[i+30].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));

                    ivResponse[i+30].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else {
                    ivResponse[i+30].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iSymbole / 3]));
                    ivResponse[i+30].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", String.valueOf((cpt / 3)+1));
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                }
            } else {
                double dIdCadre = (3*1000000)+((2*iSymbole)/3);
                Log.d("GamePuzzleActivity","id for cadre " + String.valueOf(i) + " : "+ String.valueOf((int) Math.floor(dIdCadre+1)));
                // Figures of the second set are numbered from 3000100
                ivResponse[i+30].setImageBitmap(hmFigures.get(String.valueOf((int)Math.floor(dIdCadre+1)+100)));
                idResponse[i+30]=(int) (Math.floor(dIdCadre+1))+100;
                ivResponse[i+30].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Hashtable<String,String> hash = new Hashtable<String,String>();
                        hash.put("proposed", String.valueOf((int)Math.floor((2*cpt)/3)+3000000+100+1));
                        new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                    }
                });
            }
            ivResponse[i+30].setLayoutParams(clp);
            rootContainer.addView(ivResponse[i+30]);
        }

        // Third set: symbol cells as before; figure cells take a fixed id from a lookup on
        // iSymbole.
        for (int i = 1; i < 30; i++) {
            int iSymbole = i;
            if (color){
                iSymbole = i + iRand;
                if (iSymbole >= 30) {
                    iSymbole = iSymbole - 29;
                }
            }

            ivResponse[i+60] = new ImageView(this);
            if (color_selected==0) {
                ivResponse[i+60].setVisibility(View.VISIBLE);
            } else
                ivResponse[i+60].setVisibility(View.INVISIBLE);
            if (i < 15) {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9),(int)(iBorderHeight*0.9));
            } else {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9),(int)(iBorderWidth*0.9));
            }
            if (i <= 7) {
                ivResponse[i+60].setX(iBorderWidth * i);
                ivResponse[i+60].setY(rootContainer.getHeight()*0.1f);
            }else if (i <= 15) {
                ivResponse[i+60].setX(iBorderWidth * (i - 8));
                ivResponse[i+60].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 8);
            }else if (i <= 22) {
                ivResponse[i+60].setX(0.0f);
                ivResponse[i+60].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 15));
            }else {
                ivResponse[i+60].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[i+60].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 22));
            }
            final int cpt = iSymbole;
            if (iSymbole % 3 == 0) {
                idResponse[i+60]=0;
                if (iSymbole==27) {
                    ivResponse[i+60].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[i+60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else {
                    ivResponse[i+60].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iSymbole / 3]));
                    ivResponse[i+60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", String.valueOf((cpt / 3)+1));
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                }
            } else {
                // Only the twelve iSymbole values listed get an image, an id and a handler; any
                // other non-multiple of 3 leaves its cell blank and without a click handler.
                if (iSymbole==1) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000001"));
                    idResponse[i + 60] = 3000001;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000001");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==2) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000006"));
                    idResponse[i + 60] = 3000006;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000006");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==4) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000010"));
                    idResponse[i + 60] = 3000010;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000010");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==5) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000013"));
                    idResponse[i + 60] = 3000013;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000013");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==7) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000016"));
                    idResponse[i + 60] = 3000016;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000016");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==23) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000020"));
                    idResponse[i + 60] = 3000020;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000020");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==8) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000104"));
                    idResponse[i + 60] = 3000104;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000104");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==10) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000109"));
                    idResponse[i + 60] = 3000109;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000109");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==11) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000111"));
                    idResponse[i + 60] = 3000111;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000111");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==13) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000114"));
                    idResponse[i + 60] = 3000114;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000114");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==14) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000116"));
                    idResponse[i + 60] = 3000116;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000116");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==22) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000120"));
                    idResponse[i + 60] = 3000120;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000120");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                }
            }
            ivResponse[i+60].setLayoutParams(clp);
            rootContainer.addView(ivResponse[i+60]);
        }
    }

    /**
     * Restarts the light sweep on the current cube, from the column, y and z that callers pass in.
     * The old sets are detached and the reflect fields replaced with new views, which callers then
     * add to clPuzzle at the right depth.
     */
    private void changeReflects(int figuresRemaining, int missed, int bonusEffect){
        // Clearing each listener before cancel keeps the cancelled set's end callback from
        // starting the next reflect.
        if (as1 != null) { as1.setAnimationListener(null); as1.cancel(); as1.reset(); }
        if (as2 != null) { as2.setAnimationListener(null); as2.cancel(); as2.reset(); }
        if (as3 != null) { as3.setAnimationListener(null); as3.cancel(); as3.reset(); }

        reflect1.clearAnimation();
        reflect2.clearAnimation();
        reflect3.clearAnimation();

        reflect1 = new ImageView(this);
        reflect1.setImageBitmap(bReflect);
        reflect1.setScaleType(ImageView.ScaleType.FIT_START);
        reflect1.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        reflect2 = new ImageView(this);
        reflect2.setImageBitmap(bReflect);
        reflect2.setScaleType(ImageView.ScaleType.FIT_START);
        reflect2.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        reflect3 = new ImageView(this);
        reflect3.setImageBitmap(bReflect);
        reflect3.setScaleType(ImageView.ScaleType.FIT_START);
        reflect3.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // layoutParams41 must already exist, so this runs only after loading.
        reflect1.setLayoutParams(layoutParams41);
        reflect2.setLayoutParams(layoutParams41);
        reflect3.setLayoutParams(layoutParams41);

        // Reflects are placed far off to the side; the translations below bring them back by the same offset.
        reflect1.setX(10000.f);
        reflect1.setY(0.f);
        // Example column 1, y 1, z 1: y01 = size × (2.80 − 0.28 + 3.275 + 0.26) = 6.055 size and
        // x01 = size × (6.05 − 0.52 − 0.495) = 5.035 size; x11 is the 0.8 size slide.
        float y01 = (float) size * (float) (2.80 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float x01 = (float) size * (float) (6.05 - (0.52 * figuresRemaining) - (0.495 *  bonusEffect));
        float x11 = (float) size * 0.8f;
        reflect1.setVisibility(View.VISIBLE);

        as1 = new AnimationSet(true);
        as2 = new AnimationSet(true);
        as3 = new AnimationSet(true);

        // Each reflect starts the next one when it ends, looping 1 -> 2 -> 3 -> 1 with a random delay.
        as1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The random offset is set when the set starts, so successive passes wait
                // different times.
                int delay = rand.nextInt(6000);
                animation.setStartOffset(delay);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect2.startAnimation(as2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Sweep 1: fades in to half opacity over 300 ms at 2000 ms, stretches vertically from 0.1
        // to 0.62 and back over 1200 ms, slides 0.8 size right, and fades out from 2900 ms.
        AlphaAnimation alpha = new AlphaAnimation(0.f, 0.5f);
        alpha.setDuration(300);
        alpha.setStartOffset(2000);
        as1.addAnimation(alpha);

        ScaleAnimation scale = new ScaleAnimation(1.f, 1.f, 0.1f, 0.62f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(600);
        scale.setStartOffset(2000);

        as1.addAnimation(scale);

        scale = new ScaleAnimation(1.f, 1.f, 0.62f, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(600);
        scale.setStartOffset(2600);

        as1.addAnimation(scale);

        TranslateAnimation trans = new TranslateAnimation(
                Animation.ABSOLUTE, x01 -10000.f,
                Animation.ABSOLUTE, x01+x11-10000.f,
                Animation.ABSOLUTE, y01,
                Animation.ABSOLUTE, y01);

        trans.setInterpolator(new BounceInterpolator());
        trans.setDuration(1200);
        trans.setStartOffset(2000);

        as1.addAnimation(trans);

        alpha = new AlphaAnimation(0.5f, 0.0f);
        alpha.setDuration(300);
        alpha.setStartOffset(2900);
        as1.addAnimation(alpha);

        reflect2.setX(10000.f);
        reflect2.setY(0.f);
        // Sweep 2 slides 0.52 size and drifts down from y02 to y12, 0.291 size lower, with a
        // quicker 900 ms stretch to 0.82.
        float y02 = (float) size * (float) (3.075 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float y12 = (float) size * (float) (3.366 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float x02 = (float) size * (float) (5.90 - (0.52 * figuresRemaining) - (0.495 *  bonusEffect));
        float x12 = (float) size * 0.52f;
        reflect2.setVisibility(View.VISIBLE);

        as2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                int delay = rand.nextInt(6000);
                animation.setStartOffset(delay);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect3.startAnimation(as3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        alpha = new AlphaAnimation(0.f, 0.5f);
        alpha.setDuration(300);
        alpha.setStartOffset(2000);
        as2.addAnimation(alpha);

        scale = new ScaleAnimation(1.f, 1.f, 0.1f, 0.82f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(450);
        scale.setStartOffset(2000);

        as2.addAnimation(scale);

        scale = new ScaleAnimation(1.f, 1.f, 0.82f, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(450);
        scale.setStartOffset(2450);

        as2.addAnimation(scale);

        trans = new TranslateAnimation(
                Animation.ABSOLUTE, x02 -10000.f,
                Animation.ABSOLUTE, x02+x12-10000.f,
                Animation.ABSOLUTE, y02,
                Animation.ABSOLUTE, y12);

        trans.setInterpolator(new BounceInterpolator());
        trans.setDuration(900);
        trans.setStartOffset(2000);

        as2.addAnimation(trans);

        alpha = new AlphaAnimation(0.5f, 0.0f);
        alpha.setDuration(300);
        alpha.setStartOffset(2600);
        as2.addAnimation(alpha);

        reflect3.setX(10000.f);
        reflect3.setY(0.f);
        // Sweep 3 slides 0.44 size and rises from y13 to y03, 0.22 size higher, stretching from
        // 0.3 to 0.82 and back to 0.2 over 900 ms.
        float y03 = (float) size * (float) (3.13 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float y13 = (float) size * (float) (3.35 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float x03 = (float) size * (float) (6.50 - (0.52 * figuresRemaining) - (0.495 *  bonusEffect));
        float x13 = (float) size * 0.44f;
        reflect3.setVisibility(View.VISIBLE);

        as3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                int delay = rand.nextInt(6000);
                animation.setStartOffset(delay);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect1.startAnimation(as1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        alpha = new AlphaAnimation(0.f, 0.5f);
        alpha.setDuration(300);
        alpha.setStartOffset(2000);

        as3.addAnimation(alpha);

        scale = new ScaleAnimation(1f, 1f, 0.3f, 0.82f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(450);
        scale.setStartOffset(2000);

        as3.addAnimation(scale);

        scale = new ScaleAnimation(1.f, 1.f, 0.82f, 0.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(450);
        scale.setStartOffset(2450);

        as3.addAnimation(scale);

        trans = new TranslateAnimation(
                Animation.ABSOLUTE, x03 -10000.f,
                Animation.ABSOLUTE, x03+x13-10000.f,
                Animation.ABSOLUTE, y13,
                Animation.ABSOLUTE, y03);

        trans.setInterpolator(new BounceInterpolator());
        trans.setDuration(900);
        trans.setStartOffset(2000);

        as3.addAnimation(trans);

        alpha = new AlphaAnimation(0.5f, 0.0f);
        alpha.setDuration(300);
        alpha.setStartOffset(2600);
        as3.addAnimation(alpha);

        // Starting the first set begins the cycle.
        reflect1.startAnimation(as1);
    }

    /**
     * Hands each pinch step to clPuzzle.scale with the detector's factor and the focus point
     * between the fingers.
     */
    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float endSpan;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d("GamePuzzle", "onScaleBegin ; startFocusX : " + startFocusX + "; startFocusY : " + startFocusY);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            Log.d("GamePuzzle", "OnPinch - onScale - mScaleFactor before : " + mScaleFactor);

            Log.d("GamePuzzleDiscover", "startFocusX : " + startFocusX + "; startFocusY : " + startFocusY);

            // getScaleFactor is the change since the previous scale event, not the total zoom.
            clPuzzle.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d("GamePuzzle", "OnPinch - onScaleEnd");
        }
    }

    /**
     * Fetches the "perso_skills" picture of a figure, caches it as PNG under
     * figures_skills/<figureId>, and puts it on the given view. The input Hashtable carries
     * "figureId" and "imageView".
     */
    private class Image3CallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public Image3CallTask(Context context){
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(Hashtable... hts) {

            Hashtable output = new Hashtable();

            Hashtable input = hts[0];
            // String.valueOf accepts any type, so an Integer id works; a missing key gives the
            // string "null".
            String figureId = String.valueOf(input.get("figureId"));

            output.put("imageView", (ImageView) input.get("imageView"));

            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);

            File figuresPath = new File(directory, figureId);

            String figureImage = null;
            Bitmap img = null;
            // Download and cache the figure image when it is not stored locally yet
            if (! figuresPath.exists()) {

                try {
                    // The figure's metadata names the picture file, which is then read from the
                    // dixes-media path.
                    JSONObject json = getJSONObjectFromURI("/figure-id?id=" + figureId + "&locale=" + DataHolder.locale);

                    if(json.getString("result").equals("ok")) {
                        figureImage = json.getString("perso_skills");

                        String pictureUri = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                        InputStream in = (InputStream) new URL(pictureUri).getContent();
                        try {
                            img = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }

                        // A picture that fails to decode is not cached, so a later call downloads
                        // again.
                        if (img != null) {
                            FileOutputStream fos = new FileOutputStream(figuresPath);

                            img.compress(Bitmap.CompressFormat.PNG, 100, fos);

                            fos.flush();
                            fos.close();
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {

                // A cached file is decoded directly, with no network access.
                img = BitmapFactory.decodeFile(figuresPath.toString());
            }

            if (img == null) {
                Log.d("SkillsActivity", "img null - figureid : " + figureId + "; figureImage : " + figureImage);
            }
            output.put("img", img);

            output.put("figureId", figureId);

            return output;
        }

        protected void onProgressUpdate(String... things) {

        }

        /**
         * Runs on the main thread; a missing view is logged.
         */
        protected void onPostExecute(Hashtable things) {

            try {

                ImageView imageView = (ImageView) things.get("imageView");

                imageView.setImageBitmap((Bitmap) things.get("img"));

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the bonus to "/puzzle-bonus". DataHolder.working guards against overlapping requests:
     * a call made while it is set returns result "working" and sends nothing.
     *
     * Handles a bonus request result keyed by "result", "json" and "bonusEffect". onPostExecute
     * runs on the main thread, so views are changed directly.
     */
    private class BonusCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public BonusCallTask(Context context){
            mContext = context;
        }

        /**
         * Progress is shown only when no request is pending; a refused call leaves the bar as it
         * is.
         */
        protected void onPreExecute() {

            if (! DataHolder.working) {

                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        /**
         * "bonusEffect" holds the effect code as an Integer; it is copied to the output so
         * onPostExecute knows which effect answered.
         */
        protected Hashtable doInBackground(Hashtable... hts) {

            Hashtable output = new Hashtable<>();
            JSONObject json = null;

            Hashtable input = hts[0];

            int bonus = (int) input.get("bonusEffect");

            output.put("bonusEffect", bonus);

            Hashtable<String, String> headers = new Hashtable<>();

            try {

                output.put("result", "ok");

                // Setting working here refuses other answer and bonus tasks until onPostExecute
                // clears it.
                if (! DataHolder.working) {

                    DataHolder.working = true;

                    try {
                        if (DataHolder.connected && DataHolder.account == null) {

                            reconnect();
                        }

                    } catch (Exception e) {

                        output.put("network_failure", e.getMessage());
                        output.put("result", "ko");
                    }

                    // Without a logged-in account no request is sent and result becomes "ko".
                    if (DataHolder.connected && DataHolder.account != null) {

                        headers.put("jwt-token", DataHolder.account.getIdToken());

                        try {

                            // Query: type=discover, level, key and bonus code, authorised by the
                            // jwt-token header.
                            json = getJSONObjectFromURI("/puzzle-bonus?" + "type=discover&" + "level=" + level + "&key=" + gameKey + "&bonus=" + bonus, headers);

                            // Expired token: reconnect once and retry the request
                            if (json.optString("result").equals("token_timeout")) {

                                Log.d("MainActivity", "disconnected");

                                simpleReconnect();

                                headers.put("jwt-token", DataHolder.account.getIdToken());

                                json = getJSONObjectFromURI("/puzzle-bonus?" + "type=discover&" + "level=" + level + "&key=" + gameKey + "&bonus=" + bonus, headers);
                            }

                            output.put("result", "ok");

                        } catch (Exception e) { json = null; }

                    } else {

                        output.put("result", "ko");
                    }
                } else {

                    output.put("result", "working");
                }

                output.put("json", json);

            } catch (Exception e) {

                e.printStackTrace();

                output.put("result", "ko");
            }

            return output;
        }

        /**
         * On "ko" the guard is released; on "working" nothing happens, since another request holds
         * it; otherwise a sound plays and, if "effect" is "ok", the board changes according to
         * bonusEffect. The cube count and warning borders are refreshed afterwards.
         */
        @Override
        protected void onPostExecute(final Hashtable ht) {
            try {
                Log.d("GamePuzzleDiscover", "Bonus : check result");
                JSONObject json = (JSONObject) ht.get("json");

                if (ht.get("result").equals("ko")) {
                    DataHolder.working=false;
                    pbGlobal.setVisibility(INVISIBLE);
                } else if (ht.get("result").equals("working")) {

                } else {

                    // jouons le son
                    MediaPlayer temp_Player = new MediaPlayer();
                    temp_Player.setAudioStreamType(AudioManager.STREAM_RING);

                    temp_Player.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558417"));
                    temp_Player.prepareAsync(); // prepare async to not block main thread

                    temp_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer temp_Player) {
                            temp_Player.start();
                        }
                    });

                    temp_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer temp_Player) {
                            // stop player
                            temp_Player.release();
                        }
                    });

                    if (json.get("effect").equals("ok")) {

                        // 100 removes the single cube at x, y, z, shrinking it over 1 second
                        // before its view leaves clPuzzle; its entry is dropped at once.
                        if ((int) ht.get("bonusEffect") == 100) {
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes.next();
                                if ((puzzledixe.x == json.getInt("x")) && (puzzledixe.y == json.getInt("y")) && (puzzledixe.z == json.getInt("z"))) {
                                    final ImageView ivDixe = puzzledixe.image;
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            clPuzzle.removeView(ivDixe);

                                        }
                                    };

                                    ivDixe.animate()
                                            .scaleX(1e-05f)
                                            .scaleY(1e-05f)
                                            .setDuration(1000)
                                            .withEndAction(endAction)
                                            .start();
                                    // Iterator.remove drops the entry without a
                                    // ConcurrentModificationException during the loop.
                                    itDixes.remove();
                                }
                            }
                        } else if ((int) ht.get("bonusEffect") == 101) {


                            Log.d("GamePuzzleActivity", "bonusEffect == 1");
                            // 101 moves play to column minX: passed columns are dimmed and slid
                            // one step, and those four or more columns back are removed.
                            int minX = json.getInt("minX");
                            Log.d("GamePuzzleActivity", "minX=" + String.valueOf(minX));
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {

                                PuzzleDixe puzzledixe = itDixes.next();
                                // The alpha test makes the slide happen once per cube: a cube
                                // already at 0.4 was moved earlier.
                                if (puzzledixe.x <= minX - 1) {
                                    if (puzzledixe.image.getAlpha() != .4f) {
                                        puzzledixe.image.setAlpha(.4f);
                                        puzzledixe.image.animate()
                                                .x((float) (puzzledixe.image.getX() + (0.52 * size)))
                                                .y((float) (puzzledixe.image.getY() + (0.28 * size)))
                                                .setDuration(200)
                                                .start();
                                    }
                                }
                                // Example minX 6: columns 5 and below are dimmed, columns 2 and
                                // below are removed.
                                if (puzzledixe.x <= minX - 4) {
                                    clPuzzle.removeView(puzzledixe.image);
                                    itDixes.remove();
                                }
                            }
                            // fin du jeu
                            if (json.has("win")) {

                                // Same win teardown as the broadcast handler.
                                LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);

                                // Stop service
                                stopService(serviceIntent);

                                if ((bMusic) && (mPlayer != null) && (mPlayer.isPlaying())) {
                                    mPlayer.stop();
                                }


                                // A local player, separate from the music field.
                                MediaPlayer mPlayer = new MediaPlayer();
                                mPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                                mPlayer.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558419"));
                                mPlayer.prepareAsync(); // prepare async to not block main thread

                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mPlayer) {
                                        mPlayer.start();
                                    }
                                });

                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mPlayer) {
                                        // stop player
                                        mPlayer.release();
                                    }
                                });

                                tvDescription.setText(text_ok);
                                ivMenu.setVisibility(VISIBLE);
                                tvMenu.setVisibility(VISIBLE);
                                tvSymboles.setVisibility(INVISIBLE);
                                ivSymboles.setVisibility(INVISIBLE);
                                tvFigures.setVisibility(INVISIBLE);
                                ivFigures.setVisibility(INVISIBLE);
                                ivMiniFigure.setVisibility(INVISIBLE);

                                for (int i = 0; i < 90; i++) {
                                    ivResponse[i].setVisibility(INVISIBLE);
                                }
                                ivBonus1.setVisibility(INVISIBLE);
                                ivBonus2.setVisibility(INVISIBLE);
                                ivBonus3.setVisibility(INVISIBLE);

                                cdtView1.setVisibility(INVISIBLE);
                                cdtView2.setVisibility(INVISIBLE);
                                cdtView3.setVisibility(INVISIBLE);

                                if (ivOtherBonus1 != null) {
                                    ivOtherBonus1.setVisibility(INVISIBLE);
                                }
                                if (ivOtherBonus2 != null) {
                                    ivOtherBonus2.setVisibility(INVISIBLE);
                                }
                                if (ivOtherBonus3 != null) {
                                    ivOtherBonus3.setVisibility(INVISIBLE);
                                }

                                ivAlertBottom.setImageResource(android.R.color.transparent);
                                ivAlertUp.setImageResource(android.R.color.transparent);
                                ivAlertRight.setImageResource(android.R.color.transparent);
                                ivAlertLeft.setImageResource(android.R.color.transparent);

                                // Example time 75: "01" and "15", shown as "01:15".
                                String sMinutes = String.format("%02d",json.getInt("time") / 60);
                                String sSeconds = String.format("%02d",json.getInt("time") % 60);
                                simpleChronometer.stop();
                                simpleChronometer.setText(sMinutes + ":" + sSeconds);

                                int oldStars = json.getInt("oldStars");
                                ivOldStar1.setVisibility(VISIBLE);
                                ivOldStar2.setVisibility(VISIBLE);
                                ivOldStar3.setVisibility(VISIBLE);
                                if (oldStars >= 1) {
                                    ivNewStar1.setVisibility(VISIBLE);
                                }
                                if (oldStars >= 2) {
                                    ivNewStar2.setVisibility(VISIBLE);
                                }
                                if (oldStars == 3) {
                                    ivNewStar3.setVisibility(VISIBLE);
                                }

                                int newStars = json.getInt("newStars");
                                if ((oldStars == 0) && (newStars >= 1)) {

                                    final Runnable endAction1 = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivNewStar1.setVisibility(VISIBLE);
                                            ivNewStar1.animate()
                                                    .setDuration(2000)
                                                    .scaleX(1.0f)
                                                    .scaleY(1.0f)
                                                    .start();
                                        }
                                    };

                                    ivNewStar1.animate()
                                            .setDuration(1)
                                            .scaleX(4.0f)
                                            .scaleY(4.0f)
                                            .withEndAction(endAction1)
                                            .start();
                                }
                                if ((oldStars <= 1) && (newStars >= 2)) {

                                    final Runnable endAction1 = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivNewStar2.setVisibility(VISIBLE);
                                            ivNewStar2.animate()
                                                    .setDuration(2000)
                                                    .scaleX(1.0f)
                                                    .scaleY(1.0f)
                                                    .start();
                                        }
                                    };

                                    ivNewStar2.animate()
                                            .setDuration(1)
                                            .scaleX(4.0f)
                                            .scaleY(4.0f)
                                            .withEndAction(endAction1)
                                            .start();
                                }
                                if ((oldStars <= 2) && (newStars == 3)) {

                                    final Runnable endAction1 = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivNewStar3.setVisibility(VISIBLE);
                                            ivNewStar3.animate()
                                                    .setDuration(2000)
                                                    .scaleX(1.0f)
                                                    .scaleY(1.0f)
                                                    .start();
                                        }
                                    };

                                    ivNewStar3.animate()
                                            .setDuration(1)
                                            .scaleX(4.0f)
                                            .scaleY(4.0f)
                                            .withEndAction(endAction1)
                                            .start();
                                }


                                Iterator<PuzzleDixe> itDixes1 = alDixes.iterator();
                                while (itDixes1.hasNext()) {

                                    PuzzleDixe puzzledixe = itDixes1.next();
                                    puzzledixe.image.setAlpha(.4f);
                                }

                            } else {

                                // Not a win: count cubes in columns beyond minX; the marker and
                                // reflects go right after them.
                                Iterator<PuzzleDixe> itDixes1 = alDixes.iterator();
                                int i = 0;
                                while (itDixes1.hasNext()) {
                                    PuzzleDixe puzzledixe = itDixes1.next();
                                    if (minX < puzzledixe.x) {
                                        i++;
                                    }
                                }
                                final int l = i + 1;

                                // The opponent's marker follows the new column.
                                if (bonus401) {
                                    ivBlink.clearAnimation();
                                    blinkAnimation.cancel();
                                    blinkAnimation.reset();
                                    clPuzzle.removeView(ivBlink);

                                    // 3.2750000000000004 is 0.655 × 5, the row term for y = 1.
                                    // Example minX 3: Y = (3.1 − 0.84 + 3.275 + 0.26) size = 5.795
                                    // size.
                                    double g = 3.1 - 0.28 * minX + 3.2750000000000004 + 0.26;
                                    ivBlink.setX((float) (6 - 0.52 * minX - 0.495) * size);
                                    ivBlink.setY( (float) g * size);
                                    ivBlink.startAnimation(blinkAnimation);
                                    clPuzzle.addView(ivBlink, l);
                                }

                                // ajouter l'ombre du reflect
                                clPuzzle.removeView(reflect1);
                                clPuzzle.removeView(reflect2);
                                clPuzzle.removeView(reflect3);

                                // Reflects restart on column minX, row 1, depth 1.
                                changeReflects(minX,1,1);
                                // Math.min keeps the index within the child count, since addView
                                // rejects an index past the end.
                                int reflectIndex = Math.min(l, clPuzzle.getChildCount());
                                clPuzzle.addView(reflect1, reflectIndex);
                                clPuzzle.addView(reflect2, reflectIndex);
                                clPuzzle.addView(reflect3, reflectIndex);
                                Log.d("GamePuzzleActivity", "end bonusEffect 1");

                            }
                        } else if ((int) ht.get("bonusEffect") == 102) {

                            // suppression des dixes les plus loins verticalement
                            int maxX = 0;

                            // 102 finds the farthest column, the largest x, and removes all its
                            // cubes except a front one.
                            for (int i = 0; i < (alDixes.size()); i++) {

                                if (maxX < alDixes.get(i).x) {
                                    maxX = alDixes.get(i).x;
                                }
                            }

                            Log.d("GamePuzzleActivity", "maxX : " + String.valueOf(maxX));
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes.next();
                                if ((puzzledixe.x == maxX) && ((puzzledixe.y != 1) || (puzzledixe.z != 1))) {

                                     final ImageView ivDixe = puzzledixe.image;

                                    Log.d("GamePuzzleActivity", "remove dixe : x=" + String.valueOf(puzzledixe.x) + ";y=" + String.valueOf(puzzledixe.y)+ ";z=" + String.valueOf(puzzledixe.z));

                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            clPuzzle.removeView(ivDixe);
                                        }
                                    };

                                    ivDixe.animate()
                                            .scaleX(1e-05f)
                                            .scaleY(1e-05f)
                                            .setDuration(1000)
                                            .withEndAction(endAction)
                                            .start();
                                    itDixes.remove();
                                }
                            }
                        } else if ((int) ht.get("bonusEffect") == 200) {
                            // 200 removes every cube in a column below minX.
                            int minX = json.getInt("minX");
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes.next();
                                if (puzzledixe.x < minX) {
                                    final ImageView ivDixe = puzzledixe.image;
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            clPuzzle.removeView(ivDixe);
                                        }
                                    };

                                    ivDixe.animate()
                                            .scaleX(1e-05f)
                                            .scaleY(1e-05f)
                                            .setDuration(1000)
                                            .withEndAction(endAction)
                                            .start();
                                    itDixes.remove();
                                }
                            }
                        } else if ((int) ht.get("bonusEffect") == 300) {
                            Log.d("GamePuzzleDiscover", "bonusEffect 300");
                            // 300 removes cubes from column minX back, except front cubes, then
                            // rebuilds the reflects.
                            int minX = json.getInt("minX");
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes.next();
                                if ((puzzledixe.x >= minX) && ((puzzledixe.y != 1) || (puzzledixe.z != 1))) {

                                    final ImageView ivDixe = puzzledixe.image;
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            clPuzzle.removeView(ivDixe);
                                        }
                                    };

                                    // The entry goes before the animation, so the depth count
                                    // below no longer sees it.
                                    itDixes.remove();

                                    ivDixe.animate()
                                            .scaleX(1e-05f)
                                            .scaleY(1e-05f)
                                            .setDuration(1000)
                                            .withEndAction(endAction)
                                            .start();
                                }
                            }

                            // ajouter l'ombre du reflect
                            Iterator<PuzzleDixe> itDixes1 = alDixes.iterator();
                            int i=0;
                            while (itDixes1.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes1.next();
                                if (minX < puzzledixe.x) {
                                    i++;
                                }
                            }
                            final int l = i+1;

                            clPuzzle.removeView(reflect1);
                            clPuzzle.removeView(reflect2);
                            clPuzzle.removeView(reflect3);
                            changeReflects(minX,1,1);
                            int reflectIndex = Math.min(l, clPuzzle.getChildCount());
                            clPuzzle.addView(reflect1, reflectIndex);
                            clPuzzle.addView(reflect2, reflectIndex);
                            clPuzzle.addView(reflect3, reflectIndex);
                            Log.d("GamePuzzleDiscover", "fin bonusEffect 300");
                        } else if ((int) ht.get("bonusEffect") == 301) {
                                    // 301 removes cubes three or more columns beyond minX; example
                                    // minX 2 removes x of 5 and more.
                                    int minX = json.getInt("minX");
                                    Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                                    while (itDixes.hasNext()) {
                                        PuzzleDixe puzzledixe = itDixes.next();
                                        if ((puzzledixe.x - minX) >= 3) {

                                            final ImageView ivDixe = puzzledixe.image;
                                            Runnable endAction = new Runnable() {
                                                @Override
                                                public void run() {
                                                    clPuzzle.removeView(ivDixe);
                                                }
                                            };

                                            ivDixe.animate()
                                                    .scaleX(1e-05f)
                                                    .scaleY(1e-05f)
                                                    .setDuration(1000)
                                                    .withEndAction(endAction)
                                                    .start();
                                            itDixes.remove();
                                        }
                                    }
                                } else if ((int) ht.get("bonusEffect") == 302) {
                                    // 302 dims column minX; ResponseCallTask and NdefReaderTask
                                    // dim each newly reached column while bonus302 is set.
                                    int minX = json.getInt("minX");
                                    bonus302 = true;
                                    for (PuzzleDixe puzzledixe : alDixes) {
                                        if (puzzledixe.x == minX) {
                                            puzzledixe.image.setAlpha((float).4);
                                        }
                                    }
                                } else if ((int) ht.get("bonusEffect") == 303) {
                                    // 303 shows the mini figure until setBonus's timer hides it.
                                    ivMiniFigure.setVisibility(VISIBLE);
                                } else if ((int) ht.get("bonusEffect") == 304) {
                                    // 304 makes addDixe drop new front cubes as single views,
                                    // without the copy swap.
                                    bonus304 = true;
                                } else if ((int) ht.get("bonusEffect") == 305) {
                                    // 305 keeps good marks from shrinking in setGoods.
                                    bonus305 = true;
                                }

                    }

                    // Reached when the result was neither "ko" nor "working"; releases the guard
                    // for the next request.
                    DataHolder.working = false;
                    pbGlobal.setVisibility(INVISIBLE);

                }
                // Counts every list entry here, depth-0 copies included.
                tvNumberDixes.setText(String.valueOf(alDixes.size()));

                // Warning threshold jDixes.length() − 1 only; the answer paths also use 29.
                if (alDixes.size() >= (jDixes.length()-1)) {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.alert_ko_left));
                } else {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);

                }

                } catch(Exception e){
                    e.printStackTrace();
                }


            }

        protected void onProgressUpdate(String... messages) {

        }
    }

    /**
     * Sends a tapped cell's symbol number or figure id as "proposed" to /puzzle-response with type
     * symbole_discover, and updates the board from the answer. Input key "proposed"; output keys
     * "result" and "json".
     */
    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ResponseCallTask(Context c) {
            mContext = c;
        }

        /**
         * Progress is shown only when no request is pending; a refused request leaves the bar as
         * it is.
         */
        protected void onPreExecute() {
            if  (!DataHolder.working)
                pbGlobal.setVisibility(View.VISIBLE);
        }

        protected Hashtable doInBackground(Hashtable... data) {


            Hashtable<String, Object> res = new Hashtable<String, Object>();

            String proposed = (String) data[0].get("proposed");
            Hashtable<String, String> params = new Hashtable<String, String>();
            try {
                res.put("result", "ok");
                // Test and set run under one lock on DataHolder.class, so two quick taps cannot
                // both pass.
                synchronized (DataHolder.class) {
                    if (DataHolder.working) {
                        res.put("result", "working");
                        Log.d("GamePuzzleDiscover", "working");
                        return res;
                    } else
                        DataHolder.working = true;
                }

                // A failed reconnect marks "ko"; with no account the method returns below without
                // a request.
                try {
                    if (DataHolder.connected && DataHolder.account == null)
                        reconnect();
                } catch (Exception e) {
                    res.put("network_failure", e.getMessage());
                    res.put("result", "ko");
                }
                if (DataHolder.connected && DataHolder.account != null)
                    params.put("jwt-token", DataHolder.account.getIdToken());
                else {
                    res.put("result", "ko");
                    return res;
                }
            } catch (Exception e) {
                e.printStackTrace();
                res.put("result", "ko");
                return res;
            }
            try {
                // proposed is a symbol number from 1 to 9 or a figure id such as 3000101.
                JSONObject jResult = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=symbole_discover&level=" + level + "&proposed=" + proposed, params);
                // An expired token gets one reconnect and one retry; the retry's reply is used
                // whatever it says.
                if (jResult.optString("result").equals("token_timeout")) {
                    Log.d("MainActivity", "disconnected");
                    simpleReconnect();
                    params.put("jwt-token", DataHolder.account.getIdToken());
                    jResult = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=symbole_discover&level=" + level + "&proposed=" + proposed, params);
                }


                // If the request or parsing throws, res is set to "ko" and has no "json" entry.
                res.put("result", jResult.getString("result"));
                Log.d("GamePuzzleDiscover", "jResult puzzle-response : " + jResult.toString());
                res.put("json", jResult);
            } catch(Exception e){
                res.put("result", "ko");
            }

            return res;
        }

        /**
         * Handles the answer on the main thread, then recounts placed cubes and refreshes the
         * warning borders; an exception in the first part returns before the recount.
         */
        @Override
        protected void onPostExecute(Hashtable hRes) {
            int nbMoved=0;
            try {
                Log.d("GamePuzzleDiscover", "Response onPostExecute");
                JSONObject jRes;
                // "ko" releases the guard; "working" means another request holds it, so nothing
                // changes.
                if (hRes.get("result").equals("ko")) {
                    DataHolder.working=false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                } else if (hRes.get("result").equals("working")) {
                    // Rien à faire : le serveur travaille
                } else {
                    // Clears any earlier wrong-answer text before showing the new result.
                    tvDescription.setText("");
                    jRes = (JSONObject) hRes.get("json");
                    // found "true" is a correct answer: it either ends the game ("win") or moves
                    // play to the next column.
                    if (jRes.getString("found").equals("true")) {
                        Log.d("GamePuzzleDiscover", "Response onPostExecute found true");
                        // Same win teardown as the broadcast handler.
                        if (jRes.has("win")) {
                            LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);
                            stopService(serviceIntent);
                            if (bMusic && mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stop();
                            }
                            MediaPlayer mediaPlayerWin = new MediaPlayer();
                            mediaPlayerWin.setAudioStreamType(AudioManager.STREAM_RING);
                            mediaPlayerWin.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.congratulations));
                            mediaPlayerWin.prepareAsync();
                            mediaPlayerWin.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            mediaPlayerWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            tvDescription.setText(text_ok);
                            ivMenu.setVisibility(View.VISIBLE);
                            tvMenu.setVisibility(View.VISIBLE);
                            tvSymboles.setVisibility(View.INVISIBLE);
                            ivSymboles.setVisibility(View.INVISIBLE);
                            tvFigures.setVisibility(View.INVISIBLE);
                            ivFigures.setVisibility(View.INVISIBLE);
                            ivMiniFigure.setVisibility(View.INVISIBLE);
                            for(int k=0;k<90;k++){
                                ivResponse[k].setVisibility(View.INVISIBLE);
                            }

                            ivBonus1.setVisibility(View.INVISIBLE);
                            ivBonus2.setVisibility(View.INVISIBLE);
                            ivBonus3.setVisibility(View.INVISIBLE);
                            cdtView1.setVisibility(View.INVISIBLE);
                            cdtView2.setVisibility(View.INVISIBLE);
                            cdtView3.setVisibility(View.INVISIBLE);
                            if (ivOtherBonus1 != null) {
                                ivOtherBonus1.setVisibility(View.INVISIBLE);
                            }
                            if (ivOtherBonus2 != null) {
                                ivOtherBonus2.setVisibility(View.INVISIBLE);
                            }
                            if (ivOtherBonus3 != null) {
                                ivOtherBonus3.setVisibility(View.INVISIBLE);
                            }
                            int time = jRes.getInt("time");
                            String min = String.format("%02d", time / 60);
                            int sec = jRes.getInt("time") % 60;
                            simpleChronometer.stop();
                            simpleChronometer.setText(min + ":" + String.format("%02d", sec));
                            int oldStars = jRes.getInt("oldStars");
                            ivOldStar1.setVisibility(View.VISIBLE);
                            ivOldStar2.setVisibility(View.VISIBLE);
                            ivOldStar3.setVisibility(View.VISIBLE);

                            if (oldStars >= 1) {
                                ivNewStar1.setVisibility(View.VISIBLE);
                            }
                            if (oldStars >= 2) {
                                ivNewStar2.setVisibility(View.VISIBLE);
                            }
                            if (oldStars == 3) {
                                ivNewStar3.setVisibility(View.VISIBLE);
                            }
                            int newStars = jRes.getInt("newStars");

                            if (oldStars == 0 && newStars >= 1) {
                                Runnable monRunnable = new Runnable() {
                                    public void run() {
                                        ivNewStar1.setVisibility(View.VISIBLE);
                                        ivNewStar1.animate()
                                                .setDuration(2000)
                                                .scaleX(1)
                                                .scaleY(1).start();
                                    }
                                };
                                ivNewStar1.animate()
                                        .setDuration(1)
                                        .scaleX(4)
                                        .scaleY(4)
                                        .withEndAction(monRunnable).start();
                            }
                            if (oldStars <= 1 && newStars >= 2) {
                                Runnable monRunnable = new Runnable() {
                                    public void run() {
                                        ivNewStar2.setVisibility(View.VISIBLE);
                                        ivNewStar2.animate()
                                                .setDuration(2000)
                                                .scaleX(1)
                                                .scaleY(1).start();
                                    }
                                };
                                ivNewStar2.animate()
                                        .setDuration(1)
                                        .scaleX(4)
                                        .scaleY(4)
                                        .withEndAction(monRunnable).start();
                            }
                            if (oldStars <= 2 && newStars == 3) {
                                Runnable monRunnable = new Runnable() {
                                    public void run() {
                                        ivNewStar3.setVisibility(View.VISIBLE);
                                        ivNewStar3.animate()
                                                .setDuration(2000)
                                                .scaleX(1)
                                                .scaleY(1).start();
                                    }
                                };
                                ivNewStar3.animate()
                                        .setDuration(1)
                                        .scaleX(4)
                                        .scaleY(4)
                                        .withEndAction(monRunnable).start();
                            }
                            Iterator<PuzzleDixe> it = alDixes.iterator();
                            while (it.hasNext()) {
                                PuzzleDixe dixe = it.next();
                                dixe.image.setAlpha((float) 0.4);
                            }
                        } else {
                            tvDescription.setText("");
                            // "goods" is the current combo, which chooses how many good marks
                            // show.
                            setGoods(jRes.getInt("goods"));
                            int contentX = jRes.getInt("minX");
                            // Example minX 4 shows "3".
                            tvNumber.setText(String.valueOf(contentX - 1));

                            Iterator<PuzzleDixe> it;
                            // With bonus 302 active, each newly reached column is dimmed too.
                            if (bonus302 == true) {
                                it = alDixes.iterator();
                                while (it.hasNext()) {
                                    PuzzleDixe dixe = it.next();
                                    if (dixe.x == contentX) {
                                        dixe.image.setAlpha((float) 0.4);
                                    }
                                }
                            }
                            it = alDixes.iterator();

                            // Counts cubes in columns beyond the new one; the blink marker goes
                            // right after them.
                            while (it.hasNext()) {
                                PuzzleDixe dixe = it.next();
                                if (contentX < dixe.x) {
                                    nbMoved += 1;
                                }
                            }
                            int depth = nbMoved + 1;

                            if (bonus401 == true) {
                                ivBlink.clearAnimation();
                                blinkAnimation.cancel();
                                blinkAnimation.reset();
                                clPuzzle.removeView(ivBlink);
                                ivBlink.setX(size * (float) (6 - contentX * 0.52 - 0.495));
                                ivBlink.setY(size * (float) (3.1 - contentX * 0.28 + 3.2750000000000004 + 0.26));
                                ivBlink.startAnimation(blinkAnimation);
                                Log.d("GamePuzzleDiscover", "depth : " + depth);
                                clPuzzle.addView(ivBlink, depth);
                            }

                            it = alDixes.iterator();

                            while (it.hasNext()) {
                                PuzzleDixe dixe = it.next();
                                // The new column's cubes are set to the normal 0.1 scale.
                                if (dixe.x == contentX) {
                                    dixe.image.setScaleX((float) 0.1);
                                    dixe.image.setScaleY((float) 0.1);
                                }
                                // The cube at the answer's y and z supplies the mini figure, which
                                // ImageCallTask loads in the background.
                                if (dixe.x == contentX && dixe.y == jRes.getInt("y") && dixe.z == jRes.getInt("z")) {
                                    Hashtable hashData = new Hashtable();
                                    hashData.put("figureImage", dixe.figureImage);
                                    hashData.put("imageView", ivMiniFigure);
                                    hashData.put("figureId", dixe.figureId);
                                    hashData.put("symb", "minifigure");
                                    new ImageCallTask(mContext).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            hashData);
                                }
                                // Passed columns are dimmed and slid once. Example contentX 5:
                                // columns up to 4 dim and move 0.52 size right and 0.28 size down,
                                // one column forward.
                                if (dixe.x <= (contentX - 1) && dixe.image.getAlpha()!=(float)0.4) {
                                    dixe.image.setAlpha((float) 0.4);
                                    ViewPropertyAnimator vpa = dixe.image.animate();
                                    vpa
                                            .x((float) (dixe.image.getX() + 0.52 * size))
                                            .y((float) (dixe.image.getY() + 0.28 * size))
                                            .setDuration(200)
                                            .start();
                                }
                                // Four or more columns back, the view, entry and drawable are
                                // dropped; it.remove keeps the loop valid.
                                if (dixe.x <= (contentX - 4)) {
                                    clPuzzle.removeView(dixe.image);
                                    it.remove();
                                    dixe.image.setImageDrawable(null);
                                }
                            }
                            Log.d("GamePuzzleDiscover", "Response onPostExecute après le while");
                            clPuzzle.removeView(reflect1);
                            clPuzzle.removeView(reflect2);
                            clPuzzle.removeView(reflect3);
                            // Reflects restart on the answer's column, y and z.
                            changeReflects(contentX, jRes.getInt("y"), jRes.getInt("z"));
                            Log.d("GamePuzzleDiscover", "Response onPostExecute après le changereflect");
                            // The reflects' depth uses the full rule (higher x, or same x with
                            // lower z, or same x and z with lower y), so they sit just above the
                            // cubes behind the current one.
                            depth = 0;
                            it = alDixes.iterator();
                            while (it.hasNext()) {
                                PuzzleDixe dixe = it.next();
                                if (contentX < dixe.x || (contentX == dixe.x && jRes.getInt("z") > dixe.z) ||
                                        (contentX == dixe.x && jRes.getInt("z") == dixe.z && jRes.getInt("y") > dixe.y)) {
                                    depth += 1;
                                }
                            }
                            depth = depth + 1;
                            int reflectIndex = Math.min(depth, clPuzzle.getChildCount());
                            clPuzzle.addView(reflect1, reflectIndex);
                            clPuzzle.addView(reflect2, reflectIndex);
                            clPuzzle.addView(reflect3, reflectIndex);
                            Log.d("GamePuzzleDiscover", "Response onPostExecute apres reflect");

                        }
                    } else if (jRes.getString("found").equals("tooManyBonus")) {
                        // "tooManyBonus" and "bonus" redraw the answered cube as "bonus_ok" at the
                        // same depth; only "bonus" also grants a bonus.
                        int nb = 0;
                        Iterator<PuzzleDixe> it = alDixes.iterator();
                        while (it.hasNext()) {
                            PuzzleDixe dixe = it.next();
                            if (jRes.getInt("x") < dixe.x || (jRes.getInt("x") == dixe.x && jRes.getInt("z") > dixe.z) ||
                                    (jRes.getInt("x") == dixe.x && jRes.getInt("z") == dixe.z && jRes.getInt("y") > dixe.y)   ) {
                                nb += 1;
                            }
                        }
                        Iterator<PuzzleDixe> itDixe = alDixes.iterator();
                        while (itDixe.hasNext()) {
                            PuzzleDixe dixe = itDixe.next();
                            if ((dixe.x == jRes.getInt("x") && dixe.y == jRes.getInt("y") &&
                                    dixe.z == jRes.getInt("z"))) {
                                for (int j = 0; j < jDixes.length(); j++) {
                                    if (dixe.id.equals(jDixes.getJSONObject(j).getString("id"))) {
                                        ImageView image = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, j, dixe.x, dixe.y, dixe.z);
                                        clPuzzle.removeView(dixe.image);
                                        dixe.image = image;
                                        clPuzzle.addView(image, nb);
                                        image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                    } else if (jRes.getString("found").equals("bonus")) {
                        Log.d("GamePuzzleActivity", ">>>>> BONUS !!!");
                        int nb = 0;
                        Iterator<PuzzleDixe> it = alDixes.iterator();
                        while (it.hasNext()) {
                            PuzzleDixe dixe = it.next();
                            if (jRes.getInt("x") < dixe.x || (jRes.getInt("x") == dixe.x && jRes.getInt("z") > dixe.z) ||
                                    (jRes.getInt("x") == dixe.x && jRes.getInt("z") == dixe.z && jRes.getInt("y") > dixe.y)) {
                                nb += 1;
                            }
                        }
                        Iterator<PuzzleDixe> itDixe = alDixes.iterator();
                        while (itDixe.hasNext()) {
                            PuzzleDixe dixe = itDixe.next();
                            if ((dixe.x == jRes.getInt("x") && dixe.y == jRes.getInt("y") &&
                                    dixe.z == jRes.getInt("z"))) {
                                for (int j = 0; j < jDixes.length(); j++) {
                                    if (dixe.id.equals(jDixes.getJSONObject(j).getString("id"))) {
                                        ImageView image = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, j, dixe.x, dixe.y, dixe.z);
                                        clPuzzle.removeView(dixe.image);
                                        dixe.image = image;
                                        clPuzzle.addView(image, nb);
                                        image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                        // The bonus takes the first free slot; when all three are taken it is only
                        // logged.
                        int bonusEffect = jRes.getInt("bonusEffect");
                        Log.d("GamePuzzleActivity", "bonusEffect : " + bonusEffect);
                        if (bonus1 == -1) {
                            setBonus(bonusEffect, ivBonus1, cdtView1, jRes.getInt("minX"), "bonus1");
                        } else if (bonus2 == -1) {
                            setBonus(bonusEffect, ivBonus2, cdtView2, jRes.getInt("minX"), "bonus2");
                        } else if (bonus3 == -1) {
                            setBonus(bonusEffect, ivBonus3, cdtView3, jRes.getInt("minX"), "bonus3");
                        } else {
                            Log.d("GamePuzzleActivity", "cant find bonus place !!!!");
                            Log.d("GamePuzzleActivity", "bonus1 : " + bonus1);
                            Log.d("GamePuzzleActivity", "bonus1 : " + bonus2);
                            Log.d("GamePuzzleActivity", "bonus1 : " + bonus3);

                        }
                    } else if (jRes.getString("found").equals("bonus103")) {
                        // Bonus 103 is used up: the first slot holding it shrinks away over 3
                        // seconds and is freed, and its scale is reset after hiding so the slot
                        // can be filled again.
                        if (bonus1 == 103) {
                            Runnable monRunnable = new Runnable() {
                                public void run() {
                                    ivBonus1.setVisibility(View.INVISIBLE);
                                    ivBonus1.setScaleX(1);
                                    ivBonus1.setScaleY(1);
                                }
                            };
                            ivBonus1.animate()
                                    .scaleX((float) 0.00001)
                                    .scaleY((float) 0.00001)
                                    .setDuration(3000)
                                    .withEndAction(monRunnable).start();
                            bonus1 = -1;
                        } else if (bonus2 == 103) {
                            Runnable monRunnable = new Runnable() {
                                public void run() {
                                    ivBonus2.setVisibility(View.INVISIBLE);
                                    ivBonus2.setScaleX(1);
                                    ivBonus2.setScaleY(1);
                                }
                            };
                            ivBonus2.animate()
                                    .scaleX((float) 0.00001)
                                    .scaleY((float) 0.00001)
                                    .setDuration(3000)
                                    .withEndAction(monRunnable).start();
                            bonus2 = -1;
                        } else if (bonus3 == 103) {
                            Runnable monRunnable = new Runnable() {
                                public void run() {
                                    ivBonus3.setVisibility(View.INVISIBLE);
                                    ivBonus3.setScaleX(1);
                                    ivBonus3.setScaleY(1);
                                }
                            };
                            ivBonus3.animate()
                                    .scaleX((float) 0.00001)
                                    .scaleY((float) 0.00001)
                                    .setDuration(3000)
                                    .withEndAction(monRunnable).start();
                            bonus3 = -1;
                        }
                    } else if (jRes.getString("found").equals("bonus305")) {

                    } else {
                        // Any other found value is a wrong answer: the ko text below level 8, a
                        // beep, and the bad mark that shrinks over 10 seconds.
                        if (level<8) {
                            tvDescription.setText(text_ko);
                        }
                        MediaPlayer mediaPlayerBeep = new MediaPlayer();
                        mediaPlayerBeep.setAudioStreamType(AudioManager.STREAM_RING);
                        mediaPlayerBeep.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beeping));
                        mediaPlayerBeep.prepareAsync();
                        mediaPlayerBeep.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayerBeep) {
                                mediaPlayerBeep.start();
                            }
                        });
                        mediaPlayerBeep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayerBeep) {
                                mediaPlayerBeep.release();
                            }
                        });
                        ivGood1.setVisibility(View.INVISIBLE);
                        ivGood2.setVisibility(View.INVISIBLE);
                        ivGood3.setVisibility(View.INVISIBLE);
                        ivBad1.setVisibility(View.VISIBLE);
                        ivBad1.clearAnimation();
                        Runnable monRunnable = new Runnable() {
                            public void run() {
                                ivBad1.animate().scaleX((float) 0.00001)
                                        .scaleY((float) 0.00001)
                                        .setDuration(10000).start();

                            }
                        };
                        ivBad1.animate().scaleX(1).scaleY(1)
                                .setDuration(1)
                                .withEndAction(monRunnable).start();
                    }
                    // The guard is released after any handled answer, whatever found was.
                    DataHolder.working=false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Depth-0 copies are skipped. Example: 20 catalogue entries and 19 cubes show the
            // warning.
            try {
                int nbDixes = 0;
                Iterator<PuzzleDixe> it = alDixes.iterator();
                while (it.hasNext()) {
                    PuzzleDixe dixe = it.next();
                    if (dixe.depth != 0) {
                        nbDixes += 1;
                    }
                }
                tvNumberDixes.setText(String.valueOf(nbDixes));
                if (nbDixes >= jDixes.length()-1 || nbDixes >= 29) {
                    ivAlertBottom.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.alert_ko_left));
                } else {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(String... progress) {
        }
    }

    // ***************************************************************
    // Loads the puzzle, the cached images and the options, then starts the background service
    // ***************************************************************
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        /**
         * Fills jDixes, jPuzzle, the texts and the bitmap caches off the main thread, then starts
         * the service and registers the receiver unless cancelled; onPostExecute runs after this
         * returns, so the fields it reads are set by then. Output: "result" ok or ko,
         * "network_failure" with the exception message, and on success "jsPuzzle" with
         * "puzzle_found" true.
         */
        protected Hashtable doInBackground(String... params) {
            Hashtable h = new Hashtable();
            JSONObject jsPuzzle = null;
            Hashtable postParams;
            // on failure the options are skipped, but the service is still started
            load: {
                try {
                    h.put("result", "ok");
                    try {
                        // isCancelled is checked before network steps so a destroyed activity
                        // stops early.
                        if (!isCancelled() && DataHolder.connected && DataHolder.account == null) reconnect();
                    }catch (Exception e) {
                        h.put("network_failure", e.getMessage());
                        h.put("result", "ko");
                    }
                    // break load jumps past the options block to the service start.
                    if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                        h.put("result", "ko");
                        break load;
                    }
                    postParams = new Hashtable();
                    postParams.put("jwt-token",DataHolder.account.getIdToken());
                    try {
                        jsPuzzle = getJSONObjectFromURI("/get-puzzle?key=" + gameKey + "&level=" + level + "&locale=" + DataHolder.locale, postParams);
                        // An expired token gets one reconnect and one retry.
                        if (jsPuzzle.optString("result").equals("token_timeout")) {
                            Log.d("MiniGameBuildActivity", "disconnected");
                            simpleReconnect();
                            postParams.put("jwt-token", DataHolder.account.getIdToken());
                            jsPuzzle = getJSONObjectFromURI("/get-puzzle?key=" + gameKey + "&level=" + level + "&locale=" + DataHolder.locale, postParams);
                        }
                    } catch (Exception e) {
                        h.put("network_failure", e.getMessage());
                        h.put("result", "ko");
                    }
                    // A failed request leaves jsPuzzle null with result already "ko".
                    if (null == jsPuzzle) {
                        break load;
                    }
                    // A missing "dixes", "puzzle" or "text" throws into the catch below with
                    // result still "ok" and no "puzzle_found", so onPostExecute shows the
                    // creation-problem text.
                    jDixes = jsPuzzle.getJSONArray("dixes");
                    jPuzzle = jsPuzzle.getJSONArray("puzzle");
                    if (jsPuzzle.has("text_ko")) text_ko = jsPuzzle.getString("text_ko");
                    else text_ko = "";
                    if (jsPuzzle.has("text_ok")) text_ok = jsPuzzle.getString("text_ok");
                    else text_ok = "";
                    text = jsPuzzle.getString("text");
                    // description exists only from level 4, matching the info button.
                    if (level >= 4) description = jsPuzzle.getString("description");

                    ContextWrapper cw = new ContextWrapper(mContext);
                    File figuresSkills = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                    File imgFile;
                    Bitmap b;
                    // The two figure ranges showResponse looks up; files that do not exist decode
                    // to null.
                    for (int i = 3000001; i <= 3000020; i++) {
                        imgFile = new File(figuresSkills,String.valueOf(i));
                        b = BitmapFactory.decodeFile(imgFile.toString());
                        hmFigures.put(String.valueOf(i),b);
                    }
                    for (int i = 3000101; i <= 3000120; i++) {
                        imgFile = new File(figuresSkills,String.valueOf(i));
                        b = BitmapFactory.decodeFile(imgFile.toString());
                        hmFigures.put(String.valueOf(i),b);
                    }
                    // Every file under puzzle_effects, subfolders included, keyed by its bare
                    // name, so of two files with one name the later listed is kept.
                    File puzzleEffects = cw.getDir("puzzle_effects", Context.MODE_PRIVATE);
                    List<File> fileList = new ArrayList<>();
                    listf(puzzleEffects,fileList);
                    for (File file : fileList) {
                        String sKey = file.getName();
                        b = BitmapFactory.decodeFile(file.toString());
                        hmEffects.put(sKey,b);
                    }
                    h.put("jsPuzzle", jsPuzzle);
                    h.put("puzzle_found",true);
                } catch (Exception e) {
                    e.printStackTrace();
                    break load;
                }
                JSONObject jsOptions = null;
                try {
                    jsOptions = getJSONObjectFromURI("/get-options", postParams);
                    if (jsOptions.optString("result").equals("token_timeout")) {
                        simpleReconnect();
                        postParams.put("jwt-token", DataHolder.account.getIdToken());
                        jsOptions = getJSONObjectFromURI("/get-options", postParams);
                    }
                    // puzzle_music 1 turns music on; any failure in this block leaves bMusic as it
                    // was.
                    int iMusic = jsOptions.getInt("puzzle_music");
                    Log.d("GamePuzzleActivity", "iMusic : "+String.valueOf(iMusic));
                    if (iMusic == 1) bMusic = true;
                    else bMusic = false;
                }
                catch (Exception e) {

                }
            }
            // A cancelled task does not start the service.
            if (isCancelled()) return h;
            // Starts the background service
            serviceIntent = new Intent(GamePuzzleDiscoverActivity.this, GamePuzzleDiscoverService.class);
            serviceIntent.putExtra("gameKey",gameKey);
            serviceIntent.putExtra("level",level);
            startService(serviceIntent);
            LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).registerReceiver(receiver, new IntentFilter("REQUEST_PROCESSED"));
            return h;
        }

        /**
         * Shows an error dialog on a network failure; otherwise lays out the board, or an error
         * text when there is no puzzle, and starts the chronometer and the music.
         */
        @Override
        protected
        void onPostExecute(Hashtable result) {
            try {
                if(!isCancelled()){
                    // Only "ko" with a network_failure gets the dialog; a "ko" without one, such
                    // as a missing account, reaches the branch showing the creation-problem text.
                    if(result.get("result").equals("ko") && result.containsKey("network_failure")){
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if(result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        if(result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        new android.app.AlertDialog.Builder(GamePuzzleDiscoverActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GamePuzzleDiscoverActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        startFocusX = rootContainer.getWidth() * 0.50f;
                        startFocusY = rootContainer.getHeight() * 0.475f;
                        if (Boolean.TRUE.equals(result.get("puzzle_found"))) {
                            ivInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new android.app.AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(description)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                            // Shows the total cube count before any answer.
                            tvNumberDixes.setText(""+jPuzzle.length());
                            // Cells are built before size is set; their positions come from
                            // clPuzzle's and rootContainer's measured sizes, not from size.
                            showResponse(false);
                            // Cube unit: 13% of the container width.
                            size = (int) (rootContainer.getWidth() * 0.13f);
                            layoutParams41 = new ConstraintLayout.LayoutParams(size, size);
                            layoutParams410 = new ConstraintLayout.LayoutParams(10*size, 10*size);

                            // Created here but only added to clPuzzle by the opponent's 401
                            // effect.
                            ivBlink = new ImageView(GamePuzzleDiscoverActivity.this);
                            ivBlink.setImageBitmap(mbCubes);
                            ivBlink.setLayoutParams(layoutParams41);
                            ivBlink.setScaleType(ImageView.ScaleType.FIT_XY);

                            layoutParams5 = new ConstraintLayout.LayoutParams(1*size, 1*size);

                            reflect1.setLayoutParams(layoutParams41);
                            reflect2.setLayoutParams(layoutParams41);
                            reflect3.setLayoutParams(layoutParams41);

                            int mX = 0,mY = 0,mZ = 0,mMaxFront = 1,mMaxUp = 1;

                            // The largest x, y and z over all cubes give the loop ranges.
                            for(int i = 0;i < jPuzzle.length();i++){
                                if(mX < jPuzzle.getJSONObject(i).getInt("x"))
                                    mX = jPuzzle.getJSONObject(i).getInt("x");
                                if(mY < jPuzzle.getJSONObject(i).getInt("y"))
                                    mY = jPuzzle.getJSONObject(i).getInt("y");
                                if(mZ < jPuzzle.getJSONObject(i).getInt("z"))
                                    mZ = jPuzzle.getJSONObject(i).getInt("z");
                            }

                            // For each column and row, store the highest z (front) and highest y (up) reached
                            for(int z = 1;z <= mZ;z++){
                                for(int y = 1;y <= mY;y++){

                                    for(int x = mX;x >= 1;x--){

                                        // For column x, maxFront is the largest z among cubes in
                                        // row y and maxUp the largest y among cubes at depth z,
                                        // each at least 1; both are written onto the matching
                                        // puzzle objects.
                                        mMaxFront = 1;mMaxUp = 1;

                                        for(int i = 0;i < jPuzzle.length();i++){
                                            if(jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("y") == y) {
                                                if (jPuzzle.getJSONObject(i).getInt("z") > mMaxFront)
                                                    mMaxFront = jPuzzle.getJSONObject(i).getInt("z");
                                            }
                                            if(jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("z") == z) {
                                                if (jPuzzle.getJSONObject(i).getInt("y") > mMaxUp)
                                                    mMaxUp = jPuzzle.getJSONObject(i).getInt("y");
                                            }
                                        }

                                        for(int i = 0;i < jPuzzle.length();i++){
                                            if(jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("y") == y) {
                                                jPuzzle.getJSONObject(i).put("maxFront",mMaxFront);
                                            }
                                            if(jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("z") == z) {
                                                jPuzzle.getJSONObject(i).put("maxUp",mMaxUp);
                                            }
                                        }
                                    }
                                }
                            }

                            // Same back-to-front order as the mirror: z rising, y rising, x
                            // falling, so nearer cubes are added later and drawn over farther
                            // ones.
                            for(int z = 1;z <= mZ;z++){
                                for(int y = 1;y <= mY;y++){
                                for(int x = mX;x >= 1;x--){

                                        for(int idjp = 0;idjp < jPuzzle.length();idjp++){
                                            if(jPuzzle.getJSONObject(idjp).getInt("x") == x
                                                    && jPuzzle.getJSONObject(idjp).getInt("y") == y
                                                    && jPuzzle.getJSONObject(idjp).getInt("z") == z){

                                                JSONObject jd = GamePuzzleDiscoverActivity.this.jPuzzle.getJSONObject(idjp);
                                                String id = jd.getString("id");
                                                Log.d("MiniGameBuildActivity","id : "+id);

                                                for(int i = 0;i < GamePuzzleDiscoverActivity.this.jDixes.length();i++) {

                                                    Log.d("MiniGameBuildActivity","cur id : "+ GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("id"));
                                                    if( id.equals(GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("id")) ){

                                                        Log.d("MiniGameBuildActivity","id : found");

                                                        // Cube (1,1,1) is the starting cube: the reflects
                                                        // and the mini figure are set up on it.
                                                        if (x == 1 && y == 1 && z == 1) {

                                                            changeReflects(1, 1, 1);
                                                            clPuzzle.addView(reflect1,clPuzzle.getChildCount());
                                                            clPuzzle.addView(reflect2,clPuzzle.getChildCount());
                                                            clPuzzle.addView(reflect3,clPuzzle.getChildCount());

                                                            ivMiniFigure = new ImageView(GamePuzzleDiscoverActivity.this);
                                                            ivMiniFigure.setVisibility(View.INVISIBLE);
                                                            ivMiniFigure.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                            ivMiniFigure.setLayoutParams(layoutParams5);
                                                            ivMiniFigure.setX(size * 5.5f);
                                                            ivMiniFigure.setY(size * 3);
                                                            // Added to rootContainer at an index equal to
                                                            // clPuzzle's current child count.
                                                            rootContainer.addView(ivMiniFigure,clPuzzle.getChildCount());

                                                            Hashtable<String, Object> params = new Hashtable<>();
                                                            params.put("figureImage",GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("figure_image"));
                                                            params.put("imageView",ivMiniFigure);
                                                            params.put("figureId",GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("figure"));
                                                            params.put("symb","minifigure");
                                                            new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

                                                        }

                                                        // numDixe is the catalogue index i found by id.
                                                        ImageView iv = GamePuzzleDiscoverActivity.this.createDixe(
                                                                "normal",
                                                                jd.getString("first"),
                                                                jd.getString("second"),
                                                                jd.getString("up"),
                                                                i,x,y,z);

                                                        // The first dixe goes below the three reflects
                                                        if (x == 1 && y == 1 && z == 1) {
                                                            clPuzzle.addView(iv,clPuzzle.getChildCount() - 3);
                                                        } else
                                                            clPuzzle.addView(iv,clPuzzle.getChildCount());

                                                        // Depth 1 marks a real cube, counted in the cube
                                                        // totals.
                                                        PuzzleDixe pd = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"),iv,jd.getString("first"),jd.getString("second"),jd.getString("up"),x,y,z,1,GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("figure"),GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("figure_image"));
                                                        alDixes.add(pd);

                                                        iv.setLayerType(View.LAYER_TYPE_HARDWARE,null);

                                                    }

                                                }

                                            }

                                        }

                                    }
                                }
                            }

                        } else {
                            // No puzzle: only an error text is shown.
                            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleCreationProblem));
                            tvSymboles.setVisibility(View.INVISIBLE);
                            ivSymboles.setVisibility(View.INVISIBLE);
                            tvFigures.setVisibility(View.INVISIBLE);
                            ivFigures.setVisibility(View.INVISIBLE);
                            tvAlert.setVisibility(View.VISIBLE);
                        }
                        pbGlobal.setVisibility(View.INVISIBLE);
                        // The chronometer counts from this moment.
                        simpleChronometer.setBase(SystemClock.elapsedRealtime());
                        simpleChronometer.start();

                        if(bMusic) {
                            try {
                                mPlayer = new MediaPlayer();
                                // One device manufacturer gets the system stream instead of the
                                // music stream.
                                if (Build.MANUFACTURER.equals("Zound Industries Smartphones AB"))
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                                else
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // Looping is set before prepareAsync; the player starts once
                                // prepared.
                                mPlayer.setLooping(true);
                                mPlayer.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558408"));
                                mPlayer.prepareAsync();
                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer player) {
                                        player.start();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // An exception in the layout shows a generic error; if even the dialog fails, the
                // screen leaves at once.
                e.printStackTrace();
                try {
                    new android.app.AlertDialog.Builder(GamePuzzleDiscoverActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GamePuzzleDiscoverActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ParentActivity.goHistory(GamePuzzleDiscoverActivity.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Loads a figure picture for a view: from figures_skills/<figureId> when a readable file is
     * there, otherwise from the media URL in "figureImage", caching it as PNG. "symb" selects the
     * final warp: "front" and "first" slant it with cornerPin, anything else shows it unchanged.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        protected Hashtable doInBackground(Hashtable... objs) {
            Hashtable aret = new Hashtable();
            Hashtable a = objs[0];
            try {
                aret.put("imageView", (ImageView) a.get("imageView"));
                aret.put("symb", a.get("symb"));
                String url = (String) a.get("figureImage");
                String figureId = (String) a.get("figureId");
                Bitmap img = null;
                ContextWrapper cw = new ContextWrapper(mContext);
                File figuresSkills = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File imgFile = new File(figuresSkills,figureId);

                // use the cached figure if it decodes, otherwise download and cache it
                if (imgFile.exists() && BitmapFactory.decodeFile(imgFile.toString())!=null) {
                    // The file is decoded twice, once in the test and once here to keep.
                    img = BitmapFactory.decodeFile(imgFile.toString());
                }
                else {
                    String fullUrl = DataHolder.dixeIO + "/dixes-media/" + url;
                    InputStream in = null;
                    FileOutputStream out = null;
                    try {
                        in = (InputStream) new URL(fullUrl).getContent();
                        img = BitmapFactory.decodeStream(in);
                        out = new FileOutputStream(imgFile);
                        // A download that does not decode leaves img null; compress then throws
                        // outside the IOException catch, the outer catch logs it, and no "img"
                        // entry is returned.
                        img.compress(Bitmap.CompressFormat.PNG,100,out);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Both streams are closed in finally, even when decoding fails.
                        if (in != null) try { in.close(); } catch (IOException ignored) {}
                        if (out != null) try { out.close(); } catch (IOException ignored) {}
                    }
                }
                aret.put("img",img);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return aret;
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * On the main thread. For "front" and "first" the loaded bitmap is recycled by cornerPin
         * and replaced by the warped one; exceptions are ignored.
         */
        protected void onPostExecute (Hashtable b) {
            try {
                ImageView imgView = (ImageView) b.get("imageView");
                Bitmap img = (Bitmap) b.get("img");
                String symb = (String) b.get("symb");
                Bitmap img2;
                if (symb.equals("front")) {
                    int w = img.getWidth() ;
                    int h = img.getHeight();
                    img2 = cornerPin(img, new float[] { 0.0f,0.0f, 0.0f,(float) h, (float) w, (float) h, (float) w,0.0f },
                            new float[] { 0.0f,0.0f, 0.0f,(float) h * 1.2f, (float) w * 1.0f, (float) h * 1.8f, (float) w, (float) h * 0.6f });
                    imgView.setImageBitmap(img2);
                } else if (symb.equals("first")) {
                    int w = img.getWidth() ;
                    int h = img.getHeight();
                    img2 = cornerPin(img, new float[] { 0.0f,0.0f, 0.0f,(float) h, (float) w, (float) h, (float) w,0.0f },
                            new float[] { 0.0f,0.0f, 0.0f,(float) h, (float) w, (float) h * 0.45f, (float) w, (float) h * -0.65f });
                    imgView.setImageBitmap(img2);
                }
                else {
                    imgView.setImageBitmap((Bitmap) b.get("img"));
                }
            }
            catch (Exception e) {

            }
        }
    }

    public class ReflectScaleInterpolator implements Interpolator {
        // Cubic curve through (0.5, 0.5): fast at both ends, slow in the middle
        @Override
        public float getInterpolation(float input) {
            // Example input 0.25: ((−0.5)³ + 1) × 0.5 = 0.4375; input 0.75 gives (0.125 + 1) × 0.5
            // = 0.5625.
            return (float) (Math.pow(((input - 0.5f) * 2.0f), 3.0f) + 1.0f) * 0.50f;
        }
    }

    /**
     * Reads the scanned tag's id and asks the server whether it is the correct dixe for this game
     * and level.
     *
     * onPostExecute runs on the UI thread, so it can change views directly. mContext is handed on
     * to ImageCallTask.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {
        private Context mContext;

        public NdefReaderTask(Context c){
            mContext = c;
        }

        /**
         * Two hex digits per byte, high nibble first. Example {0x04, 0xA1} gives "04A1".
         */
        private
        String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // & 0xFF turns a negative byte into 0 to 255, e.g. −95 becomes 161 (0xA1), so both
                // indexes stay within hexArray.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        /**
         * Progress is shown only when no request is pending.
         */
        @Override
        protected
        void onPreExecute() {
            if(!DataHolder.working)
                pbGlobal.setVisibility(View.VISIBLE);
        }

        /**
         * Returns null when the tag is not NDEF or setup throws; otherwise a Hashtable with
         * "dixeId", "result" and, after a request, "json".
         */
        @Override
        protected
        Hashtable doInBackground(Tag... params) {
            Tag tag = params[0];

            // Only NDEF-capable tags are answered.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null)
                // NDEF is not supported by this Tag.
                return null;
            // The tag's hardware id, not its NDEF payload, identifies the cube.
            byte[] idt = tag.getId();
            String type = "";
            Hashtable c = new Hashtable();
            String result = "";
            // Stored as uppercase hex, the same form sent as proposedId.
            c.put("dixeId",bytesToHex(idt));
            Hashtable<String, String> val = null;
            val = new Hashtable<>();
            try {
                c.put("result","ok");
                // A tag read while another request is pending returns "working" and sends nothing.
                if (DataHolder.working) {
                    c.put("result", "working");
                    return c;
                } else
                    DataHolder.working = true;
                try {
                    if(DataHolder.connected && DataHolder.account == null)
                        reconnect();
                } catch(Exception ex){
                    c.put("network_failure",ex.getMessage());
                    c.put("result","ko");
                }

                if (DataHolder.connected && DataHolder.account != null) {
                    val.put("jwt-token", DataHolder.account.getIdToken());
                } else {
                    c.put("result","ko");
                    return c;
                }

                Log.d("DeckActivity","dixes-id : "+bytesToHex(idt));
            } catch (Exception e) {
                e.printStackTrace();
                c.put("result","ko");
                return null;
            }
            JSONObject json = null;
            try {
                // type dixe_discover, with the tag id as proposedId.
                json = getJSONObjectFromURI("/puzzle-response?key="+gameKey+"&type="+"dixe_discover"+"&level="+level+"&proposedId="+bytesToHex(idt), val);
                // An expired token gets one reconnect and one retry.
                if (json.optString("result").equals("token_timeout")) {
                    Log.d("MainActivity", "disconnected");
                    simpleReconnect();
                    val.put("jwt-token", DataHolder.account.getIdToken());
                    json = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=" + "dixe_discover" + "&level=" + level + "&proposedId=" + bytesToHex(idt), val);
                }
                c.put("json",json);
                c.put("result",json.getString("result"));
            } catch (Exception e2) {
                c.put("result","ko");
            }
            return c;
        }

        // Updates the board with the answer received for a scanned tag.
        @Override
        protected void onPostExecute(Hashtable res) {
            // Any exception, such as a missing JSON key or a null jDixes, ends the method
            // silently. The steps after it are skipped, including the reset of DataHolder.working
            // and the dixe count.
            try {
            // null comes from a non-NDEF tag or a setup error; the bar is hidden only when no
            // request holds the guard.
            if (res == null) {
                if (!DataHolder.working)
                    pbGlobal.setVisibility(View.INVISIBLE);
                return;
            }
            // "ko" releases the guard; "working" leaves it to the request that holds it.
            if (res.get("result").equals("ko")) {
                DataHolder.working = false;
                pbGlobal.setVisibility(View.INVISIBLE);
            } else if (!res.get("result").equals("working")) {
                JSONObject json = null;
                int newMinX;
                tvDescription.setText("");
                json = (JSONObject) res.get("json");
                // "already" marks a tag that was handled before; nothing changes except releasing
                // the guard.
                if (!json.has("already")) {
                    if (json.getString("found").equals("true")) {
                        // Same win teardown as the broadcast handler.
                        if (json.has("win")) {
                            LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);
                            stopService(serviceIntent);
                            if (bMusic) {
                                if (mPlayer != null) {
                                    if (mPlayer.isPlaying()) {
                                        mPlayer.stop();
                                    }
                                }
                            }
                            MediaPlayer winPlayer = new MediaPlayer();
                            winPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            winPlayer.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.win));
                            winPlayer.prepareAsync();
                            winPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer player) {
                                    player.start();
                                }
                            });
                            winPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });

                            tvDescription.setText(text_ok);

                            ivMenu.setVisibility(View.VISIBLE);
                            tvMenu.setVisibility(View.VISIBLE);

                            tvSymboles.setVisibility(View.INVISIBLE);
                            ivSymboles.setVisibility(View.INVISIBLE);
                            tvFigures.setVisibility(View.INVISIBLE);
                            ivFigures.setVisibility(View.INVISIBLE);

                            ivMiniFigure.setVisibility(View.INVISIBLE);

                            for (int i = 0; i < 90; i++) {
                                ivResponse[i].setVisibility(View.INVISIBLE);
                            }

                            ivBonus1.setVisibility(View.INVISIBLE);
                            ivBonus2.setVisibility(View.INVISIBLE);
                            ivBonus3.setVisibility(View.INVISIBLE);

                            cdtView1.setVisibility(View.INVISIBLE);
                            cdtView2.setVisibility(View.INVISIBLE);
                            cdtView3.setVisibility(View.INVISIBLE);

                            if (ivOtherBonus1 != null) {
                                ivOtherBonus1.setVisibility(View.INVISIBLE);
                            }
                            if (ivOtherBonus2 != null) {
                                ivOtherBonus2.setVisibility(View.INVISIBLE);
                            }
                            if (ivOtherBonus3 != null) {
                                ivOtherBonus3.setVisibility(View.INVISIBLE);
                            }

                            // Example time 125: "02" and 5, shown as "02:05".
                            String minutes = String.format("%02d", json.getInt("time") / 60);
                            int itsec = json.getInt("time") % 60;

                            simpleChronometer.stop();
                            simpleChronometer.setText(minutes + ":" + String.format("%02d", itsec));

                            // Stars held before are shown at once; newly earned ones pop from
                            // scale 4 down to 1 over 2 seconds.
                            int oldStars = json.getInt("oldStars");
                            ivOldStar1.setVisibility(View.VISIBLE);
                            ivOldStar2.setVisibility(View.VISIBLE);
                            ivOldStar3.setVisibility(View.VISIBLE);
                            if (oldStars >= 1) {ivNewStar1.setVisibility(View.VISIBLE);}
                            if (oldStars >= 2) {ivNewStar2.setVisibility(View.VISIBLE);}
                            if (oldStars == 3) {ivNewStar3.setVisibility(View.VISIBLE);}

                            int newStars = json.getInt("newStars");
                            if (oldStars == 0 && newStars >= 1) {
                                ivNewStar1.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewStar1.setVisibility(View.VISIBLE);
                                        ivNewStar1.animate().setDuration(2000).scaleX(1).scaleY(1).start();
                                    }
                                }).start();
                            }
                            if (oldStars <= 1 && newStars >= 2) {
                                ivNewStar2.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewStar2.setVisibility(View.VISIBLE);
                                        ivNewStar2.animate().setDuration(2000).scaleX(1).scaleY(1).start();
                                    }
                                }).start();
                            }
                            if (oldStars <= 2 && newStars == 3) {
                                ivNewStar3.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewStar3.setVisibility(View.VISIBLE);
                                        ivNewStar3.animate().setDuration(2000).scaleX(1).scaleY(1).start();
                                    }
                                }).start();
                            }

                            for (PuzzleDixe pDixe : alDixes) {
                                pDixe.image.setAlpha(0.4f);
                            }
                        } else {
                            tvDescription.setText("");
                            // "goods" is the current combo, choosing how many good marks show.
                            setGoods(json.getInt("goods"));
                            newMinX = json.getInt("minX");
                            // Example minX 4 shows "3".
                            tvNumber.setText(String.valueOf(newMinX - 1));
                            // With bonus 302 active, each newly reached column is dimmed too.
                            if (bonus302) {
                                for (PuzzleDixe pDixe : alDixes) {
                                    if (pDixe.x == newMinX) {
                                        pDixe.image.setAlpha(0.4f);
                                    }
                                }
                            }
                            // Cubes in columns beyond the new one; the blink marker goes right
                            // after them.
                            int sizeView = 0;
                            for (PuzzleDixe pDixe : alDixes) {
                                if (newMinX < pDixe.x) {
                                    sizeView++;
                                }
                            }
                            final int depth = sizeView + 1;
                            if (bonus401) {
                                ivBlink.clearAnimation();
                                blinkAnimation.cancel();
                                blinkAnimation.reset();
                                clPuzzle.removeView(ivBlink);
                                ivBlink.setX((float) (size) * (float)(6-(newMinX*0.52)-0.495));
                                ivBlink.setY((float)size * (float)(3.1-(newMinX*0.28)+3.2750000000000004+0.26));
                                ivBlink.startAnimation(blinkAnimation);
                                Log.d("GamePuzzleDiscover","depth : "+depth);
                                clPuzzle.addView(ivBlink,depth);
                            }

                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pDixe = iterator.next();
                                // The new column's cubes are set to the normal 0.1 scale.
                                if (pDixe.x == newMinX) {
                                    pDixe.image.setScaleX(0.1f);
                                    pDixe.image.setScaleY(0.1f);
                                }

                                // The cube at the answer's y and z supplies the mini figure,
                                // loaded in the background.
                                if (pDixe.x == newMinX && pDixe.y == json.getInt("y") && pDixe.z == json.getInt("z")) {
                                    Hashtable tabParams = new Hashtable();
                                    tabParams.put("figureImage", pDixe.figureImage);
                                    tabParams.put("imageView", ivMiniFigure);
                                    tabParams.put("figureId", pDixe.figureId);
                                    tabParams.put("symb","minifigure");
                                    new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Hashtable[]{tabParams});
                                }

                                // Passed columns are dimmed and slid one column forward once; the
                                // alpha test stops a second slide.
                                if (pDixe.x <= newMinX - 1) {
                                    if (pDixe.image.getAlpha()!=0.4f) {
                                        pDixe.image.setAlpha(0.4f);
                                        pDixe.image.animate().x((float) (pDixe.image.getX() + (double) size * 0.52)).y((float) (pDixe.image.getY() + (double) size * 0.28)).setDuration(200).start();
                                    }
                                }

                                // Four or more columns back, the view, entry and drawable are
                                // dropped; iterator.remove keeps the loop valid.
                                if (pDixe.x <= newMinX - 4) {
                                    clPuzzle.removeView(pDixe.image);
                                    iterator.remove();
                                    pDixe.image.setImageDrawable(null);
                                }
                            }

                            // REFLECTS
                            clPuzzle.removeView(reflect1);
                            clPuzzle.removeView(reflect2);
                            clPuzzle.removeView(reflect3);
                            // Reflects restart on the answer's column, y and z.
                            changeReflects(newMinX,json.getInt("y") ,json.getInt("z"));
                            // Full depth rule: higher x, or same x with lower z, or same x and z
                            // with lower y; the reflects go right after those cubes.
                            sizeView = 0;
                            for (PuzzleDixe pDixe : alDixes) {
                                if (newMinX < pDixe.x) {
                                    sizeView++;
                                } else if (newMinX == pDixe.x) {
                                    if (json.getInt("z") > pDixe.z) {
                                        sizeView++;
                                    } else if (json.getInt("z") == pDixe.z) {
                                        if (json.getInt("y") > pDixe.y) {
                                            sizeView++;
                                        }
                                    }
                                }
                            }

                            int reflectIndex = Math.min(sizeView+1, clPuzzle.getChildCount());
                            clPuzzle.addView(reflect1, reflectIndex);
                            clPuzzle.addView(reflect2, reflectIndex);
                            clPuzzle.addView(reflect3, reflectIndex);
                        }
                    } else if (json.getString("found").equals("tooManyBonus")) {
                        // The answered cube is redrawn as "bonus_ok" at the same depth, with no
                        // bonus granted.
                        int sizeView = 0;
                        for (PuzzleDixe pDixe : alDixes) {
                            if (json.getInt("x") < pDixe.x || (json.getInt("x") == pDixe.x && json.getInt("z") > pDixe.z) || (json.getInt("x") == pDixe.x && json.getInt("z") == pDixe.z && json.getInt("y") > pDixe.y)) {
                                sizeView++;
                            }
                        }

                        for (PuzzleDixe pDixe : alDixes) {
                            if (pDixe.x == json.getInt("x") && pDixe.y == json.getInt("y") && pDixe.z == json.getInt("z")) {
                                for (int i = 0; i < jDixes.length(); i++) {
                                    if (pDixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        ImageView ivTemp = createDixe("bonus_ok", pDixe.first, pDixe.second, pDixe.up, i, pDixe.x, pDixe.y, pDixe.z);
                                        clPuzzle.removeView(pDixe.image);
                                        pDixe.image = ivTemp;

                                        clPuzzle.addView(ivTemp, sizeView);
                                        ivTemp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                    } else if (json.getString("found").equals("bonus")) {
                        // Same redraw as tooManyBonus, plus a bonus placed in the first free slot.
                        int sizeView = 0;
                        Log.d("GamePuzzleDiscover", ">>>>> BONUS !!!");
                        for (PuzzleDixe pDixe : alDixes) {
                            if (json.getInt("x") < pDixe.x || (json.getInt("x") == pDixe.x && json.getInt("z") > pDixe.z) || (json.getInt("x") == pDixe.x && json.getInt("z") == pDixe.z && json.getInt("y") > pDixe.y)) {
                                sizeView++;
                            }
                        }

                        for (PuzzleDixe pDixe : alDixes) {
                            if (pDixe.x == json.getInt("x") && pDixe.y == json.getInt("y") && pDixe.z == json.getInt("z")) {

                                for (int i = 0; i < jDixes.length(); i++) {
                                    if (pDixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        ImageView ivTemp = createDixe("bonus_ok", pDixe.first, pDixe.second, pDixe.up, i, pDixe.x, pDixe.y, pDixe.z);
                                        clPuzzle.removeView(pDixe.image);
                                        pDixe.image = ivTemp;

                                        clPuzzle.addView(ivTemp, sizeView);
                                        ivTemp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }

                        // When all three slots are taken, the new bonus is dropped without a log.
                        int bonusEffect = json.getInt("bonusEffect");
                        if (bonus1 == -1) {
                            setBonus(bonusEffect, ivBonus1, cdtView1, json.getInt("minX"), "bonus1");
                        } else if (bonus2 == -1) {
                            setBonus(bonusEffect, ivBonus2, cdtView2, json.getInt("minX"), "bonus2");
                        } else if (bonus3 == -1) {
                            setBonus(bonusEffect, ivBonus3, cdtView3, json.getInt("minX"), "bonus3");
                        }

                    } else if (json.getString("found").equals("bonus103")) {
                        // Bonus 103 is used up: the first slot holding it shrinks away over 3
                        // seconds and is freed.
                        if (bonus1 == 103) {
                            ivBonus1.animate().scaleX((float) 0.00001).scaleY((float) 0.00001).setDuration(3000).withEndAction(new Runnable() {
                                public void run() {
                                    ivBonus1.setVisibility(View.INVISIBLE);
                                    ivBonus1.setScaleX(1);
                                    ivBonus1.setScaleY(1);
                                }
                            }).start();
                            bonus1 = -1;
                        } else if (bonus2 == 103) {
                            ivBonus2.animate().scaleX((float) 0.00001).scaleY((float) 0.00001).setDuration(3000).withEndAction(new Runnable() {
                                public void run() {
                                    ivBonus2.setVisibility(View.INVISIBLE);
                                    ivBonus2.setScaleX(1);
                                    ivBonus2.setScaleY(1);
                                }
                            }).start();
                            bonus2 = -1;
                        } else if (bonus3 == 103) {
                            ivBonus3.animate().scaleX((float) 0.00001).scaleY((float) 0.00001).setDuration(3000).withEndAction(new Runnable() {
                                public void run() {
                                    ivBonus3.setVisibility(View.INVISIBLE);
                                    ivBonus3.setScaleX(1);
                                    ivBonus3.setScaleY(1);
                                }
                            }).start();
                            bonus3 = -1;
                        }
                    } else if (json.getString("found").equals("bonus305")) {
                        // nothing to show for this bonus
                    } else {
                        // Wrong answer: error sound, the ko text below level 8, and the bad mark
                        // that shrinks over 10 seconds.
                        MediaPlayer mp = new MediaPlayer();
                        mp.setAudioStreamType(AudioManager.STREAM_RING);
                        mp.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.error));
                        mp.prepareAsync();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                            }
                        });

                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mpCompletion) {
                                mpCompletion.release();
                            }
                        });
                        if (level < 8) {
                            tvDescription.setText(text_ko);
                        }
                        ivGood1.setVisibility(View.INVISIBLE);
                        ivGood2.setVisibility(View.INVISIBLE);
                        ivGood3.setVisibility(View.INVISIBLE);
                        ivBad1.setVisibility(View.VISIBLE);
                        ivBad1.clearAnimation();
                        ivBad1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(new Runnable() {
                            public void run() {
                                ivBad1.animate().scaleX((float) 0.00001).scaleY((float) 0.00001).setDuration(10000).start();
                            }
                        }).start();

                    }
                }
                // Guard released after any handled reply, including "already".
                DataHolder.working = false;
                pbGlobal.setVisibility(View.INVISIBLE);
            }
                // Depth-0 copies are skipped. Example: 20 catalogue entries and 19 cubes show the
                // warning.
                int sizeDixe = 0;
                for (PuzzleDixe pDixe : alDixes) {
                    if (pDixe.depth!=0) {
                        sizeDixe++;
                    }
                }
                tvNumberDixes.setText(String.valueOf(sizeDixe));
                if (sizeDixe >= jDixes.length()-1 || sizeDixe >= 29) {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                } else {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                }
            } catch(Exception e) {
                // ignored
            }

        }
    }
}
