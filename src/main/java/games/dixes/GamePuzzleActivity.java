/*
 * Runs one puzzle round on screen. A background task fetches the puzzle layout and the dice
 * catalog and loads cached figure and effect bitmaps; only then is the board built, with each die
 * an ImageView in clPuzzle whose faces are painted onto a copied cube bitmap. Guesses come from
 * tapped answer tiles (ResponseCallTask) or NFC tag ids (NdefReaderTask). Both call
 * /puzzle-response and apply the reply by shrinking, fading, sliding or redrawing dice, and by
 * filling one of three bonus slots through setBonus. A started service feeds local broadcasts to
 * the receiver built in onCreate, which adds falling dice, applies opponent effects and ends the
 * game. Insertion indexes into clPuzzle are counts of dice in alDixes that must draw underneath,
 * and DataHolder.working serves as a busy flag around the guess and bonus calls.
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

/**
 * Puzzle game screen. It renders dixes in clPuzzle, pans and pinches the view, and applies game
 * status broadcasts: dixes added, bonus effects started and ended, and win, loss or timeout.
 *
 * Puzzle screen: animates each dixe falling into its slot, shows the good/bad feedback icons with
 * a sound, and reads NFC tags while in the foreground.
 *
 * This is the puzzle screen. It lays out three groups of 30 answer views (0..29, 30..59, 60..89)
 * around the board. Slot 0 of each group is a switch button, and slots 1..29 hold symbols or
 * figures.
 */
public class GamePuzzleActivity extends ParentActivity {
	float mScaleFactor = 1.0f;

	//Table size and position
	private int iBorderWidth, iBorderHeight;
	/**
	 * Board unit in pixels, set to 13% of the root container width when the puzzle loads. Every
	 * die, reflection and blink position is a multiple of it, so anything placed before that
	 * moment is computed with 0 and lands at the origin.
	 */
	private int size = 0;

	/**
	 * Last raw touch point used for panning. Each ACTION_MOVE scrolls by the distance from this
	 * point and then stores the new point, so the board follows the finger in small steps.
	 */
	private float currentX, currentY;

	private TextView tvNumberDixes,tvMenu;
	private TextView tvNumber;
	private TextView tvAlert;
	private AppCompatTextView tvEnd;
	//puzzle zoomable
	ZoomableConstraintLayout clPuzzle;
	//root display layout
	ConstraintLayout rootContainer;

	/**
	 * Registered with LocalBroadcastManager only after the options request succeeds in
	 * NetworkCallTask. It is unregistered on win, on lost, when bonus 101 reports a win, and in
	 * onDestroy.
	 */
	BroadcastReceiver receiver;

	private Chronometer simpleChronometer;

	/**
	 * True from the moment a second finger touches until ACTION_UP, so a pinch does not also pan
	 * the board.
	 */
	private Boolean scaling = false;
	/**
	 * Both come from the launching intent. gameKey goes into every server query and into the
	 * service intent; gameId is handed back to the setup screen when Back is pressed.
	 */
	private String gameKey, gameId;

	//Figures list
	private JSONArray jDixes = null;
	/**
	 * Puzzle entries, one per placed die, each with x, y, z, a catalog id and face indices first,
	 * second and up; loading adds maxFront and maxUp to each entry. jDixes is the catalog,
	 * searched by id to get symbols and figure data.
	 */
	private JSONArray jPuzzle = null;


	/**
	 * Static fields are shared by every instance of this activity and outlive a recreated activity
	 * for as long as the process runs.
	 *
	 * Static, so the value is shared by every instance of this activity and survives it.
	 */
	public static Boolean bMusic = false;

	private Boolean reflectsStarted = false;
	/**
	 * One entry per die shown in clPuzzle. Removing a die takes it out of both this list and the
	 * layout, and the list is counted to find the draw index for new views.
	 */
	private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();

	//Table of symbol drawables
	public static int[] iSymboles = null, iSymbolesFirst=null, iSymbolesFront=null, iSymbolesUp=null;

	/**
	 * Each slot holds the effect id shown in the matching ivBonus view, or -1 once otherbonus500
	 * clears it.
	 *
	 * Bonus slots hold -1 when free, otherwise the effect code given to setBonus.
	 */
	private int bonus1 = -1, bonus2 = -1, bonus3 = -1;

	private AlertDialog alertSymboles = null;

	private AlertDialog alertFigures = null;

	private ImageView ivSymb1 = null, ivSymb2 = null, ivSymb3 = null, ivSymb4 = null, ivSymb5 = null,ivSymb6 = null, ivSymb7 = null, ivSymb8 = null, ivSymb9 = null;
	/**
	 * Edge overlays around the screen. They show the alert_ko images once the number of placed
	 * dice reaches the limit tested after each update, and a transparent image otherwise.
	 */
	private ImageView ivAlertUp = null, ivAlertBottom = null, ivAlertLeft = null, ivAlertRight = null;

	//reflets
	private ImageView reflect = null, reflect1 = null, reflect2 = null, reflect3 = null;

	/**
	 * Created while the die at (1,1,1) is placed during loading and added to rootContainer.
	 * ImageCallTask fills it with the figure picture of the last found die, and bonus 303 makes it
	 * visible.
	 */
	private ImageView ivMiniFigure = null;

	/**
	 * Decoded once and shared by every reflection view, including the ones recreated in
	 * changeReflects.
	 */
	private Bitmap bReflect;

	/**
	 * blinkAnimation drives the bonus 401 marker ivBlink; blinkAnimation2 drives the four alert
	 * overlays. Keeping them apart lets the marker be cancelled and reset without stopping the
	 * alerts.
	 */
	private Animation blinkAnimation, blinkAnimation2;

	/**
	 * Background music player, created only when the options enable music, and released in
	 * onDestroy.
	 */
	private MediaPlayer mPlayer = null;

	/**
	 * Effect bitmaps keyed by file name from the puzzle_effects directory. Lookups add 15000000 to
	 * the effect code, so effect 202 reads the key "15000202".
	 */
	private HashMap<String, Bitmap> hmEffects = new HashMap<String, Bitmap>();

	//Game variant
	private boolean bonus104 = false;
	/**
	 * Flags that stay true while a bonus effect runs. The dice-adding, feedback and reply code
	 * reads them: bonus202 fades new dice outside (y=1, z=1) to 0.4, bonus600 shrinks new dice to
	 * 0.01, and bonus304 makes new base dice appear without the falling swap.
	 */
	private boolean bonus202 = false;
	private boolean bonus204 = false;
	private boolean bonus302 = false;
	private boolean bonus304 = false;
	private boolean bonus305 = false;
	private boolean bonus401 = false;
	private boolean bonus600 = false;
	private boolean otherbonus504 = false;

	private AudioManager audioManager;
	/**
	 * Source of the random start offsets given to the reflection animation sets.
	 */
	Random rand = new Random();

	//Table of answers views
	private ImageView[] ivResponse = new ImageView[90];

	/**
	 * Base cube images. createDixe copies them into mutable ARGB_8888 bitmaps before painting
	 * faces, so these originals stay unpainted and can be reused for every die.
	 */
	private Bitmap mbCubes,mbCubes2;
	private ImageView ivBad1, ivGood1, ivGood2, ivGood3, ivBonus1, ivBonus2, ivBonus3, ivBlink, ivOtherBonus1, ivOtherBonus2, ivOtherBonus3;

	/**
	 * Shown while a server request is pending and hidden when its reply, or failure, has been
	 * handled.
	 */
	private ProgressBar pbGlobal;

	/**
	 * Paint with alpha 150 of 255, about 59% opacity, used for every face drawn onto a cube.
	 */
	private Paint alphaPaint;

	//Figure id shown by each answer view
	private int[] idResponse = new int[90];

	/**
	 * The three reflection animation sets. They are chained so each one's end starts the next,
	 * looping as1 to as2 to as3 and back to as1.
	 */
	private AnimationSet as1, as2, as3;

	/**
	 * Built once size is known: layoutParams41 is one unit square, layoutParams410 is ten units
	 * square for dice drawn at 0.1 scale, and layoutParams5 is one unit square for the mini
	 * figure.
	 */
	private ConstraintLayout.LayoutParams layoutParams410, layoutParams41,layoutParams5;

	//Figure picture
	private HashMap<String, Bitmap> hmFigures = new HashMap<String, Bitmap>();

	/**
	 * Countdown views paired with bonus slots 1, 2 and 3; setBonus starts the one matching the
	 * slot it fills.
	 */
	private CountDownTimerView cdtView1, cdtView2, cdtView3;

	private NfcAdapter mNfcAdapter;
	/**
	 * Uppercase hex digits used by bytesToHex to turn a tag id into text.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	private final static String MIME_TEXT_PLAIN = "text/plain";
	/**
	 * The loading task started in onCreate, kept so onDestroy can cancel it.
	 */
	private AsyncTask networkCall = null;
	private ImageView ivDisconnected = null;
	private String network_msg = null;

	private ImageView ivMenu;
	/**
	 * Set only when the options request succeeds; stopService is called with it on win, lost and
	 * timeout, and onDestroy checks it for null first.
	 */
	private Intent serviceIntent;

	public GamePuzzleActivity(){
	}

  /**
   * Forwards every pinch step to clPuzzle.scale with the step's factor and focal point.
   */
  private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

