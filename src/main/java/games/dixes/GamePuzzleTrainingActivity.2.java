package games.dixes;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Training puzzle screen: a pinch-zoomable board that places dixe views and reacts to game and
 * bonus status broadcasts.
 */
public class GamePuzzleTrainingActivity extends ParentActivity {
    ZoomableConstraintLayout clPuzzle;
    ConstraintLayout rootContainer;
    BroadcastReceiver receiver;
    private TextView tvNumber;
    private TextView tvNumberDixes;
    private Boolean scaling;
    private int size = 0;

    private float currentY;
    private float currentX;

    private String gameId;
    private String gameKey;

    private Paint alphaPaint;
    private AudioManager audioManager;
    private NfcAdapter mNfcAdapter;
    private Intent serviceIntent;

    /**
     * Exactly 90 response views. The lost branch walks every index.
     */
    private ImageView ivResponse[] = new ImageView[90];

    private ImageView ivAlertUp = null;
    private ImageView ivAlertBottom = null;
    private ImageView ivAlertLeft = null;
    private ImageView ivAlertRight = null;

    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;

    private Bitmap bReflect;

    private CountDownTimerView cdtView1;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;

    private ImageView ivBlink;

    private Bitmap mbCubes;
    private Bitmap mbCubes2;

    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ImageView ivBad1;
    private ImageView ivBonus1;
    private ImageView ivBonus2;
    private ImageView ivBonus3;

    private ImageView ivOtherBonus1;
    private ImageView ivOtherBonus2;
    private ImageView ivOtherBonus3;

    private TextView tvAlert;
    private AppCompatTextView tvEnd;

    /**
     * -1 marks an empty bonus slot; the otherbonus500 branch sets a slot back to -1 when it clears
     * it.
     */
    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;

    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();
    private MediaPlayer mPlayer = null;
    private HashMap<String, Bitmap> hmEffects = new HashMap<>();

    /**
     * These statics outlive any one activity instance. Apart from the symbol tables refilled in
     * onCreate, nothing here resets them when the screen opens.
     */
    public static boolean bonus600started = false;
    public static Boolean bMusic = false;
    public static int bonus500 = -1;

    public static int[] iSymboles = null;
    public static int[] iSymbolesFirst = null;
    public static int[] iSymbolesFront = null;
    public static int[] iSymbolesUp = null;

    public static JSONArray jDixes = null;

    /**
     * Effect ids of the opponent's bonuses, read as int in the receiver.
     */
    public static Vector otherBonusEffects;

    private AsyncTask networkCall = null;

    /**
     * Forwards the pinch scale factor and focus point to the zoomable layout. Returning true from
     * onScale makes each factor relative to the previous event, not to the start of the pinch.
     */
    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            clPuzzle.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true here is what lets the detector go on to deliver onScale calls.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    private ProgressBar pbGlobal;

    private ImageView ivMiniFigure = null;

    private Animation blinkAnimation;
    private Animation blinkAnimation2;

    private TextView tvMenu;
    private ImageView ivMenu;

    private Chronometer simpleChronometer;

