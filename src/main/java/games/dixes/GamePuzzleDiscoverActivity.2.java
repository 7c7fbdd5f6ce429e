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
import android.util.Log;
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
 * Single-player puzzle screen. Dixes arrive through local broadcasts and are drawn in a zoomable,
 * pannable layout in back-to-front order. Above level 200, the opponent's puzzle and bonuses are
 * mirrored in a small second layout. Win, loss and timeout statuses end the game and hide the
 * controls.
 */
public class GamePuzzleDiscoverActivity extends ParentActivity {

    private String gameId;
    private String gameKey;

    private String sLevel;
    private int level;
    /**
     * Static, so the music setting is shared by every instance.
     */
    public static Boolean bMusic = false;

    private CountDownTimerView cdtView1;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;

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
    private ImageView ivInfo;
    private ImageView ivBlink;

    /**
     * A bonus slot holding -1 is empty.
     */
    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;

    ConstraintLayout rootContainer;
    ConstraintLayout clOtherPuzzle;
    ZoomableConstraintLayout clPuzzle;

    private ImageView ivOldStar1 = null;
    private ImageView ivOldStar2 = null;
    private ImageView ivOldStar3 = null;
    private ImageView ivNewStar1 = null;
    private ImageView ivNewStar2 = null;
    private ImageView ivNewStar3 = null;

    private ImageView ivAlertUp = null;
    private ImageView ivAlertBottom = null;
    private ImageView ivAlertLeft = null;
    private ImageView ivAlertRight = null;

    private ImageView ivMenu;
    private ImageView ivSymboles;
    private ImageView ivFigures;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    private ImageView ivMiniFigure = null;
    private TextView tvMenu;
    private TextView tvSymboles;
    private TextView tvFigures;
    private TextView tvDescription;
    private TextView tvAlert;
    private TextView tvNumber;
    private TextView tvNumberDixes;

    private String network_msg = null;

    private MediaPlayer mPlayer = null;
    private String text_ok;
    private String text_ko;

    private Bitmap mbCubes;
    private Bitmap mbCubes2;
    private Bitmap bReflect;
    private Paint alphaPaint;

    private HashMap<String, Bitmap> hmEffects = new HashMap<>();

    private boolean bonus202 = false;
    private boolean bonus304 = false;
    private boolean bonus401 = false;
    private boolean bonus600 = false;
    private boolean otherbonus504 = false;

    private Animation blinkAnimation;
    private Animation blinkAnimation2;

    private Chronometer simpleChronometer;

    private int size;

    private float currentX, currentY;
    Boolean scaling = false;

    private NfcAdapter mNfcAdapter;

    private JSONArray jDixes = null;
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();

    BroadcastReceiver receiver;

    private ProgressBar pbGlobal;

    public static int[] iSymboles = null;
    public static int[] iSymbolesFirst = null;
    public static int[] iSymbolesFront = null;
    public static int[] iSymbolesUp = null;

    /**
     * Fixed at 90 response views.
     */
    private ImageView[] ivResponse = new ImageView[90];

    private Intent serviceIntent;

