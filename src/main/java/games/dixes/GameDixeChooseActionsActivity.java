/*
 * Builds a screen where the player picks an action for each dixe of one game. A background task
 * fetches the game's dixes from the server, and its completion handler adds two table rows per
 * dixe, ordered by figureId: one with the figure image, five symbols and a DEF/ATK choice, one
 * with a decorative separator. Figure and skills images are read from app-private folders; when an
 * image is absent and the player is connected, a second task downloads it, saves it to disk and,
 * for figures, sets it on the waiting view. Shared static DataHolder state supplies the connection
 * flag, account, resources and symbol drawables. The lifecycle methods cancel a pending fetch on
 * pause or stop and start a new one on resume if the rows were never built, and failures that
 * prevent drawing the page show a dialog whose button calls goHistory.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the views found in onCreate plus the running fetch task, so lifecycle callbacks can cancel
 * or restart it. Rows are added to tlDixes only from NetworkCallTask.onPostExecute, on the UI
 * thread.
 */
public class GameDixeChooseActionsActivity extends ParentActivity {
    /**
     * Receives two rows per dixe, and its width at the time the task finishes sets every cell
     * size.
     */
    private TableLayout tlDixes;
    /**
     * Its width and height set the size of the figure popup image.
     */
    private ConstraintLayout rootContainer;
    /**
     * Stays visible until onPostExecute finishes without throwing; onResume reads its visibility
     * to tell whether the page was built.
     */
    private ProgressBar pbGlobal;
    private String gameKey;
    /**
     * On-screen countdown, started with 60 at the same moment countDownTimer starts its 60000 ms
     * run.
     */
    private CountDownTimerView cdtView;
    private CountDownTimer countDownTimer;
    /**
     * Message chosen from the kind of failure. It is written in onCreate or onPostExecute and read
     * later by the dialog opened from the disconnected icon.
     */
    private String network_msg = null;
    private ImageView ivDisconnected = null;
    /**
     * Latest NetworkCallTask; onPause and onStop cancel it, and onResume replaces it when it was
     * cancelled before the rows were drawn.
     */
    private AsyncTask networkCall = null;
    /* -------------------------------------------------------------------------
    * ACTIVITY START
    * -------------------------------------------------------------------------*/
    protected void onCreate(Bundle savedInstanceState){
        // Sets up the static parts of the page, tries a reconnect on the UI thread, then starts
        // the dixes fetch. The intent must carry a gameKey extra, because it is read without a
        // null check and sent with each dixes request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_dixe_choose_actions);
        rootContainer = (ConstraintLayout)findViewById(R.id.rootContainer);

        // The ten symbol drawables are built once and kept in the static DataHolder.symboles.
        // Server symbol values are 1-based, so a value of 1 selects index 0 and a value of 10
        // selects the last entry.
        if(DataHolder.symboles == null)
            DataHolder.symboles =  new Drawable[]{
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)
            };

        cdtView = (CountDownTimerView) findViewById(R.id.timer);
        // The timer view is drawn at 40% opacity.
        cdtView.setAlpha((float)0.4);
        pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        Bundle b = getIntent().getExtras();
        gameKey = b.getString("gameKey");

        tlDixes = (TableLayout)findViewById(R.id.tableLayout_dixes);
        TextView tvTitle = (TextView)findViewById(R.id.textView_title);
        tvTitle.setText("Choix des actions");
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        ImageView ivBG = (ImageView)findViewById(R.id.image_background);
        getBackground("page","7000002",ivBG,"");
        getOptions(ivBG);