      // getScaleFactor is relative to the previous event, so a pinch that widens the fingers by 5%
      // between two events passes about 1.05.
      clPuzzle.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Returning true tells the detector to keep delivering onScale events for this gesture.
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
  }

  /**
   * Wires views, touch handling, animations, the broadcast receiver and NFC, then starts
   * NetworkCallTask. The board, the answer tiles and size only exist once that task finishes, so
   * the receiver is not registered before then.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("GamePuzzleActivity", "onStart");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game_puzzle);
    // The screen stays on for as long as this window is shown during the round.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);


    rootContainer = findViewById(R.id.rootContainer);

    clPuzzle = findViewById(R.id.clPuzzle);

    ivAlertBottom = findViewById(R.id.alert_bottom);
    // Hardware layers on the animated overlays let the alpha animations run without redrawing the
    // views each frame.
    ivAlertBottom.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    ivAlertUp = findViewById(R.id.alert_up);
    ivAlertUp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    ivAlertRight = findViewById(R.id.alert_right);
    ivAlertRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    ivAlertLeft = findViewById(R.id.alert_left);
    ivAlertLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // Alpha goes from 1 to 0 over 1000 ms, repeating forever in reverse, so each overlay pulses on
    // a two-second cycle. One shared instance keeps all four in step.
    blinkAnimation2 = new AlphaAnimation(1, 0);
    blinkAnimation2.setDuration(1000);

    blinkAnimation2.setInterpolator(new LinearInterpolator());
    blinkAnimation2.setRepeatCount(Animation.INFINITE);
    blinkAnimation2.setRepeatMode(Animation.REVERSE);


    ivAlertBottom.setAnimation(blinkAnimation2);
    ivAlertUp.setAnimation(blinkAnimation2);
    ivAlertLeft.setAnimation(blinkAnimation2);
    ivAlertRight.setAnimation(blinkAnimation2);

    // Created once and fed every touch event on the board, so pinches are tracked alongside the
    // pan logic.
    final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new OnPinchListener());

    clPuzzle.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent ev) {
        // The detector sees each event first; the switch below still runs for the same event.
        scaleGestureDetector.onTouchEvent(ev);


        switch (ev.getActionMasked()) {

          // The first finger sets the reference point that the next ACTION_MOVE measures from.
          case MotionEvent.ACTION_DOWN: { // one finger - pan

            currentX = ev.getRawX();
            currentY = ev.getRawY();
          }
          break;


          // A second finger switches panning off until the gesture ends.
          case MotionEvent.ACTION_POINTER_DOWN: {
            scaling = true;
          }
          break;


          // Moves the board by the finger's travel since the last event.
          case MotionEvent.ACTION_MOVE: { // pan


            // scaling is a boxed Boolean, and Boolean.TRUE.equals treats null as not
            // scaling. Panning is suspended from the second finger down until ACTION_UP.
            if (!Boolean.TRUE.equals(scaling)) {
              float x = ev.getRawX();
              float y = ev.getRawY();
              // The delta is previous minus current: moving the finger 30 px to the right gives dx
              // = -30, which is what is passed to clPuzzle.scroll.
              float dx = currentX - x;
              float dy = currentY - y;
              clPuzzle.scroll(dx, dy);

              // Storing the new point makes the next move relative to this one rather than to the
              // touch start.
              currentX = x;
              currentY = y;
            }

          }
          break;

          // ACTION_UP ends the gesture; clearing scaling lets the next one-finger drag pan again.
          case MotionEvent.ACTION_UP: {
            Log.d("Puzzle", "ACTION_UP : pointer : " + ev.getPointerCount());
            currentX = (int) ev.getRawX();
            currentY = (int) ev.getRawY();
            scaling = false;
          }
          break;
        }

        // Consuming the event keeps the MOVE and UP events of this gesture coming to this
        // listener.
        return true;
      }
    });


    pbGlobal = findViewById(R.id.global_progressbar);
    pbGlobal.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    tvNumber = findViewById(R.id.textView_Number);
    tvNumber.setTypeface(font_quicksand);

    tvNumberDixes = findViewById(R.id.textView_NumberDixes);
    // The dixe counter uses the same typeface as tvNumber.
    tvNumberDixes.setTypeface(font_quicksand);

    cdtView1 = findViewById(R.id.timer1);
    cdtView2 = findViewById(R.id.timer2);
    cdtView3 = findViewById(R.id.timer3);

    Bundle bundleExtras = getIntent().getExtras();
    // getString returns null when a key is absent. gameKey feeds every request URL, so a launch
    // without it leads to requests built with the text "null".
    gameKey = bundleExtras.getString("gameKey");
    gameId = bundleExtras.getString("gameId");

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


    // Same timing as blinkAnimation2 but a separate object, so cancelling the bonus 401 marker
    // leaves the alerts pulsing.
    blinkAnimation = new AlphaAnimation(1, 0);
    blinkAnimation.setDuration(1000);

    blinkAnimation.setInterpolator(new LinearInterpolator());
    blinkAnimation.setRepeatCount(Animation.INFINITE);
    blinkAnimation.setRepeatMode(Animation.REVERSE);


    alphaPaint = new Paint();
    // The alpha is set once here; createDixe uses this paint for every face it draws.
    alphaPaint.setAlpha(150);


    // Reflection bitmap decoded once; the three reflection views and those rebuilt later all point
    // to it.
    bReflect = BitmapFactory.decodeResource(getResources(), R.drawable.reflet4);

    mbCubes = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes);
    mbCubes2 = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes2);

    // First reflection views. They get layout params once size is known, and changeReflects
    // replaces them with new instances.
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

    // Clears the shared busy flag so the first guess or bonus request on this screen is not
    // refused as "working".
    DataHolder.working = false;


    simpleChronometer = findViewById(R.id.simpleChronometer);
    simpleChronometer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // Handles the game status broadcasts
    receiver = new BroadcastReceiver() {

      // Handles status broadcasts from the game service. Any status containing "puzzle" first
      // refreshes the opponent bonus icons and then falls through to the exact-match branches, so
      // "addDixe+puzzle" both updates icons and adds dice. Any exception aborts the rest of the
      // broadcast.
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          // Broadcasts without a STATUS extra are ignored.
          String status = intent.getStringExtra("STATUS");


          if (status == null)
            return;

          // Matches any status that contains "puzzle", including the combined forms handled below.
          if (status.contains("puzzle")) {

            String sMSG = intent.getStringExtra("MSG");
            JSONObject msg = new JSONObject(sMSG);
            // A missing other_bonus key throws and skips the rest of this broadcast through the
            // outer catch.
            final JSONArray jOtherBonus = msg.getJSONArray("other_bonus");

            Log.d("GamePuzzleVersus", "jOtherBonus : " + jOtherBonus.length());

            // All three icons are hidden first, so a shorter list clears icons left from a longer
            // one.
            ivOtherBonus1.setVisibility(View.INVISIBLE);
            ivOtherBonus2.setVisibility(View.INVISIBLE);
            ivOtherBonus3.setVisibility(View.INVISIBLE);

            int ind;

            for (ind = 0; ind < jOtherBonus.length(); ind++) {

              // The offset turns an effect code into an hmEffects key: 401 reads "15000401".
              // Entries after the third are ignored.
              int id = jOtherBonus.getInt(ind);
              id = id + 15000000;

              if (ind == 0) {
                Log.d("GamePuzzleVersus", "jOtherBonus 1 : " + id);
                ivOtherBonus1.setImageBitmap(hmEffects.get(String.valueOf(id)));
                ivOtherBonus1.setVisibility(View.VISIBLE);
              } else if (ind == 1) {
                Log.d("GamePuzzleVersus", "jOtherBonus 2 : " + id);
                ivOtherBonus2.setImageBitmap(hmEffects.get(String.valueOf(id)));
                ivOtherBonus2.setVisibility(View.VISIBLE);
              } else if (ind == 2) {
                Log.d("GamePuzzleVersus", "jOtherBonus 3 : " + id);
                ivOtherBonus3.setImageBitmap(hmEffects.get(String.valueOf(id)));
                ivOtherBonus3.setVisibility(View.VISIBLE);
              }
            }
          }

          // Win: the receiver and service are stopped so no further broadcasts arrive, and the
          // music and chronometer stop; the board is left as it is.
          if (status.equals("win")) {

            pbGlobal.setVisibility(View.INVISIBLE);

            // Unregistering inside onReceive is accepted by LocalBroadcastManager; later
            // broadcasts no longer reach this receiver.
            LocalBroadcastManager.getInstance(GamePuzzleActivity.this).unregisterReceiver(receiver);
            stopService(serviceIntent);

            // Music only plays when bMusic is set, and stop is called only while it is playing.
            if (bMusic && mPlayer != null)
              if (mPlayer.isPlaying())
                mPlayer.stop();

            simpleChronometer.stop();

            return;
          } else if (status.equals("lost")) {

            // Lost: shows the menu button, an end message and a sound, hides the board controls,
            // and shows the final time from the message.
            pbGlobal.setVisibility(View.INVISIBLE);

            ivMenu.setVisibility(View.VISIBLE);
            tvMenu.setVisibility(View.VISIBLE);

            String sMSG = intent.getStringExtra("MSG");
            JSONObject msg = new JSONObject(sMSG);

            // Auto-sizing from 1 to 60 dp in 1 dp steps fits the end message to the view.
            tvEnd.setTypeface(font_quicksand);
            tvEnd.setAutoSizeTextTypeUniformWithConfiguration(1, 60, 1, TypedValue.COMPLEX_UNIT_DIP);
            // newRecord is compared as the string "true"; any other value shows the ordinary end
            // message.
            if (msg.getString("newRecord").equals("true"))
              tvEnd.setText(DataHolder.res.getString(R.string.msg_games_newRecord));
            else
              tvEnd.setText(DataHolder.res.getString(R.string.msg_games_gameEnd));

            // Second step of the zoom: once the text is at 4x it shrinks back to 1x over 2
            // seconds.
            Runnable endAction = new Runnable() {
              @Override
              public void run() {
                tvEnd.setVisibility(View.VISIBLE);
                tvEnd.animate().setDuration(2000).scaleX(1).scaleY(1).start();
              }
            };

            // The 1 ms jump to 4x scale chains into endAction, so the message appears large and
            // then settles to normal size.
            tvEnd.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(endAction).start();


            tvEnd.setVisibility(View.VISIBLE);

            // Unregistering and stopping the service here means no dice are added after the end
            // screen is shown.
            LocalBroadcastManager.getInstance(GamePuzzleActivity.this).unregisterReceiver(receiver);
            stopService(serviceIntent);

            if (bMusic && mPlayer != null)
              if (mPlayer.isPlaying())
                mPlayer.stop();


            if (msg.getString("newRecord").equals("true")) {
              // Each end sound gets its own player, which starts once prepared and releases itself
              // on completion.
              final MediaPlayer mPlayerEnd = new MediaPlayer();
              mPlayerEnd.setAudioStreamType(AudioManager.STREAM_RING);
              // The sound file is addressed by a numeric raw resource id in an android.resource
              // URI.
              mPlayerEnd.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558419"));
              mPlayerEnd.prepareAsync();

              mPlayerEnd.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                  mPlayerEnd.start();
                }
              });

              mPlayerEnd.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                  mPlayerEnd.release();
                }
              });
            } else {
              final MediaPlayer mPlayerEnd = new MediaPlayer();
              mPlayerEnd.setAudioStreamType(AudioManager.STREAM_RING);
              mPlayerEnd.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558407"));
              mPlayerEnd.prepareAsync();

              mPlayerEnd.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                  mPlayerEnd.start();
                }
              });

              mPlayerEnd.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                  mPlayerEnd.release();
                }
              });
            }

            // Clearing the alert images hides the edge warnings on the end screen.
            ivAlertBottom.setImageResource(android.R.color.transparent);
            ivAlertUp.setImageResource(android.R.color.transparent);
            ivAlertRight.setImageResource(android.R.color.transparent);
            ivAlertLeft.setImageResource(android.R.color.transparent);
            ivMiniFigure.setVisibility(View.INVISIBLE);

            // Hides all 90 answer tiles built by showResponse; if they were never built, this
            // throws and ends the handler early.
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


            // Minutes and seconds come from a time in seconds: 125 gives "02" and 5, shown as
            // "02:05".
            String m = String.format("%02d", msg.getInt("time") / 60);
            int s = msg.getInt("time") % 60;

            simpleChronometer.stop();
            simpleChronometer.setText(m + ":" + String.format("%02d", s));
            return;
          } else if (status.equals("timeout")) {
            // Timeout: shows the disconnected message and the menu, stops music, service and
            // chronometer, and hides the board controls. The receiver stays registered.
            pbGlobal.setVisibility(View.INVISIBLE);

            if (bMusic && mPlayer != null)
              if (mPlayer.isPlaying())
                mPlayer.stop();

            ivMenu.setVisibility(View.VISIBLE);
            tvMenu.setVisibility(View.VISIBLE);

            // tvAlert is found after the receiver is created; it only exists once onCreate has
            // finished, which is before any broadcast can arrive.
            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_disconnected));
            tvAlert.setTypeface(font_quicksand);
            tvAlert.setVisibility(View.VISIBLE);
            // The service is stopped but the receiver is not unregistered here.
            stopService(serviceIntent);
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
            if (ivOtherBonus1 != null) {
              ivOtherBonus1.setVisibility(View.INVISIBLE);
            }
            if (ivOtherBonus2 != null) {
              ivOtherBonus2.setVisibility(View.INVISIBLE);
            }
            if (ivOtherBonus3 != null) {
              ivOtherBonus3.setVisibility(View.INVISIBLE);
            }
            // The chronometer keeps the time it showed at the timeout.
            simpleChronometer.stop();
          } else if (status.equals("bonus") || status.equals("bonus+puzzle")) {


            // Errors in this branch are logged and the broadcast ends without touching other
            // state.
            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              // Counts the dice that must draw under the target position: those in a higher
              // column, or in the same column with a lower z, or with the same x and z and a lower
              // y. With dice at (3,1,1) and (2,1,1) and a target at (2,2,1), delta is 2.
              int delta = 0;
              for (PuzzleDixe PD : alDixes) {
                if ((msg.getInt("x") < PD.x) ||
                    ((msg.getInt("x") == PD.x) && (msg.getInt("z") > PD.z)) ||
                    ((msg.getInt("x") == PD.x) && (msg.getInt("z") == PD.z) && (msg.getInt("y") > PD.y))) {
                  delta++;
                }
              }


              /**********************************
               * Change de dixe en maitre
               **********************************/
              for (PuzzleDixe PD : alDixes) {
                // The die at the broadcast coordinates is redrawn as a bonus cube, which uses
                // mbCubes2 and is placed one column over.
                if ((msg.getInt("x") == PD.x) && (msg.getInt("y") == PD.y) && (msg.getInt("z") == PD.z)) {

                  // The catalog index i of the matching id is what createDixe reads symbols from.
                  for (int i = 0; i < jDixes.length(); i++) {
                    if (!PD.id.equals(jDixes.getJSONObject(i).getString("id")))
                      continue;

                    ImageView master = createDixe("bonus", PD.first, PD.second, PD.up, i, PD.x, PD.y, PD.z);
                    // The old view is removed before the new one is inserted at the same draw
                    // index, and the list entry keeps its place in alDixes.
                    clPuzzle.removeView(PD.image);
                    PD.image = master;

                    /***********************
                     * Ajout sur la vue
                     ***********************/
                    clPuzzle.addView(PD.image, delta);

                  }
                }
              }


            } catch (Exception e) {
              e.printStackTrace();
              Log.i("GamePuzzleActivity", "problem : " + e.getMessage());
            }


            return;
          } else if (status.equals("otherbonus401start") || status.equals("otherbonus401start+puzzle")) {

            // Counts the dice in columns beyond minX; the marker is inserted just after them so
            // they draw under it.
            int x = 0;
            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              // minX is the column the blinking marker points at; a missing key throws and skips
              // the marker.
              int minx = msg.getInt("minX");

              Log.d("GamePuzzleDiscover", "401 minx : " + minx);
              Log.d("GamePuzzleDiscover", "clPuzzle getX : " + clPuzzle.getX());


              for (PuzzleDixe PD : alDixes) {
                if (minx < PD.x) {
                  x++;
                }
              }


              // With size=100 and minx=0, Y is 663.5 and X is 550.5. Each step of minx moves Y by
              // -28 and X by -52.
              float coefY = size * (float) ((3.1 - 0.28 * minx) + 3.2750000000000004 + 0.26);
              float coefX = size * (float) (6.0 - minx * 0.52 - 0.495);

              // The position follows the formula in the comment above; the marker is a one-unit
              // cube that starts blinking at once.
              ivBlink.setX(coefX);
              ivBlink.setY(coefY);
              ivBlink.startAnimation(blinkAnimation);
              // Index x + 1 puts the marker over the dice of higher columns and under the rest.
              clPuzzle.addView(ivBlink, x + 1);

              // While the flag is set, each found die moves the marker to the new column in the
              // reply handlers.
              bonus401 = true;
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("otherbonus401end") || status.equals("otherbonus401end+puzzle")) {

            try {
              // Moving the marker far off screen hides it even if the removal below does not
              // happen.
              ivBlink.setX(10000);

              // The animation is cleared from the view and cancelled and reset on the object, so a
              // later start begins from the first frame.
              ivBlink.clearAnimation();
              blinkAnimation.cancel();
              blinkAnimation.reset();

              // Removing a view that is not a child does nothing, so a repeated end message does
              // no harm.
              clPuzzle.removeView(ivBlink);

              bonus401 = false;
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("otherbonus500") || status.equals("otherbonus500+puzzle")) {
            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              // Only the first slot holding delEffect is cleared; a second slot with the same code
              // stays.
              int delEffect = msg.getInt("delEffect");

              // Freeing a slot sets it to -1, which the bonus reply code tests when looking for a
              // free place.
              if (bonus1 == delEffect) {
                bonus1 = -1;
                ivBonus1.setVisibility(View.INVISIBLE);
              } else if (bonus2 == delEffect) {
                bonus2 = -1;
                ivBonus2.setVisibility(View.INVISIBLE);
              } else if (bonus3 == delEffect) {
                bonus3 = -1;
                ivBonus3.setVisibility(View.INVISIBLE);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("otherbonus504start") || status.equals("otherbonus504start+puzzle")) {

            try {
              // While otherbonus504 is true, taps on the bonus icons do nothing and keep their
              // listeners.
              otherbonus504 = true;
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("otherbonus504end") || status.equals("otherbonus504end+puzzle")) {

            try {
              otherbonus504 = false;
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("otherbonus600start") || status.equals("otherbonus600start+puzzle")) {

            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              // Dice in columns beyond minX are shrunk to 1/100 scale, nearly invisible; dice
              // added while bonus600 is set are shrunk the same way.
              int minx = msg.getInt("minX");

              for (int i = 0; i < alDixes.size(); i++) {
                if (alDixes.get(i).x > minx) {
                  alDixes.get(i).image.setScaleX((float) 0.01);
                  alDixes.get(i).image.setScaleY((float) 0.01);
                }
              }

              // Read when new dice arrive so they shrink as well.
              bonus600 = true;

            } catch (Exception e) {
              e.printStackTrace();

            }

            return;
          } else if (status.equals("otherbonus600end") || status.equals("otherbonus600end+puzzle")) {

            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              int minx = msg.getInt("minX");

              // Restores 0.1 scale, the scale createDixe gives every die, for the columns shrunk
              // above.
              for (int i = 0; i < alDixes.size(); i++) {
                if (alDixes.get(i).x > minx) {
                  alDixes.get(i).image.setScaleX((float) 0.1);
                  alDixes.get(i).image.setScaleY((float) 0.1);
                }
              }

              bonus600 = false;

            } catch (Exception e) {
              e.printStackTrace();

            }


            return;
          } else if (status.equals("otherbonus602start") || status.equals("otherbonus602start+puzzle")) {

            try {
              // Rebuilds the answer tiles shuffled by a random offset; the end message rebuilds
              // them in order.
              showResponse(true);
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("otherbonus602end") || status.equals("otherbonus602end+puzzle")) {

            try {
              showResponse(false);
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("bonus202end") || status.equals("bonus202end+puzzle")) {
            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              // Restores full opacity on the dice faded by bonus 202 in setBonus: columns from
              // minX on, except the (y=1, z=1) die of each column.
              for (PuzzleDixe PD : alDixes)
                if (PD.x >= msg.getInt("minX") && (PD.y != 1 || PD.z != 1))

                  PD.image.setAlpha((float) 1);
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("bonus302end") || status.equals("bonus302end+puzzle")) {
            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              // Restores full opacity on the column that bonus 302 faded.
              for (PuzzleDixe PD : alDixes)
                if (PD.x == msg.getInt("minX"))
                  PD.image.setAlpha((float) 1);
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("addDixe") || status.equals("addDixe+puzzle")) {

            // Adds the dice listed in the message that are not on the board yet, in position
            // order, each with a sound and a falling animation.
            String sMSG = intent.getStringExtra("MSG");
            Log.d("GamePuzzleActivity", "addDixe : " + sMSG);

            // details collects only dice whose coordinates are not already in alDixes, so a resent
            // message does not duplicate dice.
            JSONArray details = new JSONArray();
            JSONObject msg = new JSONObject(sMSG);


            for (int p = 0; p < msg.getJSONArray("dixes").length(); p++) {

              JSONObject detail = msg.getJSONArray("dixes").getJSONObject(p);
              boolean found = false;

              for (PuzzleDixe PD : alDixes)
                if (PD.x == detail.getInt("x") && PD.y == detail.getInt("y") && PD.z == detail.getInt("z")) {
                  found = true;

                }
              if (!found) {
                details.put(detail);

              }
            }

            // master counts the new base dice (y=1, z=1); the falling code receives master - m for
            // each of them.
            int master = 0;
            for (int p = 0; p < details.length(); p++) {
              JSONObject detail = details.getJSONObject(p);
              if (detail.getInt("y") == 1 && detail.getInt("z") == 1) {
                master++;
              }
            }


            int count = 0;
            JSONObject detail = null;
            // The key packs a position as x*100 + y*10 + z, so (2,1,3) is 213 and (1,4,1) is 141.
            // Keys stay distinct while y and z are in 0..9. Filling from the last entry to the
            // first lets the earliest entry win on a repeated key.
            Hashtable myHashtable = new Hashtable();

            for (int p = details.length() - 1; p >= 0; p--) {
              detail = details.getJSONObject(p);
              myHashtable.put(detail.getInt("x") * 100 + detail.getInt("y") * 10 + detail.getInt("z"), details.getJSONObject(p));
            }

            // Sorting the integer keys orders dice by x, then y, then z, so lower columns are
            // added first.
            List keys = Collections.list(myHashtable.keys());
            Collections.sort(keys);

            int m = 0;

            for (Iterator itr = keys.iterator(); itr.hasNext(); ) {

              // A sound is played for each new die, matched in the catalog or not.
              final MediaPlayer mPlayerEnd = new MediaPlayer();
              mPlayerEnd.setAudioStreamType(AudioManager.STREAM_RING);
              mPlayerEnd.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558411"));
              mPlayerEnd.prepareAsync();

              mPlayerEnd.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                  mPlayerEnd.start();
                }
              });

              mPlayerEnd.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                  mPlayerEnd.release();
                }
              });

              // Keys are boxed Integers, so the cast is exact and the lookup returns the detail
              // stored for that position.
              int positionKey = (Integer) itr.next();
              detail = (JSONObject) myHashtable.get(positionKey);


              String id = detail.getString("id");


              // A die whose id is missing from the catalog is skipped and does not advance count.
              for (int i = 0; i < jDixes.length(); i++) {
                if (!id.equals(jDixes.getJSONObject(i).getString("id")))
                  continue;

                int x = detail.getInt("x");
                int y = detail.getInt("y");
                int z = detail.getInt("z");

                // count orders the matched dice; fall uses it to stagger their start by 500 ms
                // each.
                count++;

                // Same draw-order count as the bonus branch: dice in higher columns, or lower in
                // z, or lower in y at the same x and z.
                int delta = 0;
                for (PuzzleDixe PD : alDixes) {
                  if (x < PD.x ||
                      ((x == PD.x) && (z > PD.z)) ||
                      ((x == PD.x) && (z == PD.z) && (y > PD.y)))
                    delta++;
                }


                ImageView imageNew;
                PuzzleDixe newPD;
                ImageView imageOld;
                PuzzleDixe oldPD;

                // Unless bonus304 is active, a base die (y=1, z=1) gets two views: a "new" image
                // without the first face that falls into place, and a full "normal" image revealed
                // when the fall ends.
                if (!bonus304 && y == 1 && z == 1) {
                  imageNew = createDixe("new", detail.getString("first"), detail.getString("second"), detail.getString("up"), i, x, y, z);
                  imageOld = createDixe("normal", detail.getString("first"), detail.getString("second"), detail.getString("up"), i, x, y, z);

                  imageNew.setVisibility(View.INVISIBLE);
                  imageOld.setVisibility(View.INVISIBLE);

                  // The falling view starts at the layout origin; fall positions it entirely
                  // through its translate animations.
                  imageNew.setX(0);
                  imageNew.setY(0);

                  Log.d("GamePuzzleActivity", "===> depth : " + delta);
                  // This entry wraps the full image with 1 in the ninth argument and stays on the
                  // board.
                  newPD = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), imageOld, detail.getString("first"), detail.getString("second"), detail.getString("up"), x, y, z, 1,
                      jDixes.getJSONObject(i).getString("figure"),
                      jDixes.getJSONObject(i).getString("figure_image"));

                  // This entry wraps the falling image with 0 in the ninth argument; fall removes
                  // entries with depth 0 at this position when the animation ends.
                  oldPD = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), imageNew, detail.getString("first"), detail.getString("second"), detail.getString("up"), x, y, z, 0,
                      jDixes.getJSONObject(i).getString("figure"),
                      jDixes.getJSONObject(i).getString("figure_image"));

                  /**************
                   * Add to layout
                   *********************/
                  clPuzzle.addView(imageNew, delta);
                  // Both views go in at the same index, so the one added second sits below the
                  // other in draw order.
                  clPuzzle.addView(imageOld, delta);

                  // Both entries are added before counting, so the tally below counts only entries
                  // whose depth is non-zero.
                  alDixes.add(newPD);
                  alDixes.add(oldPD);

                  /***********************
                   * Combien de dixés ?
                   ***********************/
                  int numberOfDixes = 0;
                  // The number shown skips temporary entries whose depth is 0.
                  for (PuzzleDixe PD : alDixes)
                    if (PD.depth != 0) {
                      numberOfDixes++;
                    }
                  tvNumberDixes.setText(String.valueOf(numberOfDixes));

                  // Warnings appear once the count reaches one less than the catalog size, or 29.
                  // With 20 catalog dice, 19 placed turns them on.
                  if (numberOfDixes < jDixes.length() - 1 && numberOfDixes < 29) {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                  } else {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                  }

                  Log.d("GamePuzzleActivity", "isAccel : " + imageNew.isHardwareAccelerated());
                  imageNew.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                  // m rises with each base die, so the value passed as master - m falls from
                  // master toward 1.
                  fall(newPD, oldPD, master - m, count);
                  m++;
                } else {


                  // Dice other than base dice, and every die while bonus304 is set, get one
                  // "normal" view that falls itself.
                  imageOld = createDixe("normal", detail.getString("first"), detail.getString("second"), detail.getString("up"), i, x, y, z);
                  imageOld.setVisibility(View.INVISIBLE);

                  // The view starts at the origin; fall moves it by translation.
                  imageOld.setX(0);
                  imageOld.setY(0);

                  /**************
                   * Add to layout
                   *********************/
                  clPuzzle.addView(imageOld, delta);

                  // The ninth argument is 1, so this die is counted at once.
                  newPD = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), imageOld, detail.getString("first"), detail.getString("second"), detail.getString("up"),
                      x, y, z, 1, jDixes.getJSONObject(i).getString("figure"), jDixes.getJSONObject(i).getString("figure_image"));

                  alDixes.add(newPD);

                  /***********************
                   * Combien de dixés ?
                   ***********************/
                  int numberOfDixes = 0;
                  for (PuzzleDixe PD : alDixes)
                    if (PD.depth != 0) {
                      numberOfDixes++;
                    }
                  tvNumberDixes.setText(String.valueOf(numberOfDixes));

                  if (numberOfDixes < jDixes.length() - 1 && numberOfDixes < 29) {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                  } else {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                  }

                  imageOld.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                  // With no temporary view, fall animates this image and reveals nothing at the
                  // end.
                  fall(newPD, null, delta, count);
                }

                // Active bonus 202 fades new dice outside (y=1, z=1) to 0.4.
                if (bonus202 && (y != 1 || z != 1)) {
                  newPD.image.setAlpha((float) 0.4);
                }
                // Active bonus 600 shrinks new dice to 1/100 scale, matching those already shrunk.
                if (bonus600) {
                  newPD.image.setScaleX(0.01f);
                  newPD.image.setScaleY(0.01f);
                }
              }

            }
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    // The adapter is null on devices without NFC; onResume and onPause check for that.
    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    // A tag that launched this activity is read straight away.
    handleIntent(getIntent());

    DataHolder.puzzleShowDixes = false;

    tvEnd = findViewById(R.id.textView_end);
    tvAlert = findViewById(R.id.textView_alert);

    tvMenu = findViewById(R.id.button_menuTxt);
    tvMenu.setTypeface(font_grunge);
    tvMenu.setTextColor(Color.parseColor("#ffffff"));
    ivMenu = findViewById(R.id.button_menu);
    // The menu button, made visible on lost and timeout, opens the setup screen.
    ivMenu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ivMenu.setImageResource(R.drawable.bouton_vert_clicked);

        Intent gameActivity = new Intent(GamePuzzleActivity.this, GameInitPuzzleActivity.class);
        // A fixed gameId is passed here, while Back passes the gameId this screen received.
        gameActivity.putExtra("gameId", "4000006");
        startActivity(gameActivity);
      }
    });

    // Indexed by symbol number minus 1: symbols 1 to 9 use slots 0 to 8, and slot 9 holds
    // symbole_personnage.
    iSymboles = new int[]{
        R.drawable.symb1_transparency,
        R.drawable.symb2_transparency,
        R.drawable.symb3_transparency,
        R.drawable.symb4_transparency,
        R.drawable.symb5_transparency,
        R.drawable.symb6_transparency,
        R.drawable.symb7_transparency,
        R.drawable.symb8_transparency,
        R.drawable.symb9_transparency,
        R.drawable.symbole_personnage
    };


    // Same order, with images pre-shaped for the first face of a cube.
    iSymbolesFirst = new int[]{
        R.drawable.symb1_transparency_first,
        R.drawable.symb2_transparency_first,
        R.drawable.symb3_transparency_first,
        R.drawable.symb4_transparency_first,
        R.drawable.symb5_transparency_first,
        R.drawable.symb6_transparency_first,
        R.drawable.symb7_transparency_first,
        R.drawable.symb8_transparency_first,
        R.drawable.symb9_transparency_first,
        R.drawable.symbole_personnage
    };

    // Same order, pre-shaped for the front face.
    iSymbolesFront = new int[]{
        R.drawable.symb1_transparency_front,
        R.drawable.symb2_transparency_front,
        R.drawable.symb3_transparency_front,
        R.drawable.symb4_transparency_front,
        R.drawable.symb5_transparency_front,
        R.drawable.symb6_transparency_front,
        R.drawable.symb7_transparency_front,
        R.drawable.symb8_transparency_front,
        R.drawable.symb9_transparency_front,
        R.drawable.symbole_personnage
    };

    // Same order, pre-shaped for the top face.
    iSymbolesUp = new int[]{
        R.drawable.symb1_transparency_up,
        R.drawable.symb2_transparency_up,
        R.drawable.symb3_transparency_up,
        R.drawable.symb4_transparency_up,
        R.drawable.symb5_transparency_up,
        R.drawable.symb6_transparency_up,
        R.drawable.symb7_transparency_up,
        R.drawable.symb8_transparency_up,
        R.drawable.symb9_transparency_up,
        R.drawable.symbole_personnage
    };


    ImageView background = findViewById(R.id.image_background);
    getBackground("page", "7000023", background, "");
    getOptions(background);

    // With a connection flag but no account, a reconnect is tried before loading.
    if (DataHolder.connected && DataHolder.account == null) {
      try {
        reconnect();
      } catch (Exception e) {
        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
        // The exception message picks the text: "network" and "google" get their own messages,
        // anything else the generic one.
        if ("network".equals(e.getMessage()))
          network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
        if ("google".equals(e.getMessage()))
          network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
        // Confirming the dialog calls goHistory.
        new android.app.AlertDialog.Builder(this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg).
            setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                goHistory(GamePuzzleActivity.this);
              }
            }).setIcon(android.R.drawable.ic_dialog_info).show();
      }
    }

    // The thread-pool executor lets loading run alongside other AsyncTasks instead of waiting in
    // the serial queue.
    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

    /**
     * Back opens the setup screen with this game's id. super is not called, so this activity is
     * not finished here.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent = new Intent(GamePuzzleActivity.this, GameInitPuzzleActivity.class);
        myIntent.putExtra("gameId", gameId);
        GamePuzzleActivity.this.startActivity(myIntent);
    }

    /**
     * Animates one die into its slot. With j the stagger index, y the die's height and a random
     * 0..199 ms, the delay is D = j*500 + y*200 + random. The die grows from nothing during D,
     * drops 2.7 units with a bounce, then squashes, stretches and settles until about D + 1550 ms.
     * When dixeTemp is given, it is animated, and the entry it belongs to is removed at the end.
     */
    private void fall(PuzzleDixe puzzleDixe, PuzzleDixe dixeTemp, int i, int j) {
            ImageView iv;
        if (dixeTemp == null)
        iv = puzzleDixe.image;
        else
            iv = dixeTemp.image;
        // For size 100 and x = y = z = 1, gapX is 100*(1.5 - 0.52 - 0.495) = 48.5 and gapY is
        // 100*(-4.1 - 0.28 + 3.275 + 0.26) = -84.5.
        float gapX = size * (float) (1.5 - (puzzleDixe.x * 0.52) -(puzzleDixe.z * 0.495));
        // gapY is 2.7 units above the Y that createDixe sets, so the drop of 2.7 units ends
        // exactly on the die's board position.
        float gapY = size * (float) ((-4.1) - (puzzleDixe.x * 0.28) +((6 - puzzleDixe.y) * 0.655) + (puzzleDixe.z * 0.26));
        // true makes every child share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
            // At the end of the fall the temporary view disappears and the permanent one shows, so
            // the die looks complete after landing.
            if(dixeTemp!=null) {
                Log.d("GamePuzzleActivity", "depth max : "+clPuzzle.getChildCount());
                Runnable doWhenDone = new Runnable() {
                    @Override
                    public void run() {
                        clPuzzle.removeView(dixeTemp.image);
                        // The iterator is used so entries can be removed while walking the list;
                        // only the depth-0 entry at this position goes.
                        Iterator<PuzzleDixe> it = alDixes.iterator();
                        while (it.hasNext()) {
                            PuzzleDixe currentDixe = it.next();
                            if (currentDixe.x == puzzleDixe.x && currentDixe.y == puzzleDixe.y && currentDixe.z == puzzleDixe.z && currentDixe.depth==0)
                                it.remove();
                        }
                    }
                };
                // A 1 ms fade to transparent runs first, and removal happens in its end action.
                dixeTemp.image.animate().alpha(0.f).setDuration(1).withEndAction(doWhenDone).start();
                // The full image, added invisible, becomes visible in the same frame as the swap.
                puzzleDixe.image.setVisibility(View.VISIBLE);
            }
            }
        });


        // The view has to be visible for its animation to be drawn.
        iv.setVisibility(View.VISIBLE);


        AlphaAnimation animation1;
        // A 1 ms fade-in lifts the view from transparent at once.
        animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(1);
        animationSet.addAnimation(animation1);

        // Scaling from 0 over D keeps the die invisible while it waits its turn.
        ScaleAnimation scaleAnimation0 = new ScaleAnimation(
                0, 1.0f, 0, 1.0f, // Start X, end X, start Y, end Y
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of X scaling, Y scaling
        Random rand = new Random();
        int randomInt = rand.nextInt(200);
        int stackTime = 500;
        int dixeTime = 200;
        // Example: j = 2, y = 3 and a random 50 give a duration of 1000 + 600 + 50 = 1650 ms.
        scaleAnimation0.setDuration(j*stackTime+puzzleDixe.y*dixeTime+randomInt);
        animationSet.addAnimation(scaleAnimation0);

        // The drop runs over 500 ms starting at D, from gapY to gapY + 2.7 units.
        TranslateAnimation animation3 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, gapX,TranslateAnimation.ABSOLUTE, gapX,
                TranslateAnimation.ABSOLUTE, gapY, TranslateAnimation.ABSOLUTE, gapY + size*2.7f);
        animation3.setInterpolator(new BounceInterpolator());
        animation3.setDuration(500);
        animation3.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt);
        animationSet.addAnimation(animation3);

        // A small extra drop of 0.1 unit starts at D + 500, when the main drop ends.
        TranslateAnimation animation31 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, size*0.1f);
        animation31.setInterpolator(new BounceInterpolator());
        animation31.setDuration(250);
        animation31.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+500);
        animationSet.addAnimation(animation31);


        // At D + 300, the height squashes to 80% over 350 ms around a point 7.7 units below gapY.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 1.0f, 1.0f, 0.80f, // Start X, end X, start Y, end Y
                Animation.ABSOLUTE, gapX, Animation.ABSOLUTE, gapY + size*7.7f); // Pivot point of X scaling, Y scaling
        scaleAnimation.setDuration(350);
        scaleAnimation.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+300);
        animationSet.addAnimation(scaleAnimation);

        // At D + 750 the height stretches to 130% over 400 ms while the die rises 0.62 unit.
        ScaleAnimation scaleAnimation1 = new ScaleAnimation(
                1.0f, 1.0f, 1.0f, 1.3f, // Start X, end X, start Y, end Y
                Animation.ABSOLUTE, gapX, Animation.ABSOLUTE, gapY + size*7.2f); // Pivot point of X scaling, Y scaling
        scaleAnimation1.setDuration(400);
        scaleAnimation1.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+750);
        animationSet.addAnimation(scaleAnimation1);

        // The rise runs alongside the stretch, which gives a rebound.
        TranslateAnimation animation41 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -size*0.62f);
        animation41.setInterpolator(new BounceInterpolator());
        animation41.setDuration(400);
        animation41.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+750);
        animationSet.addAnimation(animation41);


        // At D + 1150 the height settles to 96% while the die drops 0.35 unit.
        ScaleAnimation scaleAnimation2 = new ScaleAnimation(
                1.0f, 1.0f, 1.0f, 0.96f, // Start X, end X, start Y, end Y
                Animation.ABSOLUTE, gapX, Animation.ABSOLUTE, gapY + size*7.7f); // Pivot point of X scaling, Y scaling
        scaleAnimation2.setDuration(400);
        scaleAnimation2.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+1150);
        animationSet.addAnimation(scaleAnimation2);


        // This final drop and the 96% scale both end at D + 1550.
        TranslateAnimation animation5 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, size*0.35f);
        animation5.setInterpolator(new BounceInterpolator());
        animation5.setDuration(400);
        animation5.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+1150);
        animationSet.addAnimation(animation5);



        // Fill-after holds the last frame of the animations after the set ends.
        animationSet.setFillAfter(true);
        iv.startAnimation(animationSet);

    }

    @Override
    protected void onStart() {
        Log.d("GamePuzzleActivity", "onStart");
        super.onStart();
    }

    /**
     * Stops the music and releases the symbol views. A stopped MediaPlayer has to be prepared
     * again before it can play, and nothing here restarts it.
     */
    @Override
    protected void onStop()
    {
        // Stop is called only when music was on and a player exists.
        if(bMusic && mPlayer!=null)
            mPlayer.stop();
        // Clearing the bitmap drops this view's reference to it.
        if(ivSymb1!=null)
            ivSymb1.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb2!=null)
            ivSymb2.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb3!=null)
            ivSymb3.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb4!=null)
            ivSymb4.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb5!=null)
            ivSymb5.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb6!=null)
            ivSymb6.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb7!=null)
            ivSymb7.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb8!=null)
            ivSymb8.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb9!=null)
            ivSymb9.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb1!=null)
            ivSymb1.setOnClickListener(null);
        if(ivSymb2!=null)
            ivSymb2.setOnClickListener(null);
        if(ivSymb3!=null)
            ivSymb3.setOnClickListener(null);
        if(ivSymb4!=null)
            ivSymb4.setOnClickListener(null);
        if(ivSymb5!=null)
            ivSymb5.setOnClickListener(null);
        if(ivSymb6!=null)
            ivSymb6.setOnClickListener(null);
        if(ivSymb7!=null)
            ivSymb7.setOnClickListener(null);
        if(ivSymb8!=null)
            ivSymb8.setOnClickListener(null);
        if(ivSymb9!=null)
            ivSymb9.setOnClickListener(null);
        // Setting the fields to null lets the views be collected once nothing else holds them.
        ivSymb1=null;
        ivSymb2=null;
        ivSymb3=null;
        ivSymb4=null;
        ivSymb5=null;
        ivSymb6=null;
        ivSymb7=null;
        ivSymb8=null;
        ivSymb9=null;
        Log.d("GamePuzzleActivity", "onStop");
        super.onStop();
    }

    /**
     * Stops and releases music, clears the board, recycles the dice bitmaps, unregisters the
     * receiver, stops the service and cancels loading.
     */
    @Override
    protected void onDestroy(){
        if(bMusic && mPlayer!=null)
            mPlayer.stop();
        // Release frees the player's native resources; the field is nulled so it is not used
        // again.
        if(mPlayer!=null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Views leave the layout before their bitmaps are recycled, so no view draws a recycled
        // bitmap.
        clPuzzle.removeAllViews();
        // Each die's bitmap is the mutable copy made in createDixe, owned by that die alone.
        Iterator<PuzzleDixe> it = alDixes.iterator();
        while (it.hasNext()) {
            PuzzleDixe currentDixe = it.next();
            if(currentDixe.image.getDrawable()!=null)
                ((BitmapDrawable)(currentDixe.image).getDrawable()).getBitmap().recycle();
        }
        // LocalBroadcastManager ignores unregistering a receiver it no longer holds.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if(serviceIntent!=null)
            stopService(serviceIntent);
        // The load started in onCreate runs on while the screen is stopped, so Home and back still
        // shows the board. cancel(true) may interrupt the task's background thread.
        if(networkCall!=null)
            networkCall.cancel(true);
        super.onDestroy();
    }

    /**
     * Reconnects when needed and turns on NFC foreground dispatch while the screen is in front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The connection flag with no account means a reconnect is needed; a failure shows a
        // dialog that leads to goHistory.
        if(DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            }
            catch(Exception e){
                  network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res
                            .getString(R.string.msg_error_networkKO);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res
                            .getString(R.string.msg_error_googleKO);
                new android.app.AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(network_msg)
                        .setPositiveButton(
                                DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        ParentActivity.goHistory(GamePuzzleActivity.this);
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
            }
        }
        // Android requires foreground dispatch to be enabled only while resumed; onPause disables
        // it.
        try {
            if(mNfcAdapter!=null)
                setupForegroundDispatch(this, mNfcAdapter);
        }
        catch(Exception e)
        {/*not supporting NFC*/}
    }

    /**
     * Dispatch is turned off before the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        try {
            if(mNfcAdapter!=null)
                stopForegroundDispatch(this, mNfcAdapter);
        }
        catch(Exception e)
        {/*not supporting NFC*/}
        super.onPause();
    }

    /**
     * With the SINGLE_TOP pending intent from setupForegroundDispatch, tag scans arrive here
     * instead of starting a new activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

        /**
         * Starts an NdefReaderTask for a scanned tag. TAG_DISCOVERED is read at once,
         * NDEF_DISCOVERED only with a text/plain type, and TECH_DISCOVERED only when the tag lists
         * Ndef.
         */
        private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // TAG_DISCOVERED is the action the foreground filter below matches.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                (new NdefReaderTask(GamePuzzleActivity.this)).execute(tag);
            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                String type = intent.getType();
                if (MIME_TEXT_PLAIN.equals(type)) {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    (new NdefReaderTask(GamePuzzleActivity.this)).execute(tag);
                } else {
                    Log.d("DeckActivity", "Wrong mime type: " + type);
                }
            } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // The tech list holds class names, so the Ndef class name is compared as a string.
                String[] techList = tag.getTechList();
                String searchedTech = Ndef.class.getName();
                for (String aTechList : techList) {
                    if (searchedTech.equals(aTechList)) {
                        (new NdefReaderTask(GamePuzzleActivity.this)).execute(tag);
                        break;
                    }
                }
            }
        }

        /**
         * Routes TAG_DISCOVERED intents to this activity while it is in front. The filter has one
         * action and the default category, and the empty tech list adds no tech matches.
         */
        public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
            final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
            // SINGLE_TOP delivers the tag to the running instance through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 and flags 0.
            final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

            final IntentFilter[] filters = new IntentFilter[1];
            final String[][] techList = new String[][]{};

            // The filter holds one action and the default category.
            filters[0] = new IntentFilter();
            filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            filters[0].addCategory(Intent.CATEGORY_DEFAULT);


            // Must be called from the main thread while the activity is resumed, as onResume does.
            adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        }

        /**
         * Must be called before the activity leaves the foreground, as onPause does.
         */
        public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
            adapter.disableForegroundDispatch(activity);
        }

    /**
     * Shows the good-answer icons for 1, 2 or 3 and above, plays a sound, and hides the bad icon.
     * Each icon pops to full size in 1 ms and then shrinks over 10 s. For 1 or 2 the shrink is
     * skipped while bonus204 or bonus305 is set. Values of 0 or below change nothing, and errors
     * are ignored.
     */
    private void setGoods(int nb) {
        try {
            // For one good answer the first icon shows and the other two hide.
            if (nb == 1) {
                MediaPlayer player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setDataSource(GamePuzzleActivity.this, Uri
                        .parse("android.resource://"
                                + this.getPackageName() + "/2131558404"));
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();

                    }
                });
                // The visibility is set before the scale animation starts, so the icon is seen at
                // full size.
                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.INVISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);

                ivBad1.setVisibility(View.INVISIBLE);
                // Clearing a previous view animation keeps it from overlapping the property
                // animation below.
                ivGood1.clearAnimation();
                // The shrink runs in the end action of the 1 ms pop, after the scale is back at 1.
                Runnable doWhenDone = new Runnable() {
                    @Override
                    public void run() {
                        if(!bonus204 && !bonus305)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                // Scale 1 in 1 ms resets an icon still shrinking from an earlier answer.
                ivGood1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone).start();
            } else if (nb == 2) {
                MediaPlayer player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setDataSource(GamePuzzleActivity.this, Uri
                        .parse("android.resource://"
                                + this.getPackageName() + "/2131558404"));
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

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
                Runnable doWhenDone = new Runnable() {
                    @Override
                    public void run() {
                        if(!bonus204 && !bonus305)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone).start();
                ivGood2.clearAnimation();
                Runnable doWhenDone2 = new Runnable() {
                    @Override
                    public void run() {
                        if(!bonus204 && !bonus305)
                            ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood2.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone2).start();
            } else if (nb >= 3) {
                // A different sound marks three or more good answers, and the shrink here runs
                // regardless of the bonus flags.
                MediaPlayer player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setDataSource(GamePuzzleActivity.this, Uri
                        .parse("android.resource://"
                                + this.getPackageName() + "/2131558406"));
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();

                    }
                });
                // All three good icons show for three or more.
                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.VISIBLE);

                ivBad1.setVisibility(View.INVISIBLE);
                ivGood1.clearAnimation();
                Runnable doWhenDone = new Runnable() {
                    @Override
                    public void run() {
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone).start();
                ivGood2.clearAnimation();
                Runnable doWhenDone2 = new Runnable() {
                    @Override
                    public void run() {
                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood2.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone2).start();
                ivGood3.clearAnimation();
                Runnable doWhenDone3 = new Runnable() {
                    @Override
                    public void run() {
                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood3.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone3).start();
            }
        }catch (Exception e){}
    }

    /**
     * Fills one bonus slot with an effect. Codes 104, 201, 202 and 204 take effect at once with a
     * countdown. The codes in the later list wait for a tap, which sends BonusCallTask. The slot
     * field named by sBonus is set to the effect at the end, and the timers or taps free it again
     * with -1.
     */
    private void setBonus(int bonusEffect, ImageView ivBonus, CountDownTimerView cdtView, int minX, final String sBonus) {
        // Alpha and scale are reset because the slot's view may still show the faded or shrunk
        // state of an earlier bonus.
        ivBonus.setAlpha(1f);
        ivBonus.setScaleX(1.0f);
        ivBonus.setScaleY(1.0f);
        // The effect icon key is 15000000 + code, so code 302 reads "15000302".
        ivBonus.setImageBitmap(hmEffects.get(String.valueOf(15000000 + bonusEffect)));
        ivBonus.setVisibility(View.VISIBLE);
        ivBonus.setAdjustViewBounds(true);

        // The hundreds digit picks the entrance: 100s and 400s a 100 ms scale, 200s
        // animateBonusRare, 300s animateBonusElite; other codes get none.
        if (bonusEffect >= 100 && bonusEffect < 200) {
            ivBonus.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
        } else if (bonusEffect >= 200 && bonusEffect < 300) {
            animateBonusRare(ivBonus);
        } else if (bonusEffect >= 300 && bonusEffect < 400) {
            animateBonusElite(ivBonus);
        } else if (bonusEffect >= 400 && bonusEffect < 500) {
            ivBonus.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
        }

        // These four run as soon as they are given, with a countdown in seconds.
        if (bonusEffect == 104 || bonusEffect == 201 || bonusEffect == 202 || bonusEffect == 204) {
            cdtView.setVisibility(View.VISIBLE);
            // Durations: 104 lasts 180 s, 201 lasts 30 s, 202 lasts 60 s and 204 lasts 120 s.
            int s = 0;
            if (bonusEffect == 104) {
                s = 180;
            } else if (bonusEffect == 201) {
                s = 30;
            } else if (bonusEffect == 202) {
                s = 60;
            } else if (bonusEffect == 204) {
                s = 120;
            }
            // The countdown and the icon fade below use the same s, so they end together.
            cdtView.start(s);
            if(bonusEffect==104) {
                try {
                    // Bonus 104 hides the figure tiles of the visible group whose figure is not
                    // used by any die in the catalog.
                    bonus104 = true;
                    // Tile 0 visible means the group 0..29 is shown, whose figures are
                    // 3000001..3000020; tile 30 visible means the group 30..59, with figures
                    // 3000101..3000120.
                    if (ivResponse[0].getVisibility() == View.VISIBLE) {
                        for (int i = 3000001; i <= 3000020; i++) {
                            boolean bFound = false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    bFound = true;
                                }
                            }
                            // The figure is absent from the catalog, so every tile showing it is
                            // hidden.
                            if (!bFound) {
                                for(int k=0;k<idResponse.length;k++) {
                                    if(idResponse[k]==i) {
                                        ivResponse[k].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    } else if (ivResponse[30].getVisibility() == View.VISIBLE) {
                        // Same filter for the second group's figure ids.
                        for (int i = 3000101; i <= 3000120; i++) {
                            boolean bFound = false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    bFound = true;
                                }
                            }
                            if (!bFound) {
                                for(int k=0;k<idResponse.length;k++) {
                                    if(idResponse[k]==i) {
                                        ivResponse[k].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }else if (bonusEffect==202) {
                // Fades the dice in columns from minX on, except each column's (y=1, z=1) die, to
                // 0.4.
                bonus202=true;
                for(PuzzleDixe dixe:alDixes) {
                    if(dixe.x>=minX && !(dixe.y==1&&dixe.z==1)) {
                        dixe.image.setAlpha(0.4f);
                    }
                }
            }else if(bonusEffect==204) {
                // While bonus204 is set, the good icons for one or two answers stay at full size.
                bonus204 = true;
            }
            final int bonusFinal = bonusEffect;
            // Runs when the icon fade ends: it frees the slot, hides the icon and countdown, and
            // undoes the effect.
            Runnable end_of_animation = new Runnable() {
                public void run() {
                    if(sBonus.equals("bonus1")) {
                        bonus1 = -1;
                    }else if(sBonus.equals("bonus2")) {
                        bonus2 = -1;
                    }else if(sBonus.equals("bonus3")) {
                        bonus3 = -1;
                    }
                    // cdtView and ivBonus are read from the enclosing method; Java requires them
                    // to be effectively final.
                    cdtView.setVisibility(View.INVISIBLE);
                    ivBonus.setVisibility(View.INVISIBLE);
                    // Ending 104 shows the 30 views of whichever group is visible again, including
                    // those it hid.
                    if (bonusFinal==104) {
                        bonus104 = false;
                        if(ivResponse[0].getVisibility()==View.VISIBLE) {
                            for (int i = 0; i < 30; i++) {
                                ivResponse[i].setVisibility(View.VISIBLE);
                            }
                        }else if(ivResponse[30].getVisibility()==View.VISIBLE) {
                            for(int i=30;i<60;i++) {
                                ivResponse[i].setVisibility(View.VISIBLE);
                            }
                        }
                    }else if(bonusFinal==202) {
                        // Only the flag is cleared; faded dice regain opacity through the
                        // bonus202end broadcast.
                        bonus202=false;
                    }else if(bonusFinal==204) {
                        // The good icons held by 204 now shrink over 10 seconds.
                        bonus204 = false;
                        int duration = 10000;
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(duration).start();
                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(duration).start();
                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(duration).start();
                    }
                }
            };
            // The fade lasts s seconds, so 202 fades over 60000 ms before the end action runs.
            ivBonus.animate().alpha(0.5f).setDuration(s*1000).withEndAction(end_of_animation).start();
        }

        // These codes are not applied on arrival; tapping the icon triggers them.
        if (bonusEffect == 100 || bonusEffect == 101 || bonusEffect == 102
                || bonusEffect == 200 || bonusEffect == 203
                || bonusEffect == 300 || bonusEffect == 301 || bonusEffect == 302 || bonusEffect == 303 || bonusEffect == 304 || bonusEffect == 305
                || bonusEffect == 400 || bonusEffect == 401 || bonusEffect == 402 || bonusEffect == 403 || bonusEffect == 404
                || bonusEffect == 500 || bonusEffect == 501 || bonusEffect == 502 || bonusEffect == 503 || bonusEffect == 505
                || bonusEffect == 600 || bonusEffect == 601 || bonusEffect == 602) {

            // Tapping sends the effect to the server and updates the slot.
            ivBonus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // While the opponent's 504 effect is active, the tap is ignored and the
                    // listener stays in place for later.
                    if(!otherbonus504) {
                        // Removing the listener makes the icon fire once.
                        ivBonus.setOnClickListener(null);

                        // Codes in this list get a countdown after the tap; the others free the
                        // slot at once and shrink the icon over 3 s.
                        if(bonusEffect==203 || bonusEffect==204 || (bonusEffect>=302&&bonusEffect<=305) || (bonusEffect>=401&&bonusEffect<=404) || (bonusEffect>=501&&bonusEffect<=503) || bonusEffect==600 || bonusEffect==601 || bonusEffect==602 || bonusEffect==603) {
                            int s = 0;
                            // Durations: 304 and 403 last 180 s; 302 lasts 10 s; 503 lasts 120 s;
                            // 601 lasts 300 s; the rest in the list last 60 s.
                            if(bonusEffect==304||bonusEffect==403) {
                                s = 180;
                            }else if(bonusEffect==203||bonusEffect==303||bonusEffect==305||bonusEffect==401||bonusEffect==402||bonusEffect==404||bonusEffect==501||bonusEffect==502||bonusEffect==600||bonusEffect==602||bonusEffect==603) {
                                s = 60;
                            }else if(bonusEffect==302) {
                                s = 10;
                            }else if(bonusEffect==503) {
                                s = 120;
                            }else if(bonusEffect==601) {
                                s = 300;
                            }
                            // The countdown shows the remaining time while the icon fades to half
                            // opacity.
                            ivBonus.setAdjustViewBounds(true);
                            cdtView.setVisibility(View.VISIBLE);
                            cdtView.start(s);
                            Runnable end_of_animation = new Runnable() {
                                public void run() {
                                    if(sBonus.equals("bonus1")) {
                                        bonus1 = -1;
                                    }else if(sBonus.equals("bonus2")) {
                                        bonus2 = -1;
                                    }else if(sBonus.equals("bonus3")) {
                                        bonus3 = -1;
                                    }
                                    cdtView.setVisibility(View.INVISIBLE);
                                    ivBonus.setVisibility(View.INVISIBLE);
                                    if(bonusEffect==303) {
                                        ivMiniFigure.setVisibility(View.INVISIBLE);
                                    }
                                    if(bonusEffect==302) {
                                        bonus302=false;
                                    }
                                    if(bonusEffect==304) {
                                        bonus304=false;
                                    }
                                    if(bonusEffect==305) {
                                        bonus305=false;
                                    }
                                }
                            };
                            // When the fade ends the slot is freed and the 302, 304 or 305 flag
                            // set in the reply handler is cleared.
                            ivBonus.animate().alpha(0.5f).setDuration(s*1000).withEndAction(end_of_animation).start();
                        }else {
                            // Instant effects free their slot immediately, so a new bonus can take
                            // it while the icon is still shrinking.
                            if(sBonus.equals("bonus1")) {
                                bonus1 = -1;
                            }else if(sBonus.equals("bonus2")) {
                                bonus2 = -1;
                            }else if(sBonus.equals("bonus3")) {
                                bonus3 = -1;
                            }
                            // The icon shrinks almost to nothing over 3 s and stays visible at
                            // that scale.
                            ivBonus.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).start();
                        }
                        // BonusCallTask reads the effect code from this table under the key
                        // "bonusEffect".
                        Hashtable<String,Integer> hParam = new Hashtable<>();
                        hParam.put("bonusEffect",bonusEffect);
                        new BonusCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,hParam);
                    }
                }
            });
        }
        // The slot is marked last, after the listeners are attached.
        if(sBonus.equals("bonus1")) {
            bonus1 = bonusEffect;
        }else if(sBonus.equals("bonus2")) {
            bonus2 = bonusEffect;
        }else if(sBonus.equals("bonus3")) {
            bonus3 = bonusEffect;
        }
    }

    /**
     * Maps the four corners listed in src onto the four in dst and returns a new filtered bitmap.
     * The input bitmap is recycled, so callers must not use it afterwards.
     */
    private static Bitmap cornerPin(Bitmap srcBitmap, float[] src, float[] dst) {
        final Matrix matrix = new Matrix();
        // Four point pairs give a full perspective mapping, turning a rectangle into any
        // quadrilateral.
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        // The result is sized to the mapped bounds and filtered for smoother edges.
        final Bitmap retBitmap = Bitmap.createBitmap(
                srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
                matrix, true);
        // The source bitmap is released once the transformed copy is made
        srcBitmap.recycle();

        // The returned bitmap is a new object owned by the caller.
        return retBitmap;
    }

    /**
     * Builds one die view: a 10-unit square scaled to 0.1, placed from its grid position, with
     * faces painted onto a copy of the cube. "new" skips the first face, "bonus" uses the second
     * cube and shifts one column, and "bonus_ok" shifts one column at 0.4 opacity. Errors are
     * logged and the view is returned as it stands.
     */
    private ImageView createDixe(String dixType, String dixFrom, String dixFront, String dixUp, int dixIndex, int x, int y, int z) {
        Bitmap bCubeBonusPush = null;
        ImageView ivDixShadow = new ImageView(this);
        // The view is laid out at 10 units and drawn at 0.1 scale, so the painted faces have ten
        // times the pixels they occupy on screen.
        ivDixShadow.setLayoutParams(layoutParams410);

        // 0.1 is the normal scale of a die; bonus 600 and the reply handlers change or restore it.
        ivDixShadow.setScaleX(0.1F);
        ivDixShadow.setScaleY(0.1F);

        try {
            // "normal" and "new" share the base cube and the grid position.
            if (dixType.equals("normal") || dixType.equals("new")) {
                // The copy is mutable, so the canvas below can paint on it without changing
                // mbCubes.
                bCubeBonusPush = mbCubes.copy(Bitmap.Config.ARGB_8888, true);

                // For size 100 and (x=2, y=1, z=1): X = 100*(1.5 - 1.04 - 0.495) = -3.5 and Y =
                // 100*(-1.4 - 0.56 + 3.275 + 0.26) = 157.5. Each step in x moves 52 px left and 28
                // px up; each step in y moves 65.5 px up; each step in z moves 49.5 px left and 26
                // px down.
                ivDixShadow.setX(size * (float) (1.5 - 0.52 * x - 0.495 * z));
                // The y term uses 6 - y, so y = 6 gives no offset and lower dice sit further down.
                ivDixShadow.setY(size * (float) (-1.4 - 0.28 * x + 0.655 * (6 - y) + 0.26 * z));

            } else if (dixType.equals("bonus")) {
                bCubeBonusPush = mbCubes2.copy(Bitmap.Config.ARGB_8888, true);

                // Using x - 1 places the bonus cube one column over: 52 px right and 28 px down at
                // size 100.
                ivDixShadow.setX(size * (float) (1.5 - 0.52 * (x-1) - 0.495 * z));
                ivDixShadow.setY(size * (float) (-1.4 - 0.28 * (x-1) + 0.655 * (6 - y) + 0.26 * z));
                // The bonus cube is drawn at 0.9 opacity.
                ivDixShadow.setAlpha(0.9F);
                Log.d("GamePuzzleActivity", "bonus X : "+x+"; bonus Y : "+y);

            } else if (dixType.equals("bonus_ok")) {
                bCubeBonusPush = mbCubes.copy(Bitmap.Config.ARGB_8888, true);

                ivDixShadow.setX(size * (float) (1.5 - 0.52 * (x-1) - 0.495 * z));
                ivDixShadow.setY(size * (float) (-1.4 - 0.28 * (x-1) + 0.655 * (6 - y) + 0.26 * z));
                // A guessed bonus die is shown at 0.4 opacity with the base cube.
                ivDixShadow.setAlpha(0.4F);
            }
            // The canvas draws straight onto the copied cube bitmap.
            Canvas canvas = new Canvas(bCubeBonusPush);

            ivDixShadow.setScaleType(ImageView.ScaleType.FIT_XY);

            // Each face is picked by its face index and then drawn either from a pre-shaped
            // drawable or from a scaled and skewed symbol or figure.
            Bitmap bPattern1 = null, bPattern2 = null, bPattern3 = null;

            String symboleFirst, symboleSecond, symboleThird;


            // Face values "0" to "4" select symb1 to symb5 of the catalog entry and "5" selects
            // figure. Any other value leaves the symbol null, parseInt then throws, and the catch
            // below returns the view without a face image.
            symboleFirst = null;
            symboleSecond = null;
            symboleThird = null;

            /*The first face is not drawn on new dice*/
            if (!dixType.equals("new")) {
                /*Set symbole First*/
                if (dixFrom.equals("0"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb1");
                if (dixFrom.equals("1"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb2");
                if (dixFrom.equals("2"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb3");
                if (dixFrom.equals("3"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb4");
                if (dixFrom.equals("4"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb5");
                if (dixFrom.equals("5"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("figure");

                /*Painting symbole First*/
                if (Integer.parseInt(symboleFirst) < 100)
                    bPattern1 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symboleFirst) - 1]);
                else bPattern1 = hmFigures.get(jDixes.getJSONObject(dixIndex).getString("figure"));
                // Symbols below 10 use drawables already shaped for this face, so only a position
                // and scale are applied.
                if (Integer.parseInt(symboleFirst) < 10) {
                    Matrix matrixFrom = new Matrix();
                    matrixFrom.reset();
                    bPattern2 = BitmapFactory.decodeResource(getResources(), iSymbolesFirst[Integer.parseInt(symboleFirst) - 1]);
                    // The translation moves the face to the cube's right side, 1.35 widths across
                    // and one height down, before scaling.
                    matrixFrom.postTranslate(1.35F * bCubeBonusPush.getWidth(), 1.0F * bCubeBonusPush.getHeight());
                    bPattern2 = Bitmap.createBitmap(bPattern2, 0, 0, bPattern2.getWidth(), bPattern2.getHeight(), matrixFrom, true);
                    // postScale follows the translation, so the offset shrinks along with the
                    // image; for a 200 px cube and a 400 px symbol the factor is 0.42*200/400 =
                    // 0.21.
                    matrixFrom.postScale(0.42F * (float) bCubeBonusPush.getWidth() / (float) bPattern2.getWidth(), 0.42F * (float) bCubeBonusPush.getHeight() / (float) bPattern2.getHeight());
                    canvas.drawBitmap(bPattern2, matrixFrom, alphaPaint);

                } else {
                    // Larger values, symbols of 10 and up and figures of 100 and up, are scaled to
                    // 40% of the cube and corner-pinned onto the face.
                    Matrix matrixFront2 = new Matrix();
                    matrixFront2.reset();
                    matrixFront2.postScale(0.4F * (float) bCubeBonusPush.getWidth() / (float) bPattern1.getWidth(), 0.4F * (float) bCubeBonusPush.getHeight() / (float) bPattern1.getHeight());
                    bPattern1 = Bitmap.createBitmap(bPattern1, 0, 0, bPattern1.getWidth(), bPattern1.getHeight(), matrixFront2, true);

                    int imw = bPattern1.getWidth();
                    int imh = bPattern1.getHeight();
                    // The rectangle's corners, in the order top-left, bottom-left, bottom-right,
                    // top-right.
                    float[] dst = new float[] {
                            0.0f, 0.0f,
                            0.0f, imh,
                            imw, imh, imw, 0.0f
                    };
                    // On the right edge, the top corner rises to -0.65 height and the bottom
                    // corner to 0.45 height, so the picture slants upward to the right.
                    float[] src = new float[]{
                            0f, 0f,
                            0f, imh,
                            imw, imh * .45f,
                            imw, imh * -.65f
                    };
                    // The scaled bitmap passed here is recycled inside cornerPin and replaced by
                    // the skewed one.
                    bPattern1 = cornerPin(bPattern1, dst, src);

                    Matrix matrixFront3 = new Matrix();
                    matrixFront3.reset();
                    // The skewed face is drawn from 58% across and 28% down the cube.
                    matrixFront3.postTranslate(0.58F * bCubeBonusPush.getWidth(), 0.28F * bCubeBonusPush.getHeight());

                    canvas.drawBitmap(bPattern1, matrixFront3, alphaPaint);
                }
            }

            /*Set symbole Second*/
            if (dixFront.equals("0"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb1");
            if (dixFront.equals("1"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb2");
            if (dixFront.equals("2"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb3");
            if (dixFront.equals("3"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb4");
            if (dixFront.equals("4"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb5");
            if (dixFront.equals("5"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("figure");

            /*Painting symbole Second*/
            if (Integer.parseInt(symboleSecond) < 100)
                bPattern1 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symboleSecond) - 1]);
            else bPattern1 = hmFigures.get(jDixes.getJSONObject(dixIndex).getString("figure"));
            // The front face follows the same rule: values below 10 use the pre-shaped front
            // drawable.
            if (Integer.parseInt(symboleSecond) < 10) {
                Matrix matrixFront = new Matrix();
                matrixFront.reset();
                bPattern2 = BitmapFactory.decodeResource(getResources(), iSymbolesFront[Integer.parseInt(symboleSecond) - 1]);

                // The front offset of 0.1 width and 0.9 height is baked into the bitmap and then
                // scaled to 44% of the cube.
                matrixFront.postTranslate(0.1F * bCubeBonusPush.getWidth(), 0.9F * bCubeBonusPush.getHeight());
                bPattern2 = Bitmap.createBitmap(bPattern2, 0, 0, bPattern2.getWidth(), bPattern2.getHeight(), matrixFront, true);
                matrixFront.postScale(0.44F * (float) bCubeBonusPush.getWidth() / (float) bPattern2.getWidth(), 0.44F * (float) bCubeBonusPush.getHeight() / (float) bPattern2.getHeight());

                canvas.drawBitmap(bPattern2, matrixFront, alphaPaint);

            } else {
                // Larger values are scaled to 40% and pinned like the first face, with a different
                // skew.
                Matrix matrixFront2 = new Matrix();
                matrixFront2.reset();
                matrixFront2.postScale(0.4F * (float) bCubeBonusPush.getWidth() / (float) bPattern1.getWidth(), 0.4F * (float) bCubeBonusPush.getHeight() / (float) bPattern1.getHeight());
                bPattern1 = Bitmap.createBitmap(bPattern1, 0, 0, bPattern1.getWidth(), bPattern1.getHeight(), matrixFront2, true);

                int imw = bPattern1.getWidth();
                int imh = bPattern1.getHeight();
                float[] dst = new float[] {
                        0.0f, 0.0f,
                        0.0f, imh,
                        imw, imh, imw, 0.0f
                };
                // The left edge stretches to 1.2 heights and the right edge runs from 0.6 to 1.8
                // heights, so the face slopes downward to the right.
                float[] src = new float[]{
                        0f, 0f,
                        0f, imh * 1.2f,
                        imw, imh * 1.8f,
                        imw, imh * 0.6f
                };
                bPattern1 = cornerPin(bPattern1, dst, src);

                Matrix matrixFront3 = new Matrix();
                matrixFront3.reset();
                // The front face is drawn from 5% across and 25% down.
                matrixFront3.postTranslate(0.05F * bCubeBonusPush.getWidth(), 0.25F * bCubeBonusPush.getHeight());
                canvas.drawBitmap(bPattern1, matrixFront3, alphaPaint);
            }

            /*Set symbole Third*/
            if (dixUp.equals("0"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb1");
            if (dixUp.equals("1"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb2");
            if (dixUp.equals("2"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb3");
            if (dixUp.equals("3"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb4");
            if (dixUp.equals("4"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb5");
            if (dixUp.equals("5"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("figure");

            /*Painting symbole Third*/
            if (Integer.parseInt(symboleThird) < 100)
                bPattern3 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symboleThird) - 1]);
            else
                bPattern3 = hmFigures.get(jDixes.getJSONObject(dixIndex).getString("figure"));
            // The top face uses the pre-shaped up drawable for values below 10, offset 0.6 width
            // right and 0.13 height up, and scaled to 48%.
            if (Integer.parseInt(symboleThird) < 10) {
                Matrix matrixFront = new Matrix();
                matrixFront.reset();
                bPattern2 = BitmapFactory.decodeResource(getResources(), iSymbolesUp[Integer.parseInt(symboleThird) - 1]);
                // The negative y offset moves the top face above the bitmap's top edge before
                // scaling.
                matrixFront.postTranslate(bCubeBonusPush.getWidth() * 0.6f, bCubeBonusPush.getHeight() * -0.13f);
                bPattern2 = Bitmap.createBitmap(bPattern2, 0, 0, bPattern2.getWidth(), bPattern2.getHeight(), matrixFront, true);
                matrixFront.postScale(bCubeBonusPush.getWidth() * 0.48F / (float) bPattern2.getWidth(), bCubeBonusPush.getHeight() * 0.48f / (float) bPattern2.getHeight());
                canvas.drawBitmap(bPattern2, matrixFront, alphaPaint);

            } else {
                // Larger values on the top face are stretched to 60% width and 23% height of the
                // cube, with no skew.
                Matrix matrixFront3 = new Matrix();
                matrixFront3.reset();
                matrixFront3.postScale(0.6F * (float) bCubeBonusPush.getWidth() / (float) bPattern3.getWidth(), 0.23F * (float) bCubeBonusPush.getHeight() / (float) bPattern3.getHeight());
                matrixFront3.postTranslate(0.22F * bCubeBonusPush.getWidth(), 0.06F * bCubeBonusPush.getHeight());
                canvas.drawBitmap(bPattern3, matrixFront3, alphaPaint);

            }
            // The painted copy becomes the view's image; onDestroy recycles it through this view.
            ivDixShadow.setImageBitmap(bCubeBonusPush);

            ivDixShadow.setAdjustViewBounds(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any error the view still has its layout params, scale and position, and it is
        // returned.
        return ivDixShadow;
    }

    /**
     * Appends every regular file under the directory to files, descending into subdirectories
     * depth-first.
     */
    public void listf(File directory, List<File> files) {
        File[] fList = directory.listFiles();
        // listFiles returns null when the path is not a readable directory; nothing is added then.
        if (fList != null)
            for (File file : fList) {
                if (file.isFile()) {
                    files.add(file);
                } else if (file.isDirectory()) {
                    // Recursion adds the files of subdirectories in the order listFiles returns
                    // them.
                    listf(new File(file.getAbsolutePath()), files);
                }
            }
    }

    //Display of answers
    public void showResponse(boolean bMixed) {
        //current bonus selected: 1000001 Wakantanka, 1000002 Hortuserbarius, 0 Dix figures
        int iBonus = 0;
        // Rebuilds all 90 answer tiles. It notes which group is visible, removes the old views
        // from rootContainer, and then for each group of 30 places a switch button at index 0 and
        // 29 tiles around the board. Only the remembered group is left visible, so the player's
        // choice survives a rebuild.
        int iIndex;

        //if exist we store previous choose before remove views
        if(ivResponse[0] != null) {
            //if Wakantanka views are visible
            if(ivResponse[0].getVisibility() == View.VISIBLE) {
                // The first call finds no views, and iBonus stays 0, which shows the third group.
                iBonus = 1000001;
            } else {
                //keep in memory current selection for new view
                iBonus = 0;
            }
            //if hortuserbarius is visible
            if(ivResponse[30].getVisibility() == View.VISIBLE) {
                // Checked after the first group, so if both are visible the second wins.
                iBonus = 1000002;
            }
            //remove previous views
            for (iIndex = 0; iIndex < 90; iIndex++) {
                rootContainer.removeView(ivResponse[iIndex]);
            }
        }
        //compute table empty case size
        iBorderWidth = (int) Math.floor(clPuzzle.getWidth() / 8);
        iBorderHeight = (int) Math.floor(clPuzzle.getHeight() / 9);

        //random offset used when answers are mixed
        int iInitViewIndex = new Random().nextInt(30);

        //add two boutons Wakantanka/Hortuserbarius

        iIndex=0;
        // Index 0 of each group is its switch button; tiles fill indexes 1 to 29.
        ivResponse[iIndex] = new ImageView(this);
        if(iBonus == 1000001){
            ivResponse[iIndex].setVisibility(View.VISIBLE);
        }
        else{
            ivResponse[iIndex].setVisibility(View.INVISIBLE);
        }
        // Switch buttons are three quarters of a cell tall and wide.
        int iViewWidth=iBorderHeight*3/4;
        int iViewHeight=iBorderHeight*3/4;
        ConstraintLayout.LayoutParams CLLayoutParams = new ConstraintLayout.LayoutParams(iViewWidth, iViewHeight);
        // Integer math: a 125 px cell gives 125*1/8 = 15 px from the left.
        ivResponse[iIndex].setX(iBorderWidth * 1/8);
        // The top row starts at 10% of the root height, and the button sits 1/8 cell below it.
        ivResponse[iIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*1/8);
        ivResponse[iIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_wakantanka));
        // Tapping the first group's switch hides tiles 0..29 and shows 30..59, then applies the
        // bonus 104 filter to the group now showing.
        ivResponse[iIndex].setOnClickListener(new View.OnClickListener() {
            public void onClick (View p1) {
                try{
                    for (int iViewIndex = 0; iViewIndex < 30; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                    }
                    for (int iViewIndex = 30; iViewIndex < 60; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.VISIBLE);
                    }
                    // The filter hides figures absent from the catalog in the group just shown.
                    if(bonus104){
                        for (int iResponseIndex=3000101;iResponseIndex<=3000120;iResponseIndex++){
                            boolean bFound=false;
                            for(int y=0;y<jDixes.length();y++){
                                if(jDixes.getJSONObject(y).getString("figure").equals(String.valueOf(iResponseIndex))){
                                    bFound=true;
                                }
                            }
                            if(!bFound){
                                for (int iViewIndex = 30; iViewIndex < 60; iViewIndex++) {
                                    if(idResponse[iViewIndex]==iResponseIndex){
                                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        });
        // All three switch buttons share these layout params and the same position, stacked on one
        // spot; only the visible one can be tapped.
        ivResponse[iIndex].setLayoutParams(CLLayoutParams);
        rootContainer.addView(ivResponse[iIndex]);

        iIndex=30;
        ivResponse[iIndex] = new ImageView(this);
        if(iBonus == 1000002){
            ivResponse[iIndex].setVisibility(View.VISIBLE);
        }
        else{
            ivResponse[iIndex].setVisibility(View.INVISIBLE);
        }
        ivResponse[iIndex].setX(iBorderWidth*1/8);
        ivResponse[iIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*1/8);
        ivResponse[iIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_hortuserbarius));
        // The second group's switch hides 30..59 and shows 0..29.
        ivResponse[iIndex].setOnClickListener(new View.OnClickListener() {
            public void onClick (View p1) {
                try{
                    for (int iViewIndex = 30; iViewIndex < 60; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                    }
                    for (int iViewIndex = 0; iViewIndex < 30; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.VISIBLE);
                    }
                    if(bonus104){
                        for (int iResponseIndex=3000001;iResponseIndex<=3000020;iResponseIndex++){
                            boolean bFound=false;
                            for(int y=0;y<jDixes.length();y++){
                                if(jDixes.getJSONObject(y).getString("figure").equals(String.valueOf(iResponseIndex))){
                                    bFound=true;
                                }
                            }
                            if(!bFound){
                                for (int iViewIndex = 0; iViewIndex<30; iViewIndex++) {
                                    if(idResponse[iViewIndex]==iResponseIndex){
                                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        });
        ivResponse[iIndex].setLayoutParams(CLLayoutParams);
        rootContainer.addView(ivResponse[iIndex]);
        //Add boutton Dix figure
        iIndex=60;
        // The third group's switch is visible when neither of the first two was.
        ivResponse[iIndex] = new ImageView(this);
        if(iBonus == 0){
            ivResponse[iIndex].setVisibility(View.VISIBLE);
        }
        else{
            ivResponse[iIndex].setVisibility(View.INVISIBLE);
        }
        ivResponse[iIndex].setX(iBorderWidth * 1/8);
        ivResponse[iIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*1/8);
        ivResponse[iIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_hortuswakan));
        // The third group's switch hides 60..89 and shows 0..29, leaving the third group only
        // reachable by a rebuild with nothing visible.
        ivResponse[iIndex].setOnClickListener(new View.OnClickListener() {
            public void onClick (View p1) {
                try{
                    for (int iViewIndex = 60; iViewIndex < 90; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                    }
                    for (int iViewIndex = 0; iViewIndex < 30; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.VISIBLE);
                    }
                    if(bonus104){
                        for (int iResponseIndex=3000001;iResponseIndex<=3000020;iResponseIndex++){
                            boolean bFound=false;
                            for(int y=0;y<jDixes.length();y++){
                                if(jDixes.getJSONObject(y).getString("figure").equals(String.valueOf(iResponseIndex))){
                                    bFound=true;
                                }
                            }
                            if(!bFound){
                                for (int iViewIndex = 0; iViewIndex<30; iViewIndex++) {
                                    if(idResponse[iViewIndex]==iResponseIndex){
                                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        });
        ivResponse[iIndex].setLayoutParams(CLLayoutParams);
        rootContainer.addView(ivResponse[iIndex]);
        //model x,y and init for Wakantanka for mix selected
        iIndex=0;
        // Tile positions: 1 to 7 run along the top row; 8 to 15 along the bottom row, eight cells
        // down; 16 to 22 down the left column; 23 to 29 down the right column. Tile 18, for
        // example, sits at x 0, three cells below the top row.
        for (int iViewIndex = 1;iViewIndex<30;iViewIndex++) {
            int iViewIndexBonus;
            //If mixed is selected
            if(bMixed) {
                // Example: offset 25 and tile 10 give 35, which wraps to 6. Subtracting 29 keeps
                // the result between 1 and 29.
                iViewIndexBonus = iViewIndex + iInitViewIndex;
                if (iViewIndexBonus>=30) {
                    iViewIndexBonus = iViewIndexBonus - 29;
                }
            } else{
                iViewIndexBonus=iViewIndex;
            }
            //add a view
            ivResponse[iViewIndex] = new ImageView(this);
            //if visibility for existing symbole is true
            if(iBonus==1000001){
                // Only the group noted as visible before the rebuild is shown.
                ivResponse[iViewIndex].setVisibility(View.VISIBLE);
            }
            else{
                ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
            }
            //if extended or short
            if (iViewIndex <15) {
                // Tiles 1 to 14 are 90% of cell height and the rest 90% of cell width, since the
                // side columns use width-sized cells.
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9), (int)(iBorderHeight*0.9));
            } else {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9), (int)(iBorderWidth*0.9));
            }
            //model x,y
            if (iViewIndex <=7) {
                // Top row: x is the tile number times the cell width.
                ivResponse[iViewIndex].setX(iBorderWidth * iViewIndex);
                ivResponse[iViewIndex].setY(rootContainer.getHeight() * 0.1f);
            } else if (iViewIndex <= 15) {
                // Bottom row: tile 8 starts at x 0.
                ivResponse[iViewIndex].setX((iViewIndex-8)*iBorderWidth);
                ivResponse[iViewIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*8);
            } else if (iViewIndex <= 22) {
                // Left column: tile 16 is one row below the top.
                ivResponse[iViewIndex].setX(0);
                ivResponse[iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-15)*iBorderHeight);
            } else {
                // Right column: flush with the right edge of the root container.
                ivResponse[iViewIndex].setX(rootContainer.getWidth() - iBorderWidth);
                ivResponse[iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-22)*iBorderHeight);
            }
            //if main box
            if (iViewIndexBonus % 3 == 0) {
                //null id response
                idResponse[iViewIndex] = 0;
                //If center of the box
                if (iViewIndexBonus == 27) {
                    //Set symbole
                    ivResponse[iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    // Value 27 shows symbol 1 and proposes "1". Other multiples of 3 show symbol
                    // value/3 + 1: 3 proposes 2, 6 proposes 3, and so on up to 24, which proposes
                    // 9.
                    ivResponse[iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View p1) {
                            Hashtable<String, String> hParams = new Hashtable<>();
                            hParams.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else {
                    //if not symbole
                    ivResponse[iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iViewIndexBonus / 3]));
                    // cpt holds the value so the click sends the same proposal the image shows.
                    final int cpt = iViewIndexBonus;
                    ivResponse[iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View p1) {
                            Hashtable<String, String> hParams = new Hashtable<>();
                            hParams.put("proposed", String.valueOf(cpt / 3 + 1));
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                }
            } else {
                // Integer math, so floor does nothing: value 1 gives 3000001, 2 gives 3000002, 4
                // gives 3000003, and 29 gives 3000020, covering the 20 figures of this group.
                int iBaseIndex = (int) (3000000 + 1 + Math.floor(iViewIndexBonus * 2 / 3));
                Log.d("GamePuzzleActivity", "id for cadre " + iViewIndex + " : " + String.valueOf(iBaseIndex));
                ivResponse[iViewIndex].setImageBitmap(hmFigures.get(String.valueOf(iBaseIndex)));
                final int cpt = iViewIndexBonus;
                // idResponse records the figure, so bonus 104 can hide this tile when its figure
                // is absent from the catalog.
                idResponse[iViewIndex] = iBaseIndex;
                ivResponse[iViewIndex].setOnClickListener(new View.OnClickListener() {
                    public void onClick (View p1) {
                        Hashtable<String,String> hParams = new Hashtable<>();
                        // The proposal is recomputed from cpt with the same formula, so it matches
                        // idResponse.
                        hParams.put("proposed",String.valueOf((int)(3000001+Math.floor(cpt*2/3))));
                        new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                    }
                });
            }
            // Each tile gets its own layout params object from the size branch above.
            ivResponse[iViewIndex].setLayoutParams(CLLayoutParams);
            rootContainer.addView(ivResponse[iViewIndex]);
        }
        //model x,y and init for Hortuserbarius for mix selected
        iIndex=30;
        // The second group uses the same positions and value shuffle, written at indexes 31 to 59.
        for (int iViewIndex = 1;iViewIndex<30;iViewIndex++) {
            int iViewIndexBonus;
            //If mixed is selected
            if(bMixed){
                // The same offset is reused, so both groups are shuffled alike.
                iViewIndexBonus=iViewIndex+iInitViewIndex;
                if (iViewIndexBonus>=30) {
                    iViewIndexBonus=iViewIndexBonus-29;
                }
            } else{
                iViewIndexBonus=iViewIndex;
            }
            //add a view
            ivResponse[iIndex+iViewIndex] = new ImageView(this);
            //if visibility for existing symbole is true
            if(iBonus==1000002){
                ivResponse[iIndex+iViewIndex].setVisibility(View.VISIBLE);
            }
            else{
                ivResponse[iIndex+iViewIndex].setVisibility(View.INVISIBLE);
            }
            //if extended or short
            if (iViewIndex <15) {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9), (int)(iBorderHeight*0.9));
            } else {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9), (int)(iBorderWidth*0.9));
            }
            //model x,y
            if (iViewIndex <=7) {
                ivResponse[iIndex+iViewIndex].setX(iBorderWidth * iViewIndex);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f);
            } else if (iViewIndex <= 15) {
                ivResponse[iIndex+iViewIndex].setX((iViewIndex-8)*iBorderWidth);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*8);
            } else if (iViewIndex <= 22) {
                ivResponse[iIndex+iViewIndex].setX(0);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-15)*iBorderHeight);
            } else {
                ivResponse[iIndex+iViewIndex].setX(rootContainer.getWidth() - iBorderWidth);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-22)*iBorderHeight);
            }

            //if main box
            if (iViewIndexBonus % 3 == 0) {
                //null id response
                idResponse[iIndex+iViewIndex] = 0;
                //If center of the box
                if (iViewIndexBonus == 27) {
                    //Set symbole
                    ivResponse[iIndex+iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","1");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else {
                    //if not symbole
                    ivResponse[iIndex+iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iViewIndexBonus / 3]));
                    final int cpt = iViewIndexBonus;
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed",String.valueOf(cpt/3+1));
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                }
            } else {
                // This group's figures run from 3000101 to 3000120 with the same formula.
                int iBaseIndex = (int) (3000100 + 1 + Math.floor(iViewIndexBonus * 2 / 3));
                Log.d("GamePuzzleActivity", "id for cadre " + iViewIndex + " : " + String.valueOf((int) (3000000 + 1 + Math.floor(iViewIndexBonus * 2 / 3))));
                ivResponse[iIndex + iViewIndex].setImageBitmap(hmFigures.get(String.valueOf(iBaseIndex)));
                // Stored so the bonus 104 filter can find this tile.
                idResponse[iIndex + iViewIndex] = iBaseIndex;
                final int cpt = iViewIndexBonus;
                //Add click event
                ivResponse[iIndex + iViewIndex].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View p1) {
                        Hashtable<String, String> hParams = new Hashtable<>();
                        // The click sends 3000101 plus the same offset as the image.
                        hParams.put("proposed", String.valueOf((int) (3000101 + Math.floor(cpt * 2 / 3))));
                        new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                    }
                });
            }
            ivResponse[iIndex + iViewIndex].setLayoutParams(CLLayoutParams);
            //add it to the layout
            rootContainer.addView(ivResponse[iIndex + iViewIndex]);
        }
        //model x,y and init square for Dixes figures for mix selected
        iIndex=60;
        // The third group uses fixed figures taken from both ranges for some non-multiple-of-3
        // values.
        for (int iViewIndex = 1;iViewIndex<30;iViewIndex++) {
            int iViewIndexBonus;
            //If mixed is selected
            if(bMixed){
                iViewIndexBonus=iViewIndex+iInitViewIndex;
                if (iViewIndexBonus>=30) {
                    iViewIndexBonus=iViewIndexBonus-29;
                }
            } else{
                iViewIndexBonus=iViewIndex;
            }
            //add a view
            ivResponse[iIndex+iViewIndex] = new ImageView(this);
            //if visibility for existing symbole is true
            if(iBonus==0){
                ivResponse[iIndex+iViewIndex].setVisibility(View.VISIBLE);
            }
            else{
                ivResponse[iIndex+iViewIndex].setVisibility(View.INVISIBLE);
            }
            //if extended or short
            if (iViewIndex <15) {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9), (int)(iBorderHeight*0.9));
            } else {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9), (int)(iBorderWidth*0.9));
            }
            //model x,y
            if (iViewIndex <=7) {
                ivResponse[iIndex+iViewIndex].setX(iBorderWidth * iViewIndex);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f);
            } else if (iViewIndex <= 15) {
                ivResponse[iIndex+iViewIndex].setX((iViewIndex-8)*iBorderWidth);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*8);
            } else if (iViewIndex <= 22) {
                ivResponse[iIndex+iViewIndex].setX(0);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-15)*iBorderHeight);
            } else {
                ivResponse[iIndex+iViewIndex].setX(rootContainer.getWidth() - iBorderWidth);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-22)*iBorderHeight);
            }
            //if main box
            if (iViewIndexBonus % 3 == 0) {
                //null id response
                idResponse[iIndex+iViewIndex] = 0;
                //If center of the box
                if (iViewIndexBonus == 27) {
                    //Set symbole
                    ivResponse[iIndex+iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","1");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else {
                    //if not symbole
                    ivResponse[iIndex+iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iViewIndexBonus / 3]));
                    //Add click event
                    final int cpt = iViewIndexBonus;
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed",String.valueOf(cpt/3+1));
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                }
            } else{
                // Values 1, 2, 4, 5, 7 and 23 map to figures from the first range, and 8, 10, 11,
                // 13, 14 and 22 to figures from the second; the remaining values get neither an
                // image nor a click listener.
                int iBaseIndex;
                // Each branch sets the image, the stored id and a click that proposes that id.
                if (iViewIndexBonus==1){
                    iBaseIndex=3000001;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000001"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000001");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==2){
                    iBaseIndex=3000006;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000006"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000006");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==4){
                    iBaseIndex=3000010;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000010"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000010");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==5){
                    iBaseIndex=3000013;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000013"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000013");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==7){
                    iBaseIndex=3000016;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000016"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000016");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==23){
                    iBaseIndex=3000020;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000020"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000020");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==8){
                    iBaseIndex=3000104;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000104"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000104");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==10){
                    iBaseIndex=3000109;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000109"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000109");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==11){
                    iBaseIndex=3000111;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000111"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000111");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==13){
                    iBaseIndex=3000114;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000114"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000114");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==14){
                    iBaseIndex=3000116;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000116"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000116");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==22){
                    iBaseIndex=3000120;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000120"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000120");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                }
            }
            // Every tile, filled or not, is placed in the layout.
            ivResponse[iIndex+iViewIndex].setLayoutParams(CLLayoutParams);
            //add it to the layout
            rootContainer.addView(ivResponse[iIndex+iViewIndex]);
        }
    }

    /**
     * Loads a figure's skills image into an ImageView, from the figures_skills cache when the file
     * exists, otherwise by asking /figure-id for the file name and downloading it from the media
     * path.
     */
    private class Image3CallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public Image3CallTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... paramss) {
            // The image view passed in is carried through to onPostExecute so it is filled on the
            // main thread.
            Hashtable params = paramss[0], ht = new Hashtable();
            JSONObject jsonObject;
            String sFigureId = String.valueOf(params.get("figureId")), perso_skills = null;
            Bitmap img = null;
            ht.put("imageView", (ImageView) params.get("imageView"));
            // The directory is private to the app and is created if missing.
            ContextWrapper cw = new ContextWrapper(mContext);
            File figuresDir = cw.getDir("figures_skills", Context.MODE_PRIVATE);
            File fExt = new File(figuresDir, sFigureId);
            // Only a missing file triggers the download; an existing file is decoded as is.
            if (!fExt.exists()) {
                try {
                    // The server's "result" has to be "ok" for the perso_skills file name to be
                    // used.
                    jsonObject = getJSONObjectFromURI("/figure-id?id=" + sFigureId + "&locale=" + DataHolder.locale);
                    if (jsonObject.getString("result").equals("ok")) {
                        perso_skills = jsonObject.getString("perso_skills");
                        // The media base URL comes from DataHolder.dixeIO.
                        String dixeIOUrl = DataHolder.dixeIO + "/dixes-media/" + perso_skills;
                        InputStream is = (InputStream) new URL(dixeIOUrl).getContent();
                        img = BitmapFactory.decodeStream(is);
                        is.close();
                        // Only a decoded image is written to the cache, as a PNG at quality 100.
                        if (img != null) {
                            FileOutputStream out = new FileOutputStream(fExt);
                            img.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // decodeFile returns null for a file that cannot be decoded, leaving the view
                // without an image.
                img = BitmapFactory.decodeFile(fExt.toString());
            }
            if (img == null){
                Log.d("SkillsActivity", "img null - figureid : " + sFigureId + "; figureImage : " + perso_skills);
            }
            // Hashtable rejects null values, so a null img throws here and the task fails.
            ht.put("img", img);
            ht.put("figureId", sFigureId);
            return ht;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Sets the loaded bitmap on the view; errors are logged.
         */
        @Override
        protected void onPostExecute(Hashtable ht) {
            ImageView imageView;
            try {
                imageView = (ImageView) ht.get("imageView");
                imageView.setImageBitmap((Bitmap) ht.get("img"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds three new reflection views and their animation loop for the die at column index,
     * height indexGauche and depth indexDroit. Callers remove the old reflection views before
     * calling and add the new ones after, because the old views are replaced here.
     */
    private void changeReflects(int index, int indexGauche, int indexDroit) {

        // Stopping the old views' animations comes first, so none of them starts the next set.
        reflect1.clearAnimation();
        reflect2.clearAnimation();
        reflect3.clearAnimation();
        // The listener is removed before cancel, so cancelling does not run onAnimationEnd and
        // restart the loop.
        if (as1 != null) {
            as1.setAnimationListener(null);
            as1.cancel();
            as1.reset();
        }
        if (as2 != null) {
            as2.setAnimationListener(null);
            as2.cancel();
            as2.reset();
        }
        if (as3 != null) {
            as3.setAnimationListener(null);
            as3.cancel();
            as3.reset();
        }
        // New views are needed because the caller has already removed the old ones from clPuzzle.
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

        // One unit square, which the vertical scale animations below squash.
        reflect1.setLayoutParams(layoutParams41);
        reflect2.setLayoutParams(layoutParams41);
        reflect3.setLayoutParams(layoutParams41);

        // placed off screen; the translations below bring them back into view
        reflect1.setX(10000);
        // The views sit at x 10000, off screen; the translations subtract 10000, so they show at
        // the computed spot only while animating.
        reflect1.setY(0);
        reflect2.setX(10000);
        reflect2.setY(0);
        reflect3.setX(10000);
        reflect3.setY(0);


        //reflet AS1
        float fromlx1, fromly1, width1, tolx1, toly1, fromlx2, fromly2, width2, tolx2, toly2, fromlx3, fromly3, width3, tolx3, toly3;
        // For size 100 at (1,1,1): fromly1 = 100*(2.8 - 0.28 + 3.275 + 0.26) = 605.5.
        fromly1 = size * (float) (2.8 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        toly1 = fromly1;
        // For the same die, fromlx1 = 100*(6.05 - 0.52 - 0.495) = 503.5; the streak slides 80 px
        // right.
        fromlx1 = size * (float) (6.05 - index * 0.52 - indexDroit * 0.495);
        // The first streak is 0.8 unit wide.
        width1 = size * 0.80f;
        tolx1 = fromlx1 + width1;

        // Visible views are needed for the animations to draw; off screen they show nothing.
        reflect1.setVisibility(View.VISIBLE);
        reflect2.setVisibility(View.VISIBLE);
        reflect3.setVisibility(View.VISIBLE);
        // true makes each set share one interpolator across its children.
        as1 = new AnimationSet(true);
        as2 = new AnimationSet(true);
        as3 = new AnimationSet(true);
        // Without fill-after, each view jumps back off screen when its set ends.
        as1.setFillAfter(false);
        as2.setFillAfter(false);
        as3.setFillAfter(false);


        // Chains the loop: when the first set ends, the second view starts.
        as1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The set's start offset is replaced by a random value below 6000 ms.
                animation.setStartOffset(rand.nextInt(6000));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // reflect2 is read when the event fires, so it is the latest view.
                reflect2.startAnimation(as2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Timeline of the first streak: fade in from 2000 to 2300 ms, grow from 2000 to 2600 ms,
        // shrink from 2600 to 3200 ms, slide from 2000 to 3200 ms, fade out from 2900 to 3200 ms.
        AlphaAnimation aa1 = new AlphaAnimation(0f, 0.5f);
        aa1.setDuration(300);
        aa1.setStartOffset(2000);
        as1.addAnimation(aa1);

        // Vertical scale from 0.1 to 0.62 around the view's center; horizontal stays at 1.
        ScaleAnimation sa1 = new ScaleAnimation(1f, 1f, 0.1f, 0.62f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa1.setDuration(600);
        sa1.setStartOffset(2000);
        as1.addAnimation(sa1);

        // Then back down to 0.1.
        ScaleAnimation sa2 = new ScaleAnimation(1f, 1f, 0.62f, 0.1f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(600);
        sa2.setStartOffset(2600);
        as1.addAnimation(sa2);


        // Horizontal slide from fromlx1 to tolx1, less the 10000 px offset; no vertical travel.
        TranslateAnimation ta1 = new TranslateAnimation(Animation.ABSOLUTE, fromlx1 - 10000, Animation.ABSOLUTE, tolx1 - 10000, Animation.ABSOLUTE, fromly1, Animation.ABSOLUTE, toly1);
        ta1.setInterpolator(new BounceInterpolator());
        ta1.setDuration(1200);
        ta1.setStartOffset(2000);
        as1.addAnimation(ta1);


        // Fades back to zero as the slide finishes.
        AlphaAnimation aa2 = new AlphaAnimation(0.5f, 0f);
        aa2.setDuration(300);
        aa2.setStartOffset(2900);
        as1.addAnimation(aa2);

        //reflet AS2
        fromly2 = size * (float) (3.075 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        // The second streak moves down 0.291 unit while sliding 0.52 unit right.
        toly2 = size * (float) (3.366 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        // It starts 0.15 unit left of the first.
        fromlx2 = size * (float) (5.90 - index * 0.52 - indexDroit * 0.495);
        width2 = size * 0.52f;
        tolx2 = fromlx2 + width2;

        // Its end starts the third view.
        as2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animation.setStartOffset(rand.nextInt(6000));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect3.startAnimation(as3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AlphaAnimation aa3 = new AlphaAnimation(0f, 0.5f);
        aa3.setDuration(300);
        aa3.setStartOffset(2000);
        as2.addAnimation(aa3);

        // The second streak grows to 0.82 height in 450 ms and shrinks back over the next 450 ms.
        ScaleAnimation sa3 = new ScaleAnimation(1f, 1f, 0.1f, 0.82f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa3.setDuration(450);
        sa3.setStartOffset(2000);
        as2.addAnimation(sa3);

        ScaleAnimation sa4 = new ScaleAnimation(1f, 1f, 0.82f, 0.1f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa4.setDuration(450);
        sa4.setStartOffset(2450);
        as2.addAnimation(sa4);


        // A 900 ms slide from 2000 ms, with the fade-out starting at 2600 ms.
        TranslateAnimation ta2 = new TranslateAnimation(Animation.ABSOLUTE, fromlx2 - 10000, Animation.ABSOLUTE, tolx2 - 10000, Animation.ABSOLUTE, fromly2, Animation.ABSOLUTE, toly2);
        ta2.setInterpolator(new BounceInterpolator());
        ta2.setDuration(900);
        ta2.setStartOffset(2000);
        as2.addAnimation(ta2);


        AlphaAnimation aa4 = new AlphaAnimation(0.5f, 0f);
        aa4.setDuration(300);
        aa4.setStartOffset(2600);
        as2.addAnimation(aa4);


        //reflet AS3
        fromly3 = size * (float) (3.350 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        // The third streak moves up 0.22 unit while sliding 0.44 unit right.
        toly3 = size * (float) (3.130 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        // It starts 0.45 unit right of the first.
        fromlx3 = size * (float) (6.5 - index * 0.52 - indexDroit * 0.495);
        width3 = size * 0.44f;
        tolx3 = fromlx3 + width3;


        as3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animation.setStartOffset(rand.nextInt(6000));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The third set's end starts the first again, closing the loop.
                reflect1.startAnimation(as1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }); // fin du listener

        AlphaAnimation aa5 = new AlphaAnimation(0f, 0.5f);
        aa5.setDuration(300);
        aa5.setStartOffset(2000);
        as3.addAnimation(aa5);

        // The third streak grows from 0.3 to 0.82 height.
        ScaleAnimation sa5 = new ScaleAnimation(1f, 1f, 0.3f, 0.82f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa5.setDuration(450);
        sa5.setStartOffset(2000);
        as3.addAnimation(sa5);

        // Then shrinks to 0.2 rather than 0.1.
        ScaleAnimation sa6 = new ScaleAnimation(1f, 1f, 0.82f, 0.2f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa6.setDuration(450);
        sa6.setStartOffset(2450);
        as3.addAnimation(sa6);

        TranslateAnimation ta3 = new TranslateAnimation(Animation.ABSOLUTE, fromlx3 - 10000, Animation.ABSOLUTE, tolx3 - 10000, Animation.ABSOLUTE, fromly3, Animation.ABSOLUTE, toly3);
        ta3.setInterpolator(new BounceInterpolator());
        ta3.setDuration(900);
        ta3.setStartOffset(2000);
        as3.addAnimation(ta3);


        AlphaAnimation aa6 = new AlphaAnimation(0.5f, 0f);
        aa6.setDuration(300);
        aa6.setStartOffset(2600);
        as3.addAnimation(aa6);

        // Only the first set is started; the listeners start the others in turn.
        reflect1.startAnimation(as1);
    }

    /**
     * Sends a tapped bonus to /puzzle-bonus and applies the server's effect to the board:
     * removing, fading or sliding dice, moving the marker and reflections, or setting flags.
     */
    private class BonusCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public BonusCallTask(Context context){
            mContext=context;
        }

        /**
         * The progress bar shows only when no other request is busy.
         */
        protected void onPreExecute() {
            if(!DataHolder.working) pbGlobal.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the effect code, a result of "ok", "ko" or "working", and the server reply when
         * there is one.
         */
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable param = new Hashtable();
            // The code comes from the table built by the tap handler in setBonus.
            int bonusEffect = (Integer) params[0].get("bonusEffect");
            param.put("bonusEffect", bonusEffect);

            Hashtable paramHeader =new Hashtable();

            JSONObject json=null;
            try {
                param.put("result", "ok");
                // The flag is read and then set here; onPostExecute clears it for "ko" and for
                // replies, and leaves it for "working".
                if (!DataHolder.working) {
                    DataHolder.working=true;

                    try {
                        // A connection flag with no account triggers a reconnect; its failure
                        // message is recorded.
                        if(DataHolder.connected && DataHolder.account==null){
                            reconnect();
                        }
                    } catch(Exception e) {
                        param.put("network_failure", e.getMessage());
                        param.put("result", "ko");
                    }

                    // A request is made only when logged in.
                    if (DataHolder.connected && DataHolder.account != null) { // logged in
                        paramHeader.put("jwt-token",DataHolder.account.getIdToken());
                        json = getJSONObjectFromURI("/puzzle-bonus?type=challenge&key="+gameKey+"&bonus="+bonusEffect, paramHeader);
                        // A token timeout gets one reconnect and one retry.
                        if(json.optString("result").equals("token_timeout")) { // try one more time if token was expired
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            paramHeader.put("jwt-token",DataHolder.account.getIdToken());
                            json = getJSONObjectFromURI("/puzzle-bonus?type=challenge&key="+gameKey+"&bonus="+bonusEffect, paramHeader);
                        }
                        // "ok" here even if the reconnect above failed, as long as an account now
                        // exists.
                        param.put("result", "ok");
                    } else {
                        param.put("result", "ko");
                    }
                } else {
                    // Another request holds the flag, so nothing is sent.
                    param.put("result", "working");
                }
                // Hashtable does not accept null values
                if (json != null) {
                    param.put("json", json);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                param.put("result", "ko");
            }
            // The result table goes to onPostExecute on the main thread.
            return param;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Applies the effect. On "ko" it only clears the busy state; on "working" it changes
         * nothing. Then the dice counter and alerts are refreshed in every case.
         */
        protected void onPostExecute(Hashtable result) {
            try {
                // Missing for "ko" and "working"; those paths do not read it.
                final JSONObject joDixes = (JSONObject) result.get("json");

                // Clears the busy state set in doInBackground.
                if (result.get("result").equals("ko")) {
                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                } else if (!result.get("result").equals("working")) {
                    // A sound plays for every reply that is not "ko" or "working".
                    MediaPlayer player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_RING);
                    player.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558418"));

                    player.prepareAsync();
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(final MediaPlayer player) {
                            player.start();
                        }
                    });
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(final MediaPlayer player) {
                            player.release();
                        }
                    });

                    // The board changes only when the server reports effect "ok"; the busy state
                    // is cleared either way.
                    if (joDixes.get("effect").equals("ok"))  {
                        final int bonusEffect = (Integer) result.get("bonusEffect");

                        // Effect 100 removes the die at the reply's coordinates with a 1 s shrink.
                        if (bonusEffect == 100) {
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                if(pd.x == joDixes.getInt("x") && pd.y == joDixes.getInt("y") && pd.z == joDixes.getInt("z")) {
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    // The view is removed after the shrink, while the list entry
                                    // goes at once, so later counts already skip it.
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    // it.remove is the safe way to drop entries during the loop.
                                    it.remove();
                                }
                            }
                        } else if (bonusEffect == 101) {
                            Log.d("GamePuzzleActivity", "bonusEffect == 1");

                            // Effect 101 advances the board: dice below column minX fade and slide
                            // one column over, and dice four or more columns behind are removed.
                            final int minX=joDixes.getInt("minX");
                            Log.d("GamePuzzleActivity", "minX=" + String.valueOf(minX));

                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // Dice with x at most minX - 1 are treated as passed.
                                if(pd.x <= minX-1) {
                                    // The alpha test keeps an already faded die from sliding a
                                    // second time.
                                    if(pd.image.getAlpha() != 0.4f) {
                                        pd.image.setAlpha((float) 0.4);
                                        // At size 100 the slide is 52 px right and 28 px down, one
                                        // column step back.
                                        pd.image.animate().x((float)(pd.image.getX()+0.52*size)).y((float)(pd.image.getY()+0.28*size)).setDuration(200).start();
                                    }

                                    // Dice four or more columns behind are removed at once.
                                    if(pd.x <= minX-4) {
                                        clPuzzle.removeView(pd.image);
                                        it.remove();
                                    }
                                }
                            }

                            // A "win" key ends the game here: receiver and service stop, the
                            // controls hide, and every die fades.
                            if (joDixes.has("win")) {

                                // No further broadcasts are handled after this.
                                LocalBroadcastManager.getInstance(GamePuzzleActivity.this).unregisterReceiver(receiver);
                                stopService(serviceIntent);

                                if(bMusic) {
                                    if (mPlayer != null && mPlayer.isPlaying()) {
                                        mPlayer.stop();
                                    }
                                }

                                // The mini figure, answer tiles, slots and timers are hidden as on
                                // a loss.
                                ivMiniFigure.setVisibility(View.INVISIBLE);

                                for(int i=0; i<90;i++) {
                                    ivResponse[i].setVisibility(View.INVISIBLE);
                                }
                                ivBonus1.setVisibility(View.INVISIBLE);
                                ivBonus2.setVisibility(View.INVISIBLE);
                                ivBonus3.setVisibility(View.INVISIBLE);
                                cdtView1.setVisibility(View.INVISIBLE);
                                cdtView2.setVisibility(View.INVISIBLE);
                                cdtView3.setVisibility(View.INVISIBLE);
                                if(ivOtherBonus1!=null) ivOtherBonus1.setVisibility(View.INVISIBLE);
                                if(ivOtherBonus2!=null) ivOtherBonus2.setVisibility(View.INVISIBLE);
                                if(ivOtherBonus3!=null) ivOtherBonus3.setVisibility(View.INVISIBLE);

                                ivAlertBottom.setImageResource(android.R.color.transparent);
                                ivAlertUp.setImageResource(android.R.color.transparent);
                                ivAlertRight.setImageResource(android.R.color.transparent);
                                ivAlertLeft.setImageResource(android.R.color.transparent);

                                // The chronometer keeps the finishing time.
                                simpleChronometer.stop();
                                // Every remaining die fades to 0.4.
                                for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                    PuzzleDixe pd=it.next();
                                    pd.image.setAlpha((float)0.4);
                                }
                            } else {
                                // Without a win, the marker and reflections move to column minX,
                                // inserted after the dice of higher columns.
                                int nDixesFallen=0;
                                for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                    PuzzleDixe pd = it.next();
                                    if(minX<pd.x) nDixesFallen++;
                                }
                                // The index is one past the dice in higher columns.
                                int id=nDixesFallen+1;

                                // The marker is re-added only while bonus 401 is active.
                                if(bonus401) { // move the blinking marker to the new column
                                    ivBlink.clearAnimation();
                                    blinkAnimation.cancel();
                                    blinkAnimation.reset();
                                    clPuzzle.removeView(ivBlink);

                                    // Same formula as at its start: size 100 and minX 2 give x =
                                    // 100*(6.0 - 1.04 - 0.495) = 446.5.
                                    ivBlink.setX(size*(float)(6.0-minX*0.52-0.495));
                                    ivBlink.setY(size*(float)(3.1-0.28*minX+3.2750000000000004+0.26));
                                    ivBlink.startAnimation(blinkAnimation);

                                    clPuzzle.addView(ivBlink,id);
                                }

                                // The old reflection views are removed before changeReflects
                                // replaces them.
                                clPuzzle.removeView(reflect1);
                                clPuzzle.removeView(reflect2);
                                clPuzzle.removeView(reflect3);

                                // Reflections are placed on the base die (y=1, z=1) of column
                                // minX.
                                changeReflects(minX,1,1);

                                // All three are inserted at the same index, so each later one sits
                                // below the one before it.
                                clPuzzle.addView(reflect1,id);
                                clPuzzle.addView(reflect2,id);
                                clPuzzle.addView(reflect3,id);
                            }
                            Log.d("GamePuzzleActivity", "end bonusEffect 1");
                        } else if (bonusEffect == 102) {
                            // Effect 102 removes the top column except its base die, each with a 1
                            // s shrink.
                            int maxX=0;
                            // search for max x
                            for(int i=0;i<alDixes.size();i++){
                                if(maxX<alDixes.get(i).x) {
                                    maxX=alDixes.get(i).x;
                                }
                            }
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // The base die (y=1, z=1) of the column stays.
                                if(pd.x == maxX && (pd.y!=1 || pd.z!=1)) { // to be removed but stay at the top
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                        } else if (bonusEffect == 200) {
                            // Effect 200 removes every die in columns below minX.
                            final int minX=joDixes.getInt("minX");
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // Strictly below, so column minX stays.
                                if(pd.x < minX) {
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                        } else if (bonusEffect == 300) {
                            // Effect 300 removes every die from column minX on, except each
                            // column's base die, then moves the reflections to column minX.
                            final int minX=joDixes.getInt("minX");
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // The base dice stay in place.
                                if(pd.x >= minX && (pd.y!=1 || pd.z!=1)) {
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                            // Counted after the removal, so the index matches the remaining dice.
                            int nDixesFallen=0;
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd = it.next();
                                if(minX<pd.x) nDixesFallen++;
                            }
                            int id=nDixesFallen+1;

                            clPuzzle.removeView(reflect1);
                            clPuzzle.removeView(reflect2);
                            clPuzzle.removeView(reflect3);

                            changeReflects(minX,1,1);

                            clPuzzle.addView(reflect1,id);
                            clPuzzle.addView(reflect2,id);
                            clPuzzle.addView(reflect3,id);
                        } else if (bonusEffect == 301) {
                            // Effect 301 removes dice three or more columns beyond minX.
                            final int minX=joDixes.getInt("minX");
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // Example: minX 2 removes columns 5 and up.
                                if((pd.x-minX)>=3) {
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                        } else if (bonusEffect == 302) { // dixes fading away, set alpha 0.4
                            // Effect 302 fades column minX to 0.4 and sets the flag, so later
                            // found answers fade their column too.
                            final int minX = joDixes.getInt("minX");

                            // Cleared by the countdown end in setBonus.
                            bonus302 = true;
                            for(PuzzleDixe dixe : alDixes) {
                                if (dixe.x == minX) {
                                    dixe.image.setAlpha((float)0.4);
                                }
                            }
                        } else if (bonusEffect == 303) { // mini figure is in action
                            // Effect 303 shows the mini figure until its countdown ends.
                            ivMiniFigure.setVisibility(View.VISIBLE);
                        } else if (bonusEffect == 304) {
                            // Effect 304 stops new base dice from using the two-view fall.
                            bonus304 = true;
                        } else if (bonusEffect == 305) {
                            bonus305 = true;
                        }
                    }

                    // The busy state is cleared for every reply that reached this branch.
                    DataHolder.working=false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

                // count the dixes still in play
                int nDixes = 0;
                // Entries with depth 0 are skipped, as in the other counts.
                for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                    PuzzleDixe pd=it.next();
                    if (pd.depth != 0) nDixes++;
                }
                tvNumberDixes.setText(String.valueOf(nDixes));

                // Same limit as the other counts: one less than the catalog size, or 29.
                if (nDixes < jDixes.length() - 1 && nDixes < 29) {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                } else {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a symbol proposal to the server and applies the reply to the board, the bonus slots
     * and the alerts.
     */
    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ResponseCallTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            // The progress bar is shown only if no other request is busy.
            if (!DataHolder.working) {
                pbGlobal.setVisibility(ProgressBar.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            // Result table carrying "result" and, when a reply arrives, the JSON under "json".
            Hashtable<String, Object> hInfos = new Hashtable<>();

            String proposed = (String) params[0].get("proposed");
            Hashtable<String, Object> hParams = new Hashtable<>();

            // The default is "ok", overwritten below by a failure or by the server's result.
            try {
                hInfos.put("result", "ok");
                // The check and set are atomic among threads that also lock DataHolder.class. A
                // "working" result leaves the flag to the request that set it.
                synchronized (DataHolder.class) {
                    if (DataHolder.working) {
                        hInfos.put("result", "working");
                        Log.d("GamePuzzleActivity", "working");
                        return hInfos;
                    }
                    // From here on, onPostExecute clears the flag on every path except "working".
                    DataHolder.working = true;
                }

                // A failed reconnect is recorded, and the login test below decides whether to go
                // on.
                try {
                    if ((DataHolder.connected && DataHolder.account == null)) {
                        reconnect();
                    }
                } catch (Exception e) {
                    hInfos.put("network_failure", e.getMessage());
                    hInfos.put("result", "ko");
                }

                // Without a logged-in account, "ko" is returned; onPostExecute clears the busy
                // flag.
                if (!DataHolder.connected || DataHolder.account == null) {
                    hInfos.put("result", "ko");
                    return hInfos;
                }

                // The token is sent as a request header.
                hParams.put("jwt-token", DataHolder.account.getIdToken());

            } catch (Exception e) {
                e.printStackTrace();
                hInfos.put("result", "ko");
                return hInfos;
            }

            // Network and parse errors here turn into "ko" without a message.
            try {
                // The proposal is a symbol or figure id from the tapped tile.
                JSONObject jResult = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=symbole&proposed=" + proposed, hParams);
                // A token timeout gets one reconnect and one retry.
                if (jResult.optString("result").equals("token_timeout")) {
                    Log.d("MainActivity", "disconnected");
                    simpleReconnect();
                    hParams.put("jwt-token", DataHolder.account.getIdToken());
                    jResult = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=symbole&proposed=" + proposed, hParams);
                }

                // Any server result other than "ko" or "working" goes on to the reply handling.
                hInfos.put("result", jResult.getString("result"));
                Log.d("GamePuzzleActivity", "jResult puzzle-response : " + jResult.toString());
                hInfos.put("json", jResult);
            } catch (Exception e) {
                // "ko" lets onPostExecute clear the busy state.
                hInfos.put("result", "ko");
            }

            return hInfos;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable hInfos) {
            try {
                int minX;
                // "ko" only clears the busy state; "working" changes nothing, since another
                // request holds the flag.
                if (hInfos.get("result").equals("ko")) {
                    DataHolder.working = false;
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                } else if (hInfos.get("result").equals("working")) {

                } else {
                    // "found" selects the outcome: "true", "tooManyBonus", "bonus", "bonus103",
                    // "bonus305", or anything else, which counts as a wrong answer.
                    JSONObject jResponse = (JSONObject) hInfos.get("json");

                    // A correct answer: feedback icons, the column counter, and the board update
                    // for column minX.
                    if (jResponse.getString("found").equals("true")) {
                        // "goods" picks one, two or three good icons.
                        setGoods(jResponse.getInt("goods"));
                        minX = jResponse.getInt("minX");
                        // The counter shows minX - 1.
                        tvNumber.setText(String.valueOf(minX - 1));

                        // With 302 active, the newly reached column fades too.
                        if (bonus302) {
                            for (final PuzzleDixe dixe : alDixes) {
                                if (dixe.x == minX) {
                                    dixe.image.setAlpha((float) 0.4);
                                }
                            }
                        }

                        // The marker index is one past the dice in columns beyond minX.
                        int countDepth = 0;
                        for (final PuzzleDixe dixe : alDixes) {
                            if (minX < dixe.x) {
                                countDepth++;
                            }
                        }
                        int depth = countDepth + 1;

                        // The marker follows the current column while bonus 401 is active.
                        if (bonus401) {
                            ivBlink.clearAnimation();
                            blinkAnimation.cancel();
                            blinkAnimation.reset();

                            clPuzzle.removeView(ivBlink);
                            ivBlink.setX((float) size * (float) (6 - (0.52 * minX) - 0.495));
                            ivBlink.setY((float) size * (float) (3.1 - (0.28 * minX) + 3.2750000000000004 + 0.26));
                            ivBlink.startAnimation(blinkAnimation);
                            Log.d("GamePuzzleDiscover", "depth : " + depth);
                            clPuzzle.addView(ivBlink, depth);
                        }

                        for (Iterator<PuzzleDixe> iterator = alDixes.iterator(); iterator.hasNext(); ) {
                            PuzzleDixe dixe = iterator.next();

                            // Dice at or below minX return to the normal 0.1 scale, undoing a 600
                            // shrink on those columns.
                            if (dixe.x <= minX) {
                                dixe.image.setScaleX(0.1f);
                                dixe.image.setScaleY(0.1f);
                            }

                            // The die at the reply's (y, z) in column minX supplies the mini
                            // figure image.
                            if (dixe.x == minX && (dixe.y == jResponse.getInt("y")) && (dixe.z == jResponse.getInt("z"))) {
                                Hashtable<String, Object> hImage = new Hashtable<>();
                                hImage.put("figureImage", dixe.figureImage);
                                hImage.put("imageView", ivMiniFigure);
                                hImage.put("figureId", dixe.figureId);
                                hImage.put("symb", "minifigure");
                                new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Hashtable[]{hImage});
                            }
                            // Dice behind the current column fade and slide back one step, once
                            // each.
                            if (dixe.x <= minX - 1 && dixe.image.getAlpha() != (float) 0.4) {
                                dixe.image.setAlpha((float) 0.4);
                                dixe.image.animate().x((float) (dixe.image.getX() + (double) size * 0.52)).y((float) (dixe.image.getY() + (double) size * 0.28)).setDuration(200).start();
                            }
                            // Dice four or more columns behind are removed from layout and list.
                            if (dixe.x <= minX - 4) {
                                clPuzzle.removeView(dixe.image);
                                iterator.remove();
                                // The removed view no longer holds its drawable.
                                dixe.image.setImageDrawable(null);
                            }
                        }

                        // The reflections are removed before changeReflects creates new ones.
                        clPuzzle.removeView(reflect1);
                        clPuzzle.removeView(reflect2);
                        clPuzzle.removeView(reflect3);
                        // The index counts dice drawn under the reply's (x, y, z), so the
                        // reflections sit just above that die.
                        int reflectDepth = 0;
                        for (final PuzzleDixe dixe : alDixes) {
                            if (minX < dixe.x || ((minX == dixe.x) && jResponse.getInt("z") > dixe.z) || ((minX == dixe.x) && (jResponse.getInt("z") == dixe.z) && jResponse.getInt("y") > dixe.y)) {
                                reflectDepth++;
                            }
                        }
                        // One is added so the reflections go after the die itself.
                        reflectDepth = reflectDepth + 1;
                        // Called after the old views are removed, so the new ones are added below.
                        changeReflects(minX, jResponse.getInt("y"), jResponse.getInt("z"));
                        clPuzzle.addView(reflect1, reflectDepth);
                        clPuzzle.addView(reflect2, reflectDepth);
                        clPuzzle.addView(reflect3, reflectDepth);

                        // The busy state is cleared once the board is updated.
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);

                    } else if (jResponse.getString("found").equals("tooManyBonus")) {
                        // "tooManyBonus": the die is redrawn as a translucent bonus die at its
                        // draw index, and no slot is given.
                        int depth = 0;
                        for (final PuzzleDixe dixe : alDixes) {
                            if (jResponse.getInt("minX") < dixe.x || ((jResponse.getInt("minX") == dixe.x) && jResponse.getInt("z") > dixe.z) || ((jResponse.getInt("minX") == dixe.x) && (jResponse.getInt("z") == dixe.z) && jResponse.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        // Nested tests find the die at minX, y and z.
                        for (final PuzzleDixe dixe : alDixes) {
                            if (dixe.x == jResponse.getInt("minX")) {
                                if (dixe.y == jResponse.getInt("y")) {
                                    if (dixe.z == jResponse.getInt("z")) {
                                        for (int i = 0; i < jDixes.length(); i++) {
                                            if (dixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                                // "bonus_ok" is 0.4 opacity, shifted one column.
                                                ImageView ivDixe = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, i, dixe.x, dixe.y, dixe.z);
                                                clPuzzle.removeView(dixe.image);
                                                dixe.image = ivDixe;
                                                clPuzzle.addView(ivDixe, depth);
                                                ivDixe.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The busy state is cleared.
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    } else if (jResponse.getString("found").equals("bonus")) {
                        Log.d("GamePuzzleActivity", ">>>>> BONUS !!!");
                        // "bonus": the die is redrawn like tooManyBonus, then the effect goes to
                        // the first free slot.
                        int depth = 0;
                        for (final PuzzleDixe dixe : alDixes) {
                            if (jResponse.getInt("x") < dixe.x || ((jResponse.getInt("x") == dixe.x) && jResponse.getInt("z") > dixe.z) || ((jResponse.getInt("x") == dixe.x) && (jResponse.getInt("z") == dixe.z) && jResponse.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        for (final PuzzleDixe dixe : alDixes) {
                            if (dixe.x == jResponse.getInt("x")) {
                                if (dixe.y == jResponse.getInt("y")) {
                                    if (dixe.z == jResponse.getInt("z")) {
                                        for (int i = 0; i < jDixes.length(); i++) {
                                            if (dixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                                ImageView ivDixe = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, i, dixe.x, dixe.y, dixe.z);
                                                Log.d("GamePuzzleActivity", "changement du DiXe");
                                                clPuzzle.removeView(dixe.image);
                                                dixe.image = ivDixe;
                                                clPuzzle.addView(ivDixe, depth);
                                                ivDixe.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The effect code goes to setBonus with the reply's minX.
                        int bonusEffect = jResponse.getInt("bonusEffect");
                        Log.d("GamePuzzleActivity", "bonusEffect : " + bonusEffect);
                        // Slots fill in order 1, 2, 3; with all three taken, the effect is only
                        // logged.
                        if (bonus1 == -1) {
                            setBonus(bonusEffect, ivBonus1, cdtView1, jResponse.getInt("minX"), "bonus1");
                        } else if (bonus2 == -1) {
                            setBonus(bonusEffect, ivBonus2, cdtView2, jResponse.getInt("minX"), "bonus2");
                        } else if (bonus3 == -1) {
                            setBonus(bonusEffect, ivBonus3, cdtView3, jResponse.getInt("minX"), "bonus3");
                        } else {
                            // No slot is free, so nothing is shown for this bonus.
                            Log.d("GamePuzzleActivity", "cant find bonus place !!!!");
                            Log.d("GamePuzzleActivity", "bonus1 : " + bonus1);
                            Log.d("GamePuzzleActivity", "bonus2 : " + bonus2);
                            Log.d("GamePuzzleActivity", "bonus3 : " + bonus3);
                        }
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    } else if (jResponse.getString("found").equals("bonus103")) {
                        // "bonus103": the first slot holding 103 shrinks over 3 s and is then
                        // hidden and reset to full scale.
                        if (bonus1 == 103) {
                            Runnable myRun = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus1.setVisibility(ImageView.INVISIBLE);
                                    ivBonus1.setScaleX(1f);
                                    ivBonus1.setScaleY(1f);
                                }
                            };
                            // Scale is restored after hiding, so setBonus can reuse the view.
                            ivBonus1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(myRun).start();
                            // The slot is freed at once, before the shrink ends.
                            bonus1 = -1;
                        } else if (bonus2 == 103) {
                            Runnable myRun = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus2.setVisibility(ImageView.INVISIBLE);
                                    ivBonus2.setScaleX(1f);
                                    ivBonus2.setScaleY(1f);
                                }
                            };
                            ivBonus2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(myRun).start();
                            bonus2 = -1;
                        } else if (bonus3 == 103) {
                            Runnable myRun = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus3.setVisibility(ImageView.INVISIBLE);
                                    ivBonus3.setScaleX(1f);
                                    ivBonus3.setScaleY(1f);
                                }
                            };
                            ivBonus3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(myRun).start();
                            bonus3 = -1;
                        }
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    } else if (jResponse.getString("found").equals("bonus305")) {
                        // "bonus305" only clears the busy state.
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    } else {
                        // Any other value is a wrong answer: a sound plays and the bad icon shows.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mediaPlayer.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.release();
                            }
                        });

                        // The good icons hide while the bad one shows.
                        ivGood1.setVisibility(ImageView.INVISIBLE);
                        ivGood2.setVisibility(ImageView.INVISIBLE);
                        ivGood3.setVisibility(ImageView.INVISIBLE);
                        ivBad1.setVisibility(ImageView.VISIBLE);
                        ivBad1.clearAnimation();
                        Runnable myRun = new Runnable() {
                            @Override
                            public void run() {
                                ivBad1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                            }
                        };
                        // Pops to full size in 1 ms, then shrinks over 10 s.
                        ivBad1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(myRun).start();
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    }
                }

                // Runs for every result, including "ko" and "working".
                int sum = 0;
                for (Iterator<PuzzleDixe> iterator = alDixes.iterator(); iterator.hasNext(); ) {
                    PuzzleDixe dixe = iterator.next();
                    if (dixe.depth != 0) {
                        sum++;
                    }
                }
                tvNumberDixes.setText(String.valueOf(sum));
                // Same limit: one less than the catalog size, or 29.
                if (sum < jDixes.length() - 1 && sum < 29) {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                } else {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a figure picture for an ImageView, from the figures_skills cache or by download.
     * "front" and "first" corner-pin it like a cube face; any other symb value, such as
     * "minifigure", sets it as it is.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context context) { this.mContext = context; }

        @Override
        protected Hashtable doInBackground(Hashtable... maps) {
            // A Hashtable cannot hold null, so a failed download makes put throw; the catch leaves
            // "img" out.
            Hashtable result = new Hashtable();
            Hashtable map = maps[0];

            try {
                // The target view and symb tag travel to onPostExecute.
                result.put("imageView", (ImageView)map.get("imageView"));
                result.put("symb", map.get("symb"));

                String figureImage = (String) map.get("figureImage");
                String figureId = (String) map.get("figureId");

                // Same cache directory as the figures loaded at start, keyed by figure id.
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File figureImageOnPhone = new File(directory, figureId);

                // Use the cached copy if it can be decoded, otherwise download and cache it
                Bitmap bmpImg = null;
                // The cached file is used only if it decodes; a damaged file is downloaded again
                // and overwritten.
                if (figureImageOnPhone.exists() && BitmapFactory.decodeFile(figureImageOnPhone.toString()) != null) {
                    bmpImg = BitmapFactory.decodeFile(figureImageOnPhone.toString());
                } else {
                    // The download uses the figure_image name from the catalog.
                    String imageURL = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                    URL url = null;
                    try {
                        url = new URL(imageURL);
                        InputStream is = (InputStream) url.getContent();
                        // finally closes the stream even when decoding fails.
                        try {
                            bmpImg = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }

                        // Only a decoded image is cached, as PNG at quality 100.
                        if (bmpImg != null) {
                            FileOutputStream fos = new FileOutputStream(figureImageOnPhone);
                            bmpImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The bitmap is added only when not null.
                result.put("img", bmpImg);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // Reads what doInBackground stored; a missing image or symb throws and is logged.
                ImageView imageView = (ImageView) result.get("imageView");
                Bitmap bmpImg = (Bitmap) result.get("img");
                String b = (String) result.get("symb");

                // "front" uses the same skew as the front face in createDixe.
                if (b.equals("front")) {
                    int widthInit = bmpImg.getWidth();
                    int heightInit = bmpImg.getHeight();

                    // Skew the image in perspective by moving its corners to new points
                    float[] pointsOut = {
                            0, 0,
                            0, heightInit,
                            widthInit, heightInit,
                            widthInit, 0
                    };

                    float[] pointsIn = {
                            0, 0,
                            0, heightInit * 1.2F,
                            widthInit, heightInit * 1.8F,
                            widthInit, heightInit * 0.6F
                    };

                    // The downloaded bitmap is recycled inside cornerPin, and only the skewed copy
                    // is kept.
                    Bitmap out = cornerPin(bmpImg, pointsOut, pointsIn);
                    imageView.setImageBitmap(out);

                } else if(b.equals("first")) {
                    // "first" uses the first-face skew from createDixe.
                    int widthInit = bmpImg.getWidth();
                    int heightInit = bmpImg.getHeight();

                    float[] pointsOut = {
                            0, 0,
                            0, heightInit,
                            widthInit, heightInit,
                            widthInit, 0
                    };

                    float[] pointsIn = {
                            0, 0,
                            0, heightInit,
                            widthInit, heightInit * 0.45F,
                            widthInit, heightInit * -0.65F
                    };

                    Bitmap out = cornerPin(bmpImg, pointsOut, pointsIn);
                    imageView.setImageBitmap(out);
                } else {
                    // Other tags, such as "minifigure", set the image unchanged.
                    imageView.setImageBitmap((Bitmap) result.get("img"));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        protected void onProgressUpdate(String... text) {

        }
    }

    /**
     * Cubic ease curve: it moves fast at both ends and slowly in the middle.
     */
    public class ReflectScaleInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float v) {

            // Maps 0..1 onto -1..1.
            v = 2 * v - 1.0f;
            // Example: v = 0.25 gives -0.5, then (-0.125 + 1)/2 = 0.4375; 0 gives 0, 0.5 gives 0.5
            // and 1 gives 1.
            return (v*v*v + 1.0f) * 0.5f;
        }
    }

    /**
     * Loads everything the board needs: the puzzle and catalog, the figure and effect bitmaps, and
     * the options. When options arrive it also starts the game service and registers the receiver.
     * onPostExecute builds the answer tiles and the dice and starts the clock and the music.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public NetworkCallTask(Context c) { this.mContext = c; }

        protected void onPreExecute() {
        }

        /**
         * The result table holds "result", an optional "network_failure" message, and the puzzle.
         */
        protected Hashtable doInBackground(String... params) {
            Hashtable result = new Hashtable();
            try {
                result.put("result", "ok");

                try {
                    // A cancelled task skips the reconnect.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result","ko");
                }

                // Cancelled or not logged in gives "ko" without a failure message, so
                // onPostExecute skips the error dialog.
                if(isCancelled() || !DataHolder.connected || DataHolder.account == null ) {
                    result.put("result","ko");
                    return result;
                }

                // Both stay null if their requests fail.
                JSONObject jsPuzzle = null;
                JSONObject jsOptions = null;
                Hashtable<String, String> headers = new Hashtable<>();
                // One header table is shared by the puzzle and options requests, so a refreshed
                // token carries over.
                headers.put("jwt-token", DataHolder.account.getIdToken());

                try {
                    // The game key selects the puzzle.
                    jsPuzzle = getJSONObjectFromURI("/get-puzzle?key=" + gameKey , headers);
                    // A token timeout gets one reconnect and one retry.
                    if (jsPuzzle.optString("result").equals("token_timeout"))
                    {
                        Log.d("MiniGameBuildActivity", "disconnected");
                        simpleReconnect();
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        jsPuzzle = getJSONObjectFromURI("/get-puzzle?key=" + gameKey , headers);
                    }

                    // Set on the worker thread; onPostExecute reads them after doInBackground
                    // returns, which AsyncTask orders.
                    jDixes = jsPuzzle.getJSONArray("dixes");
                    jPuzzle = jsPuzzle.getJSONArray("puzzle");

                }
                catch(Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result","ko");
                }


                // Images for both figure ranges come from the cache and are not downloaded here.
                ContextWrapper cw = new ContextWrapper(mContext);
                File dirFigures = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File f;
                Bitmap b;
                String sKey;

                // The first range of 20 figures; decodeFile returns null for a missing file, and
                // the HashMap stores that null.
                for (int i = 3000001; i<=3000020; i++)
                {
                    f = new File(dirFigures,String.valueOf(i));
                    b  = BitmapFactory.decodeFile(f.toString());
                    // Tiles for figures stored as null show no image.
                    hmFigures.put(String.valueOf(i), b);
                }

                for (int i = 3000101; i<=3000120; i++)
                {
                    f = new File(dirFigures,String.valueOf(i));
                    b = BitmapFactory.decodeFile(f.toString());
                    hmFigures.put(String.valueOf(i), b);
                }

                // Every file under puzzle_effects is added, keyed by its file name.
                File dirEffects = cw.getDir("puzzle_effects", Context.MODE_PRIVATE);
                List<File> files = new ArrayList<File>();
                // Subdirectories are searched too, but only file names are used as keys, so a
                // repeated name keeps the last file read.
                listf(dirEffects,files);
                for (File file : files){
                    sKey = file.getName();
                    b = BitmapFactory.decodeFile(file.toString());
                    hmEffects.put(sKey, b);
                }

                // Stored even when the puzzle request failed; that case also sets
                // "network_failure", which onPostExecute checks first.
                result.put("jsPuzzle",jsPuzzle);
                // Marks that the loading got past the request stage.
                result.put("puzzle_found",true);


                // A failed options request leaves jsOptions null, so the service and receiver are
                // not started.
                try
                {
                    jsOptions = getJSONObjectFromURI("/get-options" , headers);
                    if (jsOptions.optString("result").equals("token_timeout"))
                    {
                        simpleReconnect();
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        jsOptions = getJSONObjectFromURI("/get-options" , headers);
                    }

                }
                catch(Exception e) {
                }

                // Only a successful options reply starts the live game.
                if (jsOptions!=null)
                {

                    // A missing puzzle_music key throws to the outer catch, which also skips the
                    // service start.
                    int iMusic = jsOptions.getInt("puzzle_music");
                    Log.d("GamePuzzleActivity","iMusic : " + String.valueOf(iMusic));

                    // Only the value 1 turns music on.
                    if (iMusic == 1)
                        bMusic = true;
                    else
                        bMusic = false;

                    // The service gets the game key and is stopped on win, lost, timeout and
                    // onDestroy.
                    serviceIntent = new Intent(GamePuzzleActivity.this, GamePuzzleService.class);
                    serviceIntent.putExtra("gameKey",gameKey);
                    startService(serviceIntent);
                    // Registered here and not in onCreate, so no broadcast arrives before the
                    // catalog and figures are loaded.
                    LocalBroadcastManager.getInstance(GamePuzzleActivity.this).registerReceiver(
                            receiver, new IntentFilter("REQUEST_PROCESSED")
                    );

                }
            }
            catch(Exception e) {
                e.printStackTrace();

            }
            return result;
        }

        protected void onProgressUpdate(String... msg) {

        }

        /**
         * Shows an error dialog, or builds the board, starts the clock and plays music.
         */
        protected void onPostExecute(Hashtable result) {
            try{
                // A task cancelled in onDestroy leaves the screen untouched.
                if(isCancelled()) return;
                // The dialog shows only for failures that recorded a network message.
                if(result.get("result").equals("ko") && result.containsKey("network_failure")) {

                    // "network" and "google" replace the generic message.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(GamePuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))

                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleActivity.this);

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)

                            .show();
                }
                else {

                    // A "ko" result without a failure message lands here; a missing "puzzle_found"
                    // throws, and the catch shows the unknown-error dialog.
                    if ( (Boolean) result.get("puzzle_found") )
                    {

                        // The counter first shows the number of placed dice in the puzzle.
                        tvNumberDixes.setText(String.valueOf(jPuzzle.length()));
                        // Tiles are sized from the board and root container, so they do not need
                        // size.
                        showResponse(false);


                        // A 1080 px wide root gives a unit of 140 px.
                        size = (int) (rootContainer.getWidth() * 0.13f);

                        // One-unit params for the marker and the reflections.
                        layoutParams41 = new ConstraintLayout.LayoutParams(size, size);
                        // Ten-unit params for dice drawn at 0.1 scale.
                        layoutParams410 = new ConstraintLayout.LayoutParams(size * 10, size * 10);

                        // The marker is a plain one-unit cube, added to the board only while bonus
                        // 401 is active.
                        ivBlink = new ImageView(GamePuzzleActivity.this);
                        ivBlink.setImageBitmap(mbCubes);
                        ivBlink.setLayoutParams(layoutParams41);
                        ivBlink.setScaleType(ImageView.ScaleType.FIT_XY);

                        // The mini figure's one-unit box.
                        layoutParams5 = new ConstraintLayout.LayoutParams(size * 1, size * 1);


                        // The first reflections receive their size before being added.
                        reflect1.setLayoutParams(layoutParams41);
                        reflect2.setLayoutParams(layoutParams41);
                        reflect3.setLayoutParams(layoutParams41);

                        // The largest coordinates bound the drawing loops below.
                        int maxX = 0;
                        int maxZ = 0;
                        int maxY = 0;

                        for (int n = 0; n < jPuzzle.length(); n++) {

                            if (maxX < jPuzzle.getJSONObject(n).getInt("x"))
                                maxX = jPuzzle.getJSONObject(n).getInt("x");
                            if (maxY < jPuzzle.getJSONObject(n).getInt("y"))
                                maxY = jPuzzle.getJSONObject(n).getInt("y");
                            if (maxZ < jPuzzle.getJSONObject(n).getInt("z"))
                                maxZ = jPuzzle.getJSONObject(n).getInt("z");
                        }


                        // For each column, store the highest z in its (x, y) line and the highest y in its (x, z) line
                        int maxFront, maxUp;
                        // For each (x, y) row the largest z is stored as maxFront, and for each
                        // (x, z) row the largest y as maxUp. With dice at (1,1,1), (1,1,2) and
                        // (1,2,1), both values are 2 for the entries they cover.
                        for (int z = 1; z <= maxZ; z++)
                            for (int y = 1; y <= maxY; y++)
                                for (int x = maxX; x >= 1; x--) {

                                    // Each starts at 1, so a row with one die at z = 1 stores 1.
                                    maxUp = 1;
                                    maxFront = 1;

                                    for (int n = 0; n < jPuzzle.length(); n++) {


                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("y") == y)
                                            if (maxFront < jPuzzle.getJSONObject(n).getInt("z"))
                                                maxFront = jPuzzle.getJSONObject(n).getInt("z");

                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("z") == z)
                                            if (maxUp < jPuzzle.getJSONObject(n).getInt("y"))
                                                maxUp = jPuzzle.getJSONObject(n).getInt("y");
                                    }

                                    // The values are written into the puzzle JSON entries, not
                                    // into the dice list.
                                    for (int n = 0; n < jPuzzle.length(); n++) {
                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("y") == y)
                                            jPuzzle.getJSONObject(n).put("maxFront", maxFront);

                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("z") == z)
                                            jPuzzle.getJSONObject(n).put("maxUp", maxUp);
                                    }
                                }


                        // Dice are added with z and y ascending and x descending, so higher
                        // columns draw underneath and lower ones on top. This is the same order
                        // that later insertions reproduce by counting.
                        for (int z = 1; z <= maxZ; z++)
                            for (int y = 1; y <= maxY; y++)
                                for (int x = maxX; x >= 1; x--) {
                                    // Each coordinate is matched to its puzzle entry, then to the
                                    // catalog by id.
                                    for (int n = 0; n < jPuzzle.length(); n++) {
                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("y") == y && jPuzzle.getJSONObject(n).getInt("z") == z) {

                                            JSONObject joDixe = jPuzzle.getJSONObject(n);
                                            String sId = joDixe.getString("id");
                                            Log.d("MiniGameBuildActivity","id : " + sId);
                                            for (int m=0; m < jDixes.length(); m++)
                                            {
                                                Log.d("MiniGameBuildActivity", "cur id : " + jDixes.getJSONObject(m).getString("id"));
                                                // A puzzle entry whose id is missing from the
                                                // catalog is not drawn.
                                                if (sId.equals(jDixes.getJSONObject(m).getString("id")))
                                                {

                                                    Log.d("MiniGameBuildActivity", "id : found");

                                                    // The die at (1,1,1) also starts the reflections and
                                                    // creates the mini figure.
                                                    if (x==1 && y==1 && z==1)
                                                    {
                                                        clPuzzle.addView(reflect1, clPuzzle.getChildCount());
                                                        clPuzzle.addView(reflect2, clPuzzle.getChildCount());
                                                        clPuzzle.addView(reflect3, clPuzzle.getChildCount());

                                                        // The reflections are added before changeReflects
                                                        // runs; they start on the first die.
                                                        changeReflects(1, 1, 1);



                                                        // The mini figure starts hidden and is shown by
                                                        // bonus 303 until its countdown ends.
                                                        ivMiniFigure = new ImageView(GamePuzzleActivity.this);
                                                        ivMiniFigure.setVisibility(View.INVISIBLE);
                                                        ivMiniFigure.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                        ivMiniFigure.setLayoutParams(layoutParams5);
                                                        // Placed at 5.5 units across and 3 units down on the
                                                        // root container.
                                                        ivMiniFigure.setX(size * 5.5f);
                                                        ivMiniFigure.setY(size * 3);

                                                        // clPuzzle's child count is used as the index into
                                                        // rootContainer.
                                                        rootContainer.addView(ivMiniFigure, clPuzzle.getChildCount());

                                                        // Its picture is loaded with the figure of the die
                                                        // at (1,1,1).
                                                        Hashtable data = new Hashtable();
                                                        data.put("figureImage", jDixes.getJSONObject(m).getString("figure_image"));
                                                        data.put("imageView", ivMiniFigure);
                                                        data.put("figureId", jDixes.getJSONObject(m).getString("figure"));
                                                        data.put("symb", "minifigure");
                                                        new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Hashtable[]{data});





                                                    }

                                                    // Each starting die is built as a full "normal"
                                                    // view.
                                                    ImageView dixeTemp = createDixe("normal", joDixe.getString("first"), joDixe.getString("second"), joDixe.getString("up"), m, x, y, z);

                                                    // At (1,1,1) the die goes under the three
                                                    // reflections added just before it.
                                                    if (x==1 && y==1 && z==1)
                                                        clPuzzle.addView(dixeTemp, clPuzzle.getChildCount() - 3);
                                                    else
                                                        clPuzzle.addView(dixeTemp, clPuzzle.getChildCount());
                                                    // 1 in the ninth argument, so the die counts toward
                                                    // the total.
                                                    PuzzleDixe td = new PuzzleDixe(jDixes.getJSONObject(m).getString("id"), dixeTemp, joDixe.getString("first"), joDixe.getString("second"), joDixe.getString("up") ,x, y, z, 1,  jDixes.getJSONObject(m).getString("figure"), jDixes.getJSONObject(m).getString("figure_image"));
                                                    alDixes.add(td);
                                                    // A hardware layer for each die lets later alpha and
                                                    // scale changes skip redrawing the bitmap.
                                                    dixeTemp.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                                                }
                                            }

                                        }
                                    }

                                }





                    }
                    else
                    {
                        // Without a puzzle, an alert says the puzzle could not be created.
                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleCreationProblem));
                        tvAlert.setVisibility(View.VISIBLE);

                    }

                    // The progress bar hides in both branches.
                    pbGlobal.setVisibility(View.INVISIBLE);

                    // The clock starts from now, with or without a puzzle.
                    simpleChronometer.setBase(SystemClock.elapsedRealtime());
                    simpleChronometer.start();

                    Log.i("GamePuzzleActivity", "SDK_INT : " + String.valueOf(Build.VERSION.SDK_INT));

                    // Music starts only if the options enabled it.
                    if (bMusic) {


                        Log.i("GamePuzzleActivity", "bMusic");
                        mPlayer = new MediaPlayer();
                        Log.i("GamePuzzleActivity", "MANUFAC : " + Build.MANUFACTURER);
                        // Devices reporting one manufacturer string get the system stream; others
                        // get the music stream.
                        if (Build.MANUFACTURER.equals("Zound Industries Smartphones AB")) {
                            mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                        } else {
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        }
                        Log.i("GamePuzzleActivity","setLooping");
                        // Looping keeps the track playing until it is stopped.
                        mPlayer.setLooping(true);
                        Log.i("GamePuzzleActivity","setDataSource");
                        mPlayer.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://"+ getPackageName() +"/"+R.raw.puzzle));
                        Log.i("GamePuzzleActivity","prepare");
                        Log.i("GamePuzzleActivity","start");

                        // Asynchronous preparation; playback starts in the listener.
                        mPlayer.prepareAsync();
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                    }

                }
            }
            catch(Exception e) {
                // Any error while building the board shows an unknown-error dialog, and confirming
                // it calls goHistory.
                e.printStackTrace();
                try {
                    // If the dialog itself fails, goHistory is called directly.
                    new android.app.AlertDialog.Builder(GamePuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch(Exception e1) {
                    e1.printStackTrace();
                    goHistory(GamePuzzleActivity.this);
                }
            }
        }
    }

    /**
     * Sends a scanned tag's hardware id to /puzzle-response as a die guess and applies the reply
     * like ResponseCallTask, leaving out the busy-state clearing that ResponseCallTask does inside
     * some branches.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {
        private Context mContext ;

        public NdefReaderTask(Context context) {
            mContext = context;
        }

        /**
         * Two hex digits per byte: {0x04, 0xA1} gives "04A1".
         */
        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // The mask removes the sign: (byte)0xA1 is -95 and becomes 161.
                int v = bytes[j] & 0xFF;
                // The high nibble comes first.
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        protected void onPreExecute() {
            // Shown only when no request is busy.
            if(!DataHolder.working)
                pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Tag... params) {
            // The tag comes from handleIntent.
            Tag tag = params[0];
            // Ndef.get returns null for tags without NDEF; the task then returns null and sends
            // nothing.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }

            // The guess is the tag's hardware id, not its NDEF content.
            byte[] dixeId = tag.getId();

            String dixeText = "";
            Hashtable data = new Hashtable();
            Hashtable headers = new Hashtable();

            // Stored as a hex string.
            data.put("dixeId", bytesToHex(dixeId));

            // The default is "ok", replaced below.
            data.put("result", "ok");
            try {
                // The flag is read and then set, without a lock; "working" is returned when it is
                // already set.
                if(!DataHolder.working) {
                    DataHolder.working = true;
                    try {

                        // Determine if a reconnection is needed before sending request to server
                        if(DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        data.put("network_failure", e.getMessage());
                        data.put("result", "ko");
                    }
                    // A request is sent only when logged in.
                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        Log.d("DeckActivity", "dixes-id : " + bytesToHex(dixeId));
                        try {
                            // type=dixe tells the server this is a tag id and not a symbol.
                            JSONObject jResult = getJSONObjectFromURI("/puzzle-response?key="+ gameKey + "&type=dixe&proposedId=" + bytesToHex(dixeId), headers);
                            // Determine if we likely have a token problem
                            if (jResult.optString("result").equals("token_timeout")) {
                                // A token timeout gets one reconnect and one retry.
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jResult = getJSONObjectFromURI("/puzzle-response?key="+ gameKey + "&type=dixe&proposedId=" + bytesToHex(dixeId), headers);
                            }

                            // The reply and the server result are kept for onPostExecute.
                            data.put("json", jResult);
                            data.put("result", jResult.getString("result"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            data.put("result", "ko");
                        }
                    } else {
                        data.put("result", "ko");
                    }
                } else {
                    data.put("result", "working");
                }
                // The table reaches onPostExecute for "ok", "ko" and "working".
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                data.put("result", "ko");
                // The null result is handled by the catch in onPostExecute.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Hashtable data) {
            try {
                // "ko" clears the busy state; "working" does nothing.
                if (data.get("result").equals("ko")) {
                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                } else if(data.get("result").equals("working")) {
                } else {
                    // "already" changes nothing on the board but still clears the busy state
                    // below.
                    JSONObject jResult = (JSONObject) data.get("json");
                    // The tag was already proposed, so the board is left as it is.
                    if(jResult.has("already")) {
                    } else if(jResult.getString("found").equals("true")) {
                        // A correct die: feedback, counter, and the column update.
                        setGoods(jResult.getInt("goods"));
                        int minX = jResult.getInt("minX");
                        // The counter shows minX - 1, as for symbol answers.
                        tvNumber.setText(String.valueOf(minX - 1));
                        if(bonus302) {
                            for (PuzzleDixe dixe : alDixes) {
                                if (dixe.x == minX)
                                dixe.image.setAlpha(0.4f); // TODO animez ici pour bonus 302 ???
                            }
                        }
                        // Marker index: one past the dice in higher columns.
                        int depth = 0;
                        for(PuzzleDixe dixe : alDixes) {
                            if(minX < dixe.x)
                                depth++;
                        }
                        depth++;
                        // The marker moves to the new column.
                        if(bonus401) {

                            ivBlink.clearAnimation();
                            blinkAnimation.cancel();
                            blinkAnimation.reset();

                            clPuzzle.removeView(ivBlink);
                            ivBlink.setX(size * (float)(6f - 0.52 * minX - 0.495));
                            ivBlink.setY(size * (float)(3.1 - 0.28 * minX + 3.2750000000000004 + 0.26));
                            ivBlink.startAnimation(blinkAnimation);

                            Log.d("GamePuzzleDiscover", "depth : " + depth);
                            clPuzzle.addView(ivBlink, depth);
                        }
                        // Walks the list with an iterator so passed dice can be removed.
                        Iterator<PuzzleDixe> iterator = alDixes.iterator();
                        while(iterator.hasNext()) {
                            PuzzleDixe dixe = iterator.next();
                            // Here only column minX returns to 0.1 scale, whereas the symbol path
                            // resets every column up to minX.
                            if(dixe.x == minX)
                                dixe.image.setScaleX(0.1f);
                            if(dixe.x == minX)
                                dixe.image.setScaleY(0.1f);
                            // The found die feeds the mini figure image.
                            if(dixe.x == minX && dixe.y == jResult.getInt("y") && dixe.z == jResult.getInt("z")) {
                                // Chargement de la miniature
                                Hashtable hashPassName = new Hashtable();
                                hashPassName.put("figureImage", dixe.figureImage);
                                hashPassName.put("imageView", ivMiniFigure);
                                hashPassName.put("figureId", dixe.figureId);
                                hashPassName.put("symb", "minifigure");
                                new GamePuzzleActivity.ImageCallTask(mContext).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,  hashPassName);
                            }
                            // Passed dice fade and slide one step back, once each.
                            if(dixe.x <= minX - 1 && dixe.image.getAlpha() != 0.4f) {
                                dixe.image.setAlpha(0.4f);
                                dixe.image.animate().x((float) (dixe.image.getX() + size * 0.52)).y((float) (dixe.image.getY() + size * 0.28)).setDuration(200).start();
                            }
                            // Dice four or more columns behind are removed.
                            if(dixe.x <= minX - 4) {
                                clPuzzle.removeView(dixe.image);
                                iterator.remove();
                                dixe.image.setImageDrawable(null);
                            }
                        }
                        // Old reflections leave before changeReflects replaces them.
                        clPuzzle.removeView(reflect1);
                        clPuzzle.removeView(reflect2);
                        clPuzzle.removeView(reflect3);
                        // Called before the index is counted; the count reads only the dice list.
                        changeReflects(minX, jResult.getInt("y"), jResult.getInt("z"));
                        // Same ordering count as the symbol path, plus one.
                        depth = 0;
                        for(PuzzleDixe dixe : alDixes) {
                            if(minX < dixe.x || (minX == dixe.x && jResult.getInt("z") > dixe.z) || (minX == dixe.x && jResult.getInt("z") == dixe.z && jResult.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        depth++;
                        clPuzzle.addView(reflect1, depth);
                        clPuzzle.addView(reflect2, depth);
                        clPuzzle.addView(reflect3, depth);
                    } else if(jResult.getString("found").equals("tooManyBonus")) {
                        // "tooManyBonus": the die is redrawn as translucent, with no slot.
                        int depth = 0;
                        for(PuzzleDixe dixe : alDixes) {
                            if(jResult.getInt("minX") < dixe.x || (jResult.getInt("minX") == dixe.x && jResult.getInt("z") > dixe.z) || (jResult.getInt("minX") == dixe.x && jResult.getInt("z") == dixe.z && jResult.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        // Matches the die at the reply's coordinates.
                        for(PuzzleDixe dixe : alDixes) {
                            if(dixe.x == jResult.getInt("minX") && dixe.y == jResult.getInt("y") && dixe.z == jResult.getInt("z")) {
                                for(int i = 0; i < jDixes.length(); i ++) {
                                    if(dixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        // "bonus_ok" is 0.4 opacity and shifted one column.
                                        ImageView iv = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, i, dixe.x, dixe.y, dixe.z);
                                        clPuzzle.removeView(dixe.image);
                                        dixe.image = iv;
                                        clPuzzle.addView(iv, depth);
                                        iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                    } else if(jResult.getString("found").equals("bonus")) {
                        // "bonus": the die is redrawn and the effect goes to a free slot.
                        Log.d("GamePuzzleActivity", ">>>>> BONUS !!!");
                        int depth = 0;
                        for(PuzzleDixe dixe : alDixes) {
                            if(jResult.getInt("minX") < dixe.x || (jResult.getInt("minX") == dixe.x && jResult.getInt("z") > dixe.z) || (jResult.getInt("minX") == dixe.x && jResult.getInt("z") == dixe.z && jResult.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        for(PuzzleDixe dixe : alDixes) {
                            if(dixe.x == jResult.getInt("minX") && dixe.y == jResult.getInt("y") && dixe.z == jResult.getInt("z")) {
                                for(int i = 0; i < jDixes.length(); i ++) {
                                    if(dixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        ImageView iv = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, i, dixe.x, dixe.y, dixe.z);
                                        clPuzzle.removeView(dixe.image);
                                        dixe.image = iv;
                                        clPuzzle.addView(iv, depth);
                                        iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                        // The reply's effect code, passed to setBonus.
                        int bonusEffect = jResult.getInt("bonusEffect");
                        // With all three slots taken, nothing is logged and the effect is dropped.
                        if(bonus1 == -1) {
                            setBonus(bonusEffect, ivBonus1, cdtView1, jResult.getInt("minX"), "bonus1");
                        } else if(bonus2 == -1) {
                            setBonus(bonusEffect, ivBonus2, cdtView2, jResult.getInt("minX"), "bonus2");
                        } else if(bonus3 == -1) {
                            setBonus(bonusEffect, ivBonus3, cdtView3, jResult.getInt("minX"), "bonus3");
                        }
                    } else if(jResult.getString("found").equals("bonus103")) {
                        // "bonus103": the slot holding 103 shrinks, then is hidden and reset.
                        if(bonus1 == 103) {
                            Runnable runAfterBonus = new Runnable() {
                                public void run() {
                                    ivBonus1.setVisibility(View.INVISIBLE);
                                    ivBonus1.setScaleX(1);
                                    ivBonus1.setScaleY(1);
                                }
                            };
                            ivBonus1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(runAfterBonus).start();
                            bonus1 = -1;
                        } else if(bonus2 == 103) {
                            Runnable runAfterBonus = new Runnable() {
                                public void run() {
                                    ivBonus2.setVisibility(View.INVISIBLE);
                                    ivBonus2.setScaleX(1);
                                    ivBonus2.setScaleY(1);
                                }
                            };
                            ivBonus2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(runAfterBonus).start();
                            bonus2 = -1;
                        } else if(bonus3 == 103) {
                            Runnable runAfterBonus = new Runnable() {
                                public void run() {
                                    ivBonus3.setVisibility(View.INVISIBLE);
                                    ivBonus3.setScaleX(1);
                                    ivBonus3.setScaleY(1);
                                }
                            };
                            ivBonus3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(runAfterBonus).start();
                            bonus3 = -1;
                        }
                    } else if(jResult.getString("found").equals("bonus305")) {
                    } else {
                        // A local player for the wrong-answer sound, separate from the music field
                        // mPlayer.
                        MediaPlayer mPlayer = new MediaPlayer();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mPlayer.setDataSource(GamePuzzleActivity.this,Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
                        mPlayer.prepareAsync();
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });

                        // Wrong answer: the good icons hide and the bad one shows.
                        ivGood1.setVisibility(View.INVISIBLE);
                        ivGood2.setVisibility(View.INVISIBLE);
                        ivGood3.setVisibility(View.INVISIBLE);
                        ivBad1.setVisibility(View.VISIBLE);
                        ivBad1.clearAnimation();
                        Runnable runAfterBad= new Runnable() {
                            public void run() {
                                ivBad1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                            }
                        };
                        ivBad1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runAfterBad).start();
                    }

                    // Cleared for every reply that reached this branch.
                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);

                }
                // Counts placed dice, skipping entries with depth 0.
                int inErrorCount = 0;
                for(PuzzleDixe dixe : alDixes) {
                    if(dixe.depth == 0)
                        continue;
                    inErrorCount++;
                }
                tvNumberDixes.setText(String.valueOf(inErrorCount));
                // The same limit as elsewhere, written as a >= test.
                if(inErrorCount >= jDixes.length() -1 || inErrorCount >= 29) {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                } else {
                    // Below the limit, the edge warnings are cleared.
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A tag without NDEF gives no result: the progress bar shown for it is hidden.
                if (data == null && !DataHolder.working) pbGlobal.setVisibility(View.INVISIBLE);
            }

        }
    }
}
