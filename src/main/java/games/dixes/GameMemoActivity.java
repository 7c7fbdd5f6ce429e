/*
 * Runs one timed round of a memory party game in which one side plays against an oni. It reads the
 * difficulty, sound, seating position, penalty list and skill list from the launching intent, then
 * plays a ready-then-go animation before it shows the controls, starts the countdown and starts
 * the looping music. Tapping the penalty band draws a random outcome: pass to the next player, the
 * oni plays, or a penalty filtered by difficulty and seating. The round ends when the win button
 * is pressed (the oni loses) or when the countdown reaches zero (the oni wins). Both endings hide
 * the controls, stop the music and run EndCallTask, which reports the result off the UI thread and
 * then reveals the return button.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMemoActivity extends ParentActivity {

    /**
     * Set true by EndCallTask.doInBackground and reset in onPostExecute, so a second report
     * started while one is running sends nothing and returns an empty result.
     */
    private boolean working = false;
    private CountDownTimer cT;
    private JSONObject jMalus;
    private JSONObject jSkills;
    /**
     * Remaining round time in milliseconds. It is first set from the difficulty, then overwritten
     * on every tick, so a new timer started after a pause resumes from the last tick rather than
     * from the full time.
     */
    private long lTimeLeft ;
    private String sDifficulty;
    private String sPosition;
    private TableLayout tlSymboles;
    private TableRow trSymboles;
    private TextView tvChrono;
    private TextView tvWin;
    private TextView tvNext;
    private TextView tvMalusTitle;
    private TextView tvMalus;
    private ImageView bWin;
    private ImageView ivMalus;
    private ImageView ivMalusTxt;
    private ImageView bNext;
    private ImageView ivMessage;
    private ImageView ivReturn;
    private ImageView ivFilter;
    private ProgressBar pbGlobal;
    private TextView tvRoller;
    private TextView tvReturn;
    private ArrayList<String> lPlayers ;
    private String sMaster = null;
    private Context mContext;
    private ConstraintLayout clMalus;
    private String sSound;
    /**
     * True while the countdown runs; the chrono tap flips it to pause or resume the timer.
     */
    private Boolean bChrono=true;
    private TextView tvMusic;
    private MediaPlayer mPlayer = null;
    int maxVolume=7;
    ConstraintLayout rootContainer;
    /**
     * True right after an oni outcome. The next draw then uses a smaller range, so the oni outcome
     * cannot come up twice in a row.
     */
    private Boolean bOniPlay = false;

    @Override
    protected void onStop() {
        // The player is created only after the go animation, so it can still be null here even
        // with sound enabled.
        if (sSound.equals("true") && mPlayer != null){
            mPlayer.stop();
        }
        super.onStop();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_memo);
        //keep screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;

        /*
         * Get parameters
         */
        Bundle extras = getIntent().getExtras();
        // These extras must be present, because later code calls equals on sDifficulty, sSound and
        // sPosition directly.
        sDifficulty = extras.getString("difficulty");
        sSound = extras.getString("sound");
        sPosition = extras.getString("position");
        rootContainer = (ConstraintLayout) findViewById(R.id.rootContainer);

        // Three separate checks rather than an else chain; an unknown difficulty matches none and
        // leaves lTimeLeft at 0. For "normal", 300000 ms shows as 05:00 on the first tick.
        if (sDifficulty.equals("easy")){
            this.lTimeLeft = 400000;
            this.maxVolume=14;
        }if (sDifficulty.equals("normal")){
            this.lTimeLeft = 300000;
            this.maxVolume=12;
        }if (sDifficulty.equals("hard")){
            this.lTimeLeft = 200000;
            this.maxVolume=10;
        }
        // A parse failure is swallowed, so the matching JSON field stays null and later lookups on
        // it fail inside their own try blocks.
        try {
            jMalus = new JSONObject(extras.getString("malus")) ;
            jSkills = new JSONObject(extras.getString("skills")) ;
        } catch (JSONException e) {
        }
        lPlayers = extras.getStringArrayList("players");

        /*
         * Init design
         */
        // init
        if (extras.containsKey("master")) {
            // Without this extra sMaster stays null, which selects the generic end messages and
            // skips the server report when the oni wins.
            sMaster = extras.getString("master") ;
        }
        tvMalusTitle = (TextView) findViewById(R.id.textView_Malus_title);
        tvMalusTitle.setTypeface(font_grunge);

        // The music credit link is shown only when sound is on.
        if (sSound.equals("true")) {
            tvMusic = (TextView) findViewById(R.id.textView_Music);
            tvMusic.setTypeface(font_quicksand);
            tvMusic.setTextColor(Color.parseColor("#15b3e0"));
            tvMusic.setVisibility(View.VISIBLE);
            tvMusic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("https://music.example/album/haunted");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }

        tlSymboles = (TableLayout) findViewById(R.id.tableLayout_symboles) ;
        trSymboles = (TableRow) findViewById(R.id.TableRow01);
        /*
         * Get images
         */
        if (DataHolder.symboles == null) {
            DataHolder.symboles = new Drawable[]{
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage),
            };
        }

        // Buttons
        ivReturn = (ImageView) findViewById(R.id.button_return);
        tvReturn = (TextView) findViewById(R.id.button_returnTxt);
        tvReturn.setTypeface(font_grunge);
        tvReturn.setTextColor(Color.parseColor("#ffffff"));
        bWin = (ImageView) findViewById(R.id.button_win);
        tvWin = (TextView) findViewById(R.id.button_winTxt);
        tvWin.setTypeface(font_grunge);
        tvWin.setTextColor(Color.parseColor("#ffffff"));
        bNext = (ImageView) findViewById(R.id.button_next);
        tvNext = (TextView) findViewById(R.id.button_nextTxt);
        tvNext.setTypeface(font_grunge);
        tvNext.setTextColor(Color.parseColor("#ffffff"));
        tvMalus = (TextView) findViewById(R.id.textView_Malus);
        tvMalus.setTypeface(font_quicksand);
        ivMalus = (ImageView) findViewById(R.id.imageView_Malus);
        ivMalusTxt = (ImageView) findViewById(R.id.button_effects_txt);
        tvRoller = (TextView) findViewById(R.id.textView_roller);
        clMalus = (ConstraintLayout) findViewById(R.id.constraintLayout_band);
        ImageView ivBackground = (ImageView) findViewById(R.id.image_background) ;
        getBackground("page", "7000002", ivBackground, "");

        // Options
        getOptions(ivBackground) ;
        // Progress bar
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        // Hidden until EndCallTask shows it during the server report.
        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
        // Flashing filter overlay
        ivFilter = (ImageView) findViewById(R.id.image_background_filter) ;

        // Main title
        TextView tvTitle = (TextView) findViewById(R.id.textView_title) ;
        tvTitle.setTypeface(font_grunge);
        tvTitle.setText("MemoDiXe - 1 vs All");
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        /*
         * Event triggers
         */
        // Win button
        bWin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cT.cancel();
                if (sSound.equals("true")) {
                    mPlayer.stop();
                }
                ImageView ivOni = (ImageView) findViewById(R.id.imageView_Oni);
                ivOni.setVisibility(ImageView.VISIBLE);
                if (sMaster != null) {
                    // The player name is looked up by the master key; without a master a fixed
                    // oni-lost message is shown instead.
                    tvRoller.setText(DataHolder.res.getString(R.string.msg_games_lost)+" "+DataHolder.accountName2.get(sMaster)+" !!");
                } else {
                    tvRoller.setText(DataHolder.res.getString(R.string.msg_games_OniLost));
                }
                tvRoller.setVisibility(TextView.VISIBLE);
                tlSymboles.setVisibility(TableLayout.INVISIBLE);
                tvMalusTitle.setVisibility(TextView.INVISIBLE);
                tvMalus.setVisibility(TextView.INVISIBLE);
                bNext.setVisibility(ImageView.INVISIBLE);
                tvNext.setVisibility(TextView.INVISIBLE);
                tvWin.setVisibility(TextView.INVISIBLE);
                bWin.setVisibility(ImageView.INVISIBLE);
                ivFilter.setVisibility(ImageView.INVISIBLE);
                ivMalusTxt.setVisibility(ImageView.INVISIBLE);
                ivMalus.setVisibility(ImageView.INVISIBLE);

                //Call the server
                new EndCallTask(GameMemoActivity.this).execute("oni_loose");

            }
        });

        // Malus
        clMalus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    int rand = 0;
                    Random random = new Random();
                    // Draws 0 to 5 normally, or 0 to 4 right after an oni outcome. 5 means the oni
                    // plays, 3 and 4 mean a penalty, and 0 to 2 mean pass to the next player. So a
                    // fresh draw gives 1/6 oni, 1/2 next player and 1/3 penalty, and the draw
                    // after an oni gives 3/5 next player and 2/5 penalty.
                    if (!bOniPlay){
                        rand = random.nextInt(6);
                    }else{
                        rand = random.nextInt(5);
                        bOniPlay = false;
                    }

                    Log.d("GameMemoActivity","rand : " + rand);

                    if (rand == 5) {
                        bOniPlay = true;
                        // The text button's listener is replaced on every draw, so its dialog
                        // always explains the outcome now on screen.
                        ivMalusTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_games_OniPlay))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                        });

                        // Runs when the shrink finishes: it swaps in the oni picture and title,
                        // then grows both back to full size.
                        Runnable moveEnd = new Runnable() {
                            @Override
                            public void run() {
                                ivMalus.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.oni));
                                tvMalusTitle.setText(DataHolder.res.getString(R.string.msg_games_Oni)) ;
                                ivMalus.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
                                tvMalusTitle.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
                            }
                        } ;
                        // Both views shrink to 1% over 400 ms. Only the image carries the end
                        // action; since both durations are equal, the content swap happens while
                        // both are at their smallest.
                        tvMalusTitle.animate().scaleX(0.01f).scaleY(0.01f).setDuration(400).start();
                        ivMalus.animate().scaleX(0.01f).scaleY(0.01f).setDuration(400).withEndAction(moveEnd).start();

                    } else if (rand != 4 && rand != 3) {
                        ivMalusTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_games_nextPlayer))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                        });

                        Runnable moveEnd = new Runnable() {
                            @Override
                            public void run() {
                                ivMalus.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.joue_malus));
                                tvMalusTitle.setText(DataHolder.res.getString(R.string.msg_games_play)) ;
                                ivMalus.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
                                tvMalusTitle.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
                            }
                        } ;
                        tvMalusTitle.animate().scaleX(0.01f).scaleY(0.01f).setDuration(400).start();
                        ivMalus.animate().scaleX(0.01f).scaleY(0.01f).setDuration(400).withEndAction(moveEnd).start();

                    } else {
                        // Rejection sampling: random indexes are drawn until an entry fits both
                        // the seating position and the difficulty.
                        Boolean ok = false ;
                        int pos = 0;
                        while (!ok) {
                            //Get a random number between 0 and the max properties number
                            pos = random.nextInt(jMalus.getJSONArray("malus").length());
                            // Entries flagged only_standing are skipped when the players sit.
                            // Every other entry goes on to the difficulty test.
                            if (!jMalus.getJSONArray("malus").getJSONObject(pos).getBoolean("only_standing") || !sPosition.equals("sit")) {
                                // Difficulty accepts entries at or below the chosen level: easy
                                // takes only easy, normal takes easy and normal, and hard takes
                                // all three.
                                if (sDifficulty.equals("easy") &&
                                        jMalus.getJSONArray("malus").getJSONObject(pos).getString("difficulty").equals("easy")) {
                                    ok = true;
                                } else if (sDifficulty.equals("normal") &&
                                        (jMalus.getJSONArray("malus").getJSONObject(pos).getString("difficulty").equals("easy") ||
                                                jMalus.getJSONArray("malus").getJSONObject(pos).getString("difficulty").equals("normal"))) {
                                    ok = true;
                                } else if (sDifficulty.equals("hard") &&
                                        (jMalus.getJSONArray("malus").getJSONObject(pos).getString("difficulty").equals("easy") ||
                                                jMalus.getJSONArray("malus").getJSONObject(pos).getString("difficulty").equals("normal") ||
                                                jMalus.getJSONArray("malus").getJSONObject(pos).getString("difficulty").equals("hard"))) {
                                    ok = true;
                                }

                            }
                        }
                        //get the title and the description of the malus
                        String sTitle = jMalus.getJSONArray("malus").getJSONObject(pos).getString("title");
                        // Title and text are final in effect, so the click listener and the end
                        // action below can capture them.
                        String sMalus = jMalus.getJSONArray("malus").getJSONObject(pos).getString("malus");

                        ivMalusTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(sMalus)
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                        });
                        // Penalty images are looked up in the app's private "memodixe_actions"
                        // directory under a file named after the entry id.
                        ContextWrapper cw = new ContextWrapper(mContext);
                        File directory = cw.getDir("memodixe_actions", Context.MODE_PRIVATE);
                        final File fMalus = new File(directory, jMalus.getJSONArray("malus").getJSONObject(pos).getString("id"));


                        Runnable moveEnd = new Runnable() {
                            @Override
                            public void run() {
                                // If no image file exists, the previous picture stays while the
                                // title still changes to the new penalty.
                                if (fMalus.exists()) {
                                    Bitmap bMalus = BitmapFactory.decodeFile(fMalus.toString());
                                    ivMalus.setImageBitmap(bMalus);
                                }
                                tvMalusTitle.setText(sTitle);
                                ivMalus.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
                                tvMalusTitle.animate().scaleX(1f).scaleY(1f).setDuration(400).start();

                            }
                        };

                        tvMalusTitle.animate().scaleX(0.01f).scaleY(0.01f).setDuration(400).start();
                        ivMalus.animate().scaleX(0.01f).scaleY(0.01f).setDuration(400).withEndAction(moveEnd).start();

                    }

                } catch (Exception e) {

                }
            }
        });
        // Get Ready!
        Runnable readyEnd = new Runnable() {
            @Override
            public void run() {
                try {Thread.sleep(1000);} catch (Exception e) {}
                ivMessage.setVisibility(ImageView.INVISIBLE);
                // The reset to 5x happens while hidden, in 1 ms, so the next image starts large
                // and can shrink toward 0.2.
                ivMessage.animate().setDuration(1).scaleX(5f).scaleY(5f).withEndAction(endAction2).start();
            }

            Runnable endAction2 = new Runnable() {
                @Override
                public void run() {
                    ivMessage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.go));
                    ivMessage.setVisibility(ImageView.VISIBLE);
                    ivMessage.animate().setDuration(1000).scaleX(0.2f).scaleY(0.2f).withEndAction(endAction3).start();
                }

                Runnable endAction3 = new Runnable() {
                    @Override
                    public void run() {
                        try {Thread.sleep(500);} catch (Exception e) {}
                        ivMessage.setVisibility(ImageView.INVISIBLE);
                        ivMessage.animate().setDuration(1).scaleX(5f).scaleY(5f).start();

                        // The controls appear only now, so no button can be used before the timer
                        // and player exist.
                        bNext.setVisibility(ImageView.VISIBLE);
                        tvNext.setVisibility(TextView.VISIBLE);
                        bWin.setVisibility(ImageView.VISIBLE);
                        tvWin.setVisibility(TextView.VISIBLE);
                        tvMalusTitle.setVisibility(TextView.VISIBLE);
                        tvMalus.setVisibility(TextView.VISIBLE);
                        tlSymboles.setVisibility(TableLayout.VISIBLE);
                        // Uses lTimeLeft as set from the difficulty in onCreate.
                        startCountDownTimer();
                        if (sSound.equals("true")) {
                            try {
                                // Mediaplayer
                                mPlayer = new MediaPlayer();
                                mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                // The data source is an app resource URI built from the package
                                // name and a fixed resource id.
                                mPlayer.setDataSource(GameMemoActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558408"));
                                mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                mPlayer.setLooping(true);
                                // Preparation is asynchronous and the prepared listener starts
                                // playback, so music begins later, once the data is ready. Looping
                                // keeps it running until a round ending or onStop stops it.
                                mPlayer.prepareAsync();
                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    public void onPrepared(MediaPlayer player) {
                                        player.start();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

            };

        };

        ivMessage = (ImageView) findViewById(R.id.imageView_message);
        ivMessage.setVisibility(ImageView.VISIBLE);
        ivMessage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ready));
        ivMessage.animate().setDuration(1000).scaleX(0.2f).scaleY(0.2f).withEndAction(readyEnd).start();

        // Chrono
        tvChrono = (TextView) findViewById(R.id.textView_chrono);
        tvChrono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored before the first timer exists and after the round has ended,
                // which is when the win button is hidden.
                if (cT == null || bWin.getVisibility() != ImageView.VISIBLE) {
                    return;
                }
                bChrono = !bChrono;
                if (!bChrono) {
                    cT.cancel();
                } else {
                    // Creates a fresh timer from the lTimeLeft saved by the last tick, because a
                    // cancelled CountDownTimer cannot resume.
                    startCountDownTimer();
                }
            }
        });
    }

    /**
     * Builds and starts a new one-second countdown from lTimeLeft and replaces cT, so cT always
     * refers to the latest timer for cancel calls.
     */
    private void startCountDownTimer() {
        cT = new CountDownTimer(lTimeLeft, 1000) {
            // Alternates the flash color on each tick of the final ten seconds.
            private Boolean bFlip = true;

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into two-digit minutes and seconds. For example,
                // 125000 ms gives 125000 / 60000 = 2 and (125000 % 60000) / 1000 = 5, shown as
                // "02:05".
                String sMinutes = String.format("%02d", (millisUntilFinished / 60000));
                int iSeconds = (int) ((millisUntilFinished % 60000) / 1000);
                String sSeconds;
                sSeconds = String.format("%02d", iSeconds);
                tvChrono.setText(sMinutes + ":" + sSeconds);
                lTimeLeft = millisUntilFinished ;
                // Under ten seconds, each tick flashes the overlay red or blue and, with sound on,
                // plays a short beep.
                if (millisUntilFinished < 10000) {
                    ivFilter.setVisibility(ImageView.VISIBLE);
                    if (bFlip) {
                        ivFilter.setBackgroundColor(Color.RED);
                    } else {
                        ivFilter.setBackgroundColor(Color.BLUE);
                    }
                    bFlip = !bFlip;
                    try {
                        if (sSound.equals("true")) {

                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            int streamLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // ToneGenerator takes a volume from 0 to 100, so the music-stream
                            // level is multiplied by 8; a level of 10 gives 80.
                            int volume = streamLevel*8;
                            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                            // Releases the generator after the 200 ms tone has played.
                            new Handler().postDelayed(toneGenerator::release, 200);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Called when the time runs out, which ends the round as an oni win: a final beep,
            // controls hidden, the oni-win image shrinking over 2 s, then the shaking oni picture
            // and the server report.
            public void onFinish() {
                try {
                    if (sSound.equals("true")) {
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int streamLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int volume = streamLevel*8;
                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                        new Handler().postDelayed(toneGenerator::release, 200);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                /*
                 * Play
                 */
                Runnable oniEnd = new Runnable() {
                    @Override
                    public void run() {
                        // With sound on, mPlayer was created when the timer first started, so it
                        // is set here.
                        if (sSound.equals("true")) {
                            mPlayer.stop();
                        }
                        ImageView ivOni = (ImageView) findViewById(R.id.imageView_Oni);
                        ivOni.setVisibility(ImageView.VISIBLE);
                        ivMalusTxt.setVisibility(ImageView.INVISIBLE);
                        ivMalus.setVisibility(ImageView.INVISIBLE);
                        if (sMaster != null) {
                            // The message names the master when there is one, otherwise it is the
                            // plain text.
                            tvRoller.setText(DataHolder.accountName2.get(sMaster)+", "+DataHolder.res.getString(R.string.msg_games_friendToo));
                        }else{
                            tvRoller.setText(DataHolder.res.getString(R.string.msg_games_friendToo));
                        }
                        tvRoller.setVisibility(TextView.VISIBLE);

                        //Animation
                        int iRotate = (int) (Math.random() * 30) + 70;
                        int iTranslate = (int) (Math.random() * 30) + 70;

                        // Tilts between -3 and 3 degrees around the view's center, reversing
                        // forever.
                        RotateAnimation rotate = new RotateAnimation(
                                -3, 3,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);

                        rotate.setDuration(iRotate);
                        rotate.setRepeatCount(ScaleAnimation.INFINITE);
                        rotate.setRepeatMode(ScaleAnimation.REVERSE);
                        rotate.setFillAfter(true);
                        TranslateAnimation translate = new TranslateAnimation(
                                -1, 0.02f, Animation.RELATIVE_TO_SELF, 0.02f,
                                -1, 0.02f, Animation.RELATIVE_TO_SELF, 0.02f);
                        translate.setDuration(iTranslate);
                        translate.setRepeatCount(ScaleAnimation.INFINITE);
                        translate.setRepeatMode(ScaleAnimation.REVERSE);
                        translate.setFillAfter(true);

                        // false lets each child animation keep its own interpolator.
                        AnimationSet dAnime = new AnimationSet(false);
                        dAnime.addAnimation(rotate);
                        dAnime.addAnimation(translate);
                        ivOni.setAnimation(dAnime);

                    }
                };

                // The last tick may show 00:01, so zero is written explicitly.
                tvChrono.setText("00:00");
                tlSymboles.setVisibility(TableLayout.INVISIBLE);
                tvMalusTitle.setVisibility(TextView.INVISIBLE);
                tvMalus.setVisibility(TextView.INVISIBLE);
                bNext.setVisibility(ImageView.INVISIBLE);
                tvNext.setVisibility(TextView.INVISIBLE);
                tvWin.setVisibility(TextView.INVISIBLE);
                bWin.setVisibility(ImageView.INVISIBLE);
                ivFilter.setVisibility(ImageView.INVISIBLE);

                ivMessage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.oni_win));
                ivMessage.setVisibility(ImageView.VISIBLE);
                ivMessage.animate().setDuration(2000).scaleX(0.2f).scaleY(0.2f).withEndAction(oniEnd).start();

                //Call the server
                new EndCallTask(GameMemoActivity.this).execute("oni_win");

            }
        };

        // start countdown
        cT.start();
    }

    @Override
    protected void onDestroy() {
        // Always cancel the timer when leaving Activity
        if (cT != null) {
            cT.cancel();
        }
        // Stop and release happen only if the player was created, which happens after the go
        // animation with sound enabled.
        if (sSound.equals("true") && mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Builds the row of skill symbols each time the window gains focus. The root container's
     * width, read here, is only known once layout has run.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {   /*
     * Init game
     */
        if (hasFocus)
        {
            try {
                //Sort by ID
                Hashtable spells = new Hashtable() ;
                for(int i=0;i< jSkills.getJSONArray("skills").length();i++) {
                    spells.put(jSkills.getJSONArray("skills").getJSONObject(i).getInt("id"), jSkills.getJSONArray("skills").getJSONObject(i));
                }
                List<Integer> keyList = Collections.list(spells.keys()) ;
                // Sorted keys give a left-to-right order by ascending id, whatever the order in
                // the JSON array.
                Collections.sort(keyList) ;

                // Add symbols
                trSymboles.removeAllViews();
                for (int i : keyList) {
                    JSONObject crtObj = (JSONObject) spells.get(i) ;
                    final int finalSkillId = crtObj.getInt("id");
                    final String finalSkillLabel = crtObj.getString("label");
                    // Id 0 gets no symbol; other ids must be 1 to 10 to index the symbol array.
                    if (finalSkillId != 0) {
                        ImageView ivSkill = new ImageView(this);
                        ivSkill.setAdjustViewBounds(true);
                        ivSkill.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        int iWidth = rootContainer.getWidth();
                        // Each symbol is a square of one tenth of the root width; on a 1080 px
                        // wide root that is 108 by 108 px.
                        double dHeight = iWidth * 0.1;
                        ivSkill.setLayoutParams(new TableRow.LayoutParams((int) dHeight, (int) dHeight));
                        ivSkill.setImageDrawable(DataHolder.symboles[finalSkillId - 1]);
                        // Tapping a symbol opens a dialog with the same picture and the skill's
                        // label.
                        ivSkill.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(GameMemoActivity.this);
                                builder.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                                final AlertDialog alertDialog = builder.create();
                                LayoutInflater factory = LayoutInflater.from(GameMemoActivity.this);
                                final View characterPropertiesDialogView = factory.inflate(R.layout.dialog_skill_symbole, null);
                                ImageView ivDialogSymbol = (ImageView) characterPropertiesDialogView.findViewById(R.id.dialog_imageview);
                                ivDialogSymbol.setImageDrawable(DataHolder.symboles[finalSkillId - 1]);
                                TextView tvSkill = (TextView) characterPropertiesDialogView.findViewById(R.id.dialog_figure_skill);
                                tvSkill.setText(finalSkillLabel);
                                tvSkill.setTypeface(font_quicksand) ;
                                alertDialog.setView(characterPropertiesDialogView);
                                alertDialog.show();
                            }
                        });
                        trSymboles.addView(ivSkill);
                    }
                }
            }catch(JSONException e){
            }
        }
    }


    /**
     * Reports the round result to the server on a background thread and then shows the return
     * button. The status string passed to execute picks the request.
     */
    private class EndCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public EndCallTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute(){
            // The progress bar is shown only if no report is already running.
            if ((! working)) {
                pbGlobal.setVisibility(ProgressBar.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(String... params) {

            Hashtable hResult = new Hashtable() ;
            String sParam0 = params[0];

            // If another report is running, nothing is sent and an empty table is returned.
            if (! working) {
                working = true;

                //Call Api
                if (sParam0.equals("oni_win")) {

                    // The oni-win report goes out only when a master is known, and it names the
                    // master as the player. Its JSON reply is not kept.
                    if (sMaster != null) {
                        try {
                            getJSONObjectFromURI("/memodixe-end?status=oni&player="+sMaster);
                        } catch (Exception e) {
                            hResult.put("network_failure", e.getMessage());
                            hResult.put("result", "ko");
                        }
                    }
                }else{
                    //Get players
                    if (lPlayers.size() != 0) {
                        String sPlayers = "";
                        for (String s : lPlayers) {
                            // Add only if not master
                            Log.d("GameMemoActivity","cur player : "+s);
                            if (!s.equals(sMaster)) {
                                Log.d("GameMemoActivity","add "+s);
                                sPlayers += "&player=" + s;
                            }
                        }
                        Log.d("GameMemoActivity","players "+sPlayers);
                        try {
                            // With no players left after skipping the master, no request is sent.
                            if (!sPlayers.isEmpty()) {
                                try {
                                    // On success the reply is stored under "jResult". On failure
                                    // the message goes under "network_failure" and "result"
                                    // becomes "ko".
                                    JSONObject jResult = getJSONObjectFromURI("/memodixe-end?status=not_oni"+sPlayers);
                                    hResult.put("jResult", jResult);
                                } catch (Exception e) {
                                    hResult.put("network_failure", e.getMessage());
                                    hResult.put("result", "ko");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return hResult;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Hashtable result) {
            // Runs on the UI thread whatever the outcome: it hides progress, clears the busy flag
            // and offers the way back, without reading the result table.
            pbGlobal.setVisibility(ProgressBar.INVISIBLE);
            working = false;

            ivReturn.setVisibility(ImageView.VISIBLE);
            tvReturn.setVisibility(TextView.VISIBLE);
            //goHistory
            ivReturn.setOnClickListener(new View.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(View v) {
                                                                                        // The return button leads to the history screen only
                                                                                        // after the report has finished.
                                                                                        ParentActivity.goHistory(GameMemoActivity.this);
                                                                                    }
                                                                                });
        }
    }

}
