/*
 * Runs one training round of a dice-chain puzzle. A background task reads the saved deck, profile
 * and options, builds a chain of six dixes into jPuzzle, and loads the figure and effect bitmaps.
 * It then lays out the board and starts a service, and the receiver turns that service's status
 * broadcasts into falling dixes and bonus effects. Answers come from tapping a frame tile
 * (ResponseCallTask) or scanning an NFC tag (NdefReaderTask). Both look for the target at minX,
 * yToFind, zToFind, advance the column, update the streak and may grant a bonus that BonusCallTask
 * applies to jPuzzle. These tasks share static state, take turns through claimWorking, and release
 * DataHolder.working in onPostExecute.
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
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Training puzzle screen: a pinch-zoomable board that places dixe views and reacts to game and
 * bonus status broadcasts.
 *
 * Training screen that frames the puzzle with three interchangeable sets of 30 answer tiles. Only
 * one set is visible at a time, and tapping a tile submits it as the proposed answer.
 *
 * Many fields below are static, so their values are shared by every instance of this activity and
 * stay set until the process ends or code resets them. Opening the screen again does not clear
 * them.
 *
 * Training variant of the puzzle screen. The static fields below keep their values across
 * instances of this activity, so a new game inherits bonuses, counters and minX unless they are
 * reset elsewhere.
 */
public class GamePuzzleTrainingActivity extends ParentActivity {

    /**
     * Handles the service's status broadcasts. It is created in onCreate but registered for
     * REQUEST_PROCESSED only at the end of NetworkCallTask.doInBackground. It unregisters itself
     * when the lost status arrives, and onDestroy unregisters it again.
     */
    BroadcastReceiver receiver;

    ConstraintLayout rootContainer;
    /**
     * Board that holds every dixe view, the three reflections and the blink marker. Child order is
     * draw order, so a child added later paints over the ones before it. Every insertion index
     * computed in this class relies on that rule.
     */
    ZoomableConstraintLayout clPuzzle;

    float mScaleFactor = 1.0f;
    /**
     * Set when a second finger touches down and cleared only on ACTION_UP. Panning therefore stays
     * off until every finger has lifted, even if only one finger remains during the gesture.
     */
    private Boolean scaling = false;
    private Boolean reflectsStarted = false;

    /**
     * This is static, so the music setting carries over from one instance of the activity to the
     * next.
     *
     * Static, set from the "puzzle_music" option each time the task finishes loading options.
     */
    public static Boolean bMusic = false;

    private static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Null on devices without NFC. onResume and onPause test it before enabling or disabling
     * foreground dispatch, so such devices simply get no tag handling.
     */
    private NfcAdapter mNfcAdapter;

    /**
     * This is static and not final, so a change made here is seen by every instance.
     *
     * Number of random candidates tried for each link of the chain before the whole attempt is
     * discarded.
     */
    private static int iMaxRound = 30;

    /**
     * Countdown shown beside bonus slot 1. cdtView2 and cdtView3 belong to slots 2 and 3. setBonus
     * always receives the timer that matches the slot it fills, and the timer is hidden again when
     * that bonus ends.
     */
    private CountDownTimerView cdtView1 = null;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;

    // Objects
    //listes & arrays
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();

    /**
     * Drawable ids for symbols 1 to 9 at index 0 to 8, with a figure symbol at index 9. A symbol
     * number n read from a dixe is looked up at n - 1. The First, Front and Up arrays hold the
     * same symbols in the versions createDixe paints on the first, second and upper faces.
     */
    public static int[] iSymboles = null;
    public static int[] iSymbolesFirst = null;
    public static int[] iSymbolesFront = null;
    public static int[] iSymbolesUp = null;

    /**
     * Holds objects whose "figure" string is compared with figure ids. It is only read when
     * bonus104 is non-null.
     *
     * Dixes selected from the profile, shared as static state and rebuilt on every run.
     *
     * Static, so shared by every instance; jPuzzle entries are also written to later (maxFront,
     * maxUp), so those keys persist between runs.
     *
     * Must be set before a tag result arrives, because every result reads its length. If it is
     * null, the exception is caught and the alert views are left unchanged.
     */
    public static JSONArray jDixes = null;
    /*JSON array of pieces with x, y, z coordinates, in the form {"x":1, "y":2, "z":3}*/
    public static JSONArray jPuzzle = null;

    /**
     * Column that is currently being answered. It starts at 1, moves on with each good answer, and
     * moves one more step with bonus 101. Both answer tasks change it in place while they search,
     * and many screen positions are computed from it.
     */
    public static int minX = 1;

    /**
     * Semi-transparent paint (alpha 150 out of 255). createDixe uses it for every symbol and
     * figure it draws onto a cube bitmap, so the cube texture shows through the faces.
     */
    private Paint alphaPaint;
    private AnimationSet as1;
    private AnimationSet as2;
    private AnimationSet as3;
    private AudioManager audioManager;
    private Bitmap bReflect;
    private Animation blinkAnimation;
    private Animation blinkAnimation2;
    private float currentX;
    private float currentY;
    /**
     * Size in pixels of one cell of the tile frame, set by showResponse from clPuzzle. This field
     * is a ninth of the board height, and iBorderWidth is an eighth of its width.
     */
    private int iBorderHeight;
    private int iBorderWidth;
    private ImageView ivBad1;
    private ImageView ivBlink;
    private ImageView ivBonus1;
    private ImageView ivBonus2;
    private ImageView ivBonus3;
    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ImageView ivMenu;
    private ImageView ivOtherBonus1;
    private ImageView ivOtherBonus2;
    private ImageView ivOtherBonus3;
    private ConstraintLayout.LayoutParams layoutParams41;
    private ConstraintLayout.LayoutParams layoutParams410;
    private ConstraintLayout.LayoutParams layoutParams5;
    private Bitmap mbCubes;
    private Bitmap mbCubes2;
    private ProgressBar pbGlobal;
    private Chronometer simpleChronometer;
    /**
     * Base unit in pixels for every board position and animation offset.
     * NetworkCallTask.onPostExecute sets it to 13% of the root width. Until then it is 0, and
     * every position computed from it collapses to the origin.
     */
    private int size;
    private TextView tvAlert;
    private AppCompatTextView tvEnd;
    private TextView tvMenu;
    private TextView tvNumberDixes;

    // Bonus
    //bonus stuff
    // bonus
    private int bonus1 = -1;
    /**
     * bonus1 to bonus3 hold the effect number shown in each of the three bonus slots, or -1 for an
     * empty slot. A new bonus fills the first empty slot in the order 1, 2, 3. End actions and
     * used bonuses write -1 back.
     */
    private int bonus2 = -1;
    private int bonus3 = -1;

    /**
     * Reset to the current time every time onCreate runs, together with the other per-game
     * statics.
     */
    public static Date startGameDate;

    private TextView tvNumber;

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
    private ImageView ivAlertUp = null;
    private ImageView ivAlertBottom = null;
    private ImageView ivAlertLeft = null;
    private ImageView ivAlertRight = null;
    private ImageView reflect = null;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    private ImageView ivMiniFigure = null;

    private MediaPlayer mPlayer = null;

    // Imágenes de los efectos de bonus
    private HashMap<String, Bitmap> hmEffects = new HashMap<>();

    /**
     * Shared random source for the reflection start offsets and for bonus draws after a streak of
     * three.
     */
    Random rand = new Random();

    // Respuestas de las figuras
    /**
     * Both arrays hold 90 slots and are meant to be indexed together, so keep their sizes equal.
     *
     * Exactly 90 response views. The lost branch walks every index.
     *
     * Three blocks of 30: 0-29, 30-59 and 60-89. The first view of each block is the button that
     * switches sets, and the other 29 are the tiles around the frame.
     */
    private ImageView ivResponse[] = new ImageView[90];
    /**
     * Figure id shown by the tile at the same index of ivResponse, or 0 for a symbol tile. Bonus
     * 104 scans it to find and hide the tiles of figures that no deck dixe carries.
     */
    private int idResponse[] = new int[90];
    /**
     * Figure bitmaps keyed by id as a decimal string. A missing key gives null, and the tile then
     * shows no image.
     *
     * Figure bitmaps keyed by their numeric id written as a string.
     */
    private HashMap<String, Bitmap> hmFigures = new HashMap<>();

    /**
     * The loading task, kept so onDestroy can cancel it with interruption if the screen closes
     * while it is still running.
     */
    private AsyncTask networkCall = null;

    // guide
    private int yToFind = 1;
    /**
     * yToFind and zToFind give the row and depth of the target inside column minX. After each good
     * answer they go back to 1, unless bonus 501 is active, which points them at another entry of
     * the new column.
     */
    private int zToFind = 1;
    /**
     * Time of the last good answer. A gap of ten seconds or more before the next good answer
     * restarts the streak at 1, unless bonus 305 or a held 204 keeps it alive.
     */
    private Date last_good = null;

    /**
     * A new bonus is drawn only while bonusEffects holds fewer entries than this. So at most three
     * bonuses are held at once through the streak reward.
     */
    private int maxBonus = 3;
    /**
     * Thresholds on a draw from 0 to 100. A draw of 90 or more gives an elite bonus (300s), 70 to
     * 89 a rare one (200s), and anything lower a common one (100s). That is 11, 20 and 70 chances
     * out of 101.
     */
    private int bonusTypeElite = 90;
    private int bonusTypeRare = 70;

    /**
     * Hex id of the last NFC tag handled. A tag scanned twice in a row is reported as already and
     * changes nothing, until a different tag has been read.
     */
    private String last_response = null;

    // Bonus efectos especiales
    public static boolean firstBonus = false;
    /**
     * Start time of each timed bonus, or null while it is inactive. setBonus's countdown end sets
     * 104, 202 and 204 back to null. The countdown started by a tap clears 302, 304 and 305.
     */
    public static Date bonus104 = null;
    public static Date bonus202 = null;
    public static Date bonus302 = null;
    public static Date bonus303 = null;
    public static Date bonus201 = null;
    public static Date bonus203 = null;
    public static Date bonus204 = null;
    public static Date bonus304 = null;
    public static Date bonus305 = null;
    /**
     * Effect number that an opponent's bonus 500 targets. The otherbonus500 status empties the own
     * slot holding that effect and then resets this field to -1.
     */
    public static int bonus500 = -1;

    /**
     * Flags for bonuses in effect, all read here. 402 doubles the error count on a wrong answer,
     * 502 keeps the streak at 1, and 501 changes how the next target is chosen. 600 shrinks newly
     * placed dixes, and 603 voids any used bonus numbered 400 or more.
     */
    public static boolean bonus402started = false;
    public static boolean bonus404started = false;

    public static boolean bonus502started = false;

    /*Whether bonuses 501 and 603 are active*/
    public static boolean bonus501started = false;

    public static boolean bonus503started = false;
    public static boolean bonus504started = false;

    public static boolean bonus600started = false;
    public static boolean bonus601started = false;
    public static boolean bonus602started = false;
    public static boolean bonus603started = false;

    /**
     * Non-null while bonus 401 is in effect. After each good answer, and after bonus 101, the
     * blink marker is then moved to the new column.
     */
    public static Date bonus401started = null;
    public static Date bonus403started = null;

    /*Available bonus effects*/
    /**
     * Never given a value here, so these stay null until assigned
     * and reading them before that throws.
     */
    public static Vector<Integer> bonusEffects;
    /**
     * Effects held by the other player. The receiver shows the first three as icons. While it
     * contains 504, taps on the own bonus icons are ignored.
     */
    public static Vector<Integer> otherBonusEffects;

    /**
     * Current streak of good answers. setGoods shows it as one to three markers, and reaching
     * exactly 3 grants a bonus and resets it to 0.
     */
    public static int goods = 0;
    /**
     * Count of wrong answers for this game. It grows by one per miss, or by two while bonus 402 is
     * active, unless bonus 305 or 103 absorbs the miss.
     */
    public static int error = 0;

    public static Date malus400timer = null;
    public static Date malus401timer = null;
    public static Date malus402timer = null;
    public static Date malus500timer = null;
    public static Date malus501timer = null;
    public static Date malus502timer = null;
    public static Date malus503timer = null;
    public static Date malus504timer = null;
    public static Date malus600timer = null;
    public static Date malus601timer = null;
    public static Date malus602timer = null;

    /**
     * gameId and gameKey come from the launching intent's extras. gameId names the saved deck file
     * and is passed back when leaving with Back. gameKey goes to the training service.
     */
    private String gameId;
    private String gameKey;

    /**
     * Digits used by bytesToHex to turn each half-byte of a tag id into one character.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Intent of the running training service. It stays null until loading finishes, which is why
     * onDestroy checks it before stopping the service.
     */
    private Intent serviceIntent;

