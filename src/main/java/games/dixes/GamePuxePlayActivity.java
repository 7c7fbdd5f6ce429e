/*
 * Runs one turn of a four-slot spinning game. Four Wheel animators spin the slots while RollTask
 * fetches the roll from the server into the shared rand field. Stop halts the wheels and starts
 * StopTask, which shows each slot as a plain symbol or as a figure with skill label, image and tap
 * handler. ImageCallTask loads figure images into the slots and caches them in private storage.
 * Next runs NextCallTask to hand the turn on, and Finish, after a confirmation dialog, runs
 * EndCallTask; in "try" mode these three tasks make no server calls.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONObject;

/**
 * Relies on ParentActivity members used below: font_grunge, font_quicksand, reconnect,
 * simpleReconnect, getJSONObjectFromURI, getBackground, getOptions and goHistory. The view fields
 * are filled in onCreate and read later by the inner task classes and tap handlers, so those must
 * run only after onCreate has built the layout.
 */
public class GamePuxePlayActivity extends ParentActivity {

    // Properties
    public static final Random RANDOM = new Random();
    /**
     * Read from the launching intent and put into every server path as the gameKey query value.
     * NextCallTask passes it to GamePuxeActivity when a normal turn moves on.
     */
    private String gameKey;

    /**
     * The four slot images that the wheels animate. After Stop each one shows its final symbol or,
     * for a figure, the bitmap that ImageCallTask loads, and figure slots also get a tap handler.
     */
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    /**
     * Frames around a figure slot. A frame appears when its slot is tapped, or at once when
     * exactly one figure was rolled and that figure is not one of the two extra-symbol kinds.
     */
    private ImageView ivFigure1Cadre;
    private ImageView ivFigure2Cadre;
    private ImageView ivFigure3Cadre;
    private ImageView ivFigure4Cadre;
    /**
     * Skill frame and background for each slot, used together with tvSkill1 to tvSkill4. They are
     * shown with the skill label for a figure slot, hidden for a plain symbol, and hidden again
     * when an extra-symbol figure is tapped.
     */
    private ImageView ivSkill1Cadre;
    private ImageView ivSkill2Cadre;
    private ImageView ivSkill3Cadre;
    private ImageView ivSkill4Cadre;
    private ImageView ivSkill1Background;
    private ImageView ivSkill2Background;
    private ImageView ivSkill3Background;
    private ImageView ivSkill4Background;
    /**
     * Extra-symbol cells. The first digit is the slot, matching img1 to img4, and the second is
     * the position. Positions 1 and 2 are filled by both extra-symbol figures; positions 3 and 4
     * only by the four-symbol one.
     */
    private ImageView ivImg11;
    private ImageView ivImg12;
    private ImageView ivImg13;
    private ImageView ivImg14;
    private ImageView ivImg21;
    private ImageView ivImg22;
    private ImageView ivImg23;
    private ImageView ivImg24;
    private ImageView ivImg31;
    private ImageView ivImg32;
    private ImageView ivImg33;
    private ImageView ivImg34;
    private ImageView ivImg41;
    private ImageView ivImg42;
    private ImageView ivImg43;
    private ImageView ivImg44;
    /**
     * Animators for the four slots. They are started in onCreate, stopped by the Stop button and
     * stopped again in onDestroy.
     */
    private Wheel wheel1;
    private Wheel wheel2;
    private Wheel wheel3;
    private Wheel wheel4;
    /**
     * Each action button is an ImageView paired with a TextView label. The code changes the
     * visibility of both together each time.
     */
    private ImageView ivNext;
    private ImageView ivFinish;
    private ImageView ivStop;
    private TextView tvStop;
    private TextView tvFinish;
    private TextView tvNext;
    /**
     * Prompt shown when the player has to pick a slot: when more than one figure was rolled, or
     * when an extra-symbol figure appears. Any figure tap hides it again.
     */
    private TextView tvChoose;
    private TextView tvSkill1;
    private TextView tvSkill2;
    private TextView tvSkill3;
    private TextView tvSkill4;
    /**
     * Shown while NextCallTask or EndCallTask is working.
     */
    private ProgressBar pbGlobal;
    /**
     * Play mode from the intent's type extra. Only the value try is tested; any other value,
     * including this default, means a normal turn with server calls.
     */
    private String sType = "unKnown";
    /**
     * Written by RollTask on its worker thread and read by StopTask's onPostExecute. It is
     * expected to hold a rand array of four slot objects, each with rand1. Figure slots also carry
     * rand2, plus the figureId, figureImage and skillLabel keys that RollTask adds.
     */
    private JSONObject rand;
    /**
     * Error text picked by whichever task failed last. It is read only by the dialog built right
     * after it is set.
     */
    private String network_msg = null;
    /**
     * This holds the running roll request, so onDestroy can cancel it. It is set once in onCreate.
     */
    private AsyncTask rollCall = null;


    // Get a random value between min and max
    public static long randomLong( long min, long max) {
        // RANDOM is shared by every caller, and one double in [0, 1) is drawn per call.
        double rangeDouble = RANDOM.nextDouble();
        // The cast truncates, so when max > min the result lies between min and max - 1. For min
        // 150, max 400 and a draw of 0.5, the result is 150 + (long)(0.5 * 250) = 275.
        return min + (long)(rangeDouble * (max - min));
    }


    // When creating the activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call the parent constructor
        super.onCreate(savedInstanceState);

        // Generate the layout
        setContentView(R.layout.activity_game_puxe_play);

        // Disable Sleep Standby
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("GamePuxePlayAction", "onCreate");