    /**
     * bonus202 and bonus304 are null while their bonus is off; the receiver only tests them for
     * null.
     */
    public static int minX = 1;
    public static Date bonus202 = null;
    public static Date bonus304 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("GamePuzzleTraining", "onStart");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puzzle_training);
        // Keeps the display awake for the whole game, since play is driven by incoming updates
        // rather than touches.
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

        // One animation object is shared by the four alert frames, so they blink in step. A 1 s
        // fade is reversed and repeated, giving a 2 s cycle.
        blinkAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation2.setDuration(1000);
        blinkAnimation2.setInterpolator(new LinearInterpolator());
        blinkAnimation2.setRepeatCount(Animation.INFINITE);
        blinkAnimation2.setRepeatMode(Animation.REVERSE);
        ivAlertBottom.setAnimation(blinkAnimation2);
        ivAlertUp.setAnimation(blinkAnimation2);
        ivAlertLeft.setAnimation(blinkAnimation2);
        ivAlertRight.setAnimation(blinkAnimation2);

        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this,
                new OnPinchListener());


        clPuzzle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The scale detector sees every event first, so a pinch is tracked even while the
                // switch below handles panning.
                scaleGestureDetector.onTouchEvent(event);
                // Handle touch events here...
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        currentX = event.getRawX();
                        currentY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scaling) {
                            float x = event.getRawX();
                            float y = event.getRawY();
                            // The delta is previous minus current. A finger moving from x=300 to
                            // x=320 sends scroll(-20, ...). Raw screen coordinates keep the
                            // layout's own zoom out of the delta.
                            float x2 = currentX - x;
                            float y2 = currentY - y;
                            clPuzzle.scroll(x2, y2);
                            currentX = x;
                            currentY = y;
                        }
                        break;
                    // A second finger switches from panning to pinching until the last finger
                    // lifts.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        scaling = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("Puzzle", "ACTION_UP : pointer : " + event.getPointerCount());
                        currentX = (int) event.getRawX();
                        currentY = (int) event.getRawY();
                        scaling = false;
                        break;
                }
                // Consuming every event keeps the MOVE and UP events coming after DOWN.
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

        // The launching intent must carry extras; the keys are read without a null check.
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
        // An alpha of 150 out of 255 is about 59% opacity.
        alphaPaint.setAlpha(150);

        bReflect = BitmapFactory.decodeResource(getResources(), R.drawable.reflet4);
        mbCubes = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes);
        mbCubes2 = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes2);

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

        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        simpleChronometer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Updates arrive as a STATUS string. Each "+puzzle" variant is handled the same as the
        // plain one. The outer try means a malformed message is logged and dropped instead of
        // crashing the activity.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    final String response = intent.getStringExtra("STATUS");
                    if (response == null) return;

                    // This is contains, not equals, so every otherbonus status also refreshes the
                    // opponent bonus icons before its own branch runs.
                    if (response.contains("bonus")) {
                        ivOtherBonus1.setVisibility(View.INVISIBLE);
                        ivOtherBonus2.setVisibility(View.INVISIBLE);
                        ivOtherBonus3.setVisibility(View.INVISIBLE);

                        // Only the first three effects get an icon. The raw Vector must hold
                        // Integer values, or the cast throws and the catch below drops the whole
                        // message.
                        for (int i = 0; i < otherBonusEffects.size(); i++) {
                            int effect = (int) otherBonusEffects.elementAt(i);
                            // The effect id is offset to form the hmEffects key, so effect 202
                            // looks up "15000202". If there is no bitmap for the key, null clears
                            // the icon.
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

                    // Ending order: show the menu and end text, unregister so no further status
                    // arrives, stop the service and music, play the end sound, then hide the
                    // board. The return skips every later branch.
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
                        // The text first jumps to 4x scale in 1 ms. The end action then shrinks it
                        // back to 1x over 2 s, which gives the zoom-in entrance.
                        tvEnd.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(previousAnimRunnable).start();
                        tvEnd.setVisibility(View.VISIBLE);

                        LocalBroadcastManager.getInstance(GamePuzzleTrainingActivity.this).unregisterReceiver(receiver);
                        stopService(serviceIntent);
                        if (bMusic) {
                            if (mPlayer != null && mPlayer.isPlaying()) mPlayer.stop();
                        }
                        MediaPlayer mPlayer3 = new MediaPlayer();
                        mPlayer3.setAudioStreamType(AudioManager.STREAM_RING);
                        mPlayer3.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558419"));
                        mPlayer3.prepareAsync();
                        mPlayer3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        // Each one-shot player releases itself when the sound finishes. Nothing
                        // else keeps a reference to it.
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
                        // This touches all 90 slots, so every ivResponse entry must be created
                        // before a "lost" status can arrive.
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

                        simpleChronometer.stop();
                        return;
                    }
                    if (response.equals("addDixe") || response.equals("addDixe+puzzle")) {
                        String coords = intent.getStringExtra("MSG");
                        Log.d("GamePuzzleActivity", "addDixe : " + coords);
                        JSONArray jCoords = new JSONArray(coords);
                        int nbGoods = 0;
                        for (int i = 0; i < jCoords.length(); i++) {
                            JSONObject pDixe = jCoords.getJSONObject(i);
                            if (pDixe.getInt("y") == 1 && pDixe.getInt("z") == 1)
                                nbGoods++; // On compte les dixés placés correctement
                        }

                        // On met tout ça dans un Hashtable indexé par x, y et z
                        Hashtable<Integer, JSONObject> dixes = new Hashtable<>();
                        // Each dixe is keyed as x*100 + y*10 + z, so x=3, y=1, z=2 gives 312. Keys
                        // stay distinct only while y and z are single digits. The array is walked
                        // from last to first, so when two entries share a key, the earlier entry
                        // overwrites the later one and wins.
                        for (int i = jCoords.length() - 1; i >= 0; i--) {
                            JSONObject pDixe = jCoords.getJSONObject(i);
                            dixes.put((pDixe.getInt("x") * 100) + (pDixe.getInt("y") * 10) + pDixe.getInt("z"), jCoords.getJSONObject(i)); // On met le jCoord placé en x,y,z
                        }
                        ArrayList<Integer> keys = Collections.list(dixes.keys());
                        // Sorting the keys places dixes by x first, then y, then z, because x
                        // carries the highest weight in the key.
                        Collections.sort(keys);
                        int nb = 0;
                        int nbNew = 0;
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
                            // The placed dixe is matched to jDixes by id with a linear search. No
                            // match means nothing is drawn for that key. The sound player above is
                            // still created for every key.
                            for (int j = 0; j < jDixes.length(); j++) {
                                JSONObject jDixe = jDixes.getJSONObject(j);
                                if (pDixeId.equals(jDixe.getString("id"))) {
                                    int x = pDixe.getInt("x");
                                    int y = pDixe.getInt("y");
                                    int z = pDixe.getInt("z");

                                    nb++;

                                    // On compte les dixés placés devant pour savoir où intercaler le dixé dans le ConstraintLayout
                                    Iterator<PuzzleDixe> iterator = alDixes.iterator();
                                    int index = 0;
                                    while (iterator.hasNext()) {
                                        PuzzleDixe nextDixe = iterator.next();
                                        if (x < nextDixe.x || x == nextDixe.x && z > nextDixe.z || x == nextDixe.x && z == nextDixe.z && y > nextDixe.y) {
                                            index++;
                                        }
                                    }

                                    ImageView newImage;
                                    ImageView normalImage;
                                    PuzzleDixe pPlacedDixe;
                                    // A dixe on the good row (y == 1 and z == 1) gets two views
                                    // while bonus304 is off. "normal" is added second at the same
                                    // index, so it sits just behind "new". Only the normal one has
                                    // depth 1.
                                    if (bonus304 == null && y == 1 && z == 1) {
                                        newImage = createDixe("new", pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), j, x, y, z);
                                        normalImage = createDixe("normal", pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), j, x, y, z);
                                        newImage.setVisibility(View.INVISIBLE);
                                        normalImage.setVisibility(View.INVISIBLE);
                                        newImage.setX(0);
                                        newImage.setY(0);

                                        Log.d("GamePuzzleActivity", "===> depth : " + index);
                                        final PuzzleDixe pNormalDixe = new PuzzleDixe(jDixes.getJSONObject(j).getString("id"), normalImage, pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), x, y, z, 1, jDixes.getJSONObject(j).getString("figure"), jDixes.getJSONObject(j).getString("figure_image"));
                                        final PuzzleDixe pNewDixe = new PuzzleDixe(jDixes.getJSONObject(j).getString("id"), newImage, pDixe.getString("first"), pDixe.getString("second"), pDixe.getString("up"), x, y, z, 0, jDixes.getJSONObject(j).getString("figure"), jDixes.getJSONObject(j).getString("figure_image"));
                                        clPuzzle.addView(newImage, index);
                                        clPuzzle.addView(normalImage, index);

                                        alDixes.add(pNormalDixe);
                                        alDixes.add(pNewDixe);
                                        // The count skips depth-0 entries, so the extra "new" view
                                        // of a good dixe is not counted twice.
                                        int nbD = 0;
                                        Iterator<PuzzleDixe> it = alDixes.iterator();
                                        while (it.hasNext()) {
                                            PuzzleDixe pD = it.next();
                                            if (pD.depth != 0) nbD++;
                                        }

                                        tvNumberDixes.setText(String.valueOf(nbD));

                                        // The alert frames turn on one short of the jDixes total,
                                        // or at 29, whichever comes first. With 20 entries in
                                        // jDixes the alert starts at 19. The 29 cap only matters
                                        // when jDixes holds 31 or more.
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


                                        // The third argument counts down through the good dixes of
                                        // this message. With 3 goods it is 3, then 2, then 1. The
                                        // other branch passes the view index here instead.
                                        fall(pNormalDixe, pNewDixe, nbGoods - nbNew, nb);
                                        nbNew++;
                                        pPlacedDixe = pNormalDixe;
                                    } else {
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

                                    // While bonus202 is on, new dixes off the good row come in at
                                    // 40% opacity. The bonus202end branch restores full opacity
                                    // for x >= minX.
                                    if (bonus202 != null && (y != 1 || z != 1)) {
                                        pPlacedDixe.image.setAlpha(0.4f);
                                    }
                                    // While bonus 600 is running, a new dixe starts at 1% scale
                                    // regardless of its column. The start branch shrinks only
                                    // existing dixes with x > minX.
                                    if (bonus600started) {
                                        pPlacedDixe.image.setScaleX(0.01f);
                                        pPlacedDixe.image.setScaleY(0.01f);
                                    }
                                }
                            }
                        }
                    }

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

                    if (response.equals("bonus302end") || response.equals("bonus302end+puzzle")) {
                        for (PuzzleDixe pDixe : alDixes) {
                            if (pDixe.x ==
                                    minX) {
                                pDixe.image.setAlpha(1f);
                            }
                        }
                    }

                    if (response.equals("otherbonus500") || response.equals("otherbonus500+puzzle")) {
                        try {
                            // Only the first slot holding the bonus500 id is cleared. bonus500
                            // goes back to -1 in every case.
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

                    if (response.equals("otherbonus602start") || response.equals("otherbonus602start+puzzle")) {
                        showResponse(true);
                    }

                    if (response.equals("otherbonus602end") || response.equals("otherbonus602end+puzzle")) {
                        showResponse(false);
                    }

                    if (response.equals("otherbonus401start") || response.equals("otherbonus401start+puzzle")) {
                        // The blink goes behind every dixe in a column past minX. The extra one
                        // puts it after those views.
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
                            // The position moves with the current column. For minX = 1, posY =
                            // size * 6.355 and posX = size * 4.985. Each further column moves it
                            // 0.28 size up and 0.52 size left.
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
                            // It is pushed far off-screen first, so it stays out of view even if
                            // the removal below throws.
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
        // The adapter is null on devices without NFC.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        handleIntent(getIntent());

        DataHolder.puzzleShowDixes = false;

        tvEnd = (AppCompatTextView) findViewById(R.id.textView_end);
        tvAlert = (TextView) findViewById(R.id.textView_alert);

        tvMenu = (TextView) findViewById(R.id.button_menuTxt);
        tvMenu.setTypeface(font_grunge);
        tvMenu.setTextColor(Color.parseColor("#ffffff"));

        ivMenu = (ImageView) findViewById(R.id.button_menu);
        ivMenu.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ivMenu.setImageResource(R.drawable.bouton_vert_clicked);
                Intent i = new Intent(GamePuzzleTrainingActivity.this, GameInitPuzzleActivity.class);
                i.putExtra("gameId", "4000006");
                startActivity(i);
            }

        });

        // Four parallel tables of ten drawables. Index 9 is the same character drawable in all of
        // them, so that index looks the same whichever table is used.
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

        // The thread pool executor runs this task alongside other AsyncTasks instead of queueing
        // it behind them on the serial default.
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