    /**
     * Forwards the pinch scale factor and focus point to the zoomable layout. Returning true from
     * onScale makes each factor relative to the previous event, not to the start of the pinch.
     *
     * Class for pinch reduction/expansion of puzzle
     */
    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Scales the board around the focus point of the pinch. A value of 1.05 means the fingers
         * spread 5% since the last event, and 0.95 means they closed by 5%.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            clPuzzle.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        /**
         * Returning true here lets the detector go on to deliver onScale events for this gesture.
         * Returning false would cancel the pinch.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    /**
     * Resets the shared game state, binds the views, prepares the animations and the touch
     * handler, and builds the status receiver and symbol tables, then starts NetworkCallTask. The
     * launching intent must carry extras with gameKey and gameId. A tag intent that started the
     * activity is passed to handleIntent straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("GamePuzzleTraining", "onStart");
        super.onCreate(savedInstanceState);

        Date now = new Date() ;

        // These statics are reset when the activity is created, so each game starts with a fresh
        // game clock, counters and bonus lists, and coming back from the background keeps them.
        startGameDate = now ;
        minX = 1 ;
        goods= 0 ;
        error= 0 ;
        // Fresh vectors each time, so bonuses held in an earlier game are not carried over. The
        // receiver and all three answer and bonus tasks read these without null checks.
        otherBonusEffects = new Vector();
        bonusEffects       = new Vector();

        firstBonus = false ;

        setContentView(R.layout.activity_game_puzzle_training);
        // Keeps the screen awake for as long as the game window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        rootContainer = (ConstraintLayout) findViewById(R.id.rootContainer);
        clPuzzle = (ZoomableConstraintLayout) findViewById(R.id.clPuzzle);

        ivAlertBottom = (ImageView) findViewById(R.id.alert_bottom);
        ivAlertBottom.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ivAlertUp = (ImageView) findViewById(R.id.alert_up);
        ivAlertUp.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ivAlertRight = (ImageView) findViewById(R.id.alert_right);
        ivAlertRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ivAlertLeft = (ImageView) findViewById(R.id.alert_left);
        ivAlertLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Shared blink for the four red alert borders: it fades from fully visible to invisible in
        // one second, then reverses and repeats forever. The borders only become noticeable once
        // an alert bitmap has been set on them.
        blinkAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation2.setDuration(1000);
        blinkAnimation2.setInterpolator(new LinearInterpolator());
        blinkAnimation2.setRepeatCount(Animation.INFINITE);
        blinkAnimation2.setRepeatMode(Animation.REVERSE);
        ivAlertBottom.setAnimation(blinkAnimation2);
        ivAlertUp.setAnimation(blinkAnimation2);
        ivAlertLeft.setAnimation(blinkAnimation2);
        ivAlertRight.setAnimation(blinkAnimation2);

        // Every touch is fed to the pinch detector first. The switch below then handles one-finger
        // panning. The listener always consumes the event, so the board keeps receiving the later
        // events of the gesture.
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this,
                new OnPinchListener());


        clPuzzle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                scaleGestureDetector.onTouchEvent(event);
                // Handle touch events here...
                switch (event.getActionMasked()) {
                    // Remember the raw screen position, so the next move event can be turned into
                    // a delta from it.
                    case MotionEvent.ACTION_DOWN:
                        currentX = event.getRawX();
                        currentY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scaling) {
                            float x = event.getRawX();
                            float y = event.getRawY();
                            // Delta is the old position minus the new one, so dragging right by 20
                            // px gives x2 = -20 for scroll to apply. The anchor then moves to the
                            // new point, so each event scrolls only its own step.
                            float x2 = currentX - x;
                            float y2 = currentY - y;
                            clPuzzle.scroll(x2, y2);
                            currentX = x;
                            currentY = y;
                        }
                        break;
                    // A second finger turns panning off, so the pinch does not also drag the
                    // board.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        scaling = true;
                        break;
                    // Reset the anchor and re-enable panning only when the last finger lifts.
                    case MotionEvent.ACTION_UP:
                        Log.d("Puzzle", "ACTION_UP : pointer : " + event.getPointerCount());
                        currentX = (int) event.getRawX();
                        currentY = (int) event.getRawY();
                        scaling = false;
                        break;
                }
                return true;
            }
        });


        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        pbGlobal.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        tvNumber = (TextView) findViewById(R.id.textView_Number);
        tvNumber.setTypeface(font_quicksand);
        tvNumberDixes = (TextView) findViewById(R.id.textView_NumberDixes);
        tvNumberDixes.setTypeface(font_quicksand);

        cdtView1 = (CountDownTimerView) findViewById(R.id.timer1);
        cdtView2 = (CountDownTimerView) findViewById(R.id.timer2);
        cdtView3 = (CountDownTimerView) findViewById(R.id.timer3);

        // getExtras() returns null when the intent carries none, and the next line would then
        // throw. Any launcher of this screen must supply both keys.
        Bundle extras = getIntent().getExtras();
        gameKey = extras.getString("gameKey");
        gameId = extras.getString("gameId");

        ivGood1 = (ImageView) findViewById(R.id.imageView_good1);
        ivGood1.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ivGood2 = (ImageView) findViewById(R.id.imageView_good2);
        ivGood2.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ivGood3 = (ImageView) findViewById(R.id.imageView_good3);
        ivGood3.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ivBad1 = (ImageView) findViewById(R.id.imageView_bad1);
        ivBad1.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ivBonus1 = (ImageView) findViewById(R.id.imageView_bonus1);
        ivBonus2 = (ImageView) findViewById(R.id.imageView_bonus2);
        ivBonus3 = (ImageView) findViewById(R.id.imageView_bonus3);

        ivOtherBonus1 = (ImageView) findViewById(R.id.imageView_other_bonus1);
        ivOtherBonus2 = (ImageView) findViewById(R.id.imageView_other_bonus2);
        ivOtherBonus3 = (ImageView) findViewById(R.id.imageView_other_bonus3);

        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        alphaPaint = new Paint();
        alphaPaint.setAlpha(150);

        // Decoded once and shared. bReflect is used by the three reflection views. mbCubes and
        // mbCubes2 are sources that createDixe copies for each new cube, and mbCubes is also the
        // blink marker image.
        bReflect = BitmapFactory.decodeResource(getResources(), R.drawable.reflet4);
        mbCubes = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes);
        mbCubes2 = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes2);

        // Placeholder reflection views. changeReflects replaces all three with new views each time
        // the target moves, and the caller then adds those to the board.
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

        // Clear the busy flag that an earlier game may have left set, so the first answer task of
        // this game can claim it.
        DataHolder.working = false;

        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        simpleChronometer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Runs on the main thread for every REQUEST_PROCESSED broadcast. The STATUS extra selects
        // the branch, and most statuses are accepted with or without a +puzzle suffix and handled
        // the same way. Any exception is caught and logged, so a malformed message leaves the
        // board as it was.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    final String response = intent.getStringExtra("STATUS");
                    if (response == null) return;

                    // Uses contains, not equals. Every status with bonus in its text, such as
                    // bonus202end or otherbonus500, first refreshes the opponent icons and then
                    // runs its own branch below.
                    if (response.contains("bonus")) {
                        ivOtherBonus1.setVisibility(View.INVISIBLE);
                        ivOtherBonus2.setVisibility(View.INVISIBLE);
                        ivOtherBonus3.setVisibility(View.INVISIBLE);

                        // Only the first three opponent effects get an icon. The bitmap key is
                        // 15000000 plus the effect, so effect 504 looks up 15000504. A missing key
                        // leaves the icon blank but still visible.
                        for (int i = 0; i < otherBonusEffects.size(); i++) {
                            int effect = (int) otherBonusEffects.elementAt(i);
                            effect = 15000000 + effect;

                            if (i == 0) {

                                Log.d("GamePuzzleVersus", "jOtherBonus 1 : " + effect);
                                ivOtherBonus1.setImageBitmap(hmEffects.get(String.valueOf(effect)));
                                ivOtherBonus1.setVisibility(View.VISIBLE);
                            } else if (i == 1) {
                                Log.d("GamePuzzleVersus", "jOtherBonus 2 : " + effect);
                                ivOtherBonus2.setImageBitmap(hmEffects.get(String.valueOf(effect)));
                                ivOtherBonus2.setVisibility(View.VISIBLE);
                            } else if (i == 2) {
                                Log.d("GamePuzzleVersus", "jOtherBonus 3 : " + effect);
                                ivOtherBonus3.setImageBitmap(hmEffects.get(String.valueOf(effect)));
                                ivOtherBonus3.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // End of game: hide the spinner, show the menu button and end text, stop the
                    // service and music, blank the alert borders, and hide all tiles, bonuses and
                    // timers. The return keeps every later branch from running for this message.
                    if (response.equals("lost")) {
                        pbGlobal.setVisibility(View.INVISIBLE);
                        ivMenu.setVisibility(View.VISIBLE);
                        tvMenu.setVisibility(View.VISIBLE);
                        tvEnd.setTypeface(font_quicksand);
                        tvEnd.setAutoSizeTextTypeUniformWithConfiguration(1, 60, 1, TypedValue.COMPLEX_UNIT_DIP);
                        tvEnd.setText(DataHolder.res.getString(R.string.msg_games_gameEnd));
                        Runnable previousAnimRunnable = new Runnable() {
                            @Override
                            public void run() {
                                tvEnd.setVisibility(View.VISIBLE);
                                tvEnd.animate().setDuration(2000).scaleX(1).scaleY(1).start();
                            }
                        };
                        // Jumps the text to four times its size in 1 ms. The end action then
                        // shrinks it back to normal over two seconds, which gives a zoom-in
                        // entrance.
                        tvEnd.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(previousAnimRunnable).start();
                        tvEnd.setVisibility(View.VISIBLE);

                        // Unregister first, so no further status can change the finished board.
                        LocalBroadcastManager.getInstance(GamePuzzleTrainingActivity.this).unregisterReceiver(receiver);
                        stopService(serviceIntent);
                        if (bMusic) {
                            if (mPlayer != null && mPlayer.isPlaying()) mPlayer.stop();
                        }
                        // One-shot player that frees itself on completion. It plays a packaged raw
                        // resource referenced by its numeric id and uses the ring stream, as the
                        // other effect sounds do.
                        MediaPlayer mPlayer3 = new MediaPlayer();
                        mPlayer3.setAudioStreamType(AudioManager.STREAM_RING);
                        mPlayer3.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558419"));
                        mPlayer3.prepareAsync();
                        mPlayer3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mPlayer3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });

                        ivAlertBottom.setImageResource(android.R.color.transparent);
                        ivAlertUp.setImageResource(android.R.color.transparent);
                        ivAlertRight.setImageResource(android.R.color.transparent);
                        ivAlertLeft.setImageResource(android.R.color.transparent);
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
                        if (ivOtherBonus1 != null) ivOtherBonus1.setVisibility(View.INVISIBLE);
                        if (ivOtherBonus2 != null) ivOtherBonus2.setVisibility(View.INVISIBLE);
                        if (ivOtherBonus3 != null) ivOtherBonus3.setVisibility(View.INVISIBLE);

                        // Freezes the displayed game time at the moment of loss.
                        simpleChronometer.stop();
                        return;
                    }
                    // MSG holds a JSON array of placed dixes with x, y, z, id and the first,
                    // second and up faces. Each matching one gets a view, a PuzzleDixe record and
                    // a falling animation. Dixes landing at y = 1, z = 1 also get a temporary
                    // copy.
                    if (response.equals("addDixe") || response.equals("addDixe+puzzle")) {
                        String coords = intent.getStringExtra("MSG");
                        Log.d("GamePuzzleActivity", "addDixe : " + coords);
                        JSONArray jCoords = new JSONArray(coords);
                        // nbGoods counts the incoming entries in the first row and first depth (y
                        // = 1, z = 1).
                        int nbGoods = 0;
                        for (int i = 0; i < jCoords.length(); i++) {
                            JSONObject pDixe = jCoords.getJSONObject(i);
                            if (pDixe.getInt("y") == 1 && pDixe.getInt("z") == 1)
                                nbGoods++; // On compte les dixés placés correctement
                        }

                        // On met tout ça dans un Hashtable indexé par x, y et z
                        Hashtable<Integer, JSONObject> dixes = new Hashtable<>();
                        // The key is x*100 + y*10 + z, so (3, 2, 1) gives 321. Sorting the keys
                        // orders by column, then row, then depth, as long as y and z stay below
                        // 10. Because the loop runs backwards, the entry earliest in MSG wins when
                        // two share coordinates.
                        for (int i = jCoords.length() - 1; i >= 0; i--) {
                            JSONObject pDixe = jCoords.getJSONObject(i);
                            dixes.put((pDixe.getInt("x") * 100) + (pDixe.getInt("y") * 10) + pDixe.getInt("z"), jCoords.getJSONObject(i)); // On met le jCoord placé en x,y,z
                        }
                        ArrayList<Integer> keys = Collections.list(dixes.keys());
                        Collections.sort(keys);
                        int nb = 0;
                        int nbNew = 0;
                        // Every sorted entry starts its own one-shot sound that releases itself
                        // when done. Several dixes in one message therefore play overlapping
                        // sounds.
                        for (Integer key : keys) {
                            final MediaPlayer mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            mediaPlayer.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558411"));
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });

                            JSONObject pDixe = dixes.get(key);

                            String pDixeId = pDixe.getString("id");
                            // Look up the deck entry with the same id. Its index j is what
                            // createDixe uses to read the symbols, and its id and figure fields
                            // are copied into the PuzzleDixe.
                            for (int j = 0; j < jDixes.length(); j++) {
                                JSONObject jDixe = jDixes.getJSONObject(j);
                                if (pDixeId.equals(jDixe.getString("id"))) {
                                    int x = pDixe.getInt("x");
                                    int y = pDixe.getInt("y");
                                    int z = pDixe.getInt("z");

                                    // nb counts the matched dixes and becomes fall's delayIndex.
                                    // Each one therefore starts 500 ms after the previous one.
                                    nb++;

                                    // On compte les dixés placés devant pour savoir où intercaler le dixé dans le ConstraintLayout
                                    Iterator<PuzzleDixe> iterator = alDixes.iterator();
                                    int index = 0;
                                    while (iterator.hasNext()) {
                                        PuzzleDixe nextDixe = iterator.next();
                                        // Counts the placed dixes that must be drawn behind this
                                        // one: those in a higher column, those in the same column
                                        // with a smaller depth, and those at the same depth with a
                                        // smaller row. That count becomes the child index for the
                                        // new view. With two such dixes, for example, it goes in
                                        // at index 2.
                                        if (x < nextDixe.x || x == nextDixe.x && z > nextDixe.z || x == nextDixe.x && z == nextDixe.z && y > nextDixe.y) {
                                            index++;
                                        }
                                    }

                                    ImageView newImage;
                                    ImageView normalImage;
                                    PuzzleDixe pPlacedDixe;
                                    // Without bonus 304, a dixe landing at y = 1, z = 1 gets two
                                    // views. One is a cube built with status new, which skips the
                                    // first face; the other is the finished normal cube. The new
                                    // one falls while the normal one stays hidden, and fall swaps
                                    // them at the end.
                                    if (bonus304 == null && y == 1 && z == 1) {
                                        newImage = createDixe("new", pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), j, x, y, z);
                                        normalImage = createDixe("normal", pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), j, x, y, z);
                                        newImage.setVisibility(View.INVISIBLE);
                                        normalImage.setVisibility(View.INVISIBLE);
                                        newImage.setX(0);
                                        newImage.setY(0);

                                        Log.d("GamePuzzleActivity", "===> depth : " + index);
                                        // The normal record has depth 1 and the temporary one
                                        // depth 0. fall drops the depth 0 record when the drop
                                        // ends, and every counter of cubes skips depth 0.
                                        final PuzzleDixe pNormalDixe = new PuzzleDixe(jDixes.getJSONObject(j).getString("id"), normalImage, pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), x, y, z, 1, jDixes.getJSONObject(j).getString("figure"), jDixes.getJSONObject(j).getString("figure_image"));
                                        final PuzzleDixe pNewDixe = new PuzzleDixe(jDixes.getJSONObject(j).getString("id"), newImage, pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), x, y, z, 0, jDixes.getJSONObject(j).getString("figure"), jDixes.getJSONObject(j).getString("figure_image"));
                                        // Adding newImage and then normalImage at the same index
                                        // pushes newImage one place up. normalImage is therefore
                                        // drawn first, and newImage paints on top of it.
                                        clPuzzle.addView(newImage, index);
                                        clPuzzle.addView(normalImage, index);

                                        alDixes.add(pNormalDixe);
                                        alDixes.add(pNewDixe);
                                        // Counts only depth 1 records, which are the cubes that
                                        // stay, for the dixe counter shown on screen.
                                        int nbD = 0;
                                        Iterator<PuzzleDixe> it = alDixes.iterator();
                                        while (it.hasNext()) {
                                            PuzzleDixe pD = it.next();
                                            if (pD.depth != 0) nbD++;
                                        }

                                        tvNumberDixes.setText(String.valueOf(nbD));

                                        // The red borders warn once the count reaches one less
                                        // than the deck size, or 29. With an 8-dixe deck, for
                                        // example, they appear at 7 cubes.
                                        if (nbD >= jDixes.length() - 1 || nbD >= 29) {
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
                                        Log.d("GamePuzzleActivity", "isAccel : " + newImage.isHardwareAccelerated());
                                        newImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);


                                        // dixe is the normal record and dixeUnder the temporary
                                        // one. The animation plays on the temporary view, and when
                                        // it ends the normal view is shown in its place.
                                        fall(pNormalDixe, pNewDixe, nbGoods - nbNew, nb);
                                        nbNew++;
                                        pPlacedDixe = pNormalDixe;
                                    } else {
                                        // Off the first row, or while bonus 304 is active, a
                                        // single normal view falls directly, and its own view runs
                                        // the animation.
                                        newImage = createDixe("normal", pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), j, x, y, z);
                                        newImage.setVisibility(View.INVISIBLE);
                                        newImage.setX(0);
                                        newImage.setY(0);

                                        clPuzzle.addView(newImage, index);

                                        final PuzzleDixe pNewDixe = new PuzzleDixe(jDixes.getJSONObject(j).getString("id"), newImage, pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), x, y, z, 1, jDixes.getJSONObject(j).getString("figure"), jDixes.getJSONObject(j).getString("figure_image"));
                                        alDixes.add(pNewDixe);

                                        int nbD = 0;
                                        Iterator<PuzzleDixe> it = alDixes.iterator();
                                        while (it.hasNext()) {
                                            PuzzleDixe pD = it.next();
                                            if (pD.depth != 0) nbD++;
                                        }

                                        tvNumberDixes.setText(String.valueOf(nbD));

                                        if (nbD >= jDixes.length() - 1 || nbD >= 29) {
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

                                        newImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                        fall(pNewDixe, null, index, nb);
                                        pPlacedDixe = pNewDixe;
                                    }

                                    // While bonus 202 is active, dixes off the first row arrive
                                    // faded to 40%, matching what setBonus did to the ones already
                                    // placed.
                                    if (bonus202 != null && (y != 1 || z != 1)) {
                                        pPlacedDixe.image.setAlpha(0.4f);
                                    }
                                    // During the opponent's bonus 600, new dixes are shrunk to 1%,
                                    // like the ones already placed.
                                    if (bonus600started) {
                                        pPlacedDixe.image.setScaleX(0.01f);
                                        pPlacedDixe.image.setScaleY(0.01f);
                                    }
                                }
                            }
                        }
                    }

                    // End of bonus 202: restore full opacity to the dixes from column minX onwards
                    // that sit off the first row.
                    if (response.equals("bonus202end") || response.equals("bonus202end+puzzle")) {
                        try {
                            for (PuzzleDixe pDixe : alDixes) {
                                if (pDixe.x >= minX && (pDixe.y != 1 || pDixe.z != 1)) {
                                    pDixe.image.setAlpha(1f);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // End of bonus 302: restore full opacity to the dixes of the current column
                    // that the bonus dimmed to 40%.
                    if (response.equals("bonus302end") || response.equals("bonus302end+puzzle")) {
                        for (PuzzleDixe pDixe : alDixes) {
                            if (pDixe.x ==
                                    minX) {
                                pDixe.image.setAlpha(1f);
                            }
                        }
                    }

                    // An opponent's bonus 500 removes the own bonus whose effect equals bonus500.
                    // Slots are checked in the order 1, 2, 3, and at most one is emptied.
                    if (response.equals("otherbonus500") || response.equals("otherbonus500+puzzle")) {
                        try {
                            if (bonus1 == bonus500) {
                                bonus1 = -1;
                                ivBonus1.setVisibility(View.INVISIBLE);
                            } else if (bonus2 == bonus500) {
                                bonus2 = -1;
                                ivBonus2.setVisibility(View.INVISIBLE);
                            } else if (bonus3 == bonus500) {
                                bonus3 = -1;
                                ivBonus3.setVisibility(View.INVISIBLE);
                            }
                            bonus500 = -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Shrinks every dixe beyond the current column to 1% of its size. The 600end
                    // status brings them back to 0.1, which is the base scale createDixe sets, not
                    // to 1.
                    if (response.equals("otherbonus600start") || response.equals("otherbonus600start+puzzle")) {
                        try {
                            for (int i = 0; i < alDixes.size(); i++) {
                                if (alDixes.get(i).x > minX) {
                                    alDixes.get(i).image.setScaleX(0.01f);
                                    alDixes.get(i).image.setScaleY(0.01f);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (response.equals("otherbonus600end") || response.equals("otherbonus600end+puzzle")) {
                        try {
                            for (int i = 0; i < alDixes.size(); i++) {
                                if (alDixes.get(i).x > minX) {
                                    alDixes.get(i).image.setScaleX(0.1f);
                                    alDixes.get(i).image.setScaleY(0.1f);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Rebuild the answer tiles: true rotates which value each frame position
                    // shows, and false restores the plain order. The set that was on screen stays
                    // on screen.
                    if (response.equals("otherbonus602start") || response.equals("otherbonus602start+puzzle")) {
                        showResponse(true);
                    }

                    if (response.equals("otherbonus602end") || response.equals("otherbonus602end+puzzle")) {
                        showResponse(false);
                    }

                    // Adds the blink marker at the current column. Its index is one more than the
                    // number of dixes in later columns, so it is drawn above those and below the
                    // rest.
                    if (response.equals("otherbonus401start") || response.equals("otherbonus401start+puzzle")) {
                        int index = 0;
                        try {
                            Log.d("GamePuzzleDiscover", "401 minx : " + minX);
                            Log.d("GamePuzzleDiscover", "clPuzzle getX : " + clPuzzle.getX());
                            // The blink goes just behind the dixes placed after the current column
                            Iterator<PuzzleDixe> it = alDixes.iterator();
                            while (it.hasNext()) {
                                PuzzleDixe p = it.next();
                                if (minX < p.x) index++;
                            }
                            index++;
                            // With size 100 and minX 2 this gives y = 100 * (3.1 - 0.56 + 3.275 +
                            // 0.26) = 607.5 and x = 100 * (6 - 1.04 - 0.495) = 446.5.
                            float posY = size * (float) (3.1 - minX * 0.28 + 3.2750000000000004 + 0.26);
                            float posX = size * (float) (6 - minX * 0.52 - 0.495);

                            ivBlink.setX(posX);
                            ivBlink.setY(posY);
                            ivBlink.startAnimation(blinkAnimation);
                            clPuzzle.addView(ivBlink, index);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (response.equals("otherbonus401end") || response.equals("otherbonus401end+puzzle")) {
                        try {
                            // Moving the marker off-screen hides it before it leaves the board.
                            // Its animation is then stopped and reset, so a later 401start can
                            // restart it from the beginning.
                            ivBlink.setX(10000);
                            ivBlink.clearAnimation();
                            blinkAnimation.cancel();
                            blinkAnimation.reset();
                            clPuzzle.removeView(ivBlink);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Handles the launching intent too, so a tag that started the activity is read just like
        // one arriving later through onNewIntent.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        handleIntent(getIntent());

        DataHolder.puzzleShowDixes = false;

        tvEnd = (AppCompatTextView) findViewById(R.id.textView_end);
        tvAlert = (TextView) findViewById(R.id.textView_alert);

        tvMenu = (TextView) findViewById(R.id.button_menuTxt);
        tvMenu.setTypeface(font_grunge);
        tvMenu.setTextColor(Color.parseColor("#ffffff"));

        ivMenu = (ImageView) findViewById(R.id.button_menu);
        // The menu button switches to the clicked image and opens the puzzle setup screen with a
        // fixed game id. It does not finish this activity.
        ivMenu.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ivMenu.setImageResource(R.drawable.bouton_vert_clicked);
                Intent i = new Intent(GamePuzzleTrainingActivity.this, GameInitPuzzleActivity.class);
                i.putExtra("gameId", "4000006");
                startActivity(i);
            }

        });

        // Index k holds the drawable for symbol k + 1. Index 9 holds the same figure symbol in all
        // four arrays.
        iSymboles = new int[10];
        iSymboles[0] = R.drawable.symb1_transparency;
        iSymboles[1] = R.drawable.symb2_transparency;
        iSymboles[2] = R.drawable.symb3_transparency;
        iSymboles[3] = R.drawable.symb4_transparency;
        iSymboles[4] = R.drawable.symb5_transparency;
        iSymboles[5] = R.drawable.symb6_transparency;
        iSymboles[6] = R.drawable.symb7_transparency;
        iSymboles[7] = R.drawable.symb8_transparency;
        iSymboles[8] = R.drawable.symb9_transparency;
        iSymboles[9] = R.drawable.symbole_personnage;

        iSymbolesFirst = new int[10];
        iSymbolesFirst[0] = R.drawable.symb1_transparency_first;
        iSymbolesFirst[1] = R.drawable.symb2_transparency_first;
        iSymbolesFirst[2] = R.drawable.symb3_transparency_first;
        iSymbolesFirst[3] = R.drawable.symb4_transparency_first;
        iSymbolesFirst[4] = R.drawable.symb5_transparency_first;
        iSymbolesFirst[5] = R.drawable.symb6_transparency_first;
        iSymbolesFirst[6] = R.drawable.symb7_transparency_first;
        iSymbolesFirst[7] = R.drawable.symb8_transparency_first;
        iSymbolesFirst[8] = R.drawable.symb9_transparency_first;
        iSymbolesFirst[9] = R.drawable.symbole_personnage;

        iSymbolesFront = new int[10];
        iSymbolesFront[0] = R.drawable.symb1_transparency_front;
        iSymbolesFront[1] = R.drawable.symb2_transparency_front;
        iSymbolesFront[2] = R.drawable.symb3_transparency_front;
        iSymbolesFront[3] = R.drawable.symb4_transparency_front;
        iSymbolesFront[4] = R.drawable.symb5_transparency_front;
        iSymbolesFront[5] = R.drawable.symb6_transparency_front;
        iSymbolesFront[6] = R.drawable.symb7_transparency_front;
        iSymbolesFront[7] = R.drawable.symb8_transparency_front;
        iSymbolesFront[8] = R.drawable.symb9_transparency_front;
        iSymbolesFront[9] = R.drawable.symbole_personnage;

        iSymbolesUp = new int[10];
        iSymbolesUp[0] = R.drawable.symb1_transparency_up;
        iSymbolesUp[1] = R.drawable.symb2_transparency_up;
        iSymbolesUp[2] = R.drawable.symb3_transparency_up;
        iSymbolesUp[3] = R.drawable.symb4_transparency_up;
        iSymbolesUp[4] = R.drawable.symb5_transparency_up;
        iSymbolesUp[5] = R.drawable.symb6_transparency_up;
        iSymbolesUp[6] = R.drawable.symb7_transparency_up;
        iSymbolesUp[7] = R.drawable.symb8_transparency_up;
        iSymbolesUp[8] = R.drawable.symb9_transparency_up;
        iSymbolesUp[9] = R.drawable.symbole_personnage;

        final ImageView ivBackground2 = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000023", ivBackground2, "");
        getOptions(ivBackground2);

        // Loads and builds the puzzle off the main thread. The thread pool executor lets it run
        // alongside the tag tasks, which use the default serial executor.
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Back opens the setup screen for the same gameId instead of finishing. This activity stays in
     * the back stack below the new screen.
     */
    @Override
    public void onBackPressed(){
        Intent newIntent = new Intent(GamePuzzleTrainingActivity.this, GameInitPuzzleActivity.class);
        newIntent.putExtra("gameId",gameId);
        startActivity(newIntent);
    }