        // Connect to the account (if not connected)
        if(DataHolder.connected && DataHolder.account == null) {
            // When reconnect throws, its message picks the warning text: "network" and "google"
            // get their own cache-aware strings, and any other message gets the generic
            // not-connected string.
            try {
                reconnect();
            }catch (Exception e){
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                // The page does not stop here: it shows a failure icon whose tap opens an info
                // dialog with network_msg, while the fetch started below still runs.
                this.ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                this.ivDisconnected.setVisibility(View.VISIBLE);
                this.ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick (View v){
                        new AlertDialog.Builder(GameDixeChooseActionsActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}})
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }

        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks. The returned task is kept so lifecycle callbacks can cancel it.
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the dixes for gameKey off the UI thread and returns a raw map. Its result key is ok
     * or ko; network_failure holds the exception message on failure, and jDixes holds the parsed
     * server reply on success. onPostExecute turns that map into table rows or an error dialog.
     */
    private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        NetworkCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute(){}

        /**
         * result starts as ok. A failed reconnect turns it to ko with the failure message. Without
         * a connected account, the request is skipped and result becomes ko with no
         * network_failure key, so onPostExecute shows no dialog and draws no rows. Checking
         * isCancelled before each step lets a paused activity stop the work early.
         */
        @Override
        protected HashMap doInBackground(Void... params){
            HashMap result = new HashMap();
            try {
                Hashtable<String,String> requestProperties = new Hashtable<String, String>();
                result.put("result","ok");

                // Connect to the account (if not connected)
                try {
                    // Repeats the reconnect from onCreate here, off the UI thread, so an account
                    // missing when the page opened can still be obtained before the request.
                    if(!this.isCancelled() && DataHolder.connected && DataHolder.account == null) reconnect();
                }catch (Exception e){
                    // The exception message, such as network or google, is carried to
                    // onPostExecute, where it picks the dialog text.
                    result.put("network_failure",e.getMessage());
                    result.put("result","ko");
                }

                // Get list of dixes included to the clash
                if(!this.isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    // The account's ID token authenticates the request through the jwt-token
                    // header.
                    requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        JSONObject jDixes = getJSONObjectFromURI("/game-dixe-get-dixes?status=unknown&gameKey=" + gameKey + "&locale=" + DataHolder.locale, requestProperties);
                        // optString yields an empty string when result is absent, so this test
                        // does not throw. On token_timeout the account is refreshed with
                        // simpleReconnect, and the same request is sent once more with the new
                        // token; a second reply is passed on whatever it contains.
                        if (jDixes.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity","disconnected");
                            simpleReconnect();
                            requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                            jDixes = getJSONObjectFromURI("/game-dixe-get-dixes?status=unknown&gameKey=" + gameKey + "&locale=" + DataHolder.locale, requestProperties);
                        }
                        // Stored as the parsed JSONObject; onPostExecute reads its dixes array.
                        result.put("jDixes",jDixes);

                        result.put("result","ok");

                    }catch (Exception e){
                        result.put("network_failure",e.getMessage());
                        result.put("result","ko");
                    }
                }else{
                    // Not connected, or no account: no request is made and no network_failure key
                    // is set, so onPostExecute skips the error dialog.
                    result.put("result","ko");
                }
            }catch (Exception e){
                // Errors outside the inner try blocks leave result as it stood at that point, for
                // example ok without jDixes, which draws no rows.
                e.printStackTrace();
            }
            return result;
        }

        protected void onProgressUpdate(String... string) {}

        /**
         * Runs on the UI thread. On a reported network failure it shows an error dialog; otherwise
         * it builds the rows and starts both timers. In both cases it then hides the progress bar,
         * and any exception while building leads to the unknown-error dialog.
         */
        @Override
        protected void onPostExecute(final HashMap result) {
            try {
                // Returning here leaves pbGlobal visible, which is how onResume knows to start a
                // fresh fetch.
                if(this.isCancelled()) return;

                // If network failure : warn the user and go back
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    // The exception text from doInBackground picks the message: network and google
                    // have their own strings, and anything else gets the generic page error.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(GameDixeChooseActionsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameDixeChooseActionsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
                else {
                    // If everything fine : insert figures for each dixe included to the clash
                    if (result.get("result") != null && result.get("result").equals("ok")) {
                        // Get dixes included in the clash from the server response
                        JSONObject jDixes = (JSONObject)result.get("jDixes");
                        // Keyed by figureId, so when two dixes share a figureId the later one
                        // replaces the earlier and only one row is drawn for it.
                        Hashtable<Integer,JSONObject> slots = new Hashtable<>();
                        if(jDixes != null) {
                            // A missing dixes array or a non-integer figureId throws
                            // JSONException, which ends in the unknown-error dialog.
                            for (int i = 0; i < jDixes.getJSONArray("dixes").length(); i++) {
                                int figureId = jDixes.getJSONArray("dixes").getJSONObject(i).getInt("figureId");
                                slots.put(figureId, jDixes.getJSONArray("dixes").getJSONObject(i));
                            }
                            // Sort the keys to display dixes ordered by figureId
                            List<Integer> lSlots = Collections.list(slots.keys());
                            // Hashtable keys come back in no fixed order, so the list is sorted
                            // ascending; for example, figureIds 3, 1, 2 give rows in the order 1,
                            // 2, 3.
                            Collections.sort(lSlots);

                            // For each dixe : insert images, information and stats on the Layout
                            for (Integer position : lSlots) {
                                slots.get(position).getString("dixeId");
                                // Each of these fields is required: getString and getInt throw
                                // JSONException when a key is absent, which aborts the whole page.
                                String figureId = slots.get(position).getString("figureId");
                                String figureSkillsId = slots.get(position).getString("perso_skills");
                                String figureImg = slots.get(position).getString("figureImage");
                                String figureLevel = slots.get(position).getString("level");
                                String figureHPs = slots.get(position).getString("HPs");
                                String figureHits = slots.get(position).getString("Hits");
                                String figureATK = slots.get(position).getString("ATK");
                                String figureDEF = slots.get(position).getString("DEF");
                                String figureName = slots.get(position).getString("figureName");
                                // Server symbol numbers start at 1 and become 0-based indexes into
                                // DataHolder.symboles. A value outside 1 to 10 throws
                                // ArrayIndexOutOfBoundsException when the drawable is looked up
                                // below.
                                int figureSymb1 = slots.get(position).getInt("symb1") - 1;
                                int figureSymb2 = slots.get(position).getInt("symb2") - 1;
                                int figureSymb3 = slots.get(position).getInt("symb3") - 1;
                                int figureSymb4 = slots.get(position).getInt("symb4") - 1;
                                int figureSymb5 = slots.get(position).getInt("symb5") - 1;
                                // An activated flag of exactly 1 tints that symbol and makes it
                                // selectable; any other value leaves it plain and unresponsive to
                                // taps.
                                int symb1Activated = slots.get(position).getInt("symb1Activated");
                                int symb2Activated = slots.get(position).getInt("symb2Activated");
                                int symb3Activated = slots.get(position).getInt("symb3Activated");
                                int symb4Activated = slots.get(position).getInt("symb4Activated");
                                int symb5Activated = slots.get(position).getInt("symb5Activated");

                                // ****************** Insert row ******************
                                TableRow tableRow1 = new TableRow(GameDixeChooseActionsActivity.this);
                                // One shared size for the figure cell and the five symbol cells: a
                                // seventh of the table width in both directions, with the seventh
                                // column holding the radio group. Integer division happens before
                                // Math.round, so the value is truncated; for example, a width of
                                // 700 gives 100 by 100, and 705 also gives 100.
                                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(Math.round(tlDixes.getWidth()/7),Math.round(tlDixes.getWidth()/7));
                                // Insert a view for each figure and symboles
                                Log.d("GameDixeChooseActions", "rootContainer : "+rootContainer.getWidth()+"; tlDixes : "+tlDixes.getWidth());
                                // Image
                                ImageView ivFigure = new ImageView(GameDixeChooseActionsActivity.this);
                                ivFigure.setLayoutParams(layoutParams);
                                // CENTER_INSIDE scales the figure down to fit the square without
                                // cropping and leaves smaller images at their own size.
                                ivFigure.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                tableRow1.addView(ivFigure);
                                // Symbols
                                ImageView ivSymb1 = new ImageView(GameDixeChooseActionsActivity.this);
                                ivSymb1.setLayoutParams(layoutParams);
                                // newDrawable().mutate() gives this cell its own copy, so the
                                // colour filter does not reach the shared drawable in
                                // DataHolder.symboles or the other rows that use it.
                                Drawable mDrawable = DataHolder.symboles[figureSymb1].getConstantState().newDrawable().mutate();
                                if(symb1Activated == 1) {
                                    // The constant is applied as the tint colour with SRC_ATOP,
                                    // which paints it only over the symbol's non-transparent
                                    // pixels.
                                    mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                }
                                ivSymb1.setImageDrawable(mDrawable);
                                tableRow1.addView(ivSymb1);
                                // The first symbol starts with the selection border, whether or
                                // not it is activated.
                                ivSymb1.setBackgroundResource(R.drawable.border_large_blue);
                                ImageView ivSymb2 = new ImageView(GameDixeChooseActionsActivity.this);
                                ivSymb2.setLayoutParams(layoutParams);
                                mDrawable = DataHolder.symboles[figureSymb2].getConstantState().newDrawable().mutate();
                                if(symb2Activated == 1) {
                                    mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                }
                                ivSymb2.setImageDrawable(mDrawable);
                                tableRow1.addView(ivSymb2);
                                final ImageView ivSymb3 = new ImageView(GameDixeChooseActionsActivity.this);
                                ivSymb3.setLayoutParams(layoutParams);
                                mDrawable = DataHolder.symboles[figureSymb3].getConstantState().newDrawable().mutate();
                                if(symb3Activated == 1) {
                                    mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                }
                                ivSymb3.setImageDrawable(mDrawable);
                                tableRow1.addView(ivSymb3);
                                final ImageView ivSymb4 = new ImageView(GameDixeChooseActionsActivity.this);
                                ivSymb4.setLayoutParams(layoutParams);
                                mDrawable = DataHolder.symboles[figureSymb4].getConstantState().newDrawable().mutate();
                                if(symb4Activated == 1) {
                                    mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                }
                                ivSymb4.setImageDrawable(mDrawable);
                                tableRow1.addView(ivSymb4);
                                final ImageView ivSymb5 = new ImageView(GameDixeChooseActionsActivity.this);
                                ivSymb5.setLayoutParams(layoutParams);
                                mDrawable = DataHolder.symboles[figureSymb5].getConstantState().newDrawable().mutate();
                                if(symb5Activated == 1) {
                                    mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                }
                                ivSymb5.setImageDrawable(mDrawable);
                                tableRow1.addView(ivSymb5);
                                // The five listeners form a single selection. Tapping an activated
                                // symbol removes the border from the other four and draws it on
                                // the tapped one, while tapping an inactive symbol changes
                                // nothing. For example, tapping symbol 3 when only 3 and 5 are
                                // activated moves the border from symbol 1 to symbol 3.
                                ivSymb1.setOnClickListener(new View.OnClickListener() {public void onClick (View v){
                                    if(symb1Activated == 1) {
                                        ivSymb2.setBackgroundResource(0);
                                        ivSymb3.setBackgroundResource(0);
                                        ivSymb4.setBackgroundResource(0);
                                        ivSymb5.setBackgroundResource(0);
                                        v.setBackgroundResource(R.drawable.border_large_blue);
                                    }
                                }});
                                ivSymb2.setOnClickListener(new View.OnClickListener() {public void onClick (View v){
                                    if(symb2Activated == 1) {
                                        ivSymb1.setBackgroundResource(0);
                                        ivSymb3.setBackgroundResource(0);
                                        ivSymb4.setBackgroundResource(0);
                                        ivSymb5.setBackgroundResource(0);
                                        v.setBackgroundResource(R.drawable.border_large_blue);
                                    }
                                }});
                                ivSymb3.setOnClickListener(new View.OnClickListener() {public void onClick (View v){
                                    if(symb3Activated == 1) {
                                        ivSymb2.setBackgroundResource(0);
                                        ivSymb1.setBackgroundResource(0);
                                        ivSymb4.setBackgroundResource(0);
                                        ivSymb5.setBackgroundResource(0);
                                        v.setBackgroundResource(R.drawable.border_large_blue);
                                    }
                                }});
                                ivSymb4.setOnClickListener(new View.OnClickListener() {public void onClick (View v){
                                    if(symb4Activated == 1) {
                                        ivSymb2.setBackgroundResource(0);
                                        ivSymb3.setBackgroundResource(0);
                                        ivSymb1.setBackgroundResource(0);
                                        ivSymb5.setBackgroundResource(0);
                                        v.setBackgroundResource(R.drawable.border_large_blue);
                                    }
                                }});
                                ivSymb5.setOnClickListener(new View.OnClickListener() {public void onClick (View v){
                                    if(symb5Activated == 1) {
                                        ivSymb2.setBackgroundResource(0);
                                        ivSymb3.setBackgroundResource(0);
                                        ivSymb4.setBackgroundResource(0);
                                        ivSymb1.setBackgroundResource(0);
                                        v.setBackgroundResource(R.drawable.border_large_blue);
                                    }
                                }});
                                // Skills
                                RadioGroup rgSkills = new RadioGroup(GameDixeChooseActionsActivity.this);
                                // Each row gets its own RadioGroup, with view IDs derived from
                                // figureId: position*10+1 for DEF and +2 for ATK. For example,
                                // figureId 4 gives 41 and 42, so IDs stay distinct across rows
                                // because figureIds are distinct keys.
                                RadioButton rbDEF = new RadioButton(GameDixeChooseActionsActivity.this);
                                rbDEF.setId((position * 10) + 1);
                                rbDEF.setText(DataHolder.res.getString(R.string.msg_games_def));
                                rgSkills.addView(rbDEF);
                                RadioButton rbATK = new RadioButton(GameDixeChooseActionsActivity.this);
                                rbATK.setId((position * 10) + 2);
                                rbATK.setText(DataHolder.res.getString(R.string.msg_games_atk));
                                rgSkills.addView(rbATK);
                                // DEF is the preselected choice in each row.
                                rgSkills.check((position * 10) + 1);
                                tableRow1.addView(rgSkills);
                                // put all views in row1
                                tlDixes.addView(tableRow1);

                                ImageView ivFrame = new ImageView(GameDixeChooseActionsActivity.this);
                                // A separator row 90% of the table width and 50 px tall, spanning
                                // all seven columns of the row above; for example, a 700 px table
                                // gives 630 px. An image alpha of 100 on the 0 to 255 scale makes
                                // it faint.
                                TableRow.LayoutParams columnParam = new TableRow.LayoutParams(tlDixes.getWidth()*9/10, 50);
                                columnParam.span = 7;
                                ivFrame.setImageAlpha(100);
                                ivFrame.setLayoutParams(columnParam);
                                ivFrame.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                                TableRow tableRow2 = new TableRow(GameDixeChooseActionsActivity.this);
                                tableRow2.addView(ivFrame);
                                tlDixes.addView(tableRow2);


                                // Display figureSkills image (file)
                                ContextWrapper cwSkills = new ContextWrapper(GameDixeChooseActionsActivity.this);
                                // Skills images live in the app-private figures_skills folder,
                                // with the figureId as file name. A file that exists but cannot be
                                // decoded counts as missing and is downloaded again.
                                File directorySkill = cwSkills.getDir("figures_skills", Context.MODE_PRIVATE);
                                final String figureSkillsName = figureId;
                                File f = new File(directorySkill, figureSkillsName);
                                Boolean figureSkillsFound = false;
                                if (f.exists() && BitmapFactory.decodeFile(f.toString()) != null)
                                    figureSkillsFound = true;

                                // If no figureSkills image nor connected : warn the user and go back (impossible to display the page!)
                                if (figureSkillsFound) {
                                    // Skills image already stored locally
                                } else if (DataHolder.connected) {
                                    // The download is keyed by the perso_skills value and saved
                                    // under figureId. No ImageView is passed, so the task only
                                    // writes the file, which the info popup reads when opened.
                                    Hashtable<String, String> hSkills = new Hashtable<String, String>();
                                    hSkills.put("figureImage", figureSkillsId);
                                    hSkills.put("figureId", figureSkillsName);
                                    hSkills.put("type", "figures_skills");
                                    new ImageCallTask(GameDixeChooseActionsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hSkills);
                                } else {
                                    new android.support.v7.app.AlertDialog.Builder(GameDixeChooseActionsActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    goHistory(GameDixeChooseActionsActivity.this);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }

                                // OnClick image : popup information on the figure
                                ivFigure.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The dialog is built on each tap, so the skills image is
                                        // decoded from disk at that moment, and a download that
                                        // finished after the rows were drawn still shows.
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GameDixeChooseActionsActivity.this);
                                        ContextWrapper cwFigures = new ContextWrapper(GameDixeChooseActionsActivity.this);
                                        cwFigures.getDir("figures", Context.MODE_PRIVATE);
                                        dialogBuilder.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                        final AlertDialog dialog = dialogBuilder.create();
                                        LayoutInflater inflater = LayoutInflater.from(GameDixeChooseActionsActivity.this);
                                        View dialogViewDetails = inflater.inflate(R.layout.dialog_game_clash, null);
                                        ImageView ivSpell = (ImageView)dialogViewDetails.findViewById(R.id.dialog_imageview);
                                        // The square side is a third of the root's shorter side;
                                        // for example, a 1080 by 1920 root gives 360.
                                        int tinyDim = (rootContainer.getWidth()<rootContainer.getHeight()) ? rootContainer.getWidth()/3 : rootContainer.getHeight()/3;
                                        ivSpell.setLayoutParams(new LinearLayout.LayoutParams(tinyDim,tinyDim));
                                        // Shows the figure's skills image
                                        ivSpell.setImageBitmap(BitmapFactory.decodeFile(f.toString()));
                                        TextView tvName = (TextView)dialogViewDetails.findViewById(R.id.dialog_figure_name);
                                        tvName.setText(figureName);
                                        tvName.setTypeface(font_grunge);
                                        tvName.setTextColor(Color.parseColor("#99660000"));
                                        TextView tvLvl = (TextView)dialogViewDetails.findViewById(R.id.dialog_lvl);
                                        tvLvl.setText("lvl "+figureLevel);
                                        tvLvl.setTypeface(font_quicksand_bold);
                                        TextView tvHPs = (TextView)dialogViewDetails.findViewById(R.id.dialog_hps);
                                        tvHPs.setText(figureHPs);
                                        tvHPs.setTypeface(font_quicksand);
                                        TextView tvHits = (TextView)dialogViewDetails.findViewById(R.id.dialog_hits);
                                        tvHits.setText(figureHits);
                                        tvHits.setTypeface(font_quicksand);
                                        TextView tvATK = (TextView)dialogViewDetails.findViewById(R.id.dialog_atk);
                                        tvATK.setText(figureATK);
                                        tvATK.setTypeface(font_quicksand);
                                        TextView tvDEF = (TextView)dialogViewDetails.findViewById(R.id.dialog_def);
                                        tvDEF.setText(figureDEF);
                                        tvDEF.setTypeface(font_quicksand);
                                        // Symbols
                                        ImageView ivSymb1 = (ImageView)(dialogViewDetails.findViewById(R.id.dialog_symb1));
                                        // The popup repeats the row's symbols, using its own
                                        // mutated copies and the same tint rule.
                                        Drawable mDrawable = DataHolder.symboles[figureSymb1].getConstantState().newDrawable().mutate();

                                        if(symb1Activated == 1) {
                                            mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                        }
                                        ivSymb1.setImageDrawable(mDrawable);
                                        ImageView ivSymb2 = (ImageView)(dialogViewDetails.findViewById(R.id.dialog_symb2));
                                        mDrawable = DataHolder.symboles[figureSymb2].getConstantState().newDrawable().mutate();
                                        if(symb2Activated == 1) {
                                            mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                        }
                                        ivSymb2.setImageDrawable(mDrawable);
                                        ImageView ivSymb3 = (ImageView)(dialogViewDetails.findViewById(R.id.dialog_symb3));
                                        mDrawable = DataHolder.symboles[figureSymb3].getConstantState().newDrawable().mutate();
                                        if(symb3Activated == 1) {
                                            mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                        }
                                        ivSymb3.setImageDrawable(mDrawable);
                                        ImageView ivSymb4 = (ImageView)(dialogViewDetails.findViewById(R.id.dialog_symb4));
                                        mDrawable = DataHolder.symboles[figureSymb4].getConstantState().newDrawable().mutate();
                                        if(symb4Activated == 1) {
                                            mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                        }
                                        ivSymb4.setImageDrawable(mDrawable);
                                        ImageView ivSymb5 = (ImageView)(dialogViewDetails.findViewById(R.id.dialog_symb5));
                                        mDrawable = DataHolder.symboles[figureSymb5].getConstantState().newDrawable().mutate();
                                        if(symb5Activated == 1) {
                                            mDrawable.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                        }
                                        ivSymb5.setImageDrawable(mDrawable);
                                        dialog.setView(dialogViewDetails);
                                        dialog.show();
                                    }
                                });

                                // Display figure image (file)
                                Boolean figureFound = false;
                                // Figure images follow the same cache rule, in the figures folder;
                                // a readable file is decoded once to check it and again to display
                                // it.
                                ContextWrapper cwFigure = new ContextWrapper(GameDixeChooseActionsActivity.this);
                                File directoryFigure = cwFigure.getDir("figures", Context.MODE_PRIVATE);
                                final String figureFileName = figureId;
                                File imgFigure = new File(directoryFigure, figureFileName);
                                if (imgFigure.exists() && BitmapFactory.decodeFile(imgFigure.toString()) != null) {
                                    ivFigure.setImageBitmap(BitmapFactory.decodeFile(imgFigure.toString()));
                                    figureFound = true;
                                }

                                // If no figure image nor connected : warn the user and go back (impossible to display the page!)
                                if (figureFound) {
                                    // Figure image already displayed
                                } else if (DataHolder.connected) {
                                    // Passing the ImageView lets ImageCallTask set the bitmap once
                                    // it is downloaded; the cell stays empty until then.
                                    Hashtable<String, Object> hFigure = new Hashtable<String, Object>();
                                    hFigure.put("figureImage", figureImg);
                                    hFigure.put("figureId", figureFileName);
                                    hFigure.put("imageView", ivFigure);
                                    hFigure.put("type", "figures");
                                    new ImageCallTask(GameDixeChooseActionsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hFigure);
                                } else {
                                    new android.support.v7.app.AlertDialog.Builder(GameDixeChooseActionsActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    goHistory(GameDixeChooseActionsActivity.this);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            }
                        }
                    }
                    // Init and start the timer
                    cdtView.start(60);
                    // Both timers start on the ok path and on a ko result without network_failure,
                    // even when no rows were drawn; the error-dialog path starts neither.
                    startCountDownTimer();
                }
                // Reached after both branches, so the bar stays visible only when the task was
                // cancelled or an exception interrupted the build.
                pbGlobal.setVisibility(View.INVISIBLE);

            }catch (Exception e){
                e.printStackTrace();
                // If showing the dialog itself throws, goHistory is called directly without asking
                // the user.
                try {
                    new AlertDialog.Builder(GameDixeChooseActionsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameDixeChooseActionsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }catch (Exception err){
                    err.printStackTrace();
                    goHistory(GameDixeChooseActionsActivity.this);
                }
            }
        }
    }

    /* -------------------------------------------------------------------------
    * activity END
    * -------------------------------------------------------------------------*/
    protected void onStop(){
        // cancel(true) allows the running fetch to be interrupted. Once cancelled, the AsyncTask
        // calls onCancelled instead of onPostExecute, so no rows or dialogs are built for a
        // stopped page.
        if (this.networkCall != null)
            this.networkCall.cancel(true);
        super.onStop();
    }

    /**
     * Cancelling on pause as well means the fetch is redone by onResume rather than finishing
     * while the page is hidden.
     */
    public void onPause() {
        // Cancel the pending network call
        if (this.networkCall != null)
            this.networkCall.cancel(true);
        super.onPause();
    }

    /**
     * Starts a new fetch only when the previous one was cancelled and the progress bar is still
     * visible, meaning the rows were never drawn. On the first resume after onCreate the task is
     * not cancelled, so no second fetch starts.
     */
    public void onResume() {
        super.onResume();
        // Restart the network call if it was cancelled before the figures were displayed
        if (this.networkCall != null && this.networkCall.isCancelled() && pbGlobal.getVisibility() == View.VISIBLE)
            networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A single 60-second CountDownTimer that matches cdtView.start(60). The tick interval equals
     * the duration, and the instance is kept in countDownTimer.
     */
    private void startCountDownTimer() {
        countDownTimer = new CountDownTimer(60000, 60000){
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                Runnable r = new Runnable() {
                    public void run() {

                    }
                };
            }
        };
        countDownTimer.start();
    }

    /**
     * Downloads one image from the dixes-media path under DataHolder.dixeIO and stores it as a
     * PNG. The file goes in the app-private folder named by type, under the figureId as file name,
     * and the bitmap plus any target ImageView are passed back to the UI thread.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        ImageCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute(){}

        @Override
        protected Hashtable doInBackground(Hashtable... param){
            Hashtable<String, Object> result = new Hashtable<>();
            // Only the first parameter is read: it needs figureImage, figureId and type, and
            // imageView is optional.
            Hashtable<String, Object> h = param[0];
            try {
                if (h.containsKey("imageView")) result.put("imageView", (ImageView) h.get("imageView"));
                String figureImage = (String) h.get("figureImage");
                String figureId = (String) h.get("figureId");
                String imgType = (String) h.get("type");

                ContextWrapper cw = new ContextWrapper(mContext);
                // getDir creates the folder when it is absent, so the first download of each type
                // has somewhere to write.
                File directory = cw.getDir(imgType, Context.MODE_PRIVATE);

                File f = new File(directory, figureId);

                // fetch the imageData from server and store it (if network problem during fetch : flag the failure)
                try {
                    // The server's file name goes into the URL, while the local copy is saved
                    // under figureId, so the cache is found again by figureId alone.
                    URL imageURL = new URL(DataHolder.dixeIO+"/dixes-media/"+figureImage);

                    InputStream is = (InputStream)imageURL.getContent();
                    Bitmap b;
                    try {
                        // The stream is closed even when decoding throws. A null bitmap, which
                        // decodeStream returns for data it cannot read, is turned into an
                        // IOException so it follows the network-failure path.
                        b = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                    if (b == null) throw new IOException("image not decoded");
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        // PNG is lossless, so the quality value is ignored; the saved file is what
                        // later page loads find in the cache.
                        b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    // Reached only after the file was written, so a bitmap is returned only once
                    // it is also cached.
                    result.put("img", b);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Warn the user about network problem
                    result.put("network_failure",  "true");
                }
            }catch (Exception e){e.printStackTrace();}
            return result;
        }

        protected void onProgressUpdate(String... progress) {}

        /**
         * Runs on the UI thread. A failure flag brings up the page-error dialog leading to
         * goHistory, so each failed download opens its own dialog; otherwise the bitmap is set on
         * the target view when one was sent.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try{
                if (result.containsKey("network_failure")) {
                    // Warn the user and go back
                    new android.support.v7.app.AlertDialog.Builder(GameDixeChooseActionsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameDixeChooseActionsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    if (result.containsKey("imageView")) {
                        ((ImageView) result.get("imageView")).setImageBitmap((Bitmap) result.get("img"));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