    private AsyncTask networkCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puzzle_discover);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        rootContainer = findViewById(R.id.rootContainer);
        clPuzzle = findViewById(R.id.clPuzzle);
        clOtherPuzzle = findViewById(R.id.clOtherPuzzle);
        ivAlertBottom = findViewById(R.id.alert_bottom);
        ivAlertBottom.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivAlertUp = findViewById(R.id.alert_up);
        ivAlertUp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivAlertRight = findViewById(R.id.alert_right);
        ivAlertRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivAlertLeft = findViewById(R.id.alert_left);
        ivAlertLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // One animation is shared by the four alert borders, so they blink in step: a one-second
        // fade, reversed, repeating forever.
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
            public boolean onTouch(View v, MotionEvent event) {
                // The pinch detector sees every event first. Panning is then suppressed while
                // scaling is set.
                scaleGestureDetector.onTouchEvent(event);

                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        currentX = event.getRawX();
                        currentY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scaling) {
                            float x = event.getRawX();
                            float y = event.getRawY();
                            // The delta is the previous position minus the current one, measured
                            // in raw screen coordinates, so it does not shift as the layout moves.
                            float dx = currentX - x;
                            float dy = currentY - y;
                            clPuzzle.scroll(dx, dy);
                            currentX = x;
                            currentY = y;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Scaling starts with a second finger and is cleared only on ACTION_UP,
                        // when the last finger lifts. After a pinch, no panning happens until all
                        // fingers are up.
                        scaling = true;
                        break;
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
                // Consuming ACTION_DOWN is what keeps the move and up events coming to this
                // listener.
                return true;
            }
        });

        pbGlobal = findViewById(R.id.global_progressbar);
        tvNumber = findViewById(R.id.textView_Number);
        tvNumber.setTypeface(font_quicksand);
        tvNumberDixes = findViewById(R.id.textView_NumberDixes);
        tvNumber.setTypeface(font_quicksand);
        cdtView1 = findViewById(R.id.timer1);
        cdtView2 = findViewById(R.id.timer2);
        cdtView3 = findViewById(R.id.timer3);

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry "level" as a decimal string. Otherwise parseInt throws
        // and the activity does not start.
        sLevel = extras.getString("level");
        level = Integer.parseInt(sLevel);
        gameKey = extras.getString("gameKey");
        gameId = extras.getString("gameId");

        ivInfo = findViewById(R.id.button_info);
        // The info button appears only above level 3, and the other puzzle is hidden below level
        // 200.
        if (level > 3) {
            ivInfo.setVisibility(View.VISIBLE);
        }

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

        blinkAnimation = new AlphaAnimation(1, 0);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        alphaPaint = new Paint();
        // An alpha of 150 out of 255 is about 59% opacity.
        alphaPaint.setAlpha(150);

        bReflect = BitmapFactory.decodeResource(this.getResources(), R.drawable.reflet4);
        mbCubes = BitmapFactory.decodeResource(this.getResources(), R.drawable.minigames_cubes);
        mbCubes2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.minigames_cubes2);

        // Three separate views share one reflection bitmap, since a view can have only one parent.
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
        if (level == 1 || level == 2 || level == 3) {
            simpleChronometer.setVisibility(View.INVISIBLE);
        }

        // All status handling runs inside one try block, so a malformed message stops processing
        // at the first failing JSON read. A missing STATUS extra is ignored.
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
                        JSONObject jsonMsg = new JSONObject(txtMsg);
                        JSONArray jOtherPuzzle = jsonMsg.getJSONArray("other_puzzle");

                        JSONArray jOtherBonus = jsonMsg.getJSONArray("other_bonus");

                        // trouver les limites
                        int iTrueMaxy, iTrueMaxz, iTrueMaxx;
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

                        // One LayoutParams object is shared by every cube view, each sized at 14%
                        // of the container's current width and height.
                        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                                (int)(0.14f * (float) clOtherPuzzle.getWidth()),
                                (int)(0.14f * (float) clOtherPuzzle.getHeight()));
                        int margeGauche = (int) (0.065f * (float) clOtherPuzzle.getWidth());

                        // Draws back to front: z rising, then y rising, then x falling. Each view
                        // is appended, so the last one added lies on top. Coordinates start at 1,
                        // so entries with x, y or z below 1 are never drawn, and an empty array
                        // draws nothing.
                        for(int z=1; z<=iTrueMaxz; z++) {
                            for (int y = 1; y<=iTrueMaxy; y++) {
                                for (int x=iTrueMaxx; x>=1; x--) {
                                    for(int i=0; i<jOtherPuzzle.length(); i++) {
                                        if (jOtherPuzzle.getJSONObject(i).getInt("x") == x && jOtherPuzzle.getJSONObject(i).getInt("y") == y && jOtherPuzzle.getJSONObject(i).getInt("z") == z) {
                                            ImageView newBulle = new ImageView(GamePuzzleDiscoverActivity.this);
                                            newBulle.setScaleType(ImageView.ScaleType.FIT_START);
                                            newBulle.setLayoutParams(params);
                                            newBulle.setImageBitmap(mbCubes);
                                            // With margeGauche = 26 (a width of 400), the cube at
                                            // x=1, y=1, z=1 lands at X = 26 * (12 - 1.04 - 0.495)
                                            // = 272.09 and Y = 26 * (0.2 - 0.56 + 3.275 + 0.26) =
                                            // 82.55. Each step in x moves a cube left and up, a
                                            // step in y moves it up, and a step in z moves it left
                                            // and down.
                                            newBulle.setX((margeGauche) * (float)(12-(0.52*(x+1))-(0.495*z)));
                                            newBulle.setY((margeGauche) * (float)(0.2-(0.28*(x+1))+(0.655*(6-y))+(0.26*z)));
                                            clOtherPuzzle.addView(newBulle, clOtherPuzzle.getChildCount());
                                        }
                                    }
                                }
                            }
                        }

                        Log.d("GamePuzzleVersus", "jOtherBonus : " + jOtherBonus.length());
                        ivOtherBonus1.setVisibility(View.INVISIBLE);
                        ivOtherBonus2.setVisibility(View.INVISIBLE);
                        ivOtherBonus3.setVisibility(View.INVISIBLE);

                        for(int i=0; i<jOtherBonus.length(); i++) {
                            int index = jOtherBonus.getInt(i);
                            // Effect bitmaps are keyed by the offset id as a string. An id with no
                            // entry gives a null from the map, so that slot shows no image. Only
                            // the first three bonuses have slots; any further ones are ignored.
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

                    if (state.equals("win")) { // gagné !
                        pbGlobal.setVisibility(View.INVISIBLE);

                        // Unregistering before stopping the service means no further status is
                        // handled once the game has ended.
                        LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);
                        stopService(serviceIntent);

                        if (bMusic) {
                            if (mPlayer != null && mPlayer.isPlaying())
                                mPlayer.stop();
                        }
                        // prepareAsync keeps the receiver from blocking while the sound loads. The
                        // player releases itself on completion.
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

                        // All 90 response slots are touched, so every entry of ivResponse must be
                        // set before a win, loss or timeout arrives.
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
                        // "time" is in seconds: 125 shows as 02:05.
                        String minutes = String.format("%02d", jsonMsg.getInt("time") / 60);
                        int seconds = jsonMsg.getInt("time") % 60;
                        simpleChronometer.stop();
                        simpleChronometer.setText(minutes + ":" + String.format("%02d", seconds));

                        // The previously held stars are shown at once. Each star gained now is
                        // first blown up to four times its size, then shrunk back over two
                        // seconds. With oldStars = 1 and newStars = 3, stars two and three
                        // animate.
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

                        // After a win, every placed dixe is faded to 40% opacity.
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
                            Iterator<PuzzleDixe> iterator0 = alDixes.iterator();
                            while (iterator0.hasNext()) {
                                PuzzleDixe pDixe = iterator0.next();
                                currentIndex = index;
                                // Counts the dixes drawn before the target: those with a larger x,
                                // those in the same column with a smaller z, and those in the same
                                // column and layer with a smaller y. Re-adding the bonus view at
                                // that child index keeps its overlap order. The target never
                                // counts itself, because equal coordinates pass none of the tests.
                                if ((jsonMsg.getInt("x") < pDixe.x) || ((jsonMsg.getInt("x") == pDixe.x) && (jsonMsg.getInt("z") > pDixe.z))) {
                                    currentIndex = index + 1;
                                } else if ((jsonMsg.getInt("x") == pDixe.x) && (jsonMsg.getInt("z") == pDixe.z) && (jsonMsg.getInt("y") > pDixe.y)) {
                                    currentIndex = index + 1;
                                }
                                index = currentIndex;
                            }

                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pDixe = iterator.next();
                                if ((jsonMsg.getInt("x") != pDixe.x) || (jsonMsg.getInt("y") != pDixe.y) || (jsonMsg.getInt("z") != pDixe.z)) {
                                    continue;
                                }
                                // Every entry at the target coordinates is replaced, which
                                // includes a depth-0 front copy. The position i in jDixes is what
                                // createDixe receives.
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
                            // The blink marker is placed above every dixe whose x exceeds minX,
                            // plus one more slot.
                            int currentIndex = 0;
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pDixe = iterator.next();
                                if (minX < pDixe.x) {
                                    currentIndex++;
                                }
                            }
                            currentIndex++;
                            // Uses the position formula for y=1, z=1 at column minX. With size =
                            // 40 and minX = 2: yPos = 40 * (6.635 - 0.56) = 243 and xPos = 40 *
                            // (5.505 - 1.04) = 178.6.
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
                        try {
                            // The marker is moved off-screen and its animation stopped before
                            // removal, so no frame of it lingers.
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
                        // Hides the opponent's puzzle and bonus slots until the matching end
                        // status arrives.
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
                            // Only dixes with x strictly above minX are touched, and a dixe in
                            // column minX keeps its scale. The end branch applies the same filter.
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
                            // Clears only the first slot holding that effect. If no slot holds it,
                            // nothing changes. A cleared slot goes back to -1.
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
                                // Restores full opacity from column minX onwards, but skips the
                                // front row, because that row was never dimmed.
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
                                // Only the single column x == minX is restored here.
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

                        // Dixes whose coordinates are already in alDixes are dropped, so a
                        // repeated message does not stack a second view on the same cell.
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

                        // Counts the new front-row dixes (y=1, z=1) so their falls can be
                        // staggered.
                        int nbDixesFront = 0;
                        int nbDixes;
                        for (int i = 0; i < jDixesNew.length(); i++) {
                            JSONObject dixe = jDixesNew.getJSONObject(i);
                            if ((dixe.getInt("y") == 1) && (dixe.getInt("z") == 1)) {
                                nbDixesFront++;
                            }
                        }

                        Hashtable<Integer, JSONObject> htDixesFromPuzzle = new Hashtable<Integer, JSONObject>();
                        for (int i = jDixesNew.length() - 1; i >= 0; i--) {
                            JSONObject dixe = jDixesNew.getJSONObject(i);
                            // Key packs the coordinates as x*100 + y*10 + z, so x=3, y=2, z=1
                            // gives 321. Sorting the keys then orders dixes by x, then y, then z.
                            // This only holds while y and z stay within 0..9. The array is walked
                            // from the end, so when two entries share coordinates, the one earlier
                            // in the array overwrites the later.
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

                            // A one-shot player plays a sound for each new dixe and releases
                            // itself when done. The sound starts even for a dixe whose id is then
                            // not found in jDixes, which is skipped.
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

                            JSONObject dixe = htDixesFromPuzzle.get(index);
                            String currentId = dixe.getString("id");
                            // The id is matched against jDixes to get index i and the figure data.
                            // An id missing from jDixes adds nothing.
                            for (int i = 0; i < jDixes.length(); i++) {
                                if (currentId.equals(jDixes.getJSONObject(i).getString("id"))) {
                                    int dixeX = dixe.getInt("x");
                                    int dixeY = dixe.getInt("y");
                                    int dixeZ = dixe.getInt("z");
                                    nbDixes++;

                                    // Same back-to-front rank as in the bonus branch. It is
                                    // computed against alDixes before the new dixe is added, so it
                                    // is the child index the new view must take to overlap
                                    // correctly.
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
                                    // While bonus304 is off, a front-row dixe gets two views: a
                                    // "new" one with depth 0 and a normal one with depth 1. Both
                                    // start hidden at the origin.
                                    if ((bonus304 == false) && (dixeY == 1) && (dixeZ == 1)) {
                                        ImageView ivDixeFront = createDixe("new", dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), i, dixeX, dixeY, dixeZ);
                                        ImageView ivDixe = createDixe("normal", dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), i, dixeX, dixeY, dixeZ);
                                        ivDixeFront.setVisibility(View.INVISIBLE);
                                        ivDixe.setVisibility(View.INVISIBLE);
                                        ivDixeFront.setX(0);
                                        ivDixeFront.setY(0);

                                        pDixe = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), ivDixe, dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), dixeX, dixeY, dixeZ, 1, jDixes.getJSONObject(i).getString("figure"), jDixes.getJSONObject(i).getString("figure_image"));
                                        PuzzleDixe pDixeFront = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"), ivDixeFront, dixe.getString("first"), dixe.getString("second"), dixe.getString("up"), dixeX, dixeY, dixeZ, 0, jDixes.getJSONObject(i).getString("figure"), jDixes.getJSONObject(i).getString("figure_image"));

                                        // Both views go in at the same index, so ivDixe shifts
                                        // ivDixeFront up by one and ivDixeFront ends up drawn on
                                        // top of ivDixe.
                                        clPuzzle.addView(ivDixeFront, currentIndex0);
                                        clPuzzle.addView(ivDixe, currentIndex0);

                                        alDixes.add(pDixe);
                                        alDixes.add(pDixeFront);

                                        // Only entries with a depth other than 0 are counted, so
                                        // the depth-0 front copy of a dixe is not counted twice.
                                        int nbPlacedDixes = 0;
                                        Iterator<PuzzleDixe> iterator5 = alDixes.iterator();
                                        while (iterator5.hasNext()) {
                                            PuzzleDixe curPDixe = iterator5.next();
                                            if (curPDixe.depth != 0) {
                                                nbPlacedDixes++;
                                            }
                                        }
                                        tvNumberDixes.setText(String.valueOf(nbPlacedDixes));

                                        // Alert threshold: with 30 entries in jDixes, the red
                                        // borders appear once 29 dixes are placed. The limit of 29
                                        // also applies when jDixes is longer.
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
                                        ivDixeFront.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                                        // front dixes fall one after the other, in reverse order
                                        fall(pDixe, pDixeFront, nbDixesFront - iFrontDixe, nbDixes);
                                        // Counts up, so each following front dixe gets a smaller
                                        // value. With three new front dixes, fall receives 3, 2,
                                        // then 1.
                                        iFrontDixe++;
                                    } else {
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

                                        // A non-front dixe passes its child index as the third
                                        // argument instead of a front-dixe rank.
                                        fall(pDixe, null, currentIndex0, nbDixes);
                                    }

                                    // Bonuses already active are applied to each dixe as it
                                    // arrives, so new dixes match the ones already dimmed or
                                    // shrunk. The front row (y=1, z=1) is never dimmed, matching
                                    // the restore in the bonus202end branch.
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
        ivMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivMenu.setImageResource(R.drawable.bouton_vert_clicked);
                Intent intent = new Intent(GamePuzzleDiscoverActivity.this, GameInitPuzzleActivity.class);
                intent.putExtra("gameId", "4000006");
                startActivity(intent);
            }
        });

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

        // The four symbol tables are parallel: the same index is the same symbol across all four.
        // The tenth entry is one shared drawable in every table. They are static and rebuilt on
        // each creation.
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

        // A reconnect is tried only when the connected flag is set but no account is loaded. The
        // exception message picks which error text the dialog shows.
        if (DataHolder.connected && (DataHolder.account == null)) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if (e.getMessage().equals("network")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                }
                if (e.getMessage().equals("google")) {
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

        // The thread-pool executor lets this call run alongside other tasks instead of waiting in
        // the default serial queue.
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