    /**
     * Plays the drop of one placed cube. It grows from nothing, falls 2.7 size units onto its
     * board position, then bounces through several scale and translate steps. The start time is
     * delayIndex * 500 ms, plus 200 ms per row, plus up to 199 ms of random jitter. When dixeUnder
     * is given, the animation runs on that view; at the end that view is removed, its depth 0
     * record dropped, and dixe's own view shown.
     */
    private void fall (final PuzzleDixe dixe, final PuzzleDixe dixeUnder, int duration, int delayIndex){
         ImageView imgView ;
        if ( dixeUnder == null )
        {
            imgView = dixe.image;
        }
        else
        {
            imgView = dixeUnder.image ;

        }

        // Converts the board position into pixels. For x = y = z = 1 and size 100: x1 = (-0.52 -
        // 0.495 + 1.5) * 100 = 48.5 and y1 = (3.275 + 0.26 - 0.28 - 4.1) * 100 = -84.5.
        float x1 = (float) ( (-0.52 * dixe.x) - (0.495 * dixe.z) + 1.5 ) * size;
        float y1 = (float) ( (0.655 * (6-dixe.y) ) + (0.26 * dixe.z) - (0.28 * dixe.x) - 4.1 ) * size;

        AnimationSet animationSet   = new AnimationSet(true);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                // Swap step: fade the temporary view out over 1 ms. Its end action then removes
                // the view from the board and drops its depth 0 record with the same coordinates
                // from alDixes.
                if ( dixeUnder != null  )
                {
                    Log.d("GamePuzzleActivity", "depth max : " + clPuzzle.getChildCount()) ;

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            clPuzzle.removeView(dixeUnder.image);
                            // Removal goes through Iterator.remove because alDixes is changed
                            // while it is being walked.
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe placedDixe = iterator.next();
                                if (placedDixe.x == dixe.x && placedDixe.y == dixe.y && placedDixe.z == dixe.z && placedDixe.depth == 0) {
                                    iterator.remove();
                                }
                            }
                        }
                    };

                    dixeUnder.image.animate().alpha(0f).setDuration(1).withEndAction(runnable).start();

                    dixe.image.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        // The view was added invisible, so it must be made visible before the animation starts or
        // nothing would show.
        imgView.setVisibility(View.VISIBLE);

        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(1);
        animationSet.addAnimation(alpha);

        Animation scale = new ScaleAnimation(0f, 1f,0f, 1f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                .5f);
        // rand2, from 0 to 199 ms, staggers dixes that share a row and a delay, so they do not
        // land in step.
        Random rand = new Random();

        int rand2 = rand.nextInt(200) ;
        int delay = delayIndex * 500 ;
        // Growth lasts until the drop starts. For delayIndex 2, row 1 and jitter 50, that is 1000
        // + 200 + 50 = 1250 ms.
        scale.setDuration(dixe.y * 200 + delay + rand2);
        animationSet.addAnimation(scale);

        // The drop itself: from the board position down by 2.7 size units over 500 ms, starting as
        // soon as growth ends.
        Animation translation = new TranslateAnimation(Animation.ABSOLUTE,  x1,   Animation.ABSOLUTE,  x1,   Animation.ABSOLUTE,   y1,   Animation.ABSOLUTE,   y1 + 2.7f * size);
        translation.setInterpolator(new BounceInterpolator());
        translation.setDuration(500);
        translation.setStartOffset(delay + dixe.y * 200 + rand2);
        animationSet.addAnimation(translation);

        // From here on, small moves of 0.1, -0.62 and 0.35 size units, together with vertical
        // squashes to 0.8, 1.3 and 0.96, run between 300 and 1550 ms after the drop starts. They
        // make the cube bounce and settle.
        translation = new TranslateAnimation(Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,   0,   Animation.ABSOLUTE,   0 + 0.1f * size);
        translation.setInterpolator(new BounceInterpolator());
        translation.setDuration(250);
        translation.setStartOffset(delay + dixe.y * 200 + rand2 + 500);
        animationSet.addAnimation(translation);



        scale = new ScaleAnimation(1f, 1f,1f, 0.8f,
                Animation.ABSOLUTE, x1,
                Animation.ABSOLUTE, y1 + 7.7f*size);
        scale.setDuration(350);
        scale.setStartOffset(delay + dixe.y * 200 + rand2 + 300);
        animationSet.addAnimation(scale);

        scale = new ScaleAnimation(1f, 1f,1f, 1.3f,
                Animation.ABSOLUTE, x1,
                Animation.ABSOLUTE, y1 + 7.2f*size);
        scale.setDuration(400);
        scale.setStartOffset(delay + dixe.y * 200 + rand2 + 750);
        animationSet.addAnimation(scale);


        translation = new TranslateAnimation(Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,   0,   Animation.ABSOLUTE,   0 + -0.62f * size);
        translation.setInterpolator(new BounceInterpolator());
        translation.setDuration(400);
        translation.setStartOffset(delay + dixe.y * 200 + rand2 + 750);
        animationSet.addAnimation(translation);


        scale = new ScaleAnimation(1f, 1f,1f, 0.96f,
                Animation.ABSOLUTE, x1,
                Animation.ABSOLUTE, y1 + 7.7f*size);
        scale.setDuration(400);
        scale.setStartOffset(delay + dixe.y * 200 + rand2 + 1150);
        animationSet.addAnimation(scale);


        translation = new TranslateAnimation(Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,   0,   Animation.ABSOLUTE,   0 + 0.35f * size);
        translation.setInterpolator(new BounceInterpolator());
        translation.setDuration(400);
        translation.setStartOffset(delay + dixe.y * 200 + rand2 + 1150);
        animationSet.addAnimation(translation);


        // Keeps the final transform once the set ends, so the cube stays where it landed instead
        // of snapping back to its layout position.
        animationSet.setFillAfter(true);

        imgView.startAnimation(animationSet);
    }

    /**
     * Sets DataHolder.working and returns true when it was clear; false when another task holds it.
     */
    private static boolean claimWorking() {
        // Locking on the DataHolder class makes the test and the set one step. Two tasks checking
        // at the same moment therefore cannot both claim the flag.
        synchronized (DataHolder.class) {
            if (DataHolder.working) return false;
            DataHolder.working = true;
            return true;
        }
    }

    @Override
    protected void onStart()
    {
        Log.d("GamePuzzleActivity", "onStart");
        super.onStart();
    }

    /**
     * Stops the music and detaches the nine symbol views, clearing their images and click
     * listeners, so they hold no bitmaps or callbacks while the screen is stopped. The fields are
     * then null, so any later use must create the views again.
     */
    @Override
    protected void onStop() {

        if (bMusic)
            if ( mPlayer != null )
                mPlayer.stop();

        if ( ivSymb1 != null ) ivSymb1.setImageBitmap(null);
        if ( ivSymb2 != null ) ivSymb2.setImageBitmap(null);
        if ( ivSymb3 != null ) ivSymb3.setImageBitmap(null);
        if ( ivSymb4 != null ) ivSymb4.setImageBitmap(null);
        if ( ivSymb5 != null ) ivSymb5.setImageBitmap(null);
        if ( ivSymb6 != null ) ivSymb6.setImageBitmap(null);
        if ( ivSymb7 != null ) ivSymb7.setImageBitmap(null);
        if ( ivSymb8 != null ) ivSymb8.setImageBitmap(null);
        if ( ivSymb9 != null ) ivSymb9.setImageBitmap(null);

        if ( ivSymb1 != null ) ivSymb1.setOnClickListener(null);
        if ( ivSymb2 != null ) ivSymb2.setOnClickListener(null);
        if ( ivSymb3 != null ) ivSymb3.setOnClickListener(null);
        if ( ivSymb4 != null ) ivSymb4.setOnClickListener(null);
        if ( ivSymb5 != null ) ivSymb5.setOnClickListener(null);
        if ( ivSymb6 != null ) ivSymb6.setOnClickListener(null);
        if ( ivSymb7 != null ) ivSymb7.setOnClickListener(null);
        if ( ivSymb8 != null ) ivSymb8.setOnClickListener(null);
        if ( ivSymb9 != null ) ivSymb9.setOnClickListener(null);

        ivSymb1 = null ;
        ivSymb2 = null ;
        ivSymb3 = null ;
        ivSymb4 = null ;
        ivSymb5 = null ;
        ivSymb6 = null ;
        ivSymb7 = null ;
        ivSymb8 = null ;
        ivSymb9 = null ;

        Log.d("GamePuzzleActivity", "onStop");

        super.onStop();

    }

    /**
     * Releases the music player, cancels loading, clears the board, recycles the cube bitmaps,
     * unregisters the receiver and stops the service. The recycling comes after removeAllViews, so
     * none of the removed views draws a recycled bitmap.
     */
    @Override
    protected void onDestroy() {

        if (bMusic)
            if ( mPlayer != null )
                mPlayer.stop();
        // release frees the native player, which stop alone does not do. Setting the field to null
        // keeps later code from touching the released player.
        if ( mPlayer != null ) {
            mPlayer.release();
            mPlayer = null;
        }

        // true interrupts the task's thread if it is running.
        if ( networkCall != null )
            networkCall.cancel(true);

        clPuzzle.removeAllViews();
        for ( PuzzleDixe dixe : alDixes ) {
            if ( dixe.image.getDrawable() != null )
                ((BitmapDrawable) dixe.image.getDrawable()).getBitmap().recycle();
        }

        // Runs even if the lost status already unregistered the receiver; LocalBroadcastManager
        // ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (serviceIntent != null)
            stopService(serviceIntent);

        super.onDestroy();



    }

    /**
     * Foreground dispatch is turned on only while the activity is in front, so tags scanned now
     * come straight to it. Any failure is ignored and the screen works without tags.
     */
    @Override
    protected void onResume() {

        super.onResume();

        try {
            if ( mNfcAdapter != null)
                GamePuzzleTrainingActivity.setupForegroundDispatch(this, mNfcAdapter);
        }   catch (Exception e) {

        }
    }

    /**
     * Dispatch must be turned off before the activity leaves the foreground, which is why this
     * comes before super.onPause().
     */
    @Override
    protected void onPause() {

        try {
            if ( mNfcAdapter != null) {

                GamePuzzleTrainingActivity.stopForegroundDispatch(this, mNfcAdapter);
            }
        }catch (Exception e) {

        }

        super.onPause();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        /**
         * This method gets called, when a new Intent gets associated with the current activity instance.
         * Instead of creating a new activity, onNewIntent will be called.
         *
         * In our case this method gets called, when the user attaches an Tag to the device.
         */

        handleIntent(intent);

    }

    /**
     * Starts an NdefReaderTask for a tag intent. Plain tag intents always start one, NDEF intents
     * only when their type is text/plain, and tech intents only when the tag lists Ndef among its
     * technologies. Any other intent, such as a normal launch, does nothing here.
     */
    private void handleIntent(Intent intent) {

        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // execute uses the default serial executor, so tag reads run one after another, never
            // in parallel.
            new NdefReaderTask(this).execute(tag);

        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask(this).execute(tag);
            } else {
                Log.d("DeckActivity", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask(this).execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * Routes tag discoveries to this activity while it is in front. The pending intent reopens the
     * same activity class with SINGLE_TOP, so the running instance receives the tag through
     * onNewIntent. The one filter matches ACTION_TAG_DISCOVERED, and the empty tech list adds no
     * tech matching.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        String[][] filterArray = new String[0][];

        IntentFilter[] filters = new IntentFilter[1];
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, filterArray);
    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Shows the streak as markers: goods 1 shows one good marker, 2 shows two, and 3 or more shows
     * three, with the bad marker hidden. Each marker pops to full size in 1 ms, then shrinks away
     * over ten seconds. For goods 1 and 2 the shrink is skipped while bonus 204 or 305 is set.
     * Goods 0 changes nothing, and any failure is swallowed.
     */
    private void setGoods() {

        try {
            if (goods == 1) {

                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.brique));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.INVISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                // Restart from full size: a 1 ms scale to 1 replaces any shrink still running on
                // this property, and its end action starts the next shrink.
                ivGood1.clearAnimation();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        if (bonus204 == null && bonus305 == null)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f)
                                .setDuration(10000).start();

                    }
                };

                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(
                        1).withEndAction(runnable).start();


            } else if (goods == 2) {

                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.brique));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        if (bonus204 == null && bonus305 == null)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f)
                                    .setDuration(10000).start();

                    }
                };
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();
                ivGood2.clearAnimation();

                runnable = new Runnable() {
                    @Override
                    public void run() {

                        if (bonus204 == null && bonus305 == null)
                            ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f)
                                    .setDuration(10000).start();

                    }
                };

                ivGood2.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();

            } else if (goods >= 3) {

                // The third good answer plays a different sound, and its markers shrink even while
                // a bonus is active.
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.ling_qun));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.VISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f)
                                .setDuration(10000).start();

                    }
                };
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();
                ivGood2.clearAnimation();

                runnable = new Runnable() {
                    @Override
                    public void run() {

                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f)
                                .setDuration(10000).start();

                    }
                };

                ivGood2.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();

                ivGood3.clearAnimation();

                runnable = new Runnable() {
                    @Override
                    public void run() {

                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f)
                                .setDuration(10000).start();

                    }
                };

                ivGood3.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();

            }
        } catch ( Exception e ) {

        }

    }

	/**
	 * Puts a newly drawn bonus into a slot. It sets the icon, plays an entrance by tier, starts a
	 * countdown for bonuses 104, 201, 202 and 204, and attaches a tap handler for the bonuses used
	 * on demand. Finally it records the effect in the slot that sBonus names. The minX parameter
	 * hides the static field of the same name, and callers pass its current value.
	 */
	private void setBonus (int bonusEffect, ImageView ivBonus, CountDownTimerView cdtView, int minX, String sBonus)
	{
		ivBonus.setAlpha (1f);
		ivBonus.setScaleX (1f);
		ivBonus.setScaleY (1f);
		firstBonus = true;
		// The icon key is 15000000 plus the effect, so effect 301 reads 15000301 from hmEffects.
		ivBonus.setImageBitmap (hmEffects.get (String.valueOf (15000000 + bonusEffect)));
		ivBonus.setVisibility (View.VISIBLE);
		ivBonus.setAdjustViewBounds (true);
		// The tier, taken from the hundreds digit, picks the entrance. Effects of 500 and above
		// get no entrance animation.
		if (bonusEffect >= 100 && bonusEffect < 200)
		{
			ivBonus.animate().scaleX (1f).scaleY (1f).setDuration (100).start();
		}
		else if (bonusEffect >= 200 && bonusEffect < 300)
		{
			animateBonusRare (ivBonus);
		}
		else if (bonusEffect >= 300 && bonusEffect < 400)
		{
			animateBonusElite (ivBonus);
		}
		else if (bonusEffect >= 400 && bonusEffect < 500)
		{
			ivBonus.animate().scaleX (1f).scaleY (1f).setDuration (100).start();
		}

		// Bonus que solo duran un tiempo
		if (bonusEffect == 104 ||
			bonusEffect == 201 ||
			bonusEffect == 202 ||
			bonusEffect == 204)
		{
			// The alpha animation at the end of this block reuses maxSeconds as its duration, for
			// example 60 * 1000 = 60000 ms for 202. Its end action therefore fires when the
			// countdown reaches zero.
			cdtView.setVisibility (View.VISIBLE);
			int maxSeconds = 0;
			if (bonusEffect == 104) maxSeconds = 180;
			else if (bonusEffect == 201) maxSeconds = 30;
			else if (bonusEffect == 202) maxSeconds = 60;
			else if (bonusEffect == 204) maxSeconds = 120;
			cdtView.start (maxSeconds);
			// The range filtered depends on the set on screen: 3000001 to 3000020 when the first
			// set is visible, 3000101 to 3000120 when the second is. With the third set on screen
			// nothing is hidden. The switch buttons in showResponse repeat this filter when the
			// set changes.
			if (bonusEffect == 104)
			{
				try
				{
					if (ivResponse [0].getVisibility() == View.VISIBLE)
					{
						for (int i = 3000001; i <= 3000020; i++)
						{
							boolean find = false;
							for (int x = 0; x < jDixes.length(); x ++)
							{
								JSONObject jDixe = jDixes.getJSONObject (x);
								if (jDixe.getString ("figure").equals (String.valueOf (i)))
								{
									find = true;
								}
							}
							if (!find)
							{
								// Every index of idResponse is scanned, so tiles in the other sets
								// showing the same figure are hidden as well.
								for (int c = 0; c < idResponse.length; c ++)
								{
									if (idResponse [c] == i)
									{
										ivResponse [c].setVisibility (View.INVISIBLE);
									}
								}
							}
						}
					}
					else if (ivResponse [30].getVisibility() == View.VISIBLE)
					{
						for (int i = 3000101; i <= 3000120; i++)
						{
							boolean find = false;
							for (int x = 0; x < jDixes.length(); x ++)
							{
								JSONObject jDixe = jDixes.getJSONObject (x);
								if (jDixe.getString ("figure").equals (String.valueOf (i)))
								{
									find = true;
								}
							}
							if (!find)
							{
								for (int c = 0; c < idResponse.length; c ++)
								{
									if (idResponse [c] == i)
									{
										ivResponse [c].setVisibility (View.INVISIBLE);
									}
								}
							}
						}
					}
				}
				catch (Exception e) {}
			}
			else if (bonusEffect == 202)
			{
				// Bonus 202 fades every dixe from the given column onwards that sits off the first
				// row to 40%. New arrivals and the bonus202end status in the receiver keep to the
				// same rule.
				for (PuzzleDixe dixe: alDixes)
				{
					if (dixe.x >= minX)
					{
						if (dixe.y != 1 || dixe.z != 1)
						{
							dixe.image.setAlpha (0.4f);
						}
					}
				}
			}
			// End of the countdown: free the slot, hide the icon and the timer, and undo the
			// bonus. For 104 the whole visible set is shown again, including any tiles hidden
			// before the bonus.
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					if (sBonus.equals ("bonus1")) bonus1 = -1;
					else if (sBonus.equals ("bonus2")) bonus2 = -1;
					else if (sBonus.equals ("bonus3")) bonus3 = -1;
					cdtView.setVisibility (View.INVISIBLE);
					ivBonus.setVisibility (View.INVISIBLE);
					if (bonusEffect == 104)
					{
						if (ivResponse [0].getVisibility() == View.VISIBLE)
						{
							for (int i = 0; i < 30; i ++)
							{
								ivResponse [i].setVisibility (View.VISIBLE);
							}
						}
						else if (ivResponse [30].getVisibility() == View.VISIBLE)
						{
							for (int i = 30; i < 60; i ++)
							{
								ivResponse [i].setVisibility (View.VISIBLE);
							}
						}
						bonus104 = null;
					}
					else if (bonusEffect == 202)
					{
						bonus202 = null;
					}
					else if (bonusEffect == 204)
					{
						bonus204 = null;
						// Ending bonus 204 lets the three streak markers shrink away, which
						// setGoods held back while the bonus ran.
						ivGood1.animate ().scaleX (0.00001f).scaleY (0.00001f).setDuration (10000).start ();
						ivGood2.animate ().scaleX (0.00001f).scaleY (0.00001f).setDuration (10000).start ();
						ivGood3.animate ().scaleX (0.00001f).scaleY (0.00001f).setDuration (10000).start ();
					}
				}
			};
			// The slow fade to half opacity doubles as the timer, because its end action runs
			// after maxSeconds.
			ivBonus.animate().alpha(0.5f).setDuration(1000 * maxSeconds).withEndAction(run).start();
		}

		// Bonus que se activan al pulsarlos
		if (bonusEffect == 100 ||
			bonusEffect == 101 ||
			bonusEffect == 102 ||
			bonusEffect == 200 ||
			bonusEffect == 203 ||
			bonusEffect == 300 ||
			bonusEffect == 301 ||
			bonusEffect == 302 ||
			bonusEffect == 303 ||
			bonusEffect == 304 ||
			bonusEffect == 305 ||
			bonusEffect == 400 ||
			bonusEffect == 401 ||
			bonusEffect == 402 ||
			bonusEffect == 403 ||
			bonusEffect == 404 ||
			bonusEffect == 500 ||
			bonusEffect == 501 ||
			bonusEffect == 502 ||
			bonusEffect == 503 ||
			bonusEffect == 505 ||
			bonusEffect == 600 ||
			bonusEffect == 601 ||
			bonusEffect == 602)
		{

			// Listener de usar el bonus
			ivBonus.setOnClickListener (new View.OnClickListener() { @Override public void onClick (View v)
			{
				// Que no esté bloqueado para usar bonus
				if (otherBonusEffects.indexOf (504) == -1)
				{
					// While the opponent holds effect 504, taps are ignored and the handler stays
					// in place. Otherwise the handler removes itself first, so each bonus can be
					// used only once.
					ivBonus.setOnClickListener (null);
					if (bonusEffect == 203 ||
						bonusEffect == 204 ||
						bonusEffect == 302 ||
						bonusEffect == 303 ||
						bonusEffect == 304 ||
						bonusEffect == 305 ||
						bonusEffect == 401 ||
						bonusEffect == 402 ||
						bonusEffect == 403 ||
						bonusEffect == 404 ||
						bonusEffect == 501 ||
						bonusEffect == 502 ||
						bonusEffect == 503 ||
						bonusEffect == 600 ||
						bonusEffect == 601 ||
						bonusEffect == 602 ||
						bonusEffect == 603)
					{
						// Bonuses in this list run on a countdown after the tap: 60 s for most of
						// them, 10 s for 302, 120 s for 503, 300 s for 601, and 180 s for 304 and
						// 403. Their slot is freed when the countdown ends.
						int maxSeconds = 0;
						if (bonusEffect == 203 ||
							bonusEffect == 303 ||
							bonusEffect == 305 ||
							bonusEffect == 401 ||
							bonusEffect == 402 ||
							bonusEffect == 404 ||
							bonusEffect == 501 ||
							bonusEffect == 502 ||
							bonusEffect == 600 ||
							bonusEffect == 602 ||
							bonusEffect == 603) maxSeconds = 60;
						else if (bonusEffect == 302) maxSeconds = 10;
						else if (bonusEffect == 503) maxSeconds = 120;
						else if (bonusEffect == 601) maxSeconds = 300;
						else if (bonusEffect == 304 ||
								 bonusEffect == 403) maxSeconds = 180;
						ivBonus.setAdjustViewBounds (true);
						cdtView.setVisibility (View.VISIBLE);
						cdtView.start (maxSeconds);
						Runnable run = new Runnable()
						{
							@Override
							public void run()
							{
								if (sBonus.equals ("bonus1")) bonus1 = -1;
								else if (sBonus.equals ("bonus2")) bonus2 = -1;
								else if (sBonus.equals ("bonus3")) bonus3 = -1;
								cdtView.setVisibility (View.INVISIBLE);
								ivBonus.setVisibility (View.INVISIBLE);
								// Undo effects that outlast the tap: 303 hides the mini figure
								// again, and 302, 304 and 305 clear their start dates.
								if (bonusEffect == 303)
								{
									ivMiniFigure.setVisibility (View.INVISIBLE);
								}
								if (bonusEffect == 302)
								{
									bonus302 = null;
								}
								if (bonusEffect == 304)
								{
									bonus304 = null;
								}
								if (bonusEffect == 305)
								{
									bonus305 = null;
								}
							}
						};
						ivBonus.animate().alpha(0.5f).setDuration(1000 * maxSeconds).withEndAction(run).start();
					}
					else
					{
						// Instant bonuses free their slot at once and shrink the icon away over
						// three seconds.
						if (sBonus.equals ("bonus1")) bonus1 = -1;
						else if (sBonus.equals ("bonus2")) bonus2 = -1;
						else if (sBonus.equals ("bonus3")) bonus3 = -1;
						ivBonus.animate ().scaleX (0.00001f).scaleY (0.00001f).setDuration (3000).start ();
					}
					// Every tap, timed or instant, asks BonusCallTask to apply the effect to the
					// puzzle model. That task also removes the effect from bonusEffects for the
					// effects it consumes.
					Hashtable <String, Integer> table = new Hashtable <String, Integer> ();
					table.put ("bonusEffect", bonusEffect);
					new BonusCallTask (GamePuzzleTrainingActivity.this).executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, table);
				}
			}});
		}

		// Guardar el bonus en su hueco
		if (sBonus.equals ("bonus1"))
		{
			// Stored last, after the handlers are wired. The end actions above write -1 back to
			// this same slot.
			bonus1 = bonusEffect;
		}
		else if (sBonus.equals ("bonus2"))
		{
			bonus2 = bonusEffect;
		}
		else if (sBonus.equals ("bonus3"))
		{
			bonus3 = bonusEffect;
		}
	}

	/**
	 * Warps source so that its four corners land on the points in dst. src and dst each list four
	 * x, y pairs, from which setPolyToPoly builds the matrix. The source bitmap is recycled, so
	 * callers must not use it afterwards; filter true smooths the warped copy.
	 */
	private static Bitmap cornerPin (Bitmap source, float [] src, float [] dst)
	{
		Matrix m = new Matrix ();
		m.setPolyToPoly (src, 0, dst, 0, 4);
		Bitmap b2 = Bitmap.createBitmap (source, 0, 0, source.getWidth (), source.getHeight (), m, true);
		source.recycle ();
		return b2;
	}

    /**
     * Builds the image of one cube with its visible faces. In this class it is called as (status,
     * first, second, up, deck index, x, y, z), so tour holds the column, x the row and y the
     * depth. Each face value 0 to 5 names symb1 to symb5 or the figure of deck entry id. Any
     * failure is logged, and the view is returned as far as it was built.
     */
    private ImageView createDixe(String status, String first, String second, String upper, int id, int tour, int x, int y) {

        ImageView ivDice = new ImageView(this);
        // The view is laid out ten cells wide and scaled to 0.1, so it shows at about one cell.
        // layoutParams410 is set in NetworkCallTask.onPostExecute, so that must have run before
        // this is called.
        ivDice.setLayoutParams(layoutParams410);
        ivDice.setScaleX(0.1f);
        ivDice.setScaleY(0.1f);
        try {
            Bitmap b;
            switch (status) {
                case "bonus":
                    // copy gives a mutable bitmap, so the faces can be painted onto it while the
                    // shared cube source stays untouched.
                    b = mbCubes2.copy(Bitmap.Config.ARGB_8888, true);
                    ivDice.setX(size * (float) (1.5 - 0.52 * (tour - 1) - 0.495 * y));
                    ivDice.setY(size * (float) (-1.4 - 0.28 * (tour - 1) + 0.655 * (6 - x) + 0.26 * y));
                    ivDice.setAlpha(0.9f);
                    Log.d("GamePuzzleActivity", "bonus X : " + tour + "; bonus Y : " + x);
                    break;
                case "bonus_ok":
                    b = mbCubes.copy(Bitmap.Config.ARGB_8888, true);
                    ivDice.setX(size * (float) (1.5 - 0.52 * (tour - 1) - 0.495 * y));
                    ivDice.setY(size * (float) (-1.4 - 0.28 * (tour - 1) + 0.655 * (6 - x) + 0.26 * y));
                    ivDice.setAlpha(0.4f);
                    break;
                case "new":
                    b = mbCubes.copy(Bitmap.Config.ARGB_8888, true);
                    ivDice.setX(size * (float) (1.5 - 0.52 * (tour) - 0.495 * y));
                    ivDice.setY(size * (float) (-1.4 - 0.28 * (tour) + 0.655 * (6 - x) + 0.26 * y));
                    break;
                case "normal":
                    b = mbCubes.copy(Bitmap.Config.ARGB_8888, true);
                    // Bonus cubes above are placed one column earlier (tour - 1). For a normal
                    // cube at tour 2, row 1, depth 1 with size 100: X = 100 * (1.5 - 1.04 - 0.495)
                    // = -3.5 and Y = 100 * (-1.4 - 0.56 + 3.275 + 0.26) = 157.5.
                    ivDice.setX(size * (float) (1.5 - 0.52 * (tour) - 0.495 * y));
                    ivDice.setY(size * (float) (-1.4 - 0.28 * (tour) + 0.655 * (6 - x) + 0.26 * y));
                    break;
                default:
                    b = null;
            }

            Canvas canvas = new Canvas(b);

            ivDice.setScaleType(ImageView.ScaleType.FIT_XY);

            // A cube with status new skips the first face, so the falling copy made in the
            // receiver shows only the other two faces.
            if(!status.equals("new")) {

                String firstSymb = null;
                if (first.equals("0")) firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb1");
                if (first.equals("1"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb2");
                if (first.equals("2"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb3");
                if (first.equals("3"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb4");
                if (first.equals("4"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb5");
                if (first.equals("5"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure");

                Log.d("GamePuzzletraining", "jDixe : " + GamePuzzleTrainingActivity.jDixes.getJSONObject(id).toString());
                Log.d("GamePuzzletraining", "firstSymb : " + firstSymb);
                Log.d("GamePuzzletraining", "first : " + first);

                // Ids below 100 are symbols read from iSymboles[id - 1]. Larger ids are figures,
                // fetched from hmFigures by the deck entry's figure id.
                Bitmap newBitmap = Integer.parseInt(firstSymb) < 100 ? BitmapFactory.decodeResource(getResources(), GamePuzzleTrainingActivity.iSymboles[Integer.parseInt(firstSymb) - 1]) : hmFigures.get(GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure"));

                // Ids below 10 use the drawable already drawn for this face. Anything else is
                // scaled to 40% of the cube and skewed with cornerPin.
                if (Integer.parseInt(firstSymb) < 10) {
                    Bitmap img;
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    img = BitmapFactory.decodeResource(getResources(), (GamePuzzleTrainingActivity.iSymbolesFirst[Integer.parseInt(firstSymb) - 1]));

                    // The matrix first holds only a translation, which createBitmap ignores when
                    // it copies. After postScale it scales the symbol to 42% of the cube and also
                    // moves it, with the translation scaled along with it.
                    matrix.postTranslate(b.getWidth() * 1.35f, b.getHeight() * 1.0f);

                    Bitmap bMatrix = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                    matrix.postScale(b.getWidth() * 0.42f / bMatrix.getWidth(), b.getHeight() * 0.42f / bMatrix.getHeight());
                    canvas.drawBitmap(bMatrix, matrix, alphaPaint);
                } else {
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    matrix.postScale(b.getWidth() * 0.4f / newBitmap.getWidth(), b.getHeight() * 0.4f / newBitmap.getHeight());

                    Bitmap bMatrix = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
                    int orignalWidth = bMatrix.getWidth();
                    int orignalHeight = bMatrix.getHeight();

                    // Corner pairs run top-left, bottom-left, bottom-right, top-right. The right
                    // edge is lifted to span from -0.65 to 0.45 of the height, which skews the
                    // figure to fit the slanted first face.
                    float src[] = {0, 0, 0, orignalHeight, orignalWidth, orignalHeight, orignalWidth, 0};
                    float dst[] = {0, 0, 0, orignalHeight, orignalWidth, orignalHeight * 0.45f, orignalWidth, orignalHeight * -0.65f};
                    Bitmap bCornerPin = cornerPin(bMatrix, src, dst);

                    Matrix matrix2 = new Matrix();
                    matrix2.reset();
                    matrix2.postTranslate(b.getWidth() * 0.58f, b.getHeight() * 0.28f);

                    canvas.drawBitmap(bCornerPin, matrix2, alphaPaint);
                }
            }

            // The second face follows the same rules with the front drawables and a 44% scale. Its
            // skew lowers the right edge, from 0.6 to 1.8 of the height.
            String secondSymb = null;
            if (second.equals("0")) secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb1");
            if (second.equals("1"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb2");
            if (second.equals("2"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb3");
            if (second.equals("3"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb4");
            if (second.equals("4"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb5");
            if (second.equals("5"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure");

            Log.d("GamePuzzletraining", "jDixe : " + GamePuzzleTrainingActivity.jDixes.getJSONObject(id).toString());
            Log.d("GamePuzzletraining", "secondsymb : " + secondSymb);
            Log.d("GamePuzzletraining", "second : " + second);

            Bitmap newBitmap = Integer.parseInt(secondSymb) < 100 ? BitmapFactory.decodeResource(getResources(), GamePuzzleTrainingActivity.iSymboles[Integer.parseInt(secondSymb) - 1]) : hmFigures.get(GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure"));

            if (Integer.parseInt(secondSymb) < 10) {
                Bitmap img;
                Matrix matrix = new Matrix();
                matrix.reset();
                img = BitmapFactory.decodeResource(getResources(), (GamePuzzleTrainingActivity.iSymbolesFront[Integer.parseInt(secondSymb) - 1]));

                matrix.postTranslate(b.getWidth() * 0.1f, b.getHeight() * 0.9f);

                Bitmap bMatrix = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                matrix.postScale(b.getWidth() * 0.44f / bMatrix.getWidth(), b.getHeight() * 0.44f / bMatrix.getHeight());
                canvas.drawBitmap(bMatrix, matrix, alphaPaint);
            } else {
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.postScale(b.getWidth() * 0.4f / newBitmap.getWidth(), b.getHeight() * 0.4f / newBitmap.getHeight());

                Bitmap bMatrix = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
                int orignalWidth = bMatrix.getWidth();
                int orignalHeight = bMatrix.getHeight();

                float src[] = {0, 0, 0, orignalHeight, orignalWidth, orignalHeight, orignalWidth, 0};
                float dst[] = {0, 0, 0, orignalHeight * 1.2f, orignalWidth, orignalHeight * 1.8f, orignalWidth, orignalHeight * 0.6f};
                Bitmap bCornerPin = cornerPin(bMatrix, src, dst);

                Matrix matrix2 = new Matrix();
                matrix2.reset();
                matrix2.postTranslate(b.getWidth() * 0.05f, b.getHeight() * 0.25f);

                canvas.drawBitmap(bCornerPin, matrix2, alphaPaint);

            }

            String thirdSymb = null;
            if (upper.equals("0")) thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb1");
            if (upper.equals("1"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb2");
            if (upper.equals("2"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb3");
            if (upper.equals("3"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb4");
            if (upper.equals("4"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb5");
            if (upper.equals("5"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure");

            // On the top face, symbols below 10 use their up drawables at 48%. Figures are not
            // skewed but squeezed to 60% of the width by 23% of the height and placed near the
            // top.
            Bitmap newBitmap2 = Integer.parseInt(thirdSymb) < 100 ? BitmapFactory.decodeResource(getResources(), GamePuzzleTrainingActivity.iSymboles[Integer.parseInt(thirdSymb) - 1]) : hmFigures.get(GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure"));


            if (Integer.parseInt(thirdSymb) < 10) {
                Bitmap img;
                Matrix matrix3 = new Matrix();
                matrix3.reset();
                img = BitmapFactory.decodeResource(getResources(), (GamePuzzleTrainingActivity.iSymbolesUp[Integer.parseInt(thirdSymb) - 1]));

                matrix3.postTranslate(b.getWidth() * 0.6f, b.getHeight() * -0.13f);

                Bitmap bMatrix = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix3, true);
                matrix3.postScale(b.getWidth() * 0.48f / bMatrix.getWidth(), b.getHeight() * 0.48f / bMatrix.getHeight());
                canvas.drawBitmap(bMatrix, matrix3, alphaPaint);
            } else {
                Matrix matrix3 = new Matrix();
                matrix3.reset();
                matrix3.postScale(b.getWidth() * 0.6f / newBitmap2.getWidth(), b.getHeight() * 0.23f / newBitmap2.getHeight());
                matrix3.postTranslate(b.getWidth() * 0.22f, b.getHeight() * 0.06f);
                canvas.drawBitmap(newBitmap2, matrix3, alphaPaint);
            }

            ivDice.setImageBitmap(b);
            ivDice.setAdjustViewBounds(true);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ivDice;
    }

    /**
     * Adds every regular file under directory to files, descending into each subfolder. A folder
     * whose listing fails makes listFiles return null and is skipped.
     */
    public void listf(File directory, List<File> files) {

        File[] fList = directory.listFiles();
        if (fList != null) {
            for (File file : fList) {
                if (file.isFile()) {
                    files.add(file);
                } else if (file.isDirectory()) {
                    listf(new File(file.getAbsolutePath()), files);
                }
            }
        }
    }

    /**
     * Rebuilds all 90 answer tiles around the board frame as three sets, each with one switch
     * button and 29 tiles. Whichever set was visible stays visible; on the first call none exists
     * yet, so the third set shows. bShuffle rotates which value each frame position gets by one
     * random offset, shared by all three sets. It must run after layout, since positions come from
     * the views' current sizes.
     */
    public void showResponse(boolean bShuffle){
        int idxEx = 0;
        // The set on screen is detected by its button: 1000001 for the first set, 1000002 for the
        // second, and 0 otherwise, which selects the third. If both of the first two were visible,
        // the second would win.
        if(ivResponse[0]!=null) {
            if(ivResponse[0].getVisibility()==View.VISIBLE) {
                idxEx = 1000001;
            }
            if(ivResponse[30].getVisibility()==View.VISIBLE) {
                idxEx = 1000002;
            }

            // Detach the element from the layout.
            for(int i=0;i<90;i++)rootContainer.removeView(ivResponse[i]);

        }

        // A board 800 by 900 px, for example, gives cells of 100 by 100.
        iBorderWidth = (int)Math.floor(clPuzzle.getWidth()/8);
        iBorderHeight = (int)Math.floor(clPuzzle.getHeight()/9);

        int idx = 0;
        Random rnd = new Random();
        int iRnd = rnd.nextInt(30);

        // REPONSE WAKANTANKA
        ivResponse[0] = new ImageView(this);
        if(idxEx==1000001){
            ivResponse[0].setVisibility(ImageView.VISIBLE);
        }
        else{
            ivResponse[0].setVisibility(ImageView.INVISIBLE);
        }

        // Switch buttons are three quarters of a cell and sit an eighth of a cell in from the
        // top-left corner. All three share that spot, and only the visible one receives taps.
        ConstraintLayout.LayoutParams clLayoutParams5 = new ConstraintLayout.LayoutParams(iBorderHeight*3/4,iBorderHeight*3/4);
        ivResponse[0].setX(iBorderWidth*1/8);
        ivResponse[0].setY(rootContainer.getHeight()*0.1f+iBorderHeight*1/8);
        ivResponse[0].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_wakantanka));
        // The first set's button switches to the second set. With bonus 104 active it then hides
        // the second set's tiles for figures that no deck dixe carries.
        ivResponse[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				try{
	                for(int a=0;a<30;a++)ivResponse[a].setVisibility(ImageView.INVISIBLE);
	                for(int a=30;a<60;a++)ivResponse[a].setVisibility(ImageView.VISIBLE);
					if(bonus104!=null){
						for(int d=3000101;d<=3000120;d++){
							boolean bDixed = false;
							for(int a=0;a<jDixes.length();a++) {
								if (jDixes.getJSONObject(a).getString("figure").equals(String.valueOf(d))) {
									bDixed = true;
								}
							}
							if(!bDixed){
								for(int a=30;a<60;a++){
									if(idResponse[a]==d) {
										ivResponse[a].setVisibility(ImageView.INVISIBLE);
									}
								}
							}
						}
					}
				}
				catch(Exception e){

				}
            }
        });
        ivResponse[0].setLayoutParams(clLayoutParams5);
        rootContainer.addView(ivResponse[0]);
        // REPONSE HORTUSERBARIUS
        ivResponse[30] = new ImageView(this);
        if(idxEx==1000002){
            ivResponse[30].setVisibility(ImageView.VISIBLE);
        }
        else{
            ivResponse[30].setVisibility(ImageView.INVISIBLE);
        }
        ivResponse[30].setX(iBorderWidth*1/8);
        ivResponse[30].setY(rootContainer.getHeight()*0.1f+iBorderHeight*1/8);
        ivResponse[30].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_hortuserbarius));
        // The second set's button goes back to the first set and repeats the bonus 104 filter,
        // this time for figures 3000001 to 3000020.
        ivResponse[30].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				try{
	                for(int a=30;a<60;a++)ivResponse[a].setVisibility(ImageView.INVISIBLE);
	                for(int a=0;a<30;a++)ivResponse[a].setVisibility(ImageView.VISIBLE);
					if(bonus104!=null){
						for(int c=3000001;c<=3000020;c++){
							boolean bDixed = false;
							for(int a=0;a<jDixes.length();a++) {
								if (jDixes.getJSONObject(a).getString("figure").equals(String.valueOf(c))) {
									bDixed = true;
								}
							}
							if(!bDixed){
								for(int a=0;a<30;a++){
									if(idResponse[a]==c) {
										ivResponse[a].setVisibility(ImageView.INVISIBLE);
									}
								}
							}
						}
					}
				}
				catch(Exception e){

				}
            }
        });
        ivResponse[30].setLayoutParams(clLayoutParams5);
        rootContainer.addView(ivResponse[30]);


        // REPONSE HORTUSWAKAN
        ivResponse[60] = new ImageView(this);
        if(idxEx==0){
            ivResponse[60].setVisibility(ImageView.VISIBLE);
        }
        else{
            ivResponse[60].setVisibility(ImageView.INVISIBLE);
        }

        ivResponse[60].setX(iBorderWidth*1/8);
        ivResponse[60].setY(rootContainer.getHeight()*0.1f+iBorderHeight*1/8);
        ivResponse[60].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_hortuswakan));
        // The third set's button also leads to the first set. None of the three buttons shows the
        // third set again.
        ivResponse[60].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				try{
	                for(int a=60;a<90;a++)ivResponse[a].setVisibility(ImageView.INVISIBLE);
	                for(int a=0;a<30;a++)ivResponse[a].setVisibility(ImageView.VISIBLE);
					if(bonus104!=null){
						for(int c=3000001;c<=3000020;c++){
							boolean bDixed = false;
							for(int a=0;a<jDixes.length();a++) {
								if (jDixes.getJSONObject(a).getString("figure").equals(String.valueOf(c))) {
									bDixed = true;
								}
							}
							if(!bDixed){
								for(int a=0;a<30;a++){
									if(idResponse[a]==c) {
										ivResponse[a].setVisibility(ImageView.INVISIBLE);
									}
								}
							}
						}
					}
				}
				catch(Exception e){

				}
            }
        });
        ivResponse[60].setLayoutParams(clLayoutParams5);
        rootContainer.addView(ivResponse[60]);

        // Tiles 1 to 29 of the first set. With shuffle, idx = a + iRnd, minus 29 once it reaches
        // 30. This rotation keeps idx in the range 1 to 29; for example a = 25 and iRnd = 10 give
        // 35 - 29 = 6. iRnd 0 leaves the order unchanged.
        for(int a=1;a<30;a++){
            if(bShuffle){
                idx = a + iRnd;
                if(idx >= 30) idx -= 29;
            }else idx = a;
            final int iIdx = idx;

            ivResponse[a] = new ImageView(this);
            if(idxEx==1000001){
                ivResponse[a].setVisibility(ImageView.VISIBLE);
            }
            else{
                ivResponse[a].setVisibility(ImageView.INVISIBLE);
            }

            ConstraintLayout.LayoutParams clLayoutParams3;
            // Tiles 1 to 14 are sized from the cell height and tiles 15 to 29 from the cell width,
            // both at 90%.
            if(a<15) clLayoutParams3
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderHeight*0.9),(int)((double)iBorderHeight*0.9));
            else clLayoutParams3
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderWidth*0.9),(int)((double)iBorderWidth*0.9));

            // a from 1 to 7 runs along the top row, and 8 to 15 along the bottom row (row 8,
            // starting at x = 0). 16 to 22 run down the left side and 23 to 29 down the right
            // side, all offset by 10% of the root height. For example, a = 18 sits at x = 0, y =
            // 10% + 3 cells.
            if(a<=7){
                ivResponse[a].setX(iBorderWidth*a);
                ivResponse[a].setY(rootContainer.getHeight()*0.1f);
            }
            else if(a<=15){
                ivResponse[a].setX(iBorderWidth*(a-8));
                ivResponse[a].setY(rootContainer.getHeight()*0.1f+iBorderHeight*8);
            }
            else if(a<=22){
                ivResponse[a].setX(0);
                ivResponse[a].setY(rootContainer.getHeight()*0.1f+iBorderHeight*(a-15));
            }
            else {
                ivResponse[a].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[a].setY(rootContainer.getHeight()*0.1f+iBorderHeight*(a-22));
            }

            // Every third idx is a symbol. idx 3 to 24 show iSymboles[idx / 3] and propose idx / 3
            // + 1, so idx 6 proposes 3. idx 27 shows index 0 and proposes 1, so symbols 1 to 9
            // each get exactly one tile.
            if(idx%3==0){
                idResponse[a] = 0;
                if(idx==27){
                    ivResponse[a].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[a].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }else{
                    ivResponse[a].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[idx/3]));
                    ivResponse[a].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf(iIdx/3+1));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }
            }
            else{
                // The other 20 values of idx map to figures through the integer idx * 2 / 3, which
                // runs from 0 to 19. For example, idx 5 gives 10 / 3 = 3, which is figure 3000004,
                // and idx 29 gives 3000020. The click sends the same number computed from the
                // captured iIdx.
                double value = idx*2/3;
                int id = 3000000+1+(int) Math.floor(value);
                Log.d("GamePuzzleActivity","id for cadre "+a+" : "+String.valueOf(id));
                ivResponse[a].setImageBitmap(hmFigures.get(String.valueOf(id)));
                idResponse[a] = id;
                ivResponse[a].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // send the proposed answer
                        Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                        hDataPost.put("proposed", String.valueOf(3000000+1+(int)Math.floor(iIdx*2/3)));
                        new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                    }
                });
            }

            ivResponse[a].setLayoutParams(clLayoutParams3);
            rootContainer.addView(ivResponse[a]);

        }

        // Second set: the same frame layout and symbols, with figures numbered from 3000101
        // instead.
        for(int a=1;a<30;a++){
            if(bShuffle){
                idx = a + iRnd;
                if(idx >= 30) idx -= 29;
            }else idx = a;
            final int iIdx = idx;

            ivResponse[a+30] = new ImageView(this);
            if(idxEx==1000002){
                ivResponse[a+30].setVisibility(ImageView.VISIBLE);
            }
            else{
                ivResponse[a+30].setVisibility(ImageView.INVISIBLE);
            }

            ConstraintLayout.LayoutParams clLayoutParams3;
            if(a<15) clLayoutParams3
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderHeight*0.9),(int)((double)iBorderHeight*0.9));
            else clLayoutParams3
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderWidth*0.9),(int)((double)iBorderWidth*0.9));

            if(a<=7){
                ivResponse[a+30].setX(iBorderWidth*a);
                ivResponse[a+30].setY(rootContainer.getHeight()*0.1f);
            }
            else if(a<=15){
                ivResponse[a+30].setX(iBorderWidth*(a-8));
                ivResponse[a+30].setY(rootContainer.getHeight()*0.1f+iBorderHeight*8);
            }
            else if(a<=22){
                ivResponse[a+30].setX(0);
                ivResponse[a+30].setY(rootContainer.getHeight()*0.1f+iBorderHeight*(a-15));
            }
            else {
                ivResponse[a+30].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[a+30].setY(rootContainer.getHeight()*0.1f+iBorderHeight*(a-22));
            }

            if(idx%3==0){
                idResponse[a+30] = 0;
                if(idx==27){
                    ivResponse[a+30].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[a+30].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }else{
                    ivResponse[a+30].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[idx/3]));
                    ivResponse[a+30].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf(iIdx/3+1));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }
            }
            else{
                double value = idx*2/3;
                Log.d("GamePuzzleActivity","id for cadre "+a+" : "+String.valueOf(3000000+(int) Math.floor(value)+1));
                ivResponse[a+30].setImageBitmap(hmFigures.get(String.valueOf(3000100+(int) Math.floor(value)+1)));
                idResponse[a+30] = 3000100+(int) Math.floor(value)+1;
                ivResponse[a+30].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // send the proposed answer
                        Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                        hDataPost.put("proposed", String.valueOf(3000100+(int)Math.floor(iIdx*2/3)+1));
                        new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                    }
                });
            }

            ivResponse[a+30].setLayoutParams(clLayoutParams3);
            rootContainer.addView(ivResponse[a+30]);
        }

        // Third set: the same layout and symbols, but only the idx values listed below get a
        // figure, each with a fixed id from one of the two ranges. Other non-symbol positions show
        // no image and have no click handler.
        for(int a=1;a<30;a++){
            if(bShuffle){
                idx = a + iRnd;
                if(idx >= 30) idx -= 29;
            }else idx = a;
            final int iIdx = idx;

            ivResponse[a+60] = new ImageView(this);
            if(idxEx==0){
                ivResponse[a+60].setVisibility(ImageView.VISIBLE);
            }
            else{
                ivResponse[a+60].setVisibility(ImageView.INVISIBLE);
            }

            ConstraintLayout.LayoutParams clLayoutParams4;
            if(a<15) clLayoutParams4
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderHeight*0.9),(int)((double)iBorderHeight*0.9));
            else clLayoutParams4
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderWidth*0.9),(int)((double)iBorderWidth*0.9));

            if(a<=7){
                ivResponse[a+60].setX(iBorderWidth*a);
                ivResponse[a+60].setY(rootContainer.getHeight()*0.1f);
            }
            else if(a<=15){
                ivResponse[a+60].setX(iBorderWidth*(a-8));
                ivResponse[a+60].setY(rootContainer.getHeight()*0.1f+iBorderHeight*8);
            }
            else if(a<=22){
                ivResponse[a+60].setX(0);
                ivResponse[a+60].setY(rootContainer.getHeight()*0.1f+iBorderHeight*(a-15));
            }
            else {
                ivResponse[a+60].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[a+60].setY(rootContainer.getHeight()*0.1f+iBorderHeight*(a-22));
            }

            if(idx%3==0){
                idResponse[a+60] = 0;
                if(idx==27){
                    ivResponse[a+60].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }else{
                    ivResponse[a+60].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[idx/3]));
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf(iIdx/3+1));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }
            }
            else{
            	if(idx==1){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000001"));
                    idResponse[a+60] = 3000001;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000001");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==2){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000006"));
                    idResponse[a+60] = 3000006;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000006");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==4){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000010"));
                    idResponse[a+60] = 3000010;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000010");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==5){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000013"));
                    idResponse[a+60] = 3000013;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000013");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==7){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000016"));
                    idResponse[a+60] = 3000016;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000016");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==23){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000020"));
                    idResponse[a+60] = 3000020;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000020");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==8){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000104"));
                    idResponse[a+60] = 3000104;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000104");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==10){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000109"));
                    idResponse[a+60] = 3000109;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000109");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==11){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000111"));
                    idResponse[a+60] = 3000111;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000111");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==13){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000114"));
                    idResponse[a+60] = 3000114;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000114");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==14){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000116"));
                    idResponse[a+60] = 3000116;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000116");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==22){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000120"));
                    idResponse[a+60] = 3000120;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", "3000120");
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            }

            ivResponse[a+60].setLayoutParams(clLayoutParams4);
            rootContainer.addView(ivResponse[a+60]);
        }
    }

    /**
     * Change reflects to indicate a specific position
     * @param xToFind Value of X coordinate of the point to mark
     * @param yToFind Value of Y coordinate of the point to mark
     * @param zToFind Value of Z coordinate of the point to mark
     */
    private void changeReflects(int xToFind, int yToFind, int zToFind) {
        reflect1.clearAnimation();
        reflect2.clearAnimation();
        reflect3.clearAnimation();
        // Listeners are removed before cancel, because cancel reports an end to the listener, and
        // each set's end listener starts the next reflection.
        if (as1 != null) {
            as1.setAnimationListener(null); // need this to stop animation chain
            as1.cancel();
            as1.reset();
        }
        if (as2 != null) {
            as2.setAnimationListener(null); // need this to stop animation chain
            as2.cancel();
            as2.reset();
        }
        if (as3 != null) {
            as3.setAnimationListener(null); // need this to stop animation chain
            as3.cancel();
            as3.reset();
        }
        // New views on every call. Callers remove the old ones from clPuzzle before calling and
        // add these afterwards at the index they compute.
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

        reflect1.setLayoutParams(layoutParams41);
        reflect2.setLayoutParams(layoutParams41);
        reflect3.setLayoutParams(layoutParams41);

        // The views rest 10000 px to the right, and each translation subtracts 10000 again. They
        // are therefore on screen only while their animation runs, and since fillAfter is off they
        // return out of sight when it ends.
        reflect1.setX(10000f);
        reflect1.setY(0);
        reflect2.setX(10000f);
        reflect2.setY(0);
        reflect3.setX(10000f);
        reflect3.setY(0);

        /*Calculate initial Y position for reflections*/
        float yPosRef1 = (float) size * (float) (2.8 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate initial X position for reflections*/
        float xPosRef1 = (float) size * (float) (6.05 - (0.52 * (double) xToFind) - (0.495 * (double) zToFind));
        // For target (1, 1, 1) and size 100: yPosRef1 = 100 * (2.8 - 0.28 + 3.275 + 0.26) = 605.5
        // and xPosRef1 = 100 * (6.05 - 0.52 - 0.495) = 503.5. The first glint slides 0.8 units to
        // the right, ending at 583.5.
        float xPosRefEnd1 = (float) size * (float) 0.8;

        reflect1.setVisibility(View.VISIBLE);
        reflect2.setVisibility(View.VISIBLE);
        reflect3.setVisibility(View.VISIBLE);

        as1 = new AnimationSet(true);
        as2 = new AnimationSet(true);
        as3 = new AnimationSet(true);

        as1.setFillAfter(false);
        as2.setFillAfter(false);
        as3.setFillAfter(false);

        // as1 ends by starting as2 on reflect2, as2 starts as3, and as3 starts as1 again. The
        // three glints therefore run one after another in an endless loop until changeReflects
        // clears the listeners.
        as1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Each time a set starts, it gets a fresh random start offset of 0 to 5999 ms.
                animation.setStartOffset(rand.nextInt(6000));
            }

            public void onAnimationEnd(Animation animation) {
                reflect2.startAnimation(as2);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Glint 1: after 2 s it fades in to half opacity over 300 ms and stretches vertically from
        // 0.1 to 0.62 and back over 1.2 s while sliding right with a bounce. It fades out again
        // from 2.9 s.
        AlphaAnimation al = new AlphaAnimation(0, 0.5f);
        al.setDuration(300);
        al.setStartOffset(2000);
        as1.addAnimation(al);
        ScaleAnimation sa2 = new ScaleAnimation(1, 1, (float) 0.1, (float) 0.62, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(600);
        sa2.setStartOffset(2000);
        as1.addAnimation(sa2);
        sa2 = new ScaleAnimation(1, 1, (float) 0.62, (float) 0.1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(600);
        sa2.setStartOffset(2600);
        as1.addAnimation(sa2);
        TranslateAnimation ta1 = new TranslateAnimation(
                Animation.ABSOLUTE, xPosRef1 - 10000,
                Animation.ABSOLUTE, xPosRef1 + xPosRefEnd1 - 10000,
                Animation.ABSOLUTE, yPosRef1,
                Animation.ABSOLUTE, yPosRef1);
        ta1.setInterpolator(new BounceInterpolator());
        ta1.setDuration(1200);
        ta1.setStartOffset(2000);
        as1.addAnimation(ta1);
        al = new AlphaAnimation(0.5f, 0.0f);
        al.setDuration(300);
        al.setStartOffset(2900);
        as1.addAnimation(al);


        /*Calculate Y initial position of second reflections*/
        float yPosRef2 = (float) size * (float) (3.075 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate Y final position of second reflections*/
        float yPosRefEnd2 = (float) size * (float) (3.366 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate X position of second reflections*/
        float xPosRef2 = (float) size * (float) (5.9 - (0.52 * (double) xToFind) - (0.495 * (double) zToFind));
        float xPosRefEnd2 = (float) size * (float) 0.52;

        as2.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                animation.setStartOffset(rand.nextInt(6000));
            }

            public void onAnimationEnd(Animation animation) {
                reflect3.startAnimation(as3);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Glint 2 is shorter (900 ms) and stretches further (0.82), and it also drifts down from
        // yPosRef2 to yPosRefEnd2.
        al = new AlphaAnimation(0, 0.5f);
        al.setDuration(300);
        al.setStartOffset(2000);
        as2.addAnimation(al);
        sa2 = new ScaleAnimation(1, 1, (float) 0.1, (float) 0.82, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(450);
        sa2.setStartOffset(2000);
        as2.addAnimation(sa2);
        sa2 = new ScaleAnimation(1, 1, (float) 0.82, (float) 0.1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(450);
        sa2.setStartOffset(2450);
        as2.addAnimation(sa2);
        TranslateAnimation ta2 = new TranslateAnimation(
                Animation.ABSOLUTE, xPosRef2 - 10000,
                Animation.ABSOLUTE, xPosRef2 + xPosRefEnd2 - 10000,
                Animation.ABSOLUTE, yPosRef2,
                Animation.ABSOLUTE, yPosRefEnd2);
        ta2.setInterpolator(new BounceInterpolator());
        ta2.setDuration(900);
        ta2.setStartOffset(2000);
        as2.addAnimation(ta2);
        al = new AlphaAnimation(0.5f, 0.0f);
        al.setDuration(300);
        al.setStartOffset(2600);
        as2.addAnimation(al);

        /*Calculate Y final position of third reflections*/
        float yPosRefEnd3 = (float) size * (float) (3.13 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate Y initial position of third reflections*/
        float yPosRef3 = (float) size * (float) (3.35 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate X position of third reflections*/
        float xPosRef3 = (float) size * (float) (6.5 - (0.52 * (double) xToFind) - (0.495 * (double) zToFind));
        float xPosRefEnd3 = (float) size * (float) 0.44;

        as3.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                animation.setStartOffset(rand.nextInt(6000));
            }

            public void onAnimationEnd(Animation animation) {
                reflect1.startAnimation(as1);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Glint 3 drifts up rather than down, since its end Y is smaller than its start.
        al = new AlphaAnimation(0, 0.5f);
        al.setDuration(300);
        al.setStartOffset(2000);
        as3.addAnimation(al);
        sa2 = new ScaleAnimation(1, 1, (float) 0.3, (float) 0.82, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(450);
        sa2.setStartOffset(2000);
        as3.addAnimation(sa2);
        sa2 = new ScaleAnimation(1, 1, (float) 0.82, (float) 0.2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(450);
        sa2.setStartOffset(2450);
        as3.addAnimation(sa2);
        TranslateAnimation ta3 = new TranslateAnimation(
                Animation.ABSOLUTE, xPosRef3 - 10000,
                Animation.ABSOLUTE, xPosRef3 + xPosRefEnd3 - 10000,
                Animation.ABSOLUTE, yPosRef3,
                Animation.ABSOLUTE, yPosRefEnd3);
        ta3.setInterpolator(new BounceInterpolator());
        ta3.setDuration(900);
        ta3.setStartOffset(2000);
        as3.addAnimation(ta3);
        al = new AlphaAnimation(0.5f, 0.0f);
        al.setDuration(300);
        al.setStartOffset(2600);
        as3.addAnimation(al);

        // Starting reflect1 kicks off the loop.
        reflect1.startAnimation(as1);
    }

/**
 * Applies a used bonus to the puzzle model off the main thread, then updates the board views in
 * onPostExecute. The result entry is ok, ko or working. The json entry carries effect (ok, ko or
 * ko603) and, for bonus 100, the y and z that were removed.
 */
private class BonusCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
    private Context mContext;

    public BonusCallTask (Context context){
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        // The spinner shows only if no other task holds the busy flag. This check does not claim
        // the flag; doInBackground does that.
        if (!DataHolder.working){
            pbGlobal.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Hashtable doInBackground(Hashtable[] data) {
        Hashtable dataIn = data[0];
        Hashtable<String,Object> dataOut = new Hashtable<>();
        int bonus = (int) dataIn.get("bonusEffect");
        Log.d("GamePuzzleTraining", "bonus : " + String.valueOf(bonus));
        dataOut.put("bonusEffect", bonus);
        Hashtable<String, Object> addMap = new Hashtable<>();
        JSONObject json = new JSONObject();
        try {
            // Only one task at a time may change the shared puzzle. If another task holds the
            // flag, nothing is changed and the result is working.
            if (claimWorking()) {
                // A bonus that is no longer in bonusEffects, for example one already used, gives
                // ko.
                int bonusIndex = bonusEffects.indexOf(bonus);
                if (bonusIndex > -1) {
                    dataOut.put("result", "ok");
                    boolean deleteBonus = false;
                    // While bonus 603 is active, any bonus numbered 400 or more is consumed with
                    // no effect.
                    if ((bonus603started) && (bonus >= 400)) {
                        dataOut.put("result", "ok");
                        bonusEffects.remove(bonusIndex);
                        json.put("effect", "ko603");
                    } else if (bonus == 100) {//Remove the entries with max Y (or else max Z) in column minX
                        // Bonus 100 removes the top layer of the current column: the highest row
                        // if any entry sits above row 1, otherwise the deepest depth. A column
                        // with rows 1, 2 and 3 at depth 1 loses its row 3 entry and reports y = 3,
                        // z = 1. A column holding only (1, 1) reports ko.
                        bonusEffects.remove(bonusIndex);
                        //Find max value of Y and Z in column minX
                        int yMax = 1;
                        int zMax = 1;
                        for (int i = 0; i < jPuzzle.length(); i++) {
                            if (jPuzzle.getJSONObject(i).getInt("x") == minX) {
                                //Check max Y
                                if (jPuzzle.getJSONObject(i).getInt("y") > yMax) {
                                    yMax = jPuzzle.getJSONObject(i).getInt("y");
                                }
                                //Check max Z
                                if (jPuzzle.getJSONObject(i).getInt("z") > zMax) {
                                    zMax = jPuzzle.getJSONObject(i).getInt("z");
                                }
                            }
                        }

                        //Delete entries of column minX with max Y if max Y is not 1
                        if (yMax != 1) {
                            JSONArray tempArray = new JSONArray();
                            int y = 1;
                            int z = 1;
                            // Walking from the end means the rebuilt array holds the kept entries
                            // in reverse order.
                            for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                                if (jPuzzle.getJSONObject(i).getInt("x") == minX) {
                                    if (jPuzzle.getJSONObject(i).getInt("y") == yMax) {
                                        deleteBonus = true;
                                        y = yMax;
                                        //Discard current JSONObject
                                    } else {
                                        tempArray.put(jPuzzle.getJSONObject(i));
                                    }
                                } else {
                                    tempArray.put(jPuzzle.getJSONObject(i));
                                }
                            }
                            jPuzzle = tempArray;
                            if (deleteBonus) {
                                json.put("effect", "ok");
                                json.put("y", y);
                                json.put("z", z);
                            } else {
                                json.put("effect", "ko");
                            }

                            //Otherwise delete entries of column minX with max Z if max Z is not 1
                        } else if (zMax != 1) {
                            JSONArray tempArray = new JSONArray();
                            int y = 1;
                            int z = 1;
                            for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                                if (jPuzzle.getJSONObject(i).getInt("x") == minX) {
                                    if (jPuzzle.getJSONObject(i).getInt("z") == zMax) {
                                        deleteBonus = true;
                                        z = zMax;
                                        //Discard current JSONObject
                                    } else {
                                        tempArray.put(jPuzzle.getJSONObject(i));
                                    }
                                } else {
                                    tempArray.put(jPuzzle.getJSONObject(i));
                                }
                            }
                            jPuzzle = tempArray;
                            if (deleteBonus) {
                                json.put("effect", "ok");
                                json.put("y", y);
                                json.put("z", z);
                            } else {
                                json.put("effect", "ko");
                            }
                        } else {
                            json.put("effect", "ko");
                        }
                    } else if (bonus == 101) {//Remove column minX when it holds a single entry
                        // Bonus 101 skips the current column when it holds exactly one entry: that
                        // entry is removed and minX moves on by one. A column with more entries
                        // reports ko, but the bonus is still consumed.
                        bonusEffects.remove(bonusIndex);
                        //Count entries in column minX
                        int colX = 0;
                        for (int i = 0; i < jPuzzle.length(); i++) {
                            if (jPuzzle.getJSONObject(i).getInt("x") == minX) {
                                colX += 1;
                            }
                        }

                        //Delete column minX
                        if (colX == 1) {
                            JSONArray tempArray = new JSONArray();
                            for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                                if (jPuzzle.getJSONObject(i).getInt("x") != minX) {
                                    tempArray.put(jPuzzle.getJSONObject(i));
                                }
                            }
                            jPuzzle = tempArray;
                            minX+=1;
                            json.put("effect", "ok");
                            /*Updating y and z to find*/
                            if (bonus501started) {
                                yToFind = 1;
                                zToFind = 1;
                            }
                        } else {
                            json.put("effect", "ko");
                        }
                    } else if (bonus == 102) {//Remove max x with all y and z excepting 1,1
                        // Bonus 102 strips the highest column down to its (1, 1) entry.
                        bonusEffects.remove(bonusIndex);
                        //Find max x
                        int maxX = 0;
                        for (int i = 0; i < jPuzzle.length(); i++) {
                            if (jPuzzle.getJSONObject(i).getInt("x") > maxX) {
                                maxX = jPuzzle.getJSONObject(i).getInt("x");
                            }
                        }
                        //Remove all y and z except 1,1 for max x
                        JSONArray tempArray = new JSONArray();
                        for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                            if (jPuzzle.getJSONObject(i).getInt("x") != maxX) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            } else if ((jPuzzle.getJSONObject(i).getInt("y") == 1) && (jPuzzle.getJSONObject(i).getInt("z") == 1)) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            }
                        }
                        jPuzzle = tempArray;
                        json.put("effect", "ok");
                    } else if (bonus == 200) {//Remove all at left from minX
                        // Bonus 200 drops every column before minX from the model.
                        bonusEffects.remove(bonusIndex);
                        //Remove all x < minX
                        JSONArray tempArray = new JSONArray();
                        for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                            if (jPuzzle.getJSONObject(i).getInt("x") >= minX) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            }
                        }
                        jPuzzle = tempArray;
                        json.put("effect", "ok");
                    } else if (bonus == 203) {//Timed bonus, start time recorded
                        // For 203, 303, 302 and 305 only the start date is recorded here, and the
                        // bonus stays in bonusEffects.
                        bonus203 = new Date();
                        json.put("effect", "ok");

                    } else if (bonus == 303) {//Timed bonus, start time recorded
                        bonus303 = new Date();
                        json.put("effect", "ok");

                    } else if (bonus == 304) {//Timed bonus, start time recorded
                        bonus304 = new Date();
                    } else if (bonus == 300) {
                        // Bonus 300 clears the current and all later columns down to their (1, 1)
                        // entries, and keeps earlier columns whole.
                        bonusEffects.remove(bonusIndex);
                        //Keep all x < minX and the 1,1 entries, remove the rest
                        JSONArray tempArray = new JSONArray();
                        for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                            if (jPuzzle.getJSONObject(i).getInt("x") < minX) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            } else if ((jPuzzle.getJSONObject(i).getInt("y") == 1) && (jPuzzle.getJSONObject(i).getInt("z") == 1)) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            }
                        }
                        jPuzzle = tempArray;
                        /*Updating y and z to find*/
                        if (bonus501started) {
                            yToFind = 1;
                            zToFind = 1;
                        }
                        json.put("effect", "ok");

                    } else if (bonus == 301) {//Keep only the columns closer than 3 to minX
                        // Bonus 301 keeps only columns less than three past minX, so minX 2 keeps
                        // columns up to 4. Earlier columns are kept as well.
                        bonusEffects.remove(bonusIndex);
                        JSONArray tempArray = new JSONArray();
                        for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                            if ((jPuzzle.getJSONObject(i).getInt("x") - minX) < 3) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            }
                        }
                        jPuzzle = tempArray;
                        json.put("effect", "ok");
                    } else if (bonus == 302) {//Timed bonus, start time recorded
                        bonus302 = new Date();
                        json.put("effect", "ok");
                    } else if (bonus == 305) {//Timed bonus, start time recorded
                        bonus305 = new Date();
                        json.put("effect", "ok");
                    }
                } else {
                    dataOut.put("result", "ko");
                }
            } else {
                // A working result leaves the flag alone, since it belongs to the other task.
                dataOut.put("result", "working");
            }
            // json is attached on every path except the one where an exception is thrown.
            dataOut.put("json", json);
        } catch (Exception e) {
            e.printStackTrace();
            dataOut.put("result", "ko");
        }
        return dataOut;
    }

		protected void onProgressUpdate(String... values) {
		}

		/**
		 * Runs on the main thread. ko releases the busy flag and hides the spinner. ok plays a
		 * sound, repeats an ok effect on the views, then releases the flag. working changes
		 * nothing. The dixe counter and alert borders are refreshed in every case.
		 */
		@Override
		protected void onPostExecute(Hashtable result) {
			try {
				JSONObject jGame = (JSONObject) result.get("json");
				if (result.get("result").equals("ko")) {
					DataHolder.working = false;
					pbGlobal.setVisibility(View.INVISIBLE);
				}
				else {
					if (result.get("result").equals("working")) {					
					}
					else {
						MediaPlayer mp = new MediaPlayer();
						mp.setAudioStreamType(AudioManager.STREAM_RING);
						Uri uri = Uri.parse("android.resource://"
								+ getPackageName() + "/" + R.raw.fire);
						mp.setDataSource(GamePuzzleTrainingActivity.this, uri);
						mp.prepareAsync();
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});

						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});				
						
						// Each ok effect repeats on the views what doInBackground did to jPuzzle,
						// using minX as it is now. Removed views shrink out over a second, the
						// list entry goes at once, and the view leaves the board when its shrink
						// ends.
						if (jGame.get("effect").equals("ok")) {
							int bonusEffect = (int) result.get("bonusEffect");
							if (bonusEffect == 100) {
								// delete the dixe at (minX, y, z)
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									// Removes the dixe at the y and z that doInBackground reported
									// for column minX.
									if ((pDixe.x == minX) && (pDixe.y == jGame.getInt("y")) && (pDixe.z == jGame.getInt("z"))){
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}								
							}
							else if (bonusEffect == 101) {
								Log.d("GamePuzzleActivity", "bonusEffect == 1");
								Log.d("GamePuzzleActivity", "minX=" + String.valueOf(minX));
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									// minX has already moved on, so the skipped column is now minX
									// - 1. It is dimmed and shifted by (0.52, 0.28) size units
									// like any passed column, and columns four or more behind
									// leave the board.
									if (pDixe.x <= minX - 1 && pDixe.image.getAlpha() != 0.4f) {
										pDixe.image.setAlpha(0.4f);
										
										double dAnim = pDixe.image.getX() + size * 0.52;
										pDixe.image.animate().x((float) dAnim)
																.y((float) (pDixe.image.getY() + size * 0.28))
																.setDuration(200)
																.start();
									}
									if (pDixe.x <= minX - 4) {
										clPuzzle.removeView(pDixe.image);	
										it.remove();
									}
								}					
								
								// nIndex is 1 plus the number of dixes in later columns: the draw
								// position just above those, used for the blink marker and the
								// reflections.
								int nIndex=1;
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if (minX < pDixe.x)
										nIndex++;
								}

								// move the blink marker to the new minX
								if (bonus401started != null) {
									ivBlink.clearAnimation();
									blinkAnimation.cancel();
									blinkAnimation.reset();
									clPuzzle.removeView(ivBlink);
									float y = size * (float) (3.1 - minX * 0.28 + 3.2750000000000004 + 0.26);
									float x = size * (float) (6.0 - minX * 0.52 - 0.495);
									ivBlink.setX(x);
									ivBlink.setY(y);
									ivBlink.startAnimation(blinkAnimation);
									clPuzzle.addView(ivBlink, nIndex);
								}
								
								clPuzzle.removeView(reflect1);
								clPuzzle.removeView(reflect2);
								clPuzzle.removeView(reflect3);
								changeReflects(minX, 1, 1);
								// Clamped to the child count, because addView throws for an index
								// past the end.
								int reflectIndex = Math.min(nIndex, clPuzzle.getChildCount());
								clPuzzle.addView(reflect1, reflectIndex);
								clPuzzle.addView(reflect2, reflectIndex);
								clPuzzle.addView(reflect3, reflectIndex);
								Log.d("GamePuzzleActivity", "end bonusEffect 1");
							}
							else if (bonusEffect == 102) {
								// find max x
								int nMaxX=0;
								for (int i=0;i<alDixes.size(); i++) {
									if (nMaxX < alDixes.get(i).x)
										nMaxX = alDixes.get(i).x;									
								}
								
								// delete all dixes at max x except dixe (maxX,1,1)
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if ((pDixe.x == nMaxX) && ((pDixe.y != 1) || (pDixe.z != 1))) {
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}		
							}
							else if (bonusEffect == 200) {
								// delete all dixes under minX
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if (pDixe.x < minX) {
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}		
							}
							else if (bonusEffect == 300) {
								// delete all dixes with x >= minX except those at y=1, z=1
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if ((pDixe.x>=minX) && ((pDixe.y != 1) || (pDixe.z != 1))) {
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}	

								// reinsert the reflections at minX
								int nIndex=1;
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if (minX < pDixe.x)
										nIndex++;
								}
								clPuzzle.removeView(reflect1);
								clPuzzle.removeView(reflect2);
								clPuzzle.removeView(reflect3);
								changeReflects(minX, 1, 1);
								int reflectIndex = Math.min(nIndex, clPuzzle.getChildCount());
								clPuzzle.addView(reflect1, reflectIndex);
								clPuzzle.addView(reflect2, reflectIndex);
								clPuzzle.addView(reflect3, reflectIndex);
							}
							else if (bonusEffect == 301) {
								// delete all dixes at least 3 levels above minX
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if (pDixe.x - minX >= 3) {
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}	
							}
							else if (bonusEffect == 302) {
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if ((pDixe.x == minX)) {
										pDixe.image.setAlpha(0.4f);
									}
								}	
							}
							else if (bonusEffect == 303) {
								ivMiniFigure.setVisibility(View.VISIBLE);
							}
						}

						DataHolder.working = false;
						pbGlobal.setVisibility(View.INVISIBLE);
					}										
				}
				
				// Counts the cubes that stay (depth not 0) for the counter and the red borders,
				// the same way the receiver does.
				int nSize=0;			
				for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
						PuzzleDixe pDixe = it.next();
						if (pDixe.depth != 0)
							nSize++;
				}		
				tvNumberDixes.setText(String.valueOf(nSize));
				
				if (nSize >= GamePuzzleTrainingActivity.jDixes.length()-1 || nSize >= 29) {					
					ivAlertBottom.setImageBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.alert_ko_bottom));
					ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.alert_ko_up));
					ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.alert_ko_right));
					ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.alert_ko_left));
				}
				else {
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
}

	/**
	 * Checks a tapped tile against the current target and updates the shared score state off the
	 * main thread. onPostExecute then moves the board on, shows the result and may grant a bonus.
	 */
	private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
		private Context mContext;

		public ResponseCallTask(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {
			if (!DataHolder.working) {
				pbGlobal.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * proposed is the number the tile sent: 1 to 9 for a symbol, or a figure id. Result is
		 * working, ko or ok; an ok result carries json with found set to true, false, bonus103 or
		 * bonus305.
		 */
		@Override
		protected Hashtable doInBackground(Hashtable... param) {

			Hashtable result = new Hashtable();
			String proposed = (String) param[0].get("proposed");
			Log.d("GamePuzzleTraining", "proposed : " + proposed);


			JSONObject retour = new JSONObject();
			
			JSONObject dixeToFind = null;
			try {
				
				// Claim the busy flag; if another task already holds it, this tap is dropped.
				if (!claimWorking()) {

					result.put("result", "working");
					Log.d("GamePuzzleActivity","working");

				} else {
					result.put("result", "ok");
					Log.d("GamePuzzleTraining", "minX before : " + minX);
					Log.d("GamePuzzleTraining", "yToFind : "
							+ String.valueOf(yToFind) + ",zToFind : "
							+ String.valueOf(zToFind));

					// look for the dixe at (minX, yToFind, zToFind), moving on along x for up to five columns
					for(int i=0;null == dixeToFind && i < 5;i++){
						for (int z = 0; z < jPuzzle.length(); z++) {
							Log.d("GamePuzzleTraining", "cur x : "
									+ String.valueOf(jPuzzle.getJSONObject(z).getInt(
											"x"))
									+ "; cur y :"
									+ String.valueOf(jPuzzle.getJSONObject(z).getInt(
											"y"))
									+ "; cur z : "
									+ String.valueOf(jPuzzle.getJSONObject(z).getInt(
											"z")));
							if (jPuzzle.getJSONObject(z).getInt("x") == minX
									&& jPuzzle.getJSONObject(z).getInt("y") == yToFind
									&& jPuzzle.getJSONObject(z).getInt("z") == zToFind) {
								Log.d("GamePuzzleTraining", "dixe to find found");
								dixeToFind = jPuzzle.getJSONObject(z);
							}
	
						}
						// minX advances on every pass, including the pass that finds the target,
						// so the decrement below restores the column where it was found. With minX
						// 3 and the target in column 4, the passes leave minX at 4 and then 5, and
						// 5 - 1 = 4.
						minX++;
					}
					
					minX--;
					if (null == dixeToFind) {
						// Not found within five columns: minX had gained 5, so minus 1 and then
						// minus 4 returns it to its starting value, and the result is ko.
						minX -= 4;
						result.put("result", "ko");
						return result;
					}
					Log.d("GamePuzzleTraining", "minX after : " + minX);

					// The deck entry of the target, matched by id. Its faces give the correct
					// answer.
					JSONObject dixe = null;
					for (int i = 0; i < jDixes.length(); i++) {
						if (jDixes.getJSONObject(i).getString("id")
								.equals(dixeToFind.getString("id"))) {
							dixe = jDixes.getJSONObject(i);
						}
					}
					

					// The correct answer depends on the target's first value: 0 expects the
					// figure, 1 symb4, 2 symb5, 3 symb2, 4 symb3 and 5 symb1.
					int rightFace = -1;

					if (dixeToFind.getInt("first") == 0) {
						rightFace = dixe.getInt(("figure"));
					}
					if (dixeToFind.getInt("first") == 1) {
						rightFace = dixe.getInt(("symb4"));
					}
					if (dixeToFind.getInt("first") == 2) {
						rightFace = dixe.getInt(("symb5"));
					}
					if (dixeToFind.getInt("first") == 3) {
						rightFace = dixe.getInt(("symb2"));
					}
					if (dixeToFind.getInt("first") == 4) {
						rightFace = dixe.getInt(("symb3"));
					}
					if (dixeToFind.getInt("first") == 5) {
						rightFace = dixe.getInt(("symb1"));
					}

					Log.d("GamePuzzleTraining",
							"dixeToFind first : " + dixeToFind.getInt("first"));
					Log.d("GamePuzzleTraining",
							"dixeToFind figure : " + dixe.getInt("figure"));
					Log.d("GamePuzzleTraining", "rightFace : " + rightFace);

					// Tiles send symbols as 1 to 9 and figures as their full id, so both compare
					// directly with the stored face value.
					if (Integer.valueOf(proposed).intValue() == rightFace) {
						Log.d("GamePuzzleTraining", "good answer");
						minX++;
						retour.put("found", "true");

						// If the next column has no entry left, for example after a bonus removed
						// it, that column is skipped as well.
						boolean xExists = false;

						for (int h = jPuzzle.length() - 1; h >= 0; h--) {
							if (jPuzzle.getJSONObject(h).getInt("x") == minX) {
								xExists = true;
							}
						}
						if (!xExists) {
							minX++;
						}

						// drop the dixes lying more than three columns behind
						for (int h = jPuzzle.length() - 1; h >= 0; h--) {
							// Each removal rebuilds the array without index h. Entries below h
							// keep their index, so the downward walk stays valid.
							if (jPuzzle.getJSONObject(h).getInt("x") < minX - 3) {
								JSONArray newPuzzle = new JSONArray();

								for (int u = 0; u < jPuzzle.length(); u++) {
									if (u != h) {
										newPuzzle.put(jPuzzle.getJSONObject(u));
									}
								}
								jPuzzle = newPuzzle;
							}
						}

						// the streak restarts after ten seconds without a good answer, unless bonus 305 or 204 is active
						if (last_good != null) {
							Date now = new Date();
							// A good answer 4 s after the last one raises goods from 2 to 3, while
							// one after 12 s restarts it at 1. Bonus 305 or a held 204 keeps the
							// streak going past ten seconds, and bonus 502 pins it at 1.
							if (((now.getTime() - last_good.getTime()) >= (10000))&&(bonus305==null)&& (bonusEffects.indexOf(204)<=-1)) {
								goods = 1;
							}else {
								if (bonus502started) {
									goods = 1;
								}else {
									goods++;
								}
							}
						} else {
							goods = 1;
						}
						last_good = new Date();

						// With bonus 501, the next target is an entry of the new column other than
						// (1, 1). The scan runs downward, so the lowest such index wins; if there
						// is none, the target stays (1, 1).
						if(bonus501started){
							int curz = 1;
							int cury = 1;
							for (int h = jPuzzle.length() - 1; h >= 0; h--) {
								if (jPuzzle.getJSONObject(h).getInt("x") == minX&&(jPuzzle.getJSONObject(h).getInt("y")!=1||jPuzzle.getJSONObject(h).getInt("z")!=1)) {
									cury= jPuzzle.getJSONObject(h).getInt("y");
									curz = jPuzzle.getJSONObject(h).getInt("z");
								}
							}
							
							yToFind = cury;
							zToFind = curz;
						}else{
							yToFind = 1;
							zToFind = 1;
						}

					} else {// wrong answer

						// Wrong answer: bonus 305 absorbs it, and a held 103 is consumed instead
						// of a penalty. Otherwise the error count grows and the streak drops to 0.
						if (bonus305 != null) {
							retour.put("found", "bonus305");
						} else {
							
							int bonusNegIndex = bonusEffects.indexOf(103);
							if (bonusNegIndex > -1) {// no negative
								bonusEffects.remove(bonusNegIndex);
								retour.put("found", "bonus103");
							} else {
								error++;
								if (bonus402started) {
									error++;
								}
								goods = 0;
								retour.put("found", "false");
							}
						}
					}
					result.put("json", retour);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result.put("result", "ko");
			}
			return result;
		}

        /**
         * Runs on the main thread. A good answer moves the board on: passed columns are dimmed,
         * shifted and finally removed, the reflections and blink move, and the mini figure
         * reloads; it may also grant a bonus. A wrong answer shows the bad marker. The busy flag
         * is released for ok and ko results.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {


                if (result.get("result").equals("ko")){
                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }else if (result.get("result").equals("working")){
                    //do nothing
                } else {



                    JSONObject json = (JSONObject)result.get("json");
                    if (json.getString("found").equals("true")){


                        setGoods();

                        // The score shown is minX - 1, the number of columns passed.
                        tvNumber.setText(String.valueOf(minX - 1));
                        if (bonus302 != null){
                            for (PuzzleDixe dixe : alDixes) {
                                if (dixe.x == minX) {
                                    dixe.image.setAlpha(0.4f);
                                }
                            }
                        }

                        // z is 1 plus the number of dixes in later columns, the draw position for
                        // the blink marker.
                        int z = 0;
                        for (PuzzleDixe dixe : alDixes) {
                            if (minX  < dixe.x) {
                                z++;
                            }
                        }
                        z++;

                        if (bonus401started != null ){

                            /*
                                move ivBlink to the current row
                             */

                            ivBlink.clearAnimation();
                            blinkAnimation.cancel();
                            blinkAnimation.reset();
                            clPuzzle.removeView(ivBlink);

                            float y = size * (float)(3.1 - (minX*0.28) + 3.2750000000000004 + 0.26), x = size * (float)(6d - (minX*0.52) - 0.495);
                            ivBlink.setX(x);
                            ivBlink.setY(y);

                            ivBlink.startAnimation(blinkAnimation);
                            Log.d("GamePuzzleDiscover", "depth : "+z);
                            clPuzzle.addView(ivBlink,z);

                        }

                        PuzzleDixe dixe;
                        for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                            dixe = it.next();

                            // Passed and current dixes go back to the 0.1 base scale, so a column
                            // shrunk by the opponent's bonus 600 returns to normal once it is
                            // reached.
                            if (dixe.x <= minX) {

                                /** reduce scale of dixes already passed
                                 */

                                dixe.image.setScaleX(0.1f);
                                dixe.image.setScaleY(0.1f);
                            }

                            //set minifigure
                            if ((dixe.x == minX) && (dixe.y == yToFind) && (dixe.z == zToFind)){
                                // Loads the mini figure of the dixe that is now the target into
                                // ivMiniFigure.
                                Hashtable tgparams = new Hashtable();
                                tgparams.put("figureImage", dixe.figureImage);
                                tgparams.put("imageView", ivMiniFigure);
                                tgparams.put("figureId", dixe.figureId);
                                tgparams.put("symb", "minifigure");
                                new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tgparams);
                            }


                            /**
                             * dim passed dixes and shift them away
                             */

                            if (dixe.x <= (minX - 1))
                                if (dixe.image.getAlpha() != 0.4f) {
                                dixe.image.setAlpha(0.4f);

                                    dixe.image.animate()
                                            .x((float)(dixe.image.getX()+(0.52*(double)size)))
                                            .y((float)(dixe.image.getY()+(0.28*(double)size))).setDuration(200).start();
                            }

                            // Four or more columns behind, the view leaves the board and the
                            // record leaves the list. Clearing the drawable drops the view's
                            // reference to its cube bitmap.
                            if (dixe.x <= (minX - 4)) {
                                clPuzzle.removeView(dixe.image);
                                it.remove();

                                dixe.image.setImageDrawable(null);
                            }

                        }

                        clPuzzle.removeView(reflect1);
                        clPuzzle.removeView(reflect2);
                        clPuzzle.removeView(reflect3);

                        changeReflects(minX, yToFind, zToFind);

                        // f counts the dixes drawn behind the target: later columns, or the same
                        // column with a smaller depth or row. The reflections are inserted just
                        // above those.
                        int f = 0;
                        for (PuzzleDixe d : alDixes) {
                            if ((minX  < d.x) || ((minX  == d.x) && (zToFind  > d.z)) || ((minX  == d.x)&& (zToFind  == d.z) && (yToFind  > d.y))) {
                                f++;
                            }
                        }
                        int reflectIndex = Math.min(f + 1, clPuzzle.getChildCount());
                        clPuzzle.addView(reflect1, reflectIndex);
                        clPuzzle.addView(reflect2, reflectIndex);
                        clPuzzle.addView(reflect3, reflectIndex);

                        /**
                            GOODS BONUS USE
                         */

                        if (GamePuzzleTrainingActivity.goods == 3) {
                            // Three good answers in a row grant a bonus if fewer than maxBonus are
                            // held. One draw picks the tier by the thresholds; a draw of 95, for
                            // example, gives 300 plus a number from 0 to 5. A candidate is kept
                            // only if it is in the accepted list and not already held; otherwise
                            // the draw repeats.
                            GamePuzzleTrainingActivity.goods = 0;

                            if (bonusEffects.size() < maxBonus){
                                boolean found = false;
                                int number = 0;
                                while (found == false) {
                                    number = rand.nextInt(101);
                                    if (number >= bonusTypeElite) {
                                        number = rand.nextInt(6) + 300;
                                    } else if (number >= bonusTypeRare){
                                        number = rand.nextInt(5) + 200;
                                    } else{
                                        number = rand.nextInt(5) + 100;
                                    }

                                    if ((number == 100) || (number == 101)|| (number == 102)|| (number == 103)
                                    ||(number == 200)|| (number == 300)|| (number == 301)|| (number == 400)|| (number == 505)){
                                        if (bonusEffects.indexOf(number) == -1) {
                                            found = true;
                                        }
                                    }

                                }

                                if (number == 104) {
                                    bonus104 = new Date();
                                }
                                if (number == 201) {
                                    bonus201 = new Date();
                                }
                                if (number == 202) {
                                    bonus202 = new Date();
                                }
                                if (number == 203) {
                                    bonus203 = new Date();
                                }
                                if (number == 204) {
                                    bonus204 = new Date();
                                }
                                if (number == 302) {
                                    bonus302 = new Date();
                                }
                                if (number == 303) {
                                    bonus303 = new Date();
                                }
                                if (number == 304) {
                                    bonus304 = new Date();
                                }
                                if (number == 305) {
                                    bonus305 = new Date();
                                }

                                // Added to the held list first, then placed by setBonus in the
                                // first free slot. With all three slots taken the bonus is held
                                // but not shown.
                                bonusEffects.add(number);

                                if (bonus1 == -1) {
                                    setBonus(number, ivBonus1, cdtView1,minX,"bonus1");
                                } else if (bonus2 == -1) {
                                    setBonus(number, ivBonus2, cdtView2,minX,"bonus2");
                                } else if (bonus3 == -1) {
                                    setBonus(number, ivBonus3, cdtView3,minX,"bonus3");
                                } else {
                                    Log.d("GamePuzzleActivity", "cant find bonus place !!!!");
                                }
                            }

                        }

                    } else if (json.getString("found").equals("bonus103")){
                        // Bonus 103 absorbed a wrong answer. Its icon shrinks away over 3 s and is
                        // then hidden and restored to full scale for reuse, and the slot is freed
                        // at once.
                        if (bonus1 == 103){
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus1.setVisibility(View.INVISIBLE);
                                    ivBonus1.setScaleX(1);
                                    ivBonus1.setScaleY(1);
                                }
                            };

                            ivBonus1.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(3000).withEndAction(endAction).start();

                            bonus1 = -1;
                        } else if (bonus2 == 103) {
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus2.setVisibility(View.INVISIBLE);
                                    ivBonus2.setScaleX(1);
                                    ivBonus2.setScaleY(1);
                                }
                            };

                            ivBonus2.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(3000).withEndAction(endAction).start();
                            bonus2 = -1;
                        } else if (bonus3 == 103) {
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus3.setVisibility(View.INVISIBLE);
                                    ivBonus3.setScaleX(1);
                                    ivBonus3.setScaleY(1);
                                }
                            };
                            ivBonus3.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(3000).withEndAction(endAction).start();
                            bonus3 = -1;
                        }
                    } else if (json.getString("found").equals("bonus305")){



                    } else {


                        /**
                                MIMIC BAD DIXE
                         */


                        MediaPlayer mp = new MediaPlayer();
                        mp.setAudioStreamType(AudioManager.STREAM_RING);
                        mp.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
                        mp.prepareAsync();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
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

                        // Wrong answer: a sound plays, the good markers are hidden and the bad
                        // marker pops up, then shrinks away over ten seconds.
                        ivGood1.setVisibility(View.INVISIBLE);
                        ivGood2.setVisibility(View.INVISIBLE);
                        ivGood3.setVisibility(View.INVISIBLE);
                        ivBad1.setVisibility(View.VISIBLE);
                        ivBad1.clearAnimation();

                        Runnable endAction = new Runnable() {
                            @Override
                            public void run() {
                                ivBad1.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(10000).start();
                            }
                        };
                        ivBad1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(endAction).start();

                    }

                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

                // Counter refresh for every result, including working, since it only reads the
                // current list.
                int nb=0;
                for (PuzzleDixe dixe : alDixes) {
                    if (dixe.depth != 0){
                        nb++;
                    }
                }

                tvNumberDixes.setText(String.valueOf(nb));

                if ((nb >= jDixes.length()-1)||(nb >= 29)){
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


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        protected void onProgressUpdate(String... progress) {
        }
	}

    /**
     * Loads a figure image off the main thread and puts it into the given view. The file is named
     * by figureId inside the private figures_skills folder. symb selects a skew: front and first
     * use the same corner pins as the matching faces in createDixe, and anything else, such as
     * minifigure, is shown as loaded.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable tgroup_data_info = new Hashtable();
            Hashtable inputData = params[0];
            try {
                tgroup_data_info.put("imageView", (ImageView)inputData.get("imageView"));
                tgroup_data_info.put("symb", inputData.get("symb"));

                String image = (String) inputData.get("figureImage");

                // The figure bitmap is read from the app's private "figures_skills" directory
                String figureImgName = (String) inputData.get("figureId");
                // getDir creates the folder if it is missing, so an absent folder just means the
                // file is not found.
                File directory = new ContextWrapper(mContext).getDir("figures_skills", Context.MODE_PRIVATE);
                File file = new File(directory, figureImgName);
                // decodeFile returns null for a missing or unreadable file, so the view may
                // receive a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
                tgroup_data_info.put("img", bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return tgroup_data_info;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {

                ImageView imgView = (ImageView)result.get("imageView");
                Bitmap bitmap = (Bitmap)result.get("img");
                String symb = (String)result.get("symb");
                if (symb.equals("front")){
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    float[] src = new float[]{0, 0, 0, bitmapHeight, bitmapWidth, bitmapHeight, bitmapWidth, 0};
                    float[] dst = new float[]{
                            0, 0,
                            0, 1.2F * bitmapHeight,
                            bitmapWidth, 1.8F * bitmapHeight,
                            bitmapWidth, bitmapHeight * 0.6F
                    };
                    Bitmap newBitmap = cornerPin(bitmap, src, dst);


                    imgView.setImageBitmap(newBitmap);
                } else if (symb.equals("first")){
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    float[] src = new float[]{0, 0, 0, bitmapHeight, bitmapWidth, bitmapHeight, bitmapWidth, 0};
                    float[] dst = new float[]{
                            0, 0,
                            0, bitmapHeight,
                            bitmapWidth, 0.45F * bitmapHeight,
                            bitmapWidth, bitmapHeight * -0.65F
                    };
                    Bitmap newBitmap = cornerPin(bitmap, src, dst);

                    imgView.setImageBitmap(newBitmap);
                } else {
                    imgView.setImageBitmap((Bitmap)result.get("img"));
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onProgressUpdate(String... progress) {

        }
    }

    // Background task that loads the saved deck, profile and options, decodes the figure and
    // effect images, builds the puzzle sequence and starts the training service.
    /**
     * View creation and layout of the loaded puzzle happen on the UI thread in onPostExecute.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        /**
         * Reads the deck and profile and keeps the profile dixes named by the deck, or all of them
         * if there is no deck. It builds a six-dixe chain into jPuzzle, loads figure and effect
         * bitmaps, reads the music option, then starts the service and registers the receiver. It
         * returns puzzle_found true on success, or an empty table on an early return or an error.
         */
        @Override
        protected Hashtable doInBackground(String... urls) {

            Log.d("GamePuzzleRraining","NetworkCall");

            Hashtable h = new Hashtable();

            JSONObject jDeck=null;
            JSONObject jProfile=null;

            try {

                //check for interruption:
                if (isCancelled()) return h;

                //load deck:
                ContextWrapper cw = new ContextWrapper(mContext);
                // The deck file is deck_ followed by gameId, so gameId 7 reads deck_7.
                File directory = cw.getDir("jsons", Context.MODE_PRIVATE);
                File filename = new File(directory,"deck_"+gameId);

                // Both shared arrays are replaced here, before anything is read, so entries from
                // an earlier game never mix in.
                jDixes = new JSONArray();
                jPuzzle = new JSONArray();


                if (filename.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(filename));
                    String sDeck=br.readLine();
                    br.close();

                    // A deck file whose first line is empty counts as no deck, so every profile
                    // dixe is used.
                    if (! (sDeck==null || sDeck.equals(""))) {
                        jDeck = new JSONObject(sDeck);
                    }
                }


                //load profile:
                directory = cw.getDir("jsons", Context.MODE_PRIVATE);
                filename = new File(directory,"profile");
                // The profile file must exist. Without it the reader throws, the catch below
                // returns the empty table, and onPostExecute shows the creation-problem text.
                BufferedReader br = new BufferedReader(new FileReader(filename));
                String sProfile=br.readLine();
                br.close();

                if (! (sProfile==null || sProfile.equals(""))) {
                    jProfile = new JSONObject(sProfile);
                }


                String[] dixesId=null;
                // dixesId is the comma-separated list of dixe ids in the deck; a profile dixe is
                // kept when its dixeId appears in it.
                if (jDeck!=null) dixesId = jDeck.getString("dixesId").split(",");


                // On cancellation the loop still runs to its end, but skips every remaining entry.
                for (int i = 0; i < jProfile.getJSONArray("dixes").length(); i++) {

                    //check for interruption:
                    if (isCancelled()) continue;

                    //profile only need:
                    Boolean add = false;
                    if (dixesId!=null) {

                        if (dixesId.length == 0) add = true;
                        for (int n = 0; n < dixesId.length; n++) {
                            if (jProfile.getJSONArray("dixes").getJSONObject(i).getString("dixeId").equals(dixesId[n]))
                                add = true;
                        }
                    } else {
                        add=true;
                    }

                    // Each kept dixe becomes a deck entry with symb1 to symb5, figure, id and
                    // figure_image. These objects are what every later lookup by id or index
                    // reads.
                    if (add) {
                        JSONObject jDixe = new JSONObject();
                        Log.d("GamePuzzleTraining", "add symb1 : " + jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb1"));
                        jDixe.put("symb1", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb1"));
                        jDixe.put("symb2", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb2"));
                        jDixe.put("symb3", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb3"));
                        jDixe.put("symb4", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb4"));
                        jDixe.put("symb5", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb5"));

                        Log.d("GamePuzzleTraining", "add figure : " + jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureId"));
                        jDixe.put("figure", jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureId"));

                        jDixe.put("id", jProfile.getJSONArray("dixes").getJSONObject(i).getString("dixeId"));
                        jDixe.put("figure_image", jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureImage"));

                        jDixes.put(jDixe);
                    }
                }


                Log.d("GamePuzzleRraining","NetworkCall 2");

                // A puzzle needs six distinct dixes.
                if (jDixes.length() < 6) return h;

                int iNextSymb1 = -1;
                int iNextSymb2 = -1;
                int iNextSymb3 = -1;
                int iNextSymb4 = -1;
                int iNextSymb5 = -1;

                Vector dixe2Symbs =null;
                Vector dixe3Symbs =null;
                Vector dixe4Symbs =null;
                Vector dixe5Symbs =null;
                Vector dixe6Symbs =null;

                Boolean puzzle_found = false;

                int iDixe1=-1;
                int iDixe2=-1;
                int iDixe3=-1;
                int iDixe4=-1;
                int iDixe5=-1;

                // Each pass builds a complete chain of six dixes, each linked to the one before
                // it, or discards it. The loop ends only when a chain succeeds or the task is
                // cancelled. With fewer than six entries in jDixes, the task has already returned
                // without "puzzle_found".
                while ( (!isCancelled()) && (!puzzle_found)) {

                    JSONObject jDixe1 = new JSONObject();

                    JSONObject jDixe2 = new JSONObject();
                    JSONObject jDixe3 = new JSONObject();
                    JSONObject jDixe4 = new JSONObject();
                    JSONObject jDixe5 = new JSONObject();
                    JSONObject jDixe6 = new JSONObject();


                    //------------------------
                    //dixe 1:
                    //------------------------

                    Random rnd = new Random();
                    // Dixe 1 sits at (1, 1, 1). type chooses where the figure (face value 5) goes:
                    // first for 0, second for 1, up for 2. dir sets the other two faces.
                    // iNextSymb1 is the symbol the next dixe has to share.
                    iDixe1 = rnd.nextInt(jDixes.length()-0);
                    JSONObject jTmpDixe = jDixes.getJSONObject(iDixe1);

                    jDixe1.put("x",1);
                    jDixe1.put("y",1);
                    jDixe1.put("z",1);
                    jDixe1.put("id",jTmpDixe.getString("id"));

                    int type = rnd.nextInt(3-0);
                    int dir = rnd.nextInt(3-0);

                    if (type==0) {
                        jDixe1.put("first", 5);

                        iNextSymb1 = jTmpDixe.getInt("symb1");

                        if (dir == 0) {
                            jDixe1.put("up", 1);
                            jDixe1.put("second", 2);
                        }
                        if (dir == 1) {
                            jDixe1.put("up", 2);
                            jDixe1.put("second", 3);
                        }
                        if (dir == 2) {
                            jDixe1.put("up", 3);
                            jDixe1.put("second", 4);
                        }
                        if (dir == 3) {
                            jDixe1.put("up", 4);
                            jDixe1.put("second", 1);
                        }
                    }

                    if (type==1) {
                        jDixe1.put("second",5);
                        if (dir==0) {
                            jDixe1.put("first", 1);
                            jDixe1.put("up", 2);

                            iNextSymb1 = jTmpDixe.getInt("symb4");
                        }
                        if (dir==1) {
                            jDixe1.put("first", 2);
                            jDixe1.put("up", 3);

                            iNextSymb1 = jTmpDixe.getInt("symb5");
                        }
                        if (dir==2) {
                            jDixe1.put("first", 3);
                            jDixe1.put("up", 4);

                            iNextSymb1 = jTmpDixe.getInt("symb2");
                        }
                        if (dir==3) {
                            jDixe1.put("first", 4);
                            jDixe1.put("up", 1);

                            iNextSymb1 = jTmpDixe.getInt("symb3");
                        }
                    }

                    if (type==2) {
                        jDixe1.put("up", 5);

                        if (dir == 0) {
                            iNextSymb1 = jTmpDixe.getInt("symb5");
                            jDixe1.put("second", 1);
                            jDixe1.put("first", 2);
                        }
                        if (dir == 1) {
                            iNextSymb1 = jTmpDixe.getInt("symb2");
                            jDixe1.put("second", 2);
                            jDixe1.put("first", 3);
                        }
                        if (dir == 2) {
                            iNextSymb1 = jTmpDixe.getInt("symb3");
                            jDixe1.put("second", 3);
                            jDixe1.put("first", 4);
                        }
                        if (dir == 3) {
                            iNextSymb1 = jTmpDixe.getInt("symb4");
                            jDixe1.put("second", 4);
                            jDixe1.put("first", 1);
                        }

                    }

                    //------------------------
                    //dixe 2:
                    //------------------------

                    Log.d("GamePuzzleRraining","NetworkCall 3");
                    Log.d("GamePuzzleRraining","iNextSymb1 : "+String.valueOf(iNextSymb1));

                    // Dixe 2: up to iMaxRound random picks other than dixe 1 are tried, until one
                    // has iNextSymb1 on one of symb2 to symb5.
                    Boolean dixe2symbFound = false;
                    int ic = 0;
                    while ( (!isCancelled()) && (!dixe2symbFound) && (ic<iMaxRound) ) {

                        ic++;

                        iDixe2 = rnd.nextInt(jDixes.length()-0);

                        while (iDixe2==iDixe1)
                            iDixe2 = rnd.nextInt(jDixes.length()-0);

                        JSONObject jDixe = jDixes.getJSONObject(iDixe2);
                        Log.d("GamePuzzleRraining","dixe2 id : "+jDixe.getString("id"));

                        // Only symb2 to symb5 can link two dixes. When several of them match, one
                        // is chosen at random.
                        if ((jDixe.getInt("symb2") == iNextSymb1) ||
                                (jDixe.getInt("symb3") == iNextSymb1) ||
                                (jDixe.getInt("symb4") == iNextSymb1) ||
                                (jDixe.getInt("symb5") == iNextSymb1)) {

                            if (dixe2Symbs!=null) dixe2Symbs.clear();
                            dixe2Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb1) dixe2Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb1) dixe2Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb1) dixe2Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb1) dixe2Symbs.add("symb5");

                            String dixe2symb = (String) dixe2Symbs.get(rnd.nextInt(dixe2Symbs.size() - 0));
                            int dir2 = rnd.nextInt(2 - 0);

                            // The face paired with the linking one gives the next link: symb2
                            // leads to symb4, symb3 to symb5, symb4 to symb2 and symb5 to symb3.
                            // If the match was on symb3, the next dixe must carry this dixe's
                            // symb5. dir2 chooses one of two orientations.
                            if (dixe2symb.equals("symb2") && dir2 == 0) {
                                iNextSymb2 = jDixe.getInt("symb4");
                                jDixe2.put("second", 5);
                                jDixe2.put("first", 1);
                                jDixe2.put("up", 2);
                            }
                            if (dixe2symb.equals("symb2") && dir2 == 1) {
                                iNextSymb2 = jDixe.getInt("symb4");
                                jDixe2.put("second", 4);
                                jDixe2.put("first", 1);
                                jDixe2.put("up", 5);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 0) {
                                iNextSymb2 = jDixe.getInt("symb5");
                                jDixe2.put("second", 5);
                                jDixe2.put("first", 2);
                                jDixe2.put("up", 3);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 1) {
                                iNextSymb2 = jDixe.getInt("symb5");
                                jDixe2.put("second", 1);
                                jDixe2.put("first", 2);
                                jDixe2.put("up", 5);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 0) {
                                iNextSymb2 = jDixe.getInt("symb2");
                                jDixe2.put("second", 5);
                                jDixe2.put("first", 3);
                                jDixe2.put("up", 4);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 1) {
                                iNextSymb2 = jDixe.getInt("symb2");
                                jDixe2.put("second", 2);
                                jDixe2.put("first", 3);
                                jDixe2.put("up", 5);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 0) {
                                iNextSymb2 = jDixe.getInt("symb3");
                                jDixe2.put("second", 5);
                                jDixe2.put("first", 4);
                                jDixe2.put("up", 1);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 1) {
                                iNextSymb2 = jDixe.getInt("symb3");
                                jDixe2.put("second", 3);
                                jDixe2.put("first", 4);
                                jDixe2.put("up", 5);
                            }

                            jDixe2.put("x", 2);
                            jDixe2.put("y", 1);
                            jDixe2.put("z", 1);
                            jDixe2.put("id", jDixe.getString("id"));

                            dixe2symbFound = true;
                        }
                    }

                    Log.d("GamePuzzleRraining","NetworkCall 4");
                    Log.d("GamePuzzleRraining","iNextSymb2 : "+String.valueOf(iNextSymb2));

                    // From here on, puzzle_found means the chain is still intact. Each later link
                    // runs only while it is true.
                    if (ic==iMaxRound) puzzle_found = false;
                    else puzzle_found=true;

                    //------------------------
                    //dixe 3:
                    //------------------------

                    Boolean dixe3symbFound = false;
                    ic = 0;
                    while ( (!isCancelled()) && (!dixe3symbFound) && (ic<iMaxRound) && (puzzle_found)) {
                        ic++;
                        iDixe3 = rnd.nextInt(jDixes.length() - 0);
                        // The rejection loops keep the six picks distinct. They end because the
                        // earlier check guarantees at least six deck entries.
                        while ( (iDixe3 == iDixe1) || (iDixe3 == iDixe2) )
                            iDixe3 = rnd.nextInt(jDixes.length() - 0);

                        Log.d("GamePuzzleRraining","NetworkCall 4.1");

                        JSONObject jDixe = jDixes.getJSONObject(iDixe3);

                        if ((jDixe.getInt("symb2") == iNextSymb2) ||
                                (jDixe.getInt("symb3") == iNextSymb2) ||
                                (jDixe.getInt("symb4") == iNextSymb2) ||
                                (jDixe.getInt("symb5") == iNextSymb2))
                        {
                            Log.d("GamePuzzleRraining","NetworkCall 4.2");
                            Log.d("GamePuzzleRraining","dixe3 id : "+jDixe.getString("id"));

                            if (dixe3Symbs!=null) dixe3Symbs.clear();
                            dixe3Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb2) dixe3Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb2) dixe3Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb2) dixe3Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb2) dixe3Symbs.add("symb5");


                            String dixe2symb = (String) dixe3Symbs.get(rnd.nextInt(dixe3Symbs.size() - 0));
                            int dir2 = rnd.nextInt(2 - 0);

                            if (dixe2symb.equals("symb2") && dir2 == 0) {
                                iNextSymb3 = jDixe.getInt("symb4");
                                jDixe3.put("second", 5);
                                jDixe3.put("first", 1);
                                jDixe3.put("up", 2);
                            }
                            if (dixe2symb.equals("symb2") && dir2 == 1) {
                                iNextSymb3 = jDixe.getInt("symb4");
                                jDixe3.put("second", 4);
                                jDixe3.put("first", 1);
                                jDixe3.put("up", 5);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 0) {
                                iNextSymb3 = jDixe.getInt("symb5");
                                jDixe3.put("second", 5);
                                jDixe3.put("first", 2);
                                jDixe3.put("up", 3);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 1) {
                                iNextSymb3 = jDixe.getInt("symb5");
                                jDixe3.put("second", 1);
                                jDixe3.put("first", 2);
                                jDixe3.put("up", 5);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 0) {
                                iNextSymb3 = jDixe.getInt("symb2");
                                jDixe3.put("second", 5);
                                jDixe3.put("first", 3);
                                jDixe3.put("up", 4);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 1) {
                                iNextSymb3 = jDixe.getInt("symb2");
                                jDixe3.put("second", 2);
                                jDixe3.put("first", 3);
                                jDixe3.put("up", 5);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 0) {
                                iNextSymb3 = jDixe.getInt("symb3");
                                jDixe3.put("second", 5);
                                jDixe3.put("first", 4);
                                jDixe3.put("up", 1);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 1) {
                                iNextSymb3 = jDixe.getInt("symb3");
                                jDixe3.put("second", 3);
                                jDixe3.put("first", 4);
                                jDixe3.put("up", 5);
                            }


                            jDixe3.put("x", 3);
                            jDixe3.put("y", 1);
                            jDixe3.put("z", 1);
                            jDixe3.put("id", jDixe.getString("id"));

                            dixe3symbFound = true;
                        }

                    }
                    if (ic==iMaxRound) puzzle_found = false;

                    //------------------------
                    //dixe 4:
                    //------------------------

                    Boolean dixe4symbFound = false;
                    ic=0;
                    while ( (!isCancelled()) && (!dixe4symbFound) && (ic<iMaxRound) && (puzzle_found)) {

                        Log.d("GamePuzzleRraining","NetworkCall 5");

                        ic++;
                        iDixe4 = rnd.nextInt(jDixes.length() - 0);
                        while ( (iDixe4 == iDixe1) || (iDixe4 == iDixe2) || (iDixe4 == iDixe3) )
                            iDixe4 = rnd.nextInt(jDixes.length() - 0);

                        JSONObject jDixe = jDixes.getJSONObject(iDixe4);

                        Log.d("GamePuzzleRraining","dixe4 id : "+jDixe.getString("id"));

                        if ((jDixe.getInt("symb2") == iNextSymb3) ||
                                (jDixe.getInt("symb3") == iNextSymb3) ||
                                (jDixe.getInt("symb4") == iNextSymb3) ||
                                (jDixe.getInt("symb5") == iNextSymb3))
                        {
                            if (dixe4Symbs!=null) dixe4Symbs.clear();
                            dixe4Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb3) dixe4Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb3) dixe4Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb3) dixe4Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb3) dixe4Symbs.add("symb5");


                            String dixesymb = (String) dixe4Symbs.get(rnd.nextInt(dixe4Symbs.size() - 0));
                            int dir2 = rnd.nextInt(2 - 0);

                            if (dixesymb.equals("symb2") && dir2 == 0) {
                                iNextSymb4 = jDixe.getInt("symb4");
                                jDixe4.put("second", 5);
                                jDixe4.put("first", 1);
                                jDixe4.put("up", 2);
                            }
                            if (dixesymb.equals("symb2") && dir2 == 1) {
                                iNextSymb4 = jDixe.getInt("symb4");
                                jDixe4.put("second", 4);
                                jDixe4.put("first", 1);
                                jDixe4.put("up", 5);
                            }
                            if (dixesymb.equals("symb3") && dir2 == 0) {
                                iNextSymb4 = jDixe.getInt("symb5");
                                jDixe4.put("second", 5);
                                jDixe4.put("first", 2);
                                jDixe4.put("up", 3);
                            }
                            if (dixesymb.equals("symb3") && dir2 == 1) {
                                iNextSymb4 = jDixe.getInt("symb5");
                                jDixe4.put("second", 1);
                                jDixe4.put("first", 2);
                                jDixe4.put("up", 5);
                            }
                            if (dixesymb.equals("symb4") && dir2 == 0) {
                                iNextSymb4 = jDixe.getInt("symb2");
                                jDixe4.put("second", 5);
                                jDixe4.put("first", 3);
                                jDixe4.put("up", 4);
                            }
                            if (dixesymb.equals("symb4") && dir2 == 1) {
                                iNextSymb4 = jDixe.getInt("symb2");
                                jDixe4.put("second", 2);
                                jDixe4.put("first", 3);
                                jDixe4.put("up", 5);
                            }
                            if (dixesymb.equals("symb5") && dir2 == 0) {
                                iNextSymb4 = jDixe.getInt("symb3");
                                jDixe4.put("second", 5);
                                jDixe4.put("first", 4);
                                jDixe4.put("up", 1);
                            }
                            if (dixesymb.equals("symb5") && dir2 == 1) {
                                iNextSymb4 = jDixe.getInt("symb3");
                                jDixe4.put("second", 3);
                                jDixe4.put("first", 4);
                                jDixe4.put("up", 5);
                            }


                            jDixe4.put("x", 4);
                            jDixe4.put("y", 1);
                            jDixe4.put("z", 1);
                            jDixe4.put("id", jDixe.getString("id"));

                            dixe4symbFound = true;
                        }

                    }
                    if (ic==iMaxRound) puzzle_found = false;

                    //------------------------
                    //dixe 5:
                    //------------------------

                    Boolean dixe5symbFound = false;
                    ic=0;
                    while ( (!isCancelled()) && (!dixe5symbFound) && (ic<iMaxRound) && (puzzle_found)) {

                        Log.d("GamePuzzleRraining","NetworkCall 6");

                        ic++;
                        iDixe5 = rnd.nextInt(jDixes.length() - 0);
                        while ( (iDixe5 == iDixe1) || (iDixe5 == iDixe2) || (iDixe5 == iDixe3) || (iDixe5 == iDixe4) )
                            iDixe5 = rnd.nextInt(jDixes.length() - 0);

                        JSONObject jDixe = jDixes.getJSONObject(iDixe5);
                        Log.d("GamePuzzleRraining","dixe5 id : "+jDixe.getString("id"));

                        if ((jDixe.getInt("symb2") == iNextSymb4) ||
                                (jDixe.getInt("symb3") == iNextSymb4) ||
                                (jDixe.getInt("symb4") == iNextSymb4) ||
                                (jDixe.getInt("symb5") == iNextSymb4))
                        {
                            if (dixe5Symbs!=null) dixe5Symbs.clear();
                            dixe5Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb4) dixe5Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb4) dixe5Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb4) dixe5Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb4) dixe5Symbs.add("symb5");


                            String dixe2symb = (String) dixe5Symbs.get(rnd.nextInt(dixe5Symbs.size()));
                            int dir2 = rnd.nextInt(2);

                            if (dixe2symb.equals("symb2") && dir2 == 0) {
                                iNextSymb5 = jDixe.getInt("symb4");
                                jDixe5.put("second", 5);
                                jDixe5.put("first", 1);
                                jDixe5.put("up", 2);
                            }
                            if (dixe2symb.equals("symb2") && dir2 == 1) {
                                iNextSymb5 = jDixe.getInt("symb4");
                                jDixe5.put("second", 4);
                                jDixe5.put("first", 1);
                                jDixe5.put("up", 5);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 0) {
                                iNextSymb5 = jDixe.getInt("symb5");
                                jDixe5.put("second", 5);
                                jDixe5.put("first", 2);
                                jDixe5.put("up", 3);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 1) {
                                iNextSymb5 = jDixe.getInt("symb5");
                                jDixe5.put("second", 1);
                                jDixe5.put("first", 2);
                                jDixe5.put("up", 5);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 0) {
                                iNextSymb5 = jDixe.getInt("symb2");
                                jDixe5.put("second", 5);
                                jDixe5.put("first", 3);
                                jDixe5.put("up", 4);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 1) {
                                iNextSymb5 = jDixe.getInt("symb2");
                                jDixe5.put("second", 2);
                                jDixe5.put("first", 3);
                                jDixe5.put("up", 5);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 0) {
                                iNextSymb5 = jDixe.getInt("symb3");
                                jDixe5.put("second", 5);
                                jDixe5.put("first", 4);
                                jDixe5.put("up", 1);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 1) {
                                iNextSymb5 = jDixe.getInt("symb3");
                                jDixe5.put("second", 3);
                                jDixe5.put("first", 4);
                                jDixe5.put("up", 5);
                            }


                            jDixe5.put("x", 5);
                            jDixe5.put("y", 1);
                            jDixe5.put("z", 1);
                            jDixe5.put("id", jDixe.getString("id"));

                            dixe5symbFound = true;
                        }
                    }
                    if (ic==iMaxRound) puzzle_found = false;

                    //------------------------
                    //dixe 6:
                    //------------------------

                    Boolean dixe6symbFound = false;
                    ic=0;
                    while ( (!isCancelled()) && (!dixe6symbFound) && (ic<iMaxRound) && (puzzle_found)) {
                        ic++;
                        int iDixe6 = rnd.nextInt(jDixes.length() - 0);
                        while ((iDixe6 == iDixe1) || (iDixe6 == iDixe2) || (iDixe6 == iDixe3) || (iDixe6 == iDixe4) || (iDixe6 == iDixe5))
                            iDixe6 = rnd.nextInt(jDixes.length() - 0);

                        JSONObject jDixe = jDixes.getJSONObject(iDixe6);
                        Log.d("GamePuzzleRraining","dixe6 id : "+jDixe.getString("id"));

                        if ((jDixe.getInt("symb2") == iNextSymb5) ||
                                (jDixe.getInt("symb3") == iNextSymb5) ||
                                (jDixe.getInt("symb4") == iNextSymb5) ||
                                (jDixe.getInt("symb5") == iNextSymb5))
                        {

                            if (dixe6Symbs!=null) dixe6Symbs.clear();
                            dixe6Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb5) dixe6Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb5) dixe6Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb5) dixe6Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb5) dixe6Symbs.add("symb5");


                            String dixe2symb = (String) dixe6Symbs.get(rnd.nextInt(dixe6Symbs.size()));
                            int dir2 = rnd.nextInt(2);

                            if (dixe2symb.equals("symb2") && dir2 == 0) {

                                jDixe6.put("second", 5);
                                jDixe6.put("first", 1);
                                jDixe6.put("up", 2);
                            }
                            if (dixe2symb.equals("symb2") && dir2 == 1) {

                                jDixe6.put("second", 4);
                                jDixe6.put("first", 1);
                                jDixe6.put("up", 5);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 0) {

                                jDixe6.put("second", 5);
                                jDixe6.put("first", 2);
                                jDixe6.put("up", 3);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 1) {

                                jDixe6.put("second", 1);
                                jDixe6.put("first", 2);
                                jDixe6.put("up", 5);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 0) {

                                jDixe6.put("second", 5);
                                jDixe6.put("first", 3);
                                jDixe6.put("up", 4);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 1) {

                                jDixe6.put("second", 2);
                                jDixe6.put("first", 3);
                                jDixe6.put("up", 5);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 0) {

                                jDixe6.put("second", 5);
                                jDixe6.put("first", 4);
                                jDixe6.put("up", 1);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 1) {

                                jDixe6.put("second", 3);
                                jDixe6.put("first", 4);
                                jDixe6.put("up", 5);
                            }

                            jDixe6.put("x", 6);
                            jDixe6.put("y", 1);
                            jDixe6.put("z", 1);
                            jDixe6.put("id", jDixe.getString("id"));

                            Log.d("GamePuzzleRraining","analyse dixe6 id : "+jDixe.getString("id") +"; first : "+jDixe6.get("first"));

                            dixe6symbFound = true;
                        }

                    }
                    if (ic==iMaxRound) puzzle_found = false;

                    // Only a complete chain is stored. A failed attempt leaves jPuzzle untouched,
                    // and the outer loop starts again with a new first dixe.
                    if (puzzle_found){

                        jPuzzle.put(jDixe1);
                        jPuzzle.put(jDixe2);
                        jPuzzle.put(jDixe3);
                        jPuzzle.put(jDixe4);
                        jPuzzle.put(jDixe5);
                        jPuzzle.put(jDixe6);
                    }

                }


                //load figures:
                File fDir = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                // Figures 3000001 to 3000020 and 3000101 to 3000120 are loaded by file name. A
                // missing file stores null under its key, and the matching tile then shows no
                // image.
                for (int i = 3000001; i <= 3000020; i++) {


                    //check for interruption:
                    if (isCancelled()) continue;

                    File file = new File(fDir,String.valueOf(i));
                    Bitmap bmGif = BitmapFactory.decodeFile(file.toString());
                    hmFigures.put(String.valueOf(i), bmGif);

                }

                for (int i = 3000101; i <= 3000120; i++) {

                    //check for interruption:
                    if (isCancelled()) continue;

                    File file = new File(fDir,String.valueOf(i));
                    Bitmap bmGif = BitmapFactory.decodeFile(file.toString());
                    hmFigures.put(String.valueOf(i), bmGif);
                }


                //load effects:
                List<File> effectFiles = new ArrayList<File>();

                // Every file under puzzle_effects is keyed by its bare name, which is how setBonus
                // and the receiver find icons by names such as 15000301.
                if (!isCancelled())
                    listf(cw.getDir("puzzle_effects", Context.MODE_PRIVATE),effectFiles);
                for (File file : effectFiles) {

                    //check for interruption:
                    if (isCancelled()) continue;

                    String name = file.getName();
                    Bitmap bmGif = BitmapFactory.decodeFile(file.toString());
                    hmEffects.put(name, bmGif);
                }


                // Reached only after the chain loop has exited with a stored chain or on
                // cancellation.
                h.put("puzzle_found",true);


                if (!isCancelled()) {

                    //load options:
                    directory = cw.getDir("jsons", Context.MODE_PRIVATE);
                    filename = new File(directory,"options");
                    br = new BufferedReader(new FileReader(filename));
                    String sOptions=br.readLine();
                    br.close();

                    // puzzle_music 1 turns music on and any other value turns it off. bMusic is
                    // static, so the value stays until the next load.
                    JSONObject jOptions = new JSONObject(sOptions);

                    int iMusic = jOptions.getInt("puzzle_music");
                    Log.d("GamePuzzleActivity", "iMusic : "+String.valueOf(iMusic));

                    if (iMusic==1) bMusic=true;else bMusic=false;

                }

                if (!isCancelled()) {
                    // The service starts only now that the puzzle exists, and the receiver is
                    // registered for its REQUEST_PROCESSED broadcasts.
                    serviceIntent = new Intent(GamePuzzleTrainingActivity.this, GamePuzzleTrainingService.class);
                    serviceIntent.putExtra("gameKey", gameKey);
                    startService(serviceIntent);

                    LocalBroadcastManager.getInstance(GamePuzzleTrainingActivity.this).registerReceiver(receiver,
                            new IntentFilter("REQUEST_PROCESSED"));
                }


            } catch (Exception e) {
                e.printStackTrace();

                return h;
            }

            return h;
        }

        protected void onProgressUpdate(String... item) {
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on the main thread. If a puzzle was built, it creates the tiles and board views;
         * otherwise it shows the creation-problem text. Either way it starts the game clock and,
         * when enabled, looping music. An exception shows an info dialog whose button calls
         * goHistory.
         */
        @Override
        protected void onPostExecute(Hashtable table) {

            try {
                if (!isCancelled()) {

                    Log.d("GamePuzzleTraining", "start");

                    if (Boolean.TRUE.equals(table.get("puzzle_found"))) {
                        Log.d("GamePuzzleTraining", "puzzle_found");

                        tvNumberDixes.setText(String.valueOf(jPuzzle.length()));

                        // Tiles come first, using the current view sizes; the board cell size is
                        // computed right after.
                        showResponse(false);

                        // A root 1080 px wide, for example, gives size 140.
                        size = (int)(rootContainer.getWidth() * 0.13f);

                        layoutParams41 = new ConstraintLayout.LayoutParams(size, size);
                        layoutParams410 = new ConstraintLayout.LayoutParams(size * 10, size * 10);
                        ivBlink = new ImageView(GamePuzzleTrainingActivity.this);
                        ivBlink.setImageBitmap(mbCubes);
                        ivBlink.setLayoutParams(layoutParams41);
                        ivBlink.setScaleType(ImageView.ScaleType.FIT_XY);

                        layoutParams5 = new ConstraintLayout.LayoutParams(size * 1, size * 1);

                        reflect1.setLayoutParams(layoutParams41);
                        reflect2.setLayoutParams(layoutParams41);
                        reflect3.setLayoutParams(layoutParams41);

                        int maxX = 0;
                        int maxY = 0;
                        int maxZ = 0;

                        for (int idxPuz = 0; idxPuz < jPuzzle.length(); idxPuz++) {

                            Log.d("GamePuzzleTraining", "jPuzzle : " + jPuzzle.getJSONObject(idxPuz).toString());


                            if (maxX < jPuzzle.getJSONObject(idxPuz).getInt("x")) {
                                maxX = jPuzzle.getJSONObject(idxPuz).getInt("x");
                            }

                            if (maxY < jPuzzle.getJSONObject(idxPuz).getInt("y")) {
                                maxY = jPuzzle.getJSONObject(idxPuz).getInt("y");
                            }

                            if (maxZ < jPuzzle.getJSONObject(idxPuz).getInt("z")) {
                                maxZ = jPuzzle.getJSONObject(idxPuz).getInt("z");
                            }
                        }
                        // maxFront is the deepest z for each column and row, and maxUp the highest
                        // row for each column and depth. Entries (2, 1, 1), (2, 1, 2) and (2, 2,
                        // 1) would give maxFront 2 for column 2 row 1 and maxUp 2 for column 2
                        // depth 1. For the chain built above every entry sits at (x, 1, 1), so
                        // both come out as 1.
                        for (int z = 1; z <= maxZ; z++) {
                            for (int y = 1; y <= maxY; y++) {
                                for (int x = maxX; x >= 1; x--) {
                                    int tmpMaxFront = 1;
                                    int tmpMaxUp = 1;
                                    for (int idxPuz = 0; idxPuz < jPuzzle.length(); idxPuz++) {

                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("y") == y) {
                                            if (jPuzzle.getJSONObject(idxPuz).getInt("z") > tmpMaxFront) {
                                                tmpMaxFront = jPuzzle.getJSONObject(idxPuz).getInt("z");
                                            }
                                        }
                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("z") == z) {
                                            if (jPuzzle.getJSONObject(idxPuz).getInt("y") > tmpMaxUp) {
                                                tmpMaxUp = jPuzzle.getJSONObject(idxPuz).getInt("y");
                                            }
                                        }
                                    }
                                    for (int idxPuz = 0; idxPuz < jPuzzle.length(); idxPuz++) {
                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("y") == y) {
                                            jPuzzle.getJSONObject(idxPuz).put("maxFront", tmpMaxFront);
                                        }
                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("z") == z) {
                                            jPuzzle.getJSONObject(idxPuz).put("maxUp", tmpMaxUp);
                                        }
                                    }
                                }
                            }
                        }



                        // Views are added depth by depth, row by row, and from the highest column
                        // down, so lower columns are drawn on top of higher ones.
                        for (int z = 1; z <= maxZ; z++) {
                            for (int y = 1; y <= maxY; y++) {
                                for (int x = maxX; x >= 1; x--) {
                                    for (int idxPuz = 0; idxPuz < jPuzzle.length(); idxPuz++) {

                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("y") == y && jPuzzle.getJSONObject(idxPuz).getInt("z") == z) {

                                            JSONObject jon = jPuzzle.getJSONObject(idxPuz);

                                            String PuzzleId = jPuzzle.getJSONObject(idxPuz).getString("id");

                                            Log.d("MiniGameBuildActivity", "id : " + PuzzleId);

                                            for (int y2 = 0; y2 < jDixes.length(); y2++) {
                                                Log.d("MiniGameBuildActivity", "cur id : " + jDixes.getJSONObject(y2).getString("id"));
                                                if (PuzzleId.equals(jDixes.getJSONObject(y2).getString("id"))) {
                                                    Log.d("MiniGameBuildActivity", "id : found");

                                                    // The first target (1, 1, 1) also gets the
                                                    // reflections on top of the board and the hidden
                                                    // mini figure with its image load.
                                                    if (x == 1 && y == 1 && z == 1) {

                                                        changeReflects(1,1,1);
                                                        clPuzzle.addView(reflect1, clPuzzle.getChildCount());
                                                        clPuzzle.addView(reflect2, clPuzzle.getChildCount());
                                                        clPuzzle.addView(reflect3, clPuzzle.getChildCount());

                                                        ivMiniFigure = new ImageView(GamePuzzleTrainingActivity.this);
                                                        ivMiniFigure.setVisibility(View.INVISIBLE);
                                                        ivMiniFigure.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                        ivMiniFigure.setLayoutParams(layoutParams5);
                                                        ivMiniFigure.setX(size * 5.5f);
                                                        ivMiniFigure.setY(size * 3);

                                                        rootContainer.addView(ivMiniFigure, clPuzzle.getChildCount());

                                                        Hashtable figureParams = new Hashtable();
                                                        figureParams.put("figureImage", jDixes.getJSONObject(y2).getString("figure_image"));
                                                        figureParams.put("imageView", ivMiniFigure);
                                                        figureParams.put("figureId", jDixes.getJSONObject(y2).getString("figure"));
                                                        figureParams.put("symb", "minifigure");

                                                        new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureParams);
                                                    }

                                                    ImageView ivPuzzleDixe = createDixe("normal", jon.getString("first"), jon.getString("second"), jon.getString("up"), y2, x, y, z);
                                                    // The first dixe goes below the three reflects
                                                    if (x == 1 && y == 1 && z == 1) {
                                                        // Inserted just below the three reflections that
                                                        // were added above it.
                                                        clPuzzle.addView(ivPuzzleDixe, clPuzzle.getChildCount() - 3);
                                                    } else {
                                                        clPuzzle.addView(ivPuzzleDixe, clPuzzle.getChildCount());
                                                    }

                                                    PuzzleDixe puzzleDixe = new PuzzleDixe(jDixes.getJSONObject(y2).getString("id"), ivPuzzleDixe, jon.getString("first"), jon.getString("second"), jon.getString("up"), x, y, z, 1, jDixes.getJSONObject(y2).getString("figure"), jDixes.getJSONObject(y2).getString("figure_image"));
                                                    alDixes.add(puzzleDixe);
                                                    ivPuzzleDixe.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleCreationProblem));
                        tvAlert.setVisibility(View.VISIBLE);
                    }

                    pbGlobal.setVisibility(View.INVISIBLE);

                    // The chronometer counts from now, so loading time is not included.
                    simpleChronometer.setBase(SystemClock.elapsedRealtime());
                    simpleChronometer.start();

                    Log.i("GamePuzzleActivity", "SDK_INT : " + String.valueOf(Build.VERSION.SDK_INT));


                    if (bMusic) {
                        Log.i("GamePuzzleActivity", "bMusic");

                        mPlayer = new MediaPlayer();
                        Log.i("GamePuzzleActivity", "MANUFAC : " + Build.MANUFACTURER);

                        // Devices from one manufacturer get the system stream; all others play the
                        // music on the music stream.
                        if (Build.MANUFACTURER.equals("Zound Industries Smartphones AB")) {
                            mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                        } else {
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        }
                        Log.i("GamePuzzleActivity", "setLooping");
                        // Looping background track. It is stopped on lost, in onStop and in
                        // onDestroy.
                        mPlayer.setLooping(true);
                        Log.i("GamePuzzleActivity", "setDataSource");
                        mPlayer.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558416"));

                        Log.i("GamePuzzleActivity", "prepare");
                        Log.i("GamePuzzleActivity", "start");
                        mPlayer.prepareAsync();
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer wplayer) {
                                wplayer.start();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new android.app.AlertDialog.Builder(GamePuzzleTrainingActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleTrainingActivity.this);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception eEnd) {
                    eEnd.printStackTrace();
                    goHistory(GamePuzzleTrainingActivity.this);
                }
            }

        }
    }

    // Cubic ease-in-out centered on the middle of the animation
    public class ReflectScaleInterpolator implements Interpolator {
        /**
         * Maps 0 to 0, 0.5 to 0.5 and 1 to 1, moving fast at both ends and flattening out in the
         * middle. An input of 0.25 gives ((-0.5)^3 + 1) * 0.5 = 0.4375.
         */
        @Override
        public float getInterpolation(float input) {
            float shifted = input * 2.0f - 1.0f;
            return (shifted * shifted * shifted + 1.0f) * 0.5f;
        }
    }

    /**
     * Checks a scanned tag against the current target. The tag's id, written as hex, is the
     * answer, and the search, scoring and streak rules are the same as in ResponseCallTask. A tag
     * scanned twice in a row is reported as already and changes nothing.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {
        private Context mContext;

        /**
         * Two uppercase hex digits per byte, high half first, so bytes 0x0A and 0xFF give 0AFF.
         */
        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // The mask turns the signed byte into 0 to 255, so the shift reads the right half.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        protected void onPreExecute() {
            if (!DataHolder.working) {pbGlobal.setVisibility(View.VISIBLE);}
        }

		@Override
		protected Hashtable doInBackground(Tag... params) {
			Tag tag = params[0];

			Ndef ndef = Ndef.get(tag);

			// A tag without NDEF gives null, which onPostExecute treats as nothing to do.
			if (ndef == null) {
				// NDEF is not supported by this Tag.
				return null;
			}

			byte[] id = tag.getId();
			Hashtable retObj = new Hashtable();
			retObj.put("dixeId", bytesToHex(id));

			Log.d("GamePuzzleTraining", "proposed : "+bytesToHex(id));
			
			JSONObject json = null, result = null;
			try {
				// Claim the busy flag; if another task holds it, the scan is dropped with a
				// working result.
				if(!claimWorking()) {
					retObj.put("result", "working");
					Log.d("GamePuzzleActivity", "working");
				} else {
					result = new JSONObject();
					String dixeId = bytesToHex(id);
					retObj.put("result", "ok");
					int i=0;
					while(json == null && i<5) {
						for(int j=0; j<jPuzzle.length(); j++) {
							Log.d("GamePuzzleTraining", "cur x : "+jPuzzle.getJSONObject(j).getInt("x")+"; cur y :"+jPuzzle.getJSONObject(j).getInt("y")+"; cur z : "+jPuzzle.getJSONObject(j).getInt("z"));
							if(jPuzzle.getJSONObject(j).getInt("x") == minX && jPuzzle.getJSONObject(j).getInt("y") == yToFind && jPuzzle.getJSONObject(j).getInt("z") == zToFind) {
								json = jPuzzle.getJSONObject(j);
								Log.d("GamePuzzleTraining", "dixe to find found : "+json.getString("id"));
							}
						}
						minX++;
						i++;
					}
					minX--;
					if (json == null) {
						minX -= 4;
						retObj.put("result", "ko");
						return retObj;
					}
					
					// on s'assure que le même dixeId n'est pas traité deux fois de suite
					if (!dixeId.equals(last_response)) {

						// Updated even for a wrong answer, so scanning that same wrong tag again
						// right away costs no second error.
						last_response = dixeId;
						
						// The answer is right when the tag id equals the target's id in jPuzzle.
						// The steps that follow match ResponseCallTask's good-answer path.
						if(dixeId.equals(json.getString("id"))) {
				    		minX++;
				            result.put("found", "true");
				            
				            // si l'on n'a plus les x-1, on passe au x suivant
				            boolean ok = false;
				            for(int j=jPuzzle.length()-1; j>=0; j--) {
				            	if(jPuzzle.getJSONObject(j).getInt("x") == minX)
				            		ok = true;
				            }
				            if(!ok)
				            	minX++;
				            
				        	// on enlève les x qui sont trop petits pour libérer de la place
				            for(int k=jPuzzle.length()-1; k>=0; k--) {
					        	if(jPuzzle.getJSONObject(k).getInt("x") < minX-3) {
					        		JSONArray jArr = new JSONArray();
					        		for(int l=0; l<jPuzzle.length(); l++) {
					        			if(l!=k)
					        				jArr.put(jPuzzle.getJSONObject(l));
					        		}
					        		jPuzzle = jArr;
					        	}
				            }
				            
				            // si ce n'est pas le premier puzzle, on vérifie si l'intervalle depuis le precedent n est pas trop long
				            if(last_good != null) {
	        	        		Date now = new Date();
	        	        		if(now.getTime() - last_good.getTime() >= 10 * 1000 && bonus305 == null && bonusEffects.indexOf(Integer.valueOf(204)) <= -1)
	        	        			goods = 1;
	        	        		else if(bonus502started)
	        	        			goods = 1;
	        	        		else
	        	        			goods++;
				            } else
				            	goods = 1;
				            last_good = new Date();

            	        	// calcul de la position du prochain dixe
                	        if(bonus501started) {
               	        		int yFound = 1, zFound = 1;
               	            
               	        		for(int j=jPuzzle.length()-1; j>=0; j--) {
                            		if(jPuzzle.getJSONObject(j).getInt("x") == minX && !(jPuzzle.getJSONObject(j).getInt("y") == 1 && jPuzzle.getJSONObject(j).getInt("z") == 1)) {
               	        				yFound =  jPuzzle.getJSONObject(j).getInt("y");
               	        				zFound =  jPuzzle.getJSONObject(j).getInt("z");
               	        			}
               	        		}
               	        		yToFind = yFound; zToFind = zFound;
	        	        	} else {
	        	        		yToFind = 1; zToFind = 1;
	        	        	}

						} else {

							if(bonus305 != null) {
								result.put("found", "bonus305");
							} else if (bonusEffects.indexOf(Integer.valueOf(103)) > -1) {
								bonusEffects.remove(bonusEffects.indexOf(Integer.valueOf(103)));
								result.put("found", "bonus103");
							} else {
								error ++;
								if(bonus402started)
									error++;
								goods = 0;
								result.put("found", "false");
							}
						}
						retObj.put("json", result);
					} else {
						Log.d("GamePuzzleActivity", "===> already");
						retObj.put("already", "true");
						retObj.put("result", "ok");
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				retObj.put("result", "ko");
			}

	    	return retObj;

		}

        public NdefReaderTask(Context context) {
            mContext = context;
        }

        /**
         * Mirrors ResponseCallTask.onPostExecute with two differences. Only the new current column
         * is scaled back to 0.1. An already result releases the flag and spinner without touching
         * the board.
         */
        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                    // A tag without NDEF support gives null: the spinner shown for it goes.
                    if (hResult == null) {
                        if (!DataHolder.working)
                            pbGlobal.setVisibility(View.INVISIBLE);
                        return;
                    }
                    if (hResult.get("result").equals("ko")) {
                        DataHolder.working = false;
                        pbGlobal.setVisibility(View.INVISIBLE);
                    } else if (hResult.get("result").equals("working")) {

                    } else {
                        if (!hResult.containsKey("already")) {
                            Log.d("GamePuzzleActivity", "hResult doesnt contain already");
                            JSONObject json = (JSONObject) hResult.get("json");
                            if (json.getString("found").equals("true")) {
                                setGoods();
                                tvNumber.setText(String.valueOf(minX - 1));
                                if (bonus302 != null) {
                                    for (PuzzleDixe pd : alDixes) {
                                        if (pd.x == minX) {
                                            pd.image.setAlpha((float) 0.4);
                                        }
                                    }
                                }
                                int depth = 0;
                                for (PuzzleDixe pd : alDixes) {
                                    if (minX < pd.x) {
                                        depth++;
                                    }
                                }
                                depth++;
                                if (bonus401started != null) {
                                    ivBlink.clearAnimation();
                                    blinkAnimation.cancel();
                                    blinkAnimation.reset();
                                    clPuzzle.removeView(ivBlink);

                                    float y = (float) (3.1 - minX * 0.28 + 3.2750000000000004 + 0.26) * size;
                                    float x = (float) (6 - minX * 0.52 - 0.495) * size;

                                    ivBlink.setX(x);
                                    ivBlink.setY(y);
                                    ivBlink.startAnimation(blinkAnimation);
                                    Log.d("GamePuzzleDiscover", "depth : " + depth);
                                    clPuzzle.addView(ivBlink, depth);
                                }
                                Iterator<PuzzleDixe> iterator = alDixes.iterator();
                                while (iterator.hasNext()) {
                                    PuzzleDixe pd = iterator.next();
                                    // Only the dixes of the new current column get the base scale
                                    // back here.
                                    if (pd.x == minX) {
                                        pd.image.setScaleX((float) (0.1));
                                        pd.image.setScaleY((float) (0.1));
                                    }
                                    if (pd.x == minX && pd.y == yToFind && pd.z == zToFind) {
                                        Hashtable data = new Hashtable();
                                        data.put("figureImage", pd.figureImage);
                                        data.put("imageView", ivMiniFigure);
                                        data.put("figureId", pd.figureId);
                                        data.put("symb", "minifigure");
                                        new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                                    }
                                    if (pd.x <= minX - 1 && pd.image.getAlpha() != (float) 0.4) {
                                        pd.image.setAlpha((float) 0.4);
                                        pd.image.animate().x((float) (pd.image.getX() + size * 0.52)).y((float) (pd.image.getY() + size * 0.28)).setDuration(200).start();
                                    }
                                    if (pd.x <= minX - 4) {
                                        clPuzzle.removeView(pd.image);
                                        iterator.remove();
                                        pd.image.setImageDrawable(null);
                                    }
                                }
                                clPuzzle.removeView(reflect1);
                                clPuzzle.removeView(reflect2);
                                clPuzzle.removeView(reflect3);
                                changeReflects(minX, yToFind, zToFind);
                                depth = 0;
                                for (PuzzleDixe pd : alDixes) {
                                    if (minX < pd.x || (minX == pd.x && zToFind > pd.z) || (minX == pd.x && zToFind == pd.z && yToFind > pd.y)) {
                                        depth++;
                                    }
                                }
                                depth++;
                                int reflectIndex = Math.min(depth, clPuzzle.getChildCount());
                                clPuzzle.addView(reflect1, reflectIndex);
                                clPuzzle.addView(reflect2, reflectIndex);
                                clPuzzle.addView(reflect3, reflectIndex);

                                if (goods == 3) {
                                    goods = 0;
                                    if (bonusEffects.size() < maxBonus) {
                                        boolean doBonus = false;
                                        int bonusType = 0;
                                        while (doBonus == false) {
                                            int bonusId = rand.nextInt(101);
                                            if (bonusId >= bonusTypeElite) {
                                                bonusType = (300 + rand.nextInt(6));
                                            } else if (bonusId >= bonusTypeRare) {
                                                bonusType = (200 + rand.nextInt(5));
                                            } else {
                                                bonusType = (100 + rand.nextInt(5));
                                            }
                                            if (((bonusType == 100) || (bonusType == 101) || (bonusType == 102) || (bonusType == 103) || (bonusType == 200) || (bonusType == 300) || (bonusType == 301) || (bonusType == 400) || (bonusType == 505)) && (bonusEffects.indexOf(bonusType) == -1)) {
                                                doBonus = true;
                                            }
                                        }
                                        if (bonusType == 104) {
                                            bonus104 = new Date();
                                        }
                                        if (bonusType == 201) {
                                            bonus201 = new Date();
                                        }
                                        if (bonusType == 202) {
                                            bonus202 = new Date();
                                        }
                                        if (bonusType == 203) {
                                            bonus203 = new Date();
                                        }
                                        if (bonusType == 204) {
                                            bonus204 = new Date();
                                        }
                                        if (bonusType == 302) {
                                            bonus302 = new Date();
                                        }
                                        if (bonusType == 303) {
                                            bonus303 = new Date();
                                        }
                                        if (bonusType == 304) {
                                            bonus304 = new Date();
                                        }
                                        if (bonusType == 305) {
                                            bonus305 = new Date();
                                        }
                                        bonusEffects.add(bonusType);
                                        if (bonus1 == -1) {
                                            setBonus(bonusType, ivBonus1, cdtView1, minX, "bonus1");
                                        } else if (bonus2 == -1) {
                                            setBonus(bonusType, ivBonus2, cdtView2, minX, "bonus2");
                                        } else if (bonus3 == -1) {
                                            setBonus(bonusType, ivBonus3, cdtView3, minX, "bonus3");
                                        } else {
                                            Log.d("GamePuzzleActivity", "cant find bonus place !!!!");
                                        }
                                    }
                                }

                            } else if (json.getString("found").equals("bonus103")) {
                                if (bonus1 == 103) {
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivBonus1.setVisibility(View.INVISIBLE);
                                            ivBonus1.setScaleX((float) (1));
                                            ivBonus1.setScaleY((float) (1));
                                        }
                                    };
                                    ivBonus1.animate().scaleX((float) (0.00001)).scaleY((float) (0.00001)).setDuration(3000).withEndAction(endAction).start();
                                    bonus1 = -1;
                                } else if (bonus2 == 103) {
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivBonus2.setVisibility(View.INVISIBLE);
                                            ivBonus2.setScaleX((float) (1));
                                            ivBonus2.setScaleY((float) (1));
                                        }
                                    };
                                    ivBonus2.animate().scaleX((float) (0.00001)).scaleY((float) (0.00001)).setDuration(3000).withEndAction(endAction).start();
                                    bonus2 = -1;
                                } else if (bonus3 == 103) {
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivBonus3.setVisibility(View.INVISIBLE);
                                            ivBonus3.setScaleX((float) (1));
                                            ivBonus3.setScaleY((float) (1));
                                        }
                                    };
                                    ivBonus3.animate().scaleX((float) (0.00001)).scaleY((float) (0.00001)).setDuration(3000).withEndAction(endAction).start();
                                    bonus3 = -1;
                                }

                            } else if (json.getString("found").equals("bonus305")) {

                            } else {
                                MediaPlayer player = new MediaPlayer();
                                player.setAudioStreamType(AudioManager.STREAM_RING);
                                // raw sound resource id
                                player.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
                                player.prepareAsync();
                                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    public void onPrepared(MediaPlayer player) {
                                        player.start();
                                    }
                                });
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });
                                ivGood1.setVisibility(View.INVISIBLE);
                                ivGood2.setVisibility(View.INVISIBLE);
                                ivGood3.setVisibility(View.INVISIBLE);
                                ivBad1.setVisibility(View.VISIBLE);
                                ivBad1.clearAnimation();
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        ivBad1.animate().scaleX((float) (0.00001)).scaleY((float) (0.00001)).setDuration(10000).start();
                                    }
                                };
                                ivBad1.animate().scaleX((float) (1)).scaleY((float) (1)).setDuration(1).withEndAction(myRunnable).start();

                            }


                        }
                        DataHolder.working = false;
                        pbGlobal.setVisibility(View.INVISIBLE);

                    }
                    // Counter refresh for every non-null result, including working, since it only
                    // reads the current list.
                    int visible = 0;
                    for (PuzzleDixe pd2 : alDixes) {
                        if (pd2.depth != 0) {
                            visible++;
                        }
                    }
                    tvNumberDixes.setText(String.valueOf(visible));
                    if(visible >= jDixes.length()-1 || visible >=29) {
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
                }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
