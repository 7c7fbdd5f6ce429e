package games.dixes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puzzle game screen. It renders dixes in clPuzzle, pans and pinches the view, and applies game
 * status broadcasts: dixes added, bonus effects started and ended, and win, loss or timeout.
 */
public class GamePuzzleActivity extends ParentActivity {
  /**
   * Forwards pinch gestures to clPuzzle as a scale around the fingers' focus point.
   */
  private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

      // The scale factor is relative to the previous scale event, applied around the pinch focus
      // point.
      clPuzzle.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Returning true lets the detector keep delivering onScale for this gesture.
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
  }

  public static int[] iSymboles = null;
  public static int[] iSymbolesFirst = null;
  public static int[] iSymbolesFront = null;
  public static int[] iSymbolesUp = null;

  private ImageView ivMenu;
  private AppCompatTextView tvEnd;
  private TextView tvAlert;
  private TextView tvMenu;
  private String gameKey;
  private String gameId;
  private String network_msg;
  private ArrayList<PuzzleDixe> alDixes;
  private int size;
  ConstraintLayout rootContainer;
  ZoomableConstraintLayout clPuzzle;
  private TextView tvNumber;
  private TextView tvNumberDixes;
  private ImageView ivGood1;
  private ImageView ivGood2;
  private ImageView ivGood3;
  private ImageView ivAlertBottom;
  private ImageView ivAlertLeft;
  private ImageView ivAlertRight;
  private ImageView ivAlertUp;
  private ImageView ivBad1;
  private Animation blinkAnimation2;
  private Animation blinkAnimation;

  private Bitmap bReflect;

  private Bitmap mbCubes;
  private Bitmap mbCubes2;

  public static Boolean bMusic = false;


  private ImageView reflect1;
  private ImageView reflect2;
  private ImageView reflect3;


  private Intent serviceIntent;

  private NfcAdapter mNfcAdapter;

  BroadcastReceiver receiver;

  private JSONArray jDixes;

  private ImageView[] ivResponse;
  private ImageView ivBonus1;
  private ImageView ivBonus2;
  private ImageView ivBonus3;

  /**
   * Each slot holds the effect id shown in the matching ivBonus view, or -1 once otherbonus500
   * clears it.
   */
  private int bonus1;
  private int bonus2;
  private int bonus3;

  private Paint alphaPaint;

  private ImageView ivBlink;

  private ImageView ivMiniFigure;

  /**
   * Set and cleared only by broadcast statuses, and consulted when new dixes are added.
   */
  private boolean bonus202;

  private boolean bonus401;

  private boolean bonus600;

  private boolean otherbonus504;

  private HashMap<String, Bitmap> hmEffects;
  private CountDownTimerView cdtView1;
  private CountDownTimerView cdtView2;
  private CountDownTimerView cdtView3;
  private boolean bonus304;

  private ImageView ivOtherBonus1;
  private ImageView ivOtherBonus2;
  private ImageView ivOtherBonus3;
  /**
   * null until the first second-finger touch, and treated as false.
   */
  private Boolean scaling;
  private float currentX;
  private float currentY;
  private AudioManager audioManager;
  private Chronometer simpleChronometer;
  private MediaPlayer mPlayer;
  private ProgressBar pbGlobal;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("GamePuzzleActivity", "onStart");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game_puzzle);
    // Keeps the screen awake during play.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);


    rootContainer = findViewById(R.id.rootContainer);

    clPuzzle = findViewById(R.id.clPuzzle);

    ivAlertBottom = findViewById(R.id.alert_bottom);
    ivAlertBottom.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    ivAlertUp = findViewById(R.id.alert_up);
    ivAlertUp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    ivAlertRight = findViewById(R.id.alert_right);
    ivAlertRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    ivAlertLeft = findViewById(R.id.alert_left);
    ivAlertLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // Fades from opaque to clear over 1 s and back, indefinitely, so one full blink takes 2 s. One
    // instance is shared by all four alert frames, so they blink in step.
    blinkAnimation2 = new AlphaAnimation(1, 0);
    blinkAnimation2.setDuration(1000);

    blinkAnimation2.setInterpolator(new LinearInterpolator());
    blinkAnimation2.setRepeatCount(Animation.INFINITE);
    blinkAnimation2.setRepeatMode(Animation.REVERSE);


    ivAlertBottom.setAnimation(blinkAnimation2);
    ivAlertUp.setAnimation(blinkAnimation2);
    ivAlertLeft.setAnimation(blinkAnimation2);
    ivAlertRight.setAnimation(blinkAnimation2);

    final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new OnPinchListener());

    clPuzzle.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent ev) {
        // Every event goes to the pinch detector first, so it sees the full gesture even when the
        // switch below ignores an action.
        scaleGestureDetector.onTouchEvent(ev);


        switch (ev.getActionMasked()) {

          case MotionEvent.ACTION_DOWN: { // one finger - pan

            // Raw screen coordinates are used, so panning stays consistent while clPuzzle itself
            // moves or scales.
            currentX = ev.getRawX();
            currentY = ev.getRawY();
          }
          break;


          case MotionEvent.ACTION_POINTER_DOWN: {
            scaling = true;
          }
          break;


          case MotionEvent.ACTION_MOVE: { // pan


            // scaling is a Boolean that starts null, so Boolean.TRUE.equals treats null as not
            // scaling. Panning is suspended from the second finger down until ACTION_UP.
            if (!Boolean.TRUE.equals(scaling)) {
              float x = ev.getRawX();
              float y = ev.getRawY();
              // The delta is the previous position minus the current one. A finger moving 10 px
              // right passes dx = -10 to scroll.
              float dx = currentX - x;
              float dy = currentY - y;
              clPuzzle.scroll(dx, dy);

              currentX = x;
              currentY = y;
            }

          }
          break;

          case MotionEvent.ACTION_UP: {
            Log.d("Puzzle", "ACTION_UP : pointer : " + ev.getPointerCount());
            // Casting to int drops the sub-pixel part of the last position.
            currentX = (int) ev.getRawX();
            currentY = (int) ev.getRawY();
            scaling = false;
          }
          break;
        }

        // Consuming every event keeps the gesture stream flowing to this listener.
        return true;
      }
    });


    pbGlobal = findViewById(R.id.global_progressbar);
    pbGlobal.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    tvNumber = findViewById(R.id.textView_Number);
    tvNumber.setTypeface(font_quicksand);

    tvNumberDixes = findViewById(R.id.textView_NumberDixes);
    // This sets tvNumber's typeface again, so tvNumberDixes keeps its default typeface.
    tvNumber.setTypeface(font_quicksand);

    cdtView1 = findViewById(R.id.timer1);
    cdtView2 = findViewById(R.id.timer2);
    cdtView3 = findViewById(R.id.timer3);

    // The starting intent must carry extras. Without them, getExtras returns null and this line
    // throws.
    Bundle bundleExtras = getIntent().getExtras();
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


    // This is a separate instance from blinkAnimation2, so cancelling it for ivBlink leaves the
    // alert frames blinking.
    blinkAnimation = new AlphaAnimation(1, 0);
    blinkAnimation.setDuration(1000);

    blinkAnimation.setInterpolator(new LinearInterpolator());
    blinkAnimation.setRepeatCount(Animation.INFINITE);
    blinkAnimation.setRepeatMode(Animation.REVERSE);


    alphaPaint = new Paint();
    alphaPaint.setAlpha(150);


    bReflect = BitmapFactory.decodeResource(getResources(), R.drawable.reflet4);

    mbCubes = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes);
    mbCubes2 = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes2);

    // The three reflect views share the single bReflect bitmap.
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

    DataHolder.working = false;


    simpleChronometer = findViewById(R.id.simpleChronometer);
    simpleChronometer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // Handles the game status broadcasts
    receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          String status = intent.getStringExtra("STATUS");


          if (status == null)
            return;

          // Statuses ending in "+puzzle" run this block first and then continue to their own
          // branch below. A plain "puzzle" status only refreshes the three opponent bonus icons.
          if (status.contains("puzzle")) {

            String sMSG = intent.getStringExtra("MSG");
            JSONObject msg = new JSONObject(sMSG);
            final JSONArray jOtherBonus = msg.getJSONArray("other_bonus");

            Log.d("GamePuzzleVersus", "jOtherBonus : " + jOtherBonus.length());

            ivOtherBonus1.setVisibility(View.INVISIBLE);
            ivOtherBonus2.setVisibility(View.INVISIBLE);
            ivOtherBonus3.setVisibility(View.INVISIBLE);

            int ind;

            // At most three entries are shown, one per slot, and any beyond the third are ignored.
            // All slots are hidden first, so a shorter list clears the unused ones.
            for (ind = 0; ind < jOtherBonus.length(); ind++) {

              int id = jOtherBonus.getInt(ind);
              // The received value is offset by 15000000 to form the hmEffects key. A missing key
              // makes get return null, which leaves that slot without an image.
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

          // The receiver is unregistered and the service stopped, so no further status broadcasts
          // reach this screen.
          if (status.equals("win")) {

            pbGlobal.setVisibility(View.INVISIBLE);

            LocalBroadcastManager.getInstance(GamePuzzleActivity.this).unregisterReceiver(receiver);
            stopService(serviceIntent);

            if (bMusic && mPlayer != null)
              if (mPlayer.isPlaying())
                mPlayer.stop();

            simpleChronometer.stop();

            return;
          } else if (status.equals("lost")) {

            pbGlobal.setVisibility(View.INVISIBLE);

            ivMenu.setVisibility(View.VISIBLE);
            tvMenu.setVisibility(View.VISIBLE);

            String sMSG = intent.getStringExtra("MSG");
            JSONObject msg = new JSONObject(sMSG);

            tvEnd.setTypeface(font_quicksand);
            // Text auto-sizes between 1 and 60 dip in steps of 1.
            tvEnd.setAutoSizeTextTypeUniformWithConfiguration(1, 60, 1, TypedValue.COMPLEX_UNIT_DIP);
            if (msg.getString("newRecord").equals("true"))
              tvEnd.setText(DataHolder.res.getString(R.string.msg_games_newRecord));
            else
              tvEnd.setText(DataHolder.res.getString(R.string.msg_games_gameEnd));

            Runnable endAction = new Runnable() {
              @Override
              public void run() {
                tvEnd.setVisibility(View.VISIBLE);
                tvEnd.animate().setDuration(2000).scaleX(1).scaleY(1).start();
              }
            };

            // tvEnd jumps to 4x in 1 ms, and the end action then shrinks it back to 1x over 2 s.
            tvEnd.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(endAction).start();


            tvEnd.setVisibility(View.VISIBLE);

            LocalBroadcastManager.getInstance(GamePuzzleActivity.this).unregisterReceiver(receiver);
            stopService(serviceIntent);

            if (bMusic && mPlayer != null)
              if (mPlayer.isPlaying())
                mPlayer.stop();


            if (msg.getString("newRecord").equals("true")) {
              final MediaPlayer mPlayerEnd = new MediaPlayer();
              // The end sounds use the ring stream, so they follow the ring volume rather than the
              // media volume.
              mPlayerEnd.setAudioStreamType(AudioManager.STREAM_RING);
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

            ivAlertBottom.setImageResource(android.R.color.transparent);
            ivAlertUp.setImageResource(android.R.color.transparent);
            ivAlertRight.setImageResource(android.R.color.transparent);
            ivAlertLeft.setImageResource(android.R.color.transparent);
            ivMiniFigure.setVisibility(View.INVISIBLE);

            // Assumes ivResponse holds at least 90 views. A shorter array would throw here, and
            // the outer catch would skip the rest of this branch.
            for (int i = 0; i < 90; i++) {
              ivResponse[i].setVisibility(View.INVISIBLE);
            }
            ivBonus1.setVisibility(View.INVISIBLE);
            ivBonus2.setVisibility(View.INVISIBLE);
            ivBonus3.setVisibility(View.INVISIBLE);
            cdtView1.setVisibility(View.INVISIBLE);
            cdtView2.setVisibility(View.INVISIBLE);
            cdtView3.setVisibility(View.INVISIBLE);

            // These null checks only guard against unset views. They do not change behaviour when
            // the views exist.
            if (ivOtherBonus1 != null) {
              ivOtherBonus1.setVisibility(View.INVISIBLE);
            }
            if (ivOtherBonus2 != null) {
              ivOtherBonus2.setVisibility(View.INVISIBLE);
            }
            if (ivOtherBonus3 != null) {
              ivOtherBonus3.setVisibility(View.INVISIBLE);
            }


            // "time" is in seconds. For example, 125 shows as "02:05". Minutes are not capped at
            // 59, so 3700 shows as "61:40".
            String m = String.format("%02d", msg.getInt("time") / 60);
            int s = msg.getInt("time") % 60;

            simpleChronometer.stop();
            simpleChronometer.setText(m + ":" + String.format("%02d", s));
            return;
          } else if (status.equals("timeout")) {
            pbGlobal.setVisibility(View.INVISIBLE);

            if (bMusic && mPlayer != null)
              if (mPlayer.isPlaying())
                mPlayer.stop();

            // A timeout shows the menu and a disconnected message, and clears the board overlays
            // in the same way as a loss.
            ivMenu.setVisibility(View.VISIBLE);
            tvMenu.setVisibility(View.VISIBLE);

            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_disconnected));
            tvAlert.setTypeface(font_quicksand);
            tvAlert.setVisibility(View.VISIBLE);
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
            simpleChronometer.stop();
          } else if (status.equals("bonus") || status.equals("bonus+puzzle")) {


            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              int delta = 0;
              // delta counts the dixes that must be drawn before this one. That means those with a
              // larger x, those with the same x and a smaller z, and those with the same x and z
              // and a smaller y. Inserting the view at child index delta draws it above them and
              // below the rest. For example, with dixes at x=3 and x=2 and a message at x=1, delta
              // is 2.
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
                // Replaces the view of the dixe at the message position with its "bonus" version.
                // The new view keeps the same draw index, delta.
                if ((msg.getInt("x") == PD.x) && (msg.getInt("y") == PD.y) && (msg.getInt("z") == PD.z)) {

                  for (int i = 0; i < jDixes.length(); i++) {
                    if (!PD.id.equals(jDixes.getJSONObject(i).getString("id")))
                      continue;

                    ImageView master = createDixe("bonus", PD.first, PD.second, PD.up, i, PD.x, PD.y, PD.z);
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

            int x = 0;
            try {
              String sMSG = intent.getStringExtra("MSG");
              JSONObject msg = new JSONObject(sMSG);

              int minx = msg.getInt("minX");

              Log.d("GamePuzzleDiscover", "401 minx : " + minx);
              Log.d("GamePuzzleDiscover", "clPuzzle getX : " + clPuzzle.getX());


              // Counts the dixes with x greater than minx. ivBlink is inserted just after that
              // many children, so it draws above them.
              for (PuzzleDixe PD : alDixes) {
                if (minx < PD.x) {
                  x++;
                }
              }


              // coefX ends up as the Y coordinate and coefY as the X coordinate. With size=100 and
              // minx=0, Y is 663.5 and X is 550.5. Each step of minx moves Y by -28 and X by -52.
              float coefX = size * (float) ((3.1 - 0.28 * minx) + 3.2750000000000004 + 0.26);
              float coefY = size * (float) (6.0 - minx * 0.52 - 0.495);

              ivBlink.setX(coefY);
              ivBlink.setY(coefX);
              ivBlink.startAnimation(blinkAnimation);
              clPuzzle.addView(ivBlink, x + 1);

              bonus401 = true;
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("otherbonus401end") || status.equals("otherbonus401end+puzzle")) {

            try {
              // Moves the view far off screen before removing it, so it is no longer visible even
              // before removeView runs.
              ivBlink.setX(10000);

              ivBlink.clearAnimation();
              blinkAnimation.cancel();
              blinkAnimation.reset();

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

              int delEffect = msg.getInt("delEffect");

              // Only the first slot holding delEffect is cleared. -1 marks a slot as empty.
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

              int minx = msg.getInt("minX");

              // Only dixes with x strictly greater than minX shrink. Those at minX keep their
              // scale.
              for (int i = 0; i < alDixes.size(); i++) {
                if (alDixes.get(i).x > minx) {
                  alDixes.get(i).image.setScaleX((float) 0.01);
                  alDixes.get(i).image.setScaleY((float) 0.01);
                }
              }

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

              // Dixes with x greater than minX are set back to a scale of 0.1.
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

              // Restores full alpha from minX upward, leaving out dixes at y=1, z=1.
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

              // Only dixes exactly at x == minX are restored.
              for (PuzzleDixe PD : alDixes)
                if (PD.x == msg.getInt("minX"))
                  PD.image.setAlpha((float) 1);
            } catch (Exception e) {
              e.printStackTrace();
            }

            return;
          } else if (status.equals("addDixe") || status.equals("addDixe+puzzle")) {

            String sMSG = intent.getStringExtra("MSG");
            Log.d("GamePuzzleActivity", "addDixe : " + sMSG);

            JSONArray details = new JSONArray();
            JSONObject msg = new JSONObject(sMSG);


            for (int p = 0; p < msg.getJSONArray("dixes").length(); p++) {

              JSONObject detail = msg.getJSONArray("dixes").getJSONObject(p);
              boolean found = false;

              // Positions already present in alDixes are dropped. Duplicates within this one
              // message are not filtered here; they collapse in the hashtable further down.
              for (PuzzleDixe PD : alDixes)
                if (PD.x == detail.getInt("x") && PD.y == detail.getInt("y") && PD.z == detail.getInt("z")) {
                  found = true;

                }
              if (!found) {
                details.put(detail);

              }
            }

            // Counts the incoming y=1, z=1 dixes that are not already on the board. fall receives
            // master - m, which steps down by one per such dixe placed. With 3 of them, it
            // receives 3, then 2, then 1.
            int master = 0;
            for (int p = 0; p < details.length(); p++) {
              JSONObject detail = details.getJSONObject(p);
              if (detail.getInt("y") == 1 && detail.getInt("z") == 1) {
                master++;
              }
            }


            int count = 0;
            JSONObject detail = null;
            Hashtable myHashtable = new Hashtable();

            // Entries are put in reverse, so when two entries share a position, the later put from
            // the earlier entry overwrites it. The first such entry in the message wins.
            for (int p = details.length() - 1; p >= 0; p--) {
              detail = details.getJSONObject(p);
              // The key packs a position as x*100 + y*10 + z, so the ascending sort below orders
              // by x, then y, then z. For example, x=2, y=1, z=3 gives 213. This only holds while
              // y and z stay within 0 to 9. Beyond that, different positions can collide or sort
              // out of order.
              myHashtable.put(detail.getInt("x") * 100 + detail.getInt("y") * 10 + detail.getInt("z"), details.getJSONObject(p));
            }

            List keys = Collections.list(myHashtable.keys());
            Collections.sort(keys);

            int m = 0;

            for (Iterator itr = keys.iterator(); itr.hasNext(); ) {

              // One sound is created per incoming position, before the id lookup. It plays even if
              // no jDixes entry matches. Each player releases itself when playback completes.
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

              int treeing = (Integer) itr.next();
              detail = (JSONObject) myHashtable.get(treeing);


              String id = detail.getString("id");


              // The index i of the matching jDixes entry is what createDixe receives. An id with
              // no match adds nothing.
              for (int i = 0; i < jDixes.length(); i++) {
                if (!id.equals(jDixes.getJSONObject(i).getString("id")))
                  continue;

                int x = detail.getInt("x");
                int y = detail.getInt("y");
                int z = detail.getInt("z");

                count++;

                // Uses the same draw-order rule as the bonus branch: larger x first, then smaller
                // z, then smaller y. The new view is inserted at that child index.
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

                // A dixe at y=1, z=1 gets two views unless bonus304 is set. newPD wraps the
                // "normal" image with depth 1, and oldPD wraps the "new" image with depth 0.
                if (!bonus304 && y == 1 && z == 1) {
                  imageNew = createDixe("new", detail.getString("first"), detail.getString("second"), detail.getString("up"), i, x, y, z);
                  imageOld = createDixe("normal", detail.getString("first"), detail.getString("second"), detail.getString("up"), i, x, y, z);

                  imageNew.setVisibility(View.INVISIBLE);
                  imageOld.setVisibility(View.INVISIBLE);

                  imageNew.setX(0);
                  imageNew.setY(0);

                  Log.d("GamePuzzleActivity", "===> depth : " + delta);
                  newPD = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), imageOld, detail.getString("first"), detail.getString("second"), detail.getString("up"), x, y, z, 1,
                      jDixes.getJSONObject(i).getString("figure"),
                      jDixes.getJSONObject(i).getString("figure_image"));

                  oldPD = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), imageNew, detail.getString("first"), detail.getString("second"), detail.getString("up"), x, y, z, 0,
                      jDixes.getJSONObject(i).getString("figure"),
                      jDixes.getJSONObject(i).getString("figure_image"));

                  /**************
                   * Add to layout
                   *********************/
                  clPuzzle.addView(imageNew, delta);
                  // Both views are inserted at the same index. imageOld goes in second, so it
                  // lands before imageNew, and imageNew draws on top of it.
                  clPuzzle.addView(imageOld, delta);

                  alDixes.add(newPD);
                  alDixes.add(oldPD);

                  /***********************
                   * Combien de dixés ?
                   ***********************/
                  int numberOfDixes = 0;
                  // Only entries with a non-zero depth are counted, so the depth-0 companion of a
                  // y=1, z=1 dixe does not count that position twice.
                  for (PuzzleDixe PD : alDixes)
                    if (PD.depth != 0) {
                      numberOfDixes++;
                    }
                  tvNumberDixes.setText(String.valueOf(numberOfDixes));

                  // The alert frames stay clear while the count is below both jDixes.length() - 1
                  // and 29. For example, with 20 entries in jDixes, the frames switch on at 19
                  // dixes. With 40 entries, they switch on at 29.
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
                  fall(newPD, oldPD, master - m, count);
                  m++;
                } else {


                  imageOld = createDixe("normal", detail.getString("first"), detail.getString("second"), detail.getString("up"), i, x, y, z);
                  imageOld.setVisibility(View.INVISIBLE);

                  imageOld.setX(0);
                  imageOld.setY(0);

                  /**************
                   * Add to layout
                   *********************/
                  clPuzzle.addView(imageOld, delta);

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

                  // Dixes other than those at y=1, z=1 are passed their draw index as the third
                  // argument to fall, and they have no companion view.
                  fall(newPD, null, delta, count);
                }

                // Dixes added while an effect is active are given that effect's look at once. The
                // fade at 0.4 matches the alpha that bonus202end resets for non-(1,1) dixes. The
                // 0.01 scale matches otherbonus600start.
                if (bonus202 && (y != 1 || z != 1)) {
                  newPD.image.setAlpha((float) 0.4);
                }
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

    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    handleIntent(getIntent());

    DataHolder.puzzleShowDixes = false;

    tvEnd = findViewById(R.id.textView_end);
    tvAlert = findViewById(R.id.textView_alert);

    tvMenu = findViewById(R.id.button_menuTxt);
    tvMenu.setTypeface(font_grunge);
    tvMenu.setTextColor(Color.parseColor("#ffffff"));
    ivMenu = findViewById(R.id.button_menu);
    ivMenu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shows the pressed image before the next activity starts.
        ivMenu.setImageResource(R.drawable.bouton_vert_clicked);

        Intent gameActivity = new Intent(GamePuzzleActivity.this, GameInitPuzzleActivity.class);
        gameActivity.putExtra("gameId", "4000006");
        startActivity(gameActivity);
      }
    });

    // The four arrays run in parallel. Indexes 0 to 8 are the nine symbols in each variant, and
    // index 9 is the same character image in all four. They are static and rebuilt on each
    // onCreate.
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

    // A reconnect is attempted when the connected flag is set but no account is loaded. An
    // exception message of "network" or "google" picks a specific text, and anything else shows
    // the generic not-connected text. Confirming the dialog leaves through goHistory.
    if (DataHolder.connected && DataHolder.account == null) {
      try {
        reconnect();
      } catch (Exception e) {
        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
        if (e.getMessage().equals("network"))
          network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
        if (e.getMessage().equals("google"))
          network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
        new android.app.AlertDialog.Builder(this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg).
            setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                goHistory(GamePuzzleActivity.this);
              }
            }).setIcon(android.R.drawable.ic_dialog_info).show();
      }
    }

    // Runs on the thread pool so this task does not queue behind other AsyncTasks on the default
    // serial executor.
    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private AsyncTask networkCall;


}