        // Initialize progressbar
        this.pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);
        // Kept hidden until NextCallTask or EndCallTask shows it.
        this.pbGlobal.setVisibility(View.INVISIBLE);

        // Load symbols once
        if(DataHolder.symboles == null) {
            // DataHolder.symboles is static, so the drawables are loaded once per process and
            // reused by later screens. StopTask uses a rand value from 0 to 9 as an index into
            // this array, with index 9 being the symbole_personnage drawable. The value 10 never
            // indexes it, because 10 marks a figure or the anonymous image.
            int maxSymbols = 10;
            DataHolder.symboles = new Drawable[maxSymbols];

            // Loaded through the application context, which lives as long as the static array that
            // keeps these drawables.
            DataHolder.symboles[0] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency);
            DataHolder.symboles[1] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency);
            DataHolder.symboles[2] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency);
            DataHolder.symboles[3] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency);
            DataHolder.symboles[4] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency);
            DataHolder.symboles[5] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency);
            DataHolder.symboles[6] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency);
            DataHolder.symboles[7] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency);
            DataHolder.symboles[8] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency);
            DataHolder.symboles[9] =  ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage);
        }

        // Generate the title
        TextView tvTitle = (TextView)findViewById(R.id.textView_title);
        // Text comes from the shared DataHolder.res resources. The eight-digit colour string
        // carries an alpha part, so the title is drawn partly transparent over the background.
        tvTitle.setText(DataHolder.res.getString(R.string.msg_games_myturn));
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10.0f, 5.0f, 5.0f, Color.GRAY);

        // Get extras if any
        Bundle extras = getIntent().getExtras();
        // getExtras is used without a null check, so this screen has to be started with extras. In
        // try mode NextCallTask restarts it with only the type extra, so gameKey is then read as
        // null.
        this.gameKey = extras.getString("gameKey");
        // The type extra is optional; without it sType keeps its default and the turn is played
        // normally.
        if(extras.containsKey("type")) {
            this.sType = extras.getString("type");
        }

        // If it's a trial
        if(this.sType.equals("try")) {
            // In try mode an entry for this class, with type try, is pushed at index 0 of
            // DataHolder.history unless index 0 already holds this class. Because of that check,
            // NextCallTask's restart of this screen does not stack a second entry.
            if(DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable<String, Object> historyItem = new Hashtable<String, Object>();
                historyItem.put("activity", this.getClass());
                Hashtable<String, Object> extra = new Hashtable<String, Object>();
                extra.put("type", "try");
                historyItem.put("extra", extra);
                DataHolder.history.add(0, historyItem);
            }
        }

        // Init data to null
        this.rand = null;

        // Get background image
        ImageView ivIcon = (ImageView)findViewById(R.id.image_background);
        // Both ParentActivity helpers receive the same background view; the page key is passed as
        // given.
        getBackground("page", "7000018", ivIcon, "");
        getOptions(ivIcon);

        // Init icons and figures
        this.ivImg11 = (ImageView)findViewById(R.id.img11);
        this.ivImg12 = (ImageView)findViewById(R.id.img12);
        this.ivImg21 = (ImageView)findViewById(R.id.img21);
        this.ivImg22 = (ImageView)findViewById(R.id.img22);
        this.ivImg31 = (ImageView)findViewById(R.id.img31);
        this.ivImg32 = (ImageView)findViewById(R.id.img32);
        this.ivImg41 = (ImageView)findViewById(R.id.img41);
        this.ivImg42 = (ImageView)findViewById(R.id.img42);
        this.ivImg13 = (ImageView)findViewById(R.id.img13);
        this.ivImg14 = (ImageView)findViewById(R.id.img14);
        this.ivImg23 = (ImageView)findViewById(R.id.img23);
        this.ivImg24 = (ImageView)findViewById(R.id.img24);
        this.ivImg33 = (ImageView)findViewById(R.id.img33);
        this.ivImg34 = (ImageView)findViewById(R.id.img34);
        this.ivImg43 = (ImageView)findViewById(R.id.img43);
        this.ivImg44 = (ImageView)findViewById(R.id.img44);

        // Choose title
        this.tvChoose = (TextView)findViewById(R.id.textView_choose);
        // The choose prompt shares the title's font and colour; StopTask controls its visibility.
        this.tvChoose.setTypeface(font_grunge);
        this.tvChoose.setTextColor(Color.parseColor("#99660000"));

        // Get cadres
        this.ivFigure1Cadre = (ImageView)findViewById(R.id.img1_cadre);
        this.ivFigure2Cadre = (ImageView)findViewById(R.id.img2_cadre);
        this.ivFigure3Cadre = (ImageView)findViewById(R.id.img3_cadre);
        this.ivFigure4Cadre = (ImageView)findViewById(R.id.img4_cadre);
        this.ivSkill1Cadre = (ImageView)findViewById(R.id.imageView_skill1_cadre);
        this.ivSkill2Cadre = (ImageView)findViewById(R.id.imageView_skill2_cadre);
        this.ivSkill3Cadre = (ImageView)findViewById(R.id.imageView_skill3_cadre);
        this.ivSkill4Cadre = (ImageView)findViewById(R.id.imageView_skill4_cadre);
        this.ivSkill1Background = (ImageView)findViewById(R.id.imageView_skill1_background);
        this.ivSkill2Background = (ImageView)findViewById(R.id.imageView_skill2_background);
        this.ivSkill3Background = (ImageView)findViewById(R.id.imageView_skill3_background);
        this.ivSkill4Background = (ImageView)findViewById(R.id.imageView_skill4_background);
        // These must be found before the wheels start below, because each wheel listener writes to
        // one of them.
        this.img1 = (ImageView)findViewById(R.id.img1);
        this.img2 = (ImageView)findViewById(R.id.img2);
        this.img3 = (ImageView)findViewById(R.id.img3);
        this.img4 = (ImageView)findViewById(R.id.img4);

        // Stop button
        this.ivStop = (ImageView)findViewById(R.id.button_stop);
        // Stop button; its listener is attached further down, after the wheels exist.
        this.tvStop = (TextView)findViewById(R.id.button_stopTxt);
        this.tvStop.setTypeface(font_grunge);
        this.tvStop.setTextColor(Color.parseColor("#ffffff"));

        // Next button
        this.ivNext = (ImageView)findViewById(R.id.button_next);
        this.tvNext = (TextView)findViewById(R.id.button_nextTxt);
        this.tvNext.setTypeface(font_grunge);
        this.tvNext.setTextColor(Color.parseColor("#ffffff"));
        // The anonymous listeners below capture this reference, so dialogs and tasks receive the
        // activity itself as their context.
        final GamePuxePlayActivity mContext = this;
        // Next works once. The first tap shows the pressed image, swaps in a listener that does
        // nothing, and starts NextCallTask with an empty parameter table.
        ivNext.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                   // Launch new call
                   ivNext.setImageResource(R.drawable.bouton_vert_clicked);
                   Hashtable<String, String> params = new Hashtable<String,String>();
                   // The listener is replaced before the task starts, so repeated taps cannot send
                   // a second hand-over request. The button then stays inert, including when the
                   // task ends in an error dialog.
                   ivNext.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                          }
                   });
                   // execute runs the task on AsyncTask's serial executor, unlike the roll and
                   // image tasks, which use the thread pool.
                   new GamePuxePlayActivity.NextCallTask(mContext).execute(params);
               }
           }
        );

        // Skill 1 text with QuickSand font
        this.tvSkill1 = (TextView)findViewById(R.id.textView_skill1);
        // The skill labels use the second font; StopTask fills in their text.
        this.tvSkill1.setTypeface(font_quicksand);

        // Skill 2 text with QuickSand font
        this.tvSkill2 = (TextView)findViewById(R.id.textView_skill2);
        this.tvSkill2.setTypeface(font_quicksand);

        // Skill 3 text with QuickSand font
        this.tvSkill3 = (TextView)findViewById(R.id.textView_skill3);
        this.tvSkill3.setTypeface(font_quicksand);

        // Skill 4 text with QuickSand font
        this.tvSkill4 = (TextView)findViewById(R.id.textView_skill4);
        this.tvSkill4.setTypeface(font_quicksand);

        // End button
        this.tvFinish = (TextView)findViewById(R.id.button_finishTxt);
        this.tvFinish.setTypeface(font_grunge);
        this.tvFinish.setTextColor(Color.parseColor("#ffffff"));
        // The Finish label is changed only in try mode. The confirmation question is chosen by
        // mode: the game-finished text for try, the game-lost text otherwise.
        this.ivFinish = (ImageView)findViewById(R.id.button_finish);
        // Assigned on every branch and never again, so the click listener can capture it as
        // effectively final.
        String sFinishAlert;
        if(this.sType.equals("try")) {
            this.tvFinish.setText(DataHolder.res.getString(R.string.msg_games_finished));
            sFinishAlert = DataHolder.res.getString(R.string.msg_question_gameFinished);
        } else {
            sFinishAlert = DataHolder.res.getString(R.string.msg_question_gameLost);
        }
        // Finish asks for confirmation first. Yes starts EndCallTask, while No or cancelling the
        // dialog only restores the normal button image. The pressed image stays until one of those
        // paths, or EndCallTask's onPostExecute, resets it.
        ivFinish.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                   // Show the button as clicked
                   ivFinish.setImageResource(R.drawable.bouton_orange_clicked);

                   // Warn user he's out of the game
                   AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                           .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_confirm))
                           .setMessage(sFinishAlert)
                           .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_yes), new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // EndCallTask takes no parameters; it reads gameKey and
                                       // sType from the activity.
                                       new GamePuxePlayActivity.EndCallTask(mContext).execute();
                                   }
                               }
                           )
                           .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // Declining leaves the game untouched and only restores the button
                               // image.
                               ivFinish.setImageResource(R.drawable.bouton_orange);
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           public void onCancel(DialogInterface dialog) {
                               // A back press or a tap outside the dialog fires onCancel, not the
                               // negative button, so the button image has to be reset here as
                               // well.
                               ivFinish.setImageResource(R.drawable.bouton_orange);
                           }
                       })
                           .setIcon(android.R.drawable.ic_dialog_alert)
                           .show();
               }
        });

        // Start the four spinning wheels
        this.wheel1 = new Wheel(new Wheel.WheelListener() {
            // newImage passes a drawable resource id. runOnUiThread runs the update at once when
            // already on the UI thread and posts it there otherwise, so the listener works from
            // whichever thread Wheel calls it.
            @Override public void newImage(final int img) {
                GamePuxePlayActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        GamePuxePlayActivity.this.img1.setImageResource(img);
                    }
                });
            }
        }, 200, randomLong(0, 200));
        // Each wheel is built with 200 and a value drawn by randomLong. Wheel 1 draws from 0 to
        // 199 and the other three from 150 to 399, so the four wheels usually get different
        // values.
        this.wheel1.start();
        this.wheel2 = new Wheel(new Wheel.WheelListener() {
            @Override public void newImage(final int img) {
                GamePuxePlayActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        GamePuxePlayActivity.this.img2.setImageResource(img);
                    }
                });
            }
        }, 200, randomLong(150, 400));
        // Same construction as wheel 1, feeding img2.
        this.wheel2.start();
        this.wheel3 = new Wheel(new Wheel.WheelListener() {
            @Override public void newImage(final int img) {
                GamePuxePlayActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        GamePuxePlayActivity.this.img3.setImageResource(img);
                    }
                });
            }
        }, 200, randomLong(150, 400));
        // Same construction, feeding img3.
        this.wheel3.start();
        this.wheel4 = new Wheel(new Wheel.WheelListener() {
            @Override public void newImage(final int img) {
                GamePuxePlayActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        GamePuxePlayActivity.this.img4.setImageResource(img);
                    }
                });
            }
        }, 200, randomLong(150, 400));
        // All four wheels are running before the roll request starts below, so the slots animate
        // while the server answers.
        this.wheel4.start();

        // Stop button
        ivStop.setOnClickListener(new View.OnClickListener() {
            // Stop halts all four wheels, then StopTask shows the roll held in rand. The listener
            // is not removed, so until StopTask hides the button, each extra tap stops the wheels
            // again and starts another StopTask.
            @Override
            public void onClick(View view) {

                // Change picture and disable user action on screen
                ivStop.setImageResource(R.drawable.bouton_vert_clicked);
                // stopWheel is called on all four wheels, in slot order, before any request is
                // made.
                wheel1.stopWheel();
                wheel2.stopWheel();
                wheel3.stopWheel();
                wheel4.stopWheel();
                Log.d("GamePuxePlayerActivity", "stop call");

                // Launch new call
                Hashtable<String, String> params = new Hashtable<String,String>();
                // StopTask reads rand in its onPostExecute. RollTask fills rand first, and
                // RollTask's onPostExecute is where the Stop button is made visible.
                new GamePuxePlayActivity.StopTask(mContext).execute(params);
            }
        });

        // Launch asynchronous call roll-call
        Hashtable<String, String> params = new Hashtable<String,String>();
        // The roll request starts as soon as the screen is built, while the wheels are still
        // spinning. It runs on the thread pool, so it does not queue behind tasks started with
        // execute(). Its handle is kept so that onDestroy can cancel it. After a cancel, AsyncTask
        // skips onPostExecute, so a cancelled roll never makes Stop visible.
        rollCall = (new RollTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return;
    }


    @Override
    protected void onDestroy()
    {
        // Call parent
        super.onDestroy();
        // Only the roll request is cancelled; StopTask, NextCallTask, EndCallTask and
        // ImageCallTask keep running. cancel(true) also interrupts the worker thread. onDestroy
        // fires only when this screen itself is destroyed, not when it is merely hidden.
        if(rollCall != null) {
            rollCall.cancel(true);
        }
        // The null checks cover an onCreate that threw before the wheels were created.
        if (wheel1 != null) wheel1.stopWheel();
        if (wheel2 != null) wheel2.stopWheel();
        if (wheel3 != null) wheel3.stopWheel();
        if (wheel4 != null) wheel4.stopWheel();
    }


    // Class to get the roll-call
    private class RollTask extends AsyncTask<Hashtable, Void, Hashtable> {

        // Attributes
        private Context mContext;


        // Constructeur
        public RollTask(Context context) {

            // Call parent constructor
            super();

            // Save context
            mContext = context;
            return;
        }


        // Connect to the API to get the corresponding data
        @Override
        protected Hashtable doInBackground(Hashtable... myTab) {

            // Get parameters
            Hashtable data = new Hashtable<String,Object>();
            // Result codes: ok by default. ko when no account is available or a request throws,
            // with network_failure holding the exception message. restart when anything else
            // throws, such as a missing JSON key or a failed figure lookup. onPostExecute reports
            // only ko together with network_failure.
            try {

                // Init data
                Hashtable<String, String> requestProperties = new Hashtable<String, String>();
                data.put("result", "ok");
                try {

                    // Reconnect if needed
                    if (DataHolder.connected && DataHolder.account == null) {
                        // A connected session without an account object is rebuilt first. If that
                        // throws, the failure is recorded, but the account check below still runs.
                        GamePuxePlayActivity.this.reconnect();
                    }
                }
                catch(Exception err){
                    // Hashtable rejects null values, so an exception whose message is null makes
                    // this put throw. The outer catch then sets the result to restart instead.
                    data.put("network_failure", err.getMessage());
                    data.put("result", "ko");
                }

                // If connected
                if (DataHolder.connected && DataHolder.account != null) {

                    // Create basic headers
                    requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                    // The token is read from DataHolder.account just before each request, so a
                    // reconnect above is picked up.
                    try {

                        // Get roll result
                        GamePuxePlayActivity.this.rand = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-puxe-roll?gameKey=" + GamePuxePlayActivity.this.gameKey + "&type=" + GamePuxePlayActivity.this.sType + "&locale=" + DataHolder.locale, requestProperties);
                        // A token_timeout answer triggers one re-login and a single retry with the
                        // refreshed token. If the retry also answers token_timeout, that answer is
                        // kept in rand as it is.
                        if(GamePuxePlayActivity.this.rand.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            GamePuxePlayActivity.this.simpleReconnect();
                            requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                            GamePuxePlayActivity.this.rand = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-puxe-roll?gameKey=" + GamePuxePlayActivity.this.gameKey + "&type=" + GamePuxePlayActivity.this.sType + "&locale=" + DataHolder.locale, requestProperties);
                        }
                    } catch (Exception err2) {
                        // If only the retry step failed, rand still holds the first answer, and
                        // the figure code below runs on it.
                        data.put("network_failure", err2.getMessage());
                        data.put("result", "ko");
                    }

                    // If we have a result to analyse
                    if(GamePuxePlayActivity.this.rand != null) {

                        // If it's figure for 1
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getInt("rand1") == 10) {

                            // Get figure details
                            String figureId = Integer.toString(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getInt("rand2"));
                            // A slot whose rand1 is 10 is a figure, and its rand2 is the figure
                            // id. The id is looked up without the token header, and the slot
                            // object is enriched in place. For example, a slot with rand1 10 and
                            // rand2 42 gains figureId "42", plus figureImage taken from
                            // perso_skills and skillLabel.
                            JSONObject figureDetails = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=4000003&locale=" + DataHolder.locale);
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).put("figureId", figureId);
                            // figureImage is stored under a different key from the server field
                            // name; ImageCallTask and StopTask read the new key.
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).put("figureImage", figureDetails.getString("perso_skills"));
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).put("skillLabel", figureDetails.getString("skillLabel"));
                        }

                        // If it's figure for 2
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getInt("rand1") == 10) {

                            // Get figure details
                            Log.d("GamePuxePlayActivity", "rand 10");
                            // Slot 2 repeats the slot 1 lookup. The four blocks differ only in the
                            // array index, so a change to one has to be made to all four.
                            String figureId = Integer.toString(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getInt("rand2"));
                            JSONObject figureDetails = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=4000003&locale=" + DataHolder.locale);
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).put("figureId", figureId);
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).put("figureImage", figureDetails.getString("perso_skills"));
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).put("skillLabel", figureDetails.getString("skillLabel"));
                        }

                        // If it's figure for 3
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getInt("rand1") == 10) {

                            // Get figure details
                            Log.d("GamePuxePlayActivity", "rand 10");
                            // Slot 3, same lookup and enrichment.
                            String figureId = Integer.toString(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getInt("rand2"));
                            JSONObject figureDetails = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=4000003&locale=" + DataHolder.locale);
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).put("figureId", figureId);
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).put("figureImage", figureDetails.getString("perso_skills"));
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).put("skillLabel", figureDetails.getString("skillLabel"));
                        }

                        // If it's figure for 4
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getInt("rand1") == 10) {

                            // Get figure details
                            Log.d("GamePuxePlayActivity", "rand 10");
                            // Slot 4, same lookup and enrichment. A missing slot object or key
                            // throws here and ends as restart.
                            String figureId = Integer.toString(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getInt("rand2"));
                            JSONObject figureDetails = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=4000003&locale=" + DataHolder.locale);
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).put("figureId", figureId);
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).put("figureImage", figureDetails.getString("perso_skills"));
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).put("skillLabel", figureDetails.getString("skillLabel"));
                        }
                    }
                } else {
                    // With no connection or account the result is ko without network_failure.
                    // onPostExecute then shows Stop with no dialog.
                    data.put("result", "ko");
                }
            }
            catch(Exception err){
                // restart is only recorded. None of the onPostExecute methods in this class branch
                // on it, so it is handled like ok.
                data.put("result", "restart");
                err.printStackTrace();
            }

            // Return data
            return data;
        }


        // Activate user action
        @Override
        protected void onPostExecute(Hashtable data) {

            // Set data in view
            try {

                // Activate user action
                GamePuxePlayActivity.this.ivStop.setVisibility(View.VISIBLE);
                // Stop and its label become visible whatever the outcome, including after a failed
                // roll.
                GamePuxePlayActivity.this.tvStop.setVisibility(View.VISIBLE);

                // If there's a network error
                if (data.get("result").equals("ko") && data.containsKey("network_failure")) {
                    // The message is pageKO by default. It becomes networkKO when the failure
                    // message is exactly network, or googleKO when it is exactly google. The
                    // network_failure key is known to exist here because of the check above.
                    GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if(data.containsKey("network_failure") && data.get("network_failure").equals("network")) {
                        GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if(data.containsKey("network_failure") && data.get("network_failure").equals("google")) {
                        GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    // Built on the activity itself. Its only button leaves through
                    // ParentActivity.goHistory.
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(GamePuxePlayActivity.this.network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GamePuxePlayActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
            catch(Exception err) {
                // Any exception while updating the views falls back to a generic message whose OK
                // does nothing. If even that dialog fails, the error is only logged.
                err.printStackTrace();
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch(Exception err2) {
                    err2.printStackTrace();
                }
            }
        }


        // Progress
        protected void onProgressUpdate(String... progress) {
        }
    }


    // Class to show the roll once the wheels are stopped
    private class StopTask extends AsyncTask<Hashtable, Void, Hashtable> {

        // Attributes
        private Context mContext;


        // Constructeur
        public StopTask(Context context) {

            // Call parent constructor
            super();

            // Save context
            mContext = context;
            return;
        }


        // Connect to the API to get the corresponding data
        @Override
        protected Hashtable doInBackground(Hashtable... myTab) {

            // Get parameters
            Hashtable data = new Hashtable<String,Object>();
            // In try mode no request is made and the result stays ok, so onPostExecute goes
            // straight to showing rand.
            try {

                // Get data
                data.put("result", "ok");
                if(!GamePuxePlayActivity.this.sType.equals("try")) {
                    Hashtable<String, String> requestProperties = new Hashtable<String, String>();
                    try {
                        // Same reconnect step as RollTask; a failure is recorded as ko with the
                        // exception message.
                        if (DataHolder.connected && DataHolder.account == null) {
                            GamePuxePlayActivity.this.reconnect();
                        }
                    }
                    catch(Exception err){
                        data.put("network_failure", err.getMessage());
                        data.put("result", "ko");
                    }
                    // Uses RollTask's token and single-retry pattern against the roll-show path.
                    // Only a thrown exception or a missing account changes the ok result.
                    if (DataHolder.connected && DataHolder.account != null) {
                        requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            JSONObject dataJson = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-puxe-roll-show?gameKey=" + GamePuxePlayActivity.this.gameKey + "&locale=" + DataHolder.locale, requestProperties);
                            if(dataJson.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                GamePuxePlayActivity.this.simpleReconnect();
                                requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                                dataJson = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-puxe-roll-show?gameKey=" + GamePuxePlayActivity.this.gameKey + "&locale=" + DataHolder.locale, requestProperties);
                            }
                        } catch (Exception err2) {
                            data.put("network_failure", err2.getMessage());
                            data.put("result", "ko");
                        }
                    } else {
                        // No account gives ko without network_failure, so onPostExecute still
                        // shows the roll.
                        data.put("result", "ko");
                    }
                }
            }
            catch(Exception err){
                // restart also leads onPostExecute into showing the roll, because only ko with a
                // failure message is handled apart.
                data.put("result", "restart");
                err.printStackTrace();
            }

            // Return data
            return data;
        }


        // Activate user action
        @Override
        protected void onPostExecute(Hashtable data) {

            // Set data in view
            try {

                // If there's a network error
                if (data.get("result").equals("ko") && data.containsKey("network_failure")) {
                    // Same message choice as RollTask. OK leaves through goHistory and the roll is
                    // not shown.
                    GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if(data.containsKey("network_failure") && data.get("network_failure").equals("network")) {
                        GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if(data.containsKey("network_failure") && data.get("network_failure").equals("google")) {
                        GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(GamePuxePlayActivity.this.network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GamePuxePlayActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

                // Else if everything when fine
                else {

                    // Define number of figures
                    int nbFigures = 0;
                    // nbFigures counts slots whose rand1 is 10, from 0 to 4. It decides whether a
                    // lone figure's frame is pre-selected and whether Next and Finish appear at
                    // once or only after a figure tap. For example, rand1 values 3, 10, 10, 5 give
                    // 2.
                    if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getInt("rand1") == 10) {
                        nbFigures++;
                    }
                    if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getInt("rand1") == 10) {
                        nbFigures++;
                    }
                    if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getInt("rand1") == 10) {
                        nbFigures++;
                    }
                    if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getInt("rand1") == 10) {
                        nbFigures++;
                    }
                    Log.d("GamePuxePlayActivity", "nb figures : " + nbFigures);

                    // If 1st symbol is a figure
                    if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getInt("rand1") == 10) {
                        // Figure 3000014 gets a tap handler that shows two extra symbols from
                        // rand3 and rand4. Figure 3000016 shows four, from rand3 to rand6. Any
                        // other figure's handler only selects the slot. Handlers are installed now
                        // and run on tap.
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("figureId").equals("3000014")) {

                            // Figure showing two extra symbols
                            final int val3 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("rand3"));
                            // The extra values are parsed now, outside the handler, so a malformed
                            // value throws here and sends onPostExecute to its generic error
                            // dialog. getString turns numeric JSON values into text, so both
                            // numbers and strings parse.
                            final int val4 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("rand4"));
                            // A tap selects this slot: its frame appears, the prompt hides, the
                            // extra symbols replace the skill views, and Next and Finish appear.
                            // Frames on other slots are left as they are.
                            GamePuxePlayActivity.this.img1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure1Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Set image and show
                                    if (val3 == 10) {
                                        // The value 10 has no entry in symboles, so it is drawn
                                        // with the anonymous image; 0 to 9 index the cached
                                        // drawables. For example, rand3 10 and rand4 2 show the
                                        // anonymous image, then symboles[2].
                                        GamePuxePlayActivity.this.ivImg11.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg11.setImageDrawable(DataHolder.symboles[val3]);
                                    }
                                    GamePuxePlayActivity.this.ivImg11.setVisibility(View.VISIBLE);
                                    if (val4 == 10) {
                                        GamePuxePlayActivity.this.ivImg12.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg12.setImageDrawable(DataHolder.symboles[val4]);
                                    }
                                    GamePuxePlayActivity.this.ivImg12.setVisibility(View.VISIBLE);
                                    // Hide skill data
                                    GamePuxePlayActivity.this.tvSkill1.setVisibility(View.INVISIBLE);
                                    // The skill frame and background are hidden with the label, so
                                    // the extra-symbol cells are shown instead of the skill.
                                    GamePuxePlayActivity.this.ivSkill1Cadre.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill1Background.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        } else if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("figureId").equals("3000016")) {
                            // Figure showing four extra symbols
                            final int val3 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("rand3"));
                            // The four-symbol variant also reads rand5 and rand6, which fill the
                            // third and fourth cells of the slot.
                            final int val4 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("rand4"));
                            final int val5 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("rand5"));
                            final int val6 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("rand6"));
                            GamePuxePlayActivity.this.img1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure1Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Set image and show
                                    if (val3 == 10) {
                                        GamePuxePlayActivity.this.ivImg11.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg11.setImageDrawable(DataHolder.symboles[val3]);
                                    }
                                    GamePuxePlayActivity.this.ivImg11.setVisibility(View.VISIBLE);
                                    if (val4 == 10) {
                                        GamePuxePlayActivity.this.ivImg12.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg12.setImageDrawable(DataHolder.symboles[val4]);
                                    }
                                    GamePuxePlayActivity.this.ivImg12.setVisibility(View.VISIBLE);
                                    if (val5 == 10) {
                                        GamePuxePlayActivity.this.ivImg13.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg13.setImageDrawable(DataHolder.symboles[val5]);
                                    }
                                    GamePuxePlayActivity.this.ivImg13.setVisibility(View.VISIBLE);
                                    if (val6 == 10) {
                                        GamePuxePlayActivity.this.ivImg14.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg14.setImageDrawable(DataHolder.symboles[val6]);
                                    }
                                    GamePuxePlayActivity.this.ivImg14.setVisibility(View.VISIBLE);
                                    // Hide skill data
                                    GamePuxePlayActivity.this.tvSkill1.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill1Cadre.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill1Background.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {

                            // Other figure
                            GamePuxePlayActivity.this.img1.setOnClickListener(new View.OnClickListener() {
                                // For other figures a tap only frames the slot and shows the
                                // buttons; the skill label stays visible.
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure1Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Show bouton
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        // For the two extra-symbol figures the prompt is shown even when this is
                        // the only figure, and the frame waits for a tap. Any other figure is
                        // framed at once only when it is the only figure rolled.
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("figureId").equals("3000014") ||
                                GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("figureId").equals("3000016")) {
                            // Show info text
                            GamePuxePlayActivity.this.tvChoose.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Show cadre
                            if(nbFigures == 1) {
                                GamePuxePlayActivity.this.ivFigure1Cadre.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set values
                        GamePuxePlayActivity.this.tvSkill1.setVisibility(View.VISIBLE);
                        // The skill label and its frame are shown for every figure slot. The label
                        // comes from the figure lookup that RollTask made.
                        GamePuxePlayActivity.this.ivSkill1Cadre.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.ivSkill1Background.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.tvSkill1.setText(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("skillLabel"));
                        // ImageCallTask gets the image path, the figure id to use as the cache
                        // file name, and the slot view to fill. It runs on the thread pool, so up
                        // to four slot images can load at the same time.
                        Hashtable<String, Object> params = new Hashtable<String, Object>();
                        params.put("figureImage", GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("figureImage"));
                        params.put("figureId", GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getString("figureId"));
                        params.put("view", GamePuxePlayActivity.this.img1);
                        new GamePuxePlayActivity.ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else {

                        // Hide skill data since it's just a symbol
                        GamePuxePlayActivity.this.tvSkill1.setVisibility(View.INVISIBLE);
                        // A plain symbol clears and hides the skill views and shows
                        // symboles[rand1] in the slot. No tap handler is installed for a symbol
                        // slot.
                        GamePuxePlayActivity.this.ivSkill1Cadre.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.ivSkill1Background.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.tvSkill1.setText("");
                        // Display symbol in wheel
                        final int val = GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(0).getInt("rand1");
                        GamePuxePlayActivity.this.img1.setImageDrawable(DataHolder.symboles[val]);
                    }

                    // If 2nd symbol is a figure
                    if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getInt("rand1") == 10) {
                        // Slot 2 repeats the slot 1 logic with img2, the second-row cells and the
                        // skill 2 views; only the JSON index and the view fields differ.
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("figureId").equals("3000014")) {
                            // Figure showing two extra symbols
                            final int val3 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("rand3"));
                            final int val4 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("rand4"));
                            GamePuxePlayActivity.this.img2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure2Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Set image and show
                                    if (val3 == 10) {
                                        GamePuxePlayActivity.this.ivImg21.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg21.setImageDrawable(DataHolder.symboles[val3]);
                                    }
                                    GamePuxePlayActivity.this.ivImg21.setVisibility(View.VISIBLE);
                                    if (val4 == 10) {
                                        GamePuxePlayActivity.this.ivImg22.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg22.setImageDrawable(DataHolder.symboles[val4]);
                                    }
                                    GamePuxePlayActivity.this.ivImg22.setVisibility(View.VISIBLE);
                                    // Hide skill data
                                    GamePuxePlayActivity.this.tvSkill2.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill2Cadre.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill2Background.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        } else if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("figureId").equals("3000016")) {
                            // Figure showing four extra symbols
                            final int val3 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("rand3"));
                            final int val4 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("rand4"));
                            final int val5 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("rand5"));
                            final int val6 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("rand6"));
                            GamePuxePlayActivity.this.img2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure2Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Set image and show
                                    if (val3 == 10) {
                                        GamePuxePlayActivity.this.ivImg21.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg21.setImageDrawable(DataHolder.symboles[val3]);
                                    }
                                    GamePuxePlayActivity.this.ivImg21.setVisibility(View.VISIBLE);
                                    if (val4 == 10) {
                                        GamePuxePlayActivity.this.ivImg22.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg22.setImageDrawable(DataHolder.symboles[val4]);
                                    }
                                    GamePuxePlayActivity.this.ivImg22.setVisibility(View.VISIBLE);
                                    if (val5 == 10) {
                                        GamePuxePlayActivity.this.ivImg23.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg23.setImageDrawable(DataHolder.symboles[val5]);
                                    }
                                    GamePuxePlayActivity.this.ivImg23.setVisibility(View.VISIBLE);
                                    if (val6 == 10) {
                                        GamePuxePlayActivity.this.ivImg24.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg24.setImageDrawable(DataHolder.symboles[val6]);
                                    }
                                    GamePuxePlayActivity.this.ivImg24.setVisibility(View.VISIBLE);
                                    // Hide skill data
                                    GamePuxePlayActivity.this.tvSkill2.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill2Cadre.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill2Background.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        else {

                            // Other figure
                            GamePuxePlayActivity.this.img2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure2Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("figureId").equals("3000014") ||
                                GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("figureId").equals("3000016")) {
                            // Show info text
                            GamePuxePlayActivity.this.tvChoose.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Show cadre
                            if(nbFigures == 1) {
                                // Pre-selected only when slot 2 holds the sole figure of this
                                // roll.
                                GamePuxePlayActivity.this.ivFigure2Cadre.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set values
                        GamePuxePlayActivity.this.tvSkill2.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.ivSkill2Cadre.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.ivSkill2Background.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.tvSkill2.setText(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("skillLabel"));
                        Hashtable<String, Object> params = new Hashtable<String, Object>();
                        params.put("figureImage", GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("figureImage"));
                        params.put("figureId", GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getString("figureId"));
                        params.put("view", GamePuxePlayActivity.this.img2);
                        // Loads the figure bitmap into img2, replacing the last wheel frame there.
                        new GamePuxePlayActivity.ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else {

                        // Hide skill data since it's just a symbol
                        GamePuxePlayActivity.this.tvSkill2.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.ivSkill2Cadre.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.ivSkill2Background.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.tvSkill2.setText("");
                        // Display symbol in wheel
                        final int val = GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(1).getInt("rand1");
                        // rand1 values from 0 to 9 index the cached symbol drawables directly.
                        GamePuxePlayActivity.this.img2.setImageDrawable(DataHolder.symboles[val]);
                    }

                    // If 3rd symbol is a figure
                    if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getInt("rand1") == 10) {
                        // Slot 3, same logic with img3 and the third-row cells.
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("figureId").equals("3000014")) {
                            // Figure showing two extra symbols
                            final int val3 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("rand3"));
                            final int val4 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("rand4"));
                            GamePuxePlayActivity.this.img3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure3Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Set image and show
                                    if (val3 == 10) {
                                        GamePuxePlayActivity.this.ivImg31.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg31.setImageDrawable(DataHolder.symboles[val3]);
                                    }
                                    GamePuxePlayActivity.this.ivImg31.setVisibility(View.VISIBLE);
                                    if (val4 == 10) {
                                        GamePuxePlayActivity.this.ivImg32.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg32.setImageDrawable(DataHolder.symboles[val4]);
                                    }
                                    GamePuxePlayActivity.this.ivImg32.setVisibility(View.VISIBLE);
                                    // Hide skill data
                                    GamePuxePlayActivity.this.tvSkill3.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill3Cadre.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill3Background.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        } else if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("figureId").equals("3000016")) {
                            // Figure showing four extra symbols
                            final int val3 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("rand3"));
                            // The four-symbol figure in slot 3 fills all four third-row cells.
                            final int val4 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("rand4"));
                            final int val5 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("rand5"));
                            final int val6 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("rand6"));
                            GamePuxePlayActivity.this.img3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure3Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Set image and show
                                    if (val3 == 10) {
                                        GamePuxePlayActivity.this.ivImg31.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg31.setImageDrawable(DataHolder.symboles[val3]);
                                    }
                                    GamePuxePlayActivity.this.ivImg31.setVisibility(View.VISIBLE);
                                    if (val4 == 10) {
                                        GamePuxePlayActivity.this.ivImg32.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg32.setImageDrawable(DataHolder.symboles[val4]);
                                    }
                                    GamePuxePlayActivity.this.ivImg32.setVisibility(View.VISIBLE);
                                    if (val5 == 10) {
                                        GamePuxePlayActivity.this.ivImg33.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg33.setImageDrawable(DataHolder.symboles[val5]);
                                    }
                                    GamePuxePlayActivity.this.ivImg33.setVisibility(View.VISIBLE);
                                    if (val6 == 10) {
                                        GamePuxePlayActivity.this.ivImg34.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg34.setImageDrawable(DataHolder.symboles[val6]);
                                    }
                                    GamePuxePlayActivity.this.ivImg34.setVisibility(View.VISIBLE);
                                    // Hide skill data
                                    GamePuxePlayActivity.this.tvSkill3.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill3Cadre.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill3Background.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {

                            // Other figure
                            GamePuxePlayActivity.this.img3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure3Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("figureId").equals("3000014") ||
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("figureId").equals("3000016")) {
                            // Show info text
                            GamePuxePlayActivity.this.tvChoose.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Show cadre
                            if(nbFigures == 1) {
                                // Pre-selected only when slot 3 holds the sole figure.
                                GamePuxePlayActivity.this.ivFigure3Cadre.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set values
                        GamePuxePlayActivity.this.tvSkill3.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.ivSkill3Cadre.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.ivSkill3Background.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.tvSkill3.setText(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("skillLabel"));
                        Hashtable<String, Object> params = new Hashtable<String, Object>();
                        params.put("figureImage", GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("figureImage"));
                        params.put("figureId", GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getString("figureId"));
                        params.put("view", GamePuxePlayActivity.this.img3);
                        // Loads the figure bitmap into img3.
                        new GamePuxePlayActivity.ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else {

                        // Hide skill data since it's just a symbol
                        GamePuxePlayActivity.this.tvSkill3.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.ivSkill3Cadre.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.ivSkill3Background.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.tvSkill3.setText("");
                        // Display symbol in wheel
                        final int val = GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(2).getInt("rand1");
                        GamePuxePlayActivity.this.img3.setImageDrawable(DataHolder.symboles[val]);
                    }

                    // If 4th symbol is a figure
                    if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getInt("rand1") == 10) {
                        // Slot 4, same logic with img4 and the fourth-row cells.
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("figureId").equals("3000014")) {
                            // Figure showing two extra symbols
                            final int val3 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("rand3"));
                            final int val4 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("rand4"));
                            GamePuxePlayActivity.this.img4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure4Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Set image and show
                                    if (val3 == 10) {
                                        GamePuxePlayActivity.this.ivImg41.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg41.setImageDrawable(DataHolder.symboles[val3]);
                                    }
                                    GamePuxePlayActivity.this.ivImg41.setVisibility(View.VISIBLE);
                                    if (val4 == 10) {
                                        GamePuxePlayActivity.this.ivImg42.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg42.setImageDrawable(DataHolder.symboles[val4]);
                                    }
                                    GamePuxePlayActivity.this.ivImg42.setVisibility(View.VISIBLE);
                                    // Hide skill data
                                    GamePuxePlayActivity.this.tvSkill4.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill4Cadre.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill4Background.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        } else if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("figureId").equals("3000016")) {
                            // Figure showing four extra symbols
                            final int val3 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("rand3"));
                            // The four-symbol figure in slot 4 fills all four fourth-row cells.
                            final int val4 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("rand4"));
                            final int val5 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("rand5"));
                            final int val6 = Integer.parseInt(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("rand6"));
                            GamePuxePlayActivity.this.img4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure4Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Set image and show
                                    if (val3 == 10) {
                                        GamePuxePlayActivity.this.ivImg41.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg41.setImageDrawable(DataHolder.symboles[val3]);
                                    }
                                    GamePuxePlayActivity.this.ivImg41.setVisibility(View.VISIBLE);
                                    if (val4 == 10) {
                                        GamePuxePlayActivity.this.ivImg42.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg42.setImageDrawable(DataHolder.symboles[val4]);
                                    }
                                    GamePuxePlayActivity.this.ivImg42.setVisibility(View.VISIBLE);
                                    if (val5 == 10) {
                                        GamePuxePlayActivity.this.ivImg43.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg43.setImageDrawable(DataHolder.symboles[val5]);
                                    }
                                    GamePuxePlayActivity.this.ivImg43.setVisibility(View.VISIBLE);
                                    if (val6 == 10) {
                                        GamePuxePlayActivity.this.ivImg44.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                                    } else {
                                        GamePuxePlayActivity.this.ivImg44.setImageDrawable(DataHolder.symboles[val6]);
                                    }
                                    GamePuxePlayActivity.this.ivImg44.setVisibility(View.VISIBLE);
                                    // Hide skill data
                                    GamePuxePlayActivity.this.tvSkill4.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill4Cadre.setVisibility(View.INVISIBLE);
                                    GamePuxePlayActivity.this.ivSkill4Background.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {

                            // Other figure
                            GamePuxePlayActivity.this.img4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Display cadre
                                    GamePuxePlayActivity.this.ivFigure4Cadre.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvChoose.setVisibility(View.INVISIBLE);
                                    // Show boutons
                                    GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                                    GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("figureId").equals("3000014") ||
                            GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("figureId").equals("3000016")) {
                            // Show info text
                            GamePuxePlayActivity.this.tvChoose.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Show cadre
                            if(nbFigures == 1) {
                                // Pre-selected only when slot 4 holds the sole figure.
                                GamePuxePlayActivity.this.ivFigure4Cadre.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set values
                        GamePuxePlayActivity.this.tvSkill4.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.ivSkill4Cadre.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.ivSkill4Background.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.tvSkill4.setText(GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("skillLabel"));
                        Hashtable<String, Object> params = new Hashtable<String, Object>();
                        params.put("figureImage", GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("figureImage"));
                        params.put("figureId", GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getString("figureId"));
                        params.put("view", GamePuxePlayActivity.this.img4);
                        // Loads the figure bitmap into img4.
                        new GamePuxePlayActivity.ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else {

                        // Hide skill data since it's just a symbol
                        GamePuxePlayActivity.this.tvSkill4.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.ivSkill4Cadre.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.ivSkill4Background.setVisibility(View.INVISIBLE);
                        GamePuxePlayActivity.this.tvSkill4.setText("");
                        // Display symbol in wheel
                        final int val = GamePuxePlayActivity.this.rand.getJSONArray("rand").getJSONObject(3).getInt("rand1");
                        // Last symbol set; Stop is hidden below only after all four slots have
                        // been shown.
                        GamePuxePlayActivity.this.img4.setImageDrawable(DataHolder.symboles[val]);
                    }

                    // Hide stop button
                    GamePuxePlayActivity.this.ivStop.setVisibility(View.INVISIBLE);
                    // If any slot threw above, this is not reached: Stop stays visible, and
                    // another tap runs StopTask again.
                    GamePuxePlayActivity.this.tvStop.setVisibility(View.INVISIBLE);
                    // With two or more figures the player has to pick one, so the prompt is shown
                    // and Next and Finish wait for a figure tap. With zero or one figure nothing
                    // needs choosing, and both buttons appear at once.
                    if(nbFigures > 1) {
                        Log.d("GamePuxePlayActivity", "nb_figures > 1");
                        GamePuxePlayActivity.this.tvChoose.setVisibility(View.VISIBLE);
                    }

                    // If nothing to choose, show the buttons
                    if(nbFigures <= 1) {

                        // Show boutons
                        GamePuxePlayActivity.this.ivNext.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.tvNext.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.ivFinish.setVisibility(View.VISIBLE);
                        GamePuxePlayActivity.this.tvFinish.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch(Exception err) {
                // Any failure while showing the roll gives a generic message whose OK does
                // nothing, so the player stays on this screen.
                err.printStackTrace();
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch(Exception err2) {
                    err2.printStackTrace();
                }
            }
        }


        // Progress
        protected void onProgressUpdate(String... progress) {
        }
    }


    // Class that loads a figure image, from the local cache or from the server
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        // Attributes
        private Context mContext;


        // Constructeur
        public ImageCallTask(Context context) {

            // Call parent constructor
            super();

            // Save context
            mContext = context;
        }


        // Main script
        @Override
        protected Hashtable doInBackground(Hashtable... myTabParams) {

            // Init data
            Hashtable data = new Hashtable<String,Object>();

            // Only the first parameter table is used. It must carry figureImage, figureId and
            // view, as StopTask supplies them.
            Hashtable params = myTabParams[0];
            Bitmap bmp = null;

            // Try to execute script
            try {

                // Get parameters
                String urlImage = (String)params.get("figureImage");
                // The figure id is also the cache file name, so a figure is downloaded once and
                // reused by later screens while its file still decodes.
                String id = (String)params.get("figureId");
                ImageView view = (ImageView)params.get("view");

                // Load file
                ContextWrapper cw = new ContextWrapper(mContext);
                // getDir creates the private directory the first time it is used, and the files in
                // it stay between runs.
                File dir = cw.getDir("perso_skills", Context.MODE_PRIVATE);
                File mypath = new File(dir, id);
                // A cached file that exists but does not decode is treated as missing: it is
                // downloaded again and overwritten.
                if(!mypath.exists() || BitmapFactory.decodeFile(mypath.toString()) == null) {
                    // The stored figureImage value is a path under the dixes-media folder of the
                    // DataHolder.dixeIO host.
                    String urlImageComplete = DataHolder.dixeIO + "/dixes-media/" + urlImage;
                    try {
                        URL url = new URL(urlImageComplete);
                        // getContent opens the connection. The stream is closed in finally even if
                        // decoding throws.
                        InputStream in = (InputStream)url.getContent();
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        // The decoded bitmap is saved to the cache as PNG, which is lossless, so
                        // the quality 100 has no effect. If decoding returned null, compress
                        // throws a NullPointerException; that is not an IOException, so it reaches
                        // the outer catch.
                        FileOutputStream fos = new FileOutputStream(mypath);
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        // A failed download is only logged. bmp stays null and the put below
                        // throws, because Hashtable rejects null values, so data is returned
                        // empty.
                        e.printStackTrace();
                    }
                } else {
                    // Cache hit: the file is decoded again to get the bitmap that is returned.
                    bmp = BitmapFactory.decodeFile(mypath.toString());
                }
                // img and view are the only keys. On any failure data is returned empty.
                data.put("img", bmp);
                data.put("view", view);
            }

            // If error
            catch (Exception err) {
                err.printStackTrace();
            }

            // Return data got
            return data;
        }


        // Recreate the view
        @Override
        protected void onPostExecute(Hashtable params) {

            // Try to generate the new view
            try {

                // Force image to it
                ImageView view = (ImageView)params.get("view");
                // With empty data the view is null and this call throws. Every failed load
                // therefore ends in the unknown-error dialog, whose OK leaves via goHistory.
                view.setImageBitmap((Bitmap)params.get("img"));
            }

            // If error
            catch (Exception err) {
                err.printStackTrace();
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GamePuxePlayActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch(Exception err2) {
                    err2.printStackTrace();
                    // If the dialog itself cannot be shown, the screen is left directly.
                    ParentActivity.goHistory(GamePuxePlayActivity.this);
                }
            }
        }
    }


    // Asynchronous call to hand over to the next player
    private class NextCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        // Attributes
        private Context mContext;


        // Constructeur
        public NextCallTask(Context context) {

            // Call parent constructor
            super();

            // Save context
            mContext = context;
            return;
        }


        // Show wheel
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. onPostExecute hides the bar again on each
            // path that does not throw.
            GamePuxePlayActivity.this.pbGlobal.setVisibility(View.VISIBLE);
            return;
        }


        // Launch the asynchronous call
        @Override
        protected Hashtable doInBackground(Hashtable... myTab) {

            // Get parameters
            Hashtable data = new Hashtable<String,Object>();
            Hashtable params = myTab[0];
            try {

                // Get data
                data.put("result", "ok");
                // Try mode sends nothing and the result stays ok.
                if(!GamePuxePlayActivity.this.sType.equals("try")) {
                    Hashtable<String, String> requestProperties = new Hashtable<String, String>();
                    try {
                        // Same reconnect step as the other tasks; its failure is recorded as ko
                        // with the exception message.
                        if (DataHolder.connected && DataHolder.account == null) {
                            GamePuxePlayActivity.this.reconnect();
                        }
                    }
                    catch(Exception err){
                        data.put("network_failure", err.getMessage());
                        data.put("result", "ko");
                    }
                    if (DataHolder.connected && DataHolder.account != null) {
                        requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // Uses the same single-retry pattern, on token_timeout, against the
                            // next-player path.
                            JSONObject dataJson = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-next-player?gameKey=" + GamePuxePlayActivity.this.gameKey + "&locale=" + DataHolder.locale, requestProperties);
                            if (dataJson.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                GamePuxePlayActivity.this.simpleReconnect();
                                requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                                dataJson = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-next-player?gameKey=" + GamePuxePlayActivity.this.gameKey + "&locale=" + DataHolder.locale, requestProperties);
                            }
                            // The server's own result string replaces ok and is passed to
                            // onPostExecute. A missing result field throws and is recorded as ko
                            // with its message.
                            data.put("result", dataJson.getString("result"));
                        } catch (Exception err2) {
                            data.put("network_failure", err2.getMessage());
                            data.put("result", "ko");
                        }
                    } else {
                        // No account gives ko without a failure message, which onPostExecute
                        // handles like success.
                        data.put("result", "ko");
                    }
                }
            }
            catch(Exception err){
                data.put("result", "restart");
                err.printStackTrace();
            }
            return data;
        }


        // Progress
        protected void onProgressUpdate(String... progress) {
        }


        // Recreate the view
        @Override
        protected void onPostExecute(Hashtable data){

            // Try to generate the new view
            try {

                // If there's a network error
                if (data.get("result").equals("ko") && data.containsKey("network_failure")) {
                    // Same message choice as the other tasks. OK leaves through goHistory instead
                    // of moving to the next screen.
                    GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if(data.containsKey("network_failure") && data.get("network_failure").equals("network")) {
                        GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if(data.containsKey("network_failure") && data.get("network_failure").equals("google")) {
                        GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(GamePuxePlayActivity.this.network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GamePuxePlayActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

                // Else if everything went fine forward to next page
                else {
                    // Any outcome other than ko with a failure message moves on, including a
                    // server result that is not ok, or restart. Try mode reopens this screen with
                    // only the type extra; a normal turn opens GamePuxeActivity for the same
                    // gameKey.
                    if(GamePuxePlayActivity.this.sType.equals("try")) {
                        Intent intent = new Intent(GamePuxePlayActivity.this, GamePuxePlayActivity.class);
                        intent.putExtra("type", "try");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(GamePuxePlayActivity.this, GamePuxeActivity.class);
                        intent.putExtra("gameKey", GamePuxePlayActivity.this.gameKey);
                        startActivity(intent);
                    }
                }

                // Hide wheel
                GamePuxePlayActivity.this.pbGlobal.setVisibility(View.INVISIBLE);
            }

            // If error
            catch (Exception err) {
                // Failures here show the generic message. The Next button keeps its empty
                // listener, so it stays inert.
                err.printStackTrace();
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch(Exception err2) {
                    err2.printStackTrace();
                }
            }
        }
    }


    // Asynchronous call to end the game
    private class EndCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        // Attributes
        private Context mContext;


        // Constructeur
        public EndCallTask(Context context) {

            // Call parent constructor
            super();

            // Save context
            mContext = context;
        }


        // Show wheel
        @Override
        protected void onPreExecute() {
            // Shown before the end request, on the UI thread.
            GamePuxePlayActivity.this.pbGlobal.setVisibility(View.VISIBLE);
            return;
        }


        // Launch the asynchronous call
        @Override
        protected Hashtable doInBackground(Hashtable... myTab) {

            // Get parameters
            Hashtable data = new Hashtable<String,Object>();
            try {

                // Init data
                data.put("result", "ok");
                // Try mode skips the server. Otherwise the game-end request follows the same
                // reconnect and single-retry pattern as the other tasks.
                if(!GamePuxePlayActivity.this.sType.equals("try")) {
                    Hashtable<String, String> requestProperties = new Hashtable<String, String>();
                    try {
                        if(DataHolder.connected && DataHolder.account == null) {
                            GamePuxePlayActivity.this.reconnect();
                        }
                    }
                    catch(Exception err){
                        data.put("network_failure", err.getMessage());
                        data.put("result", "ko");
                    }
                    if (DataHolder.connected && DataHolder.account != null) {
                        requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            JSONObject dataJson = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-end?gameKey=" + GamePuxePlayActivity.this.gameKey + "&locale=" + DataHolder.locale, requestProperties);
                            if(dataJson.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                GamePuxePlayActivity.this.simpleReconnect();
                                requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                                dataJson = GamePuxePlayActivity.this.getJSONObjectFromURI("/game-end?gameKey=" + GamePuxePlayActivity.this.gameKey + "&locale=" + DataHolder.locale, requestProperties);
                            }
                            // The server's result string is passed on. A missing field becomes ko
                            // with the exception message.
                            data.put("result", dataJson.getString("result"));
                        } catch (Exception err2) {
                            data.put("network_failure", err2.getMessage());
                            data.put("result", "ko");
                        }
                    } else {
                        // No account gives ko without a failure message, which still leads to the
                        // game screen below.
                        data.put("result", "ko");
                    }
                }
            }
            catch(Exception err){
                data.put("result", "restart");
                err.printStackTrace();
            }
            return data;
        }


        // Progress
        protected void onProgressUpdate(String... progress) {
        }


        // Recreate the view
        @Override
        protected void onPostExecute(Hashtable data){

            // Try to generate the new view
            try {

                // Remove wheel
                GamePuxePlayActivity.this.ivFinish.setImageResource(R.drawable.bouton_orange);
                // The Finish image is restored and the progress bar hidden before the outcome is
                // checked, so both happen on error and on success.
                GamePuxePlayActivity.this.pbGlobal.setVisibility(View.INVISIBLE);

                // If there's a network error
                if (data.get("result").equals("ko") && data.containsKey("network_failure")) {
                    // Same message choice as the other tasks; OK leaves through goHistory.
                    GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if(data.containsKey("network_failure") && data.get("network_failure").equals("network")) {
                        GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if(data.containsKey("network_failure") && data.get("network_failure").equals("google")) {
                        GamePuxePlayActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(GamePuxePlayActivity.this.network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GamePuxePlayActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

                // Else, goto parent screen
                else {
                    // Success, or any outcome without a failure message, opens GameActivity. Its
                    // gameId is the same fixed value that RollTask passes as gameId in its figure
                    // lookups.
                    Intent intent = new Intent(GamePuxePlayActivity.this, GameActivity.class);
                    intent.putExtra("gameId", "4000003");
                    startActivity(intent);
                }
            }

            // If error
            catch (Exception err) {
                // A failure while handling the result shows the generic message and stays on this
                // screen.
                err.printStackTrace();
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuxePlayActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch(Exception err2) {
                    err2.printStackTrace();
                }
            }
        }
    }
}
