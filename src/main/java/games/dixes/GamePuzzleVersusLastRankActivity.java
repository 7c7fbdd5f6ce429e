/*
 * Shows the server's last-rank puzzle-versus ranking: the user's own rank and a table of ranked
 * players with their avatars. onCreate binds the views and dialogs. Each time the window gains
 * focus, the single-line JSON cached in the private "jsons" directory is drawn first. A
 * NetworkCallTask then fetches "/get-puzzle-versus-game-last-rank", rewrites the cache only when
 * the content changed, and asks the UI thread to redraw. loadGamePuzzleVersusLastRank rebuilds the
 * table from jGamePuzzleVersusLastRank and starts an AvatarCallTask for each player whose avatar
 * has no usable same-day cache. Connection state is read from DataHolder, and failures show either
 * the disconnected icon or a dialog whose OK button calls goHistory.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Fonts, getPage, getBackground, getOptions, reconnect, simpleReconnect, getJSONObjectFromURI,
 * goHistory and onMenuCreate are used without qualification and are not declared here, so they
 * come from ParentMenuActivity.
 */
public class GamePuzzleVersusLastRankActivity extends ParentMenuActivity {
    //  Page objects
    private TextView tvWeek;
    /**
     * Label drawn over ivLastRank; both are set up in onCreate, and tapping the image opens the
     * current ranking rather than this last one.
     */
    private TextView tvLastRank;
    private ImageView ivLastRank;
    /**
     * Built once in onCreate around the inflated dialog_help view and reused; every tap on the
     * info icon shows the same instance.
     */
    private AlertDialog adDescription;
    private ImageView ivInfo;
    /**
     * Cleared and refilled from scratch on every call to loadGamePuzzleVersusLastRank, so a redraw
     * replaces the rows instead of appending to them.
     */
    private TableLayout tPlayers;
    /**
     * Receives the "rank" string of the ranking JSON, which is the user's own rank, not a player
     * row.
     */
    private TextView tRank;
    private TextView tRankTxt;
    /**
     * Stays visible until the network task finishes, or until onWindowFocusChanged finds the app
     * offline.
     */
    private ProgressBar pbGlobal;


    //  Global data objects
    private JSONObject jGamePuzzleVersusLastRank = null;
    /**
     * Holds the whole ranking as one line of JSON text. It is read in onWindowFocusChanged and in
     * NetworkCallTask, and written only by NetworkCallTask when the server answer differs from it.
     */
    private File fGamePuzzleVersusLastRank = null;
    private File directory = null;
    //  Layout disconnected image
    private ImageView ivDisconnected = null;
    /**
     * The most recent ranking fetch. It is cancelled before a new one starts and in onStop, so a
     * finished stale task never redraws over a newer one.
     */
    private AsyncTask networkCall = null;
    /**
     * Shared by several click listeners that read it when the icon is tapped, not when the
     * listener was made, so the dialog always shows the latest message set.
     */
    private String network_msg = null;
    /**
     * Set only after cached JSON has been drawn successfully. onPostExecute uses it to choose
     * between a blocking dialog (nothing on screen) and the quieter disconnected icon (cached data
     * shown).
     */
    private Boolean loaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puzzle_versus_last_rank);
        //  Prepare data information
        ContextWrapper cw = new ContextWrapper(this);
        // getDir creates the private directory if it is absent, so the cache File below can be
        // written without a mkdirs step.
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);
        fGamePuzzleVersusLastRank = new File(directory,"gamepuzzleversuslastrank");
        //  Get if not connected
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // Offline mode: the disconnected icon becomes a button whose dialog offers a restart
        // through LoginActivity or a plain OK.
        if (! DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(GamePuzzleVersusLastRankActivity.this);
                    adb.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
                    adb.setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected));
                    adb.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts the login screen on top of this activity without finishing
                            // it, so back navigation can still return here.
                            Intent i = new Intent(GamePuzzleVersusLastRankActivity.this,
                                    LoginActivity.class);
                            startActivity(i);
                        }
                    });
                    adb.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    adb.setIcon(android.R.drawable.ic_dialog_info);
                    adb.show();
                }
            });
        }
        //  Get design objects
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        //  Title
        TextView tvTitle = (TextView) findViewById(R.id.textView_title);
        // Title styling; the shadow uses radius 10 with a 5,5 pixel offset in gray.
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);
        //  Week
        tvWeek = (TextView) findViewById(R.id.textView_week);
        tvWeek.setText(DataHolder.res.getString(R.string.msg_info_previousMonth));
        //  Current rank link
        tvLastRank = (TextView) findViewById(R.id.button_lastTxt);
        tvLastRank.setTypeface(font_grunge);
        tvLastRank.setTextColor(Color.parseColor("#ffffff"));
        tvLastRank.setText(DataHolder.res.getString(R.string.msg_info_current));
        ivLastRank = (ImageView) findViewById(R.id.button_last);
        // Opens GamePuzzleVersusRankActivity, the current ranking, as a separate screen.
        ivLastRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GamePuzzleVersusLastRankActivity.this, GamePuzzleVersusRankActivity.class);
                startActivity(i);
            }
        });
        //  Description
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The neutral button only dismisses; the dialog body comes from the view attached below.
        builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adDescription = builder.create();
        //  Define dialog
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with no parent because AlertDialog.setView attaches it; imText is kept so
        // getPage can fill the help text.
        View promptView = layoutInflater.inflate(R.layout.dialog_help, null);
        ImageView imView = (ImageView) promptView.findViewById(R.id.dialog_imageview);
        TextView imText = (TextView) promptView.findViewById(R.id.dialog_txt);
        imText.setTypeface(font_quicksand);
        imText.setGravity(Gravity.START);
        imText.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(promptView);
        //  Get info
        ivInfo = (ImageView) findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDescription.show();
            }
        });
        //  Get page information in BD
        getPage("7000027", tvTitle, imText);

        //  Table of players
        tPlayers = (TableLayout) findViewById(R.id.tableLayout_players);

        //  Ranking
        tRank = (TextView) findViewById(R.id.textView_rank);
        tRankTxt = (TextView) findViewById(R.id.textView_rankText);
        tRankTxt.setTypeface(font_grunge);
        tRankTxt.setTextColor(Color.parseColor("#000000"));
        //  Background
        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        // The same page id is used for the background image; the final empty string is passed
        // through as is.
        getBackground("page", "7000027", ivBackground, "");
        //  Check options
        getOptions(ivBackground);
        //  Check connection
        if (DataHolder.connected) {
            if (DataHolder.account == null) {
                try {
                    reconnect();
                } catch (Exception e) {
                    // The exception message selects the text: "network" and "google" get their own
                    // "WithCache" variants, and any other message keeps the generic not-connected
                    // text.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage())) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }
                    if ("google".equals(e.getMessage())) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    // Swaps the icon to the network-failure drawable and makes it tappable to show
                    // network_msg.
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(GamePuzzleVersusLastRankActivity.this);
                            adb.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
                            adb.setMessage(network_msg);
                            adb.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            adb.setIcon(android.R.drawable.ic_dialog_info);
                            adb.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on every focus gain, not just once. By then the layout has been measured, so
     * tPlayers.getWidth() gives real sizes for the column widths used in
     * loadGamePuzzleVersusLastRank.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            //  Fixe menu last position
            super.onMenuCreate(GamePuzzleVersusLastRankActivity.this);
            try {
                String json = null;
                // Cache first: a previously saved ranking is drawn immediately, and the network
                // result only replaces it if the content changed.
                if (fGamePuzzleVersusLastRank != null && fGamePuzzleVersusLastRank.exists()) {
                    BufferedReader bReader = new BufferedReader(new FileReader(fGamePuzzleVersusLastRank));
                    json = bReader.readLine();
                    bReader.close();
                    // An empty file or invalid JSON leaves json null, which is what triggers the
                    // offline "unknown error" dialog further down.
                    if (json != null && ! json.equals("")) {
                        try {
                            jGamePuzzleVersusLastRank = new JSONObject(json);
                            loadGamePuzzleVersusLastRank();
                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            json = null;
                        }
                    }
                }
                //  Try online call
                if (DataHolder.connected) {
                    // A focus change can happen while a fetch is still running; the old task is
                    // cancelled so only one result reaches the UI.
                    if (networkCall != null) {
                        networkCall.cancel(true);
                    }
                    // Runs on the thread pool so it is not queued behind the AvatarCallTasks that
                    // loadGamePuzzleVersusLastRank may have just started.
                    networkCall = new NetworkCallTask(GamePuzzleVersusLastRankActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline with nothing cached leaves the screen empty, so the user is told and
                    // sent back with goHistory.
                    if (json == null) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(GamePuzzleVersusLastRankActivity.this);
                        adb.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
                        adb.setMessage(DataHolder.res.getString(R.string.msg_error_unknown));
                        adb.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GamePuzzleVersusLastRankActivity.this);
                            }
                        });
                        adb.setIcon(android.R.drawable.ic_dialog_info);
                        adb.show();
                    }
                    // Offline, no task will hide the progress bar later, so it is hidden here.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the ranking off the UI thread and reports through a Hashtable. "result" is "ok" or
     * "ko", "network_failure" carries the exception message, and "reload" with "rank" appears only
     * when fresh data differs from the cache.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {

        }

        /**
         * Each step checks isCancelled so a task cancelled by onStop or a newer fetch stops before
         * making more calls.
         */
        protected Hashtable doInBackground(String... params) {
            Hashtable hRet = new Hashtable();
            Hashtable hHeaders = new Hashtable();
            try {
                hRet.put("result", "ok");
                // A local, so the null check below reflects only this fetch; the table's field is
                // only set on the UI thread, from "rank".
                JSONObject jGamePuzzleVersusLastRank = null;
                //  Reconnect if needed
                try {
                    if (! isCancelled() && DataHolder.connected) {
                        if (DataHolder.account == null) {
                            reconnect();
                        }
                    }
                } catch (Exception e) {
                    // The exception message ("network", "google" or other) is kept so
                    // onPostExecute can pick the matching text.
                    hRet.put("network_failure", e.getMessage());
                    hRet.put("result", "ko");
                }
                //  Call URI if connected
                if (! isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    hHeaders.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        //  Call URI
                        jGamePuzzleVersusLastRank = getJSONObjectFromURI("/get-puzzle-versus-game-last-rank", hHeaders);
                        //  Check if timeout
                        if (jGamePuzzleVersusLastRank.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            //  Reconnect
                            simpleReconnect();
                            //  Relaunch command now connected
                            hHeaders.put("jwt-token", DataHolder.account.getIdToken());
                            //  Call URI
                            jGamePuzzleVersusLastRank = getJSONObjectFromURI("/get-puzzle-versus-game-last-rank", hHeaders);
                        }
                    } catch (Exception e) {
                        hRet.put("network_failure", e.getMessage());
                        hRet.put("result", "ko");
                    }
                    //  Manage data
                    if (jGamePuzzleVersusLastRank != null && jGamePuzzleVersusLastRank.getString("result").equals("ok")) {
                        hRet.put("result", "ok");
                        //  Check differences
                        Boolean bCheck = false;
                        // A missing cache file always counts as changed, so the first successful
                        // fetch is always saved and drawn.
                        if (fGamePuzzleVersusLastRank == null || !fGamePuzzleVersusLastRank.exists()) {
                            bCheck = true;
                        } else {
                            String json = null;
                            BufferedReader bReader = new BufferedReader(new FileReader(fGamePuzzleVersusLastRank));
                            json = bReader.readLine();
                            bReader.close();
                            // Compares serialized text: if the server returns exactly what is
                            // cached, nothing is written and the table drawn from cache stays as
                            // is.
                            if (! jGamePuzzleVersusLastRank.toString().equals(json)) {
                                bCheck = true;
                            }
                        }
                        //  Update file
                        if (bCheck) {
                            //  Create file
                            FileWriter writer = new FileWriter(fGamePuzzleVersusLastRank);
                            writer.write(jGamePuzzleVersusLastRank.toString());
                            writer.flush();
                            writer.close();
                            //  Ask for reload
                            hRet.put("reload", "true");
                            // The parsed object is handed over in the result rather than assigned
                            // to the field here, so only onPostExecute, on the UI thread, touches
                            // jGamePuzzleVersusLastRank.
                            hRet.put("rank", jGamePuzzleVersusLastRank);
                        }
                    } else {
                        hRet.put("result", "ko");
                        //  Get data from file
                        if (! isCancelled()) {
                            if (fGamePuzzleVersusLastRank != null && fGamePuzzleVersusLastRank.exists()) {
                                String json = null;
                                BufferedReader bReader = new BufferedReader(new FileReader(fGamePuzzleVersusLastRank));
                                json = bReader.readLine();
                                bReader.close();
                                if (json != null && ! json.equals("")) {
                                    jGamePuzzleVersusLastRank = new JSONObject(json);
                                }
                            }
                        }
                    }
                } else {
                    // Not connected or no account: no call is made and the UI side treats this as
                    // a failure.
                    hRet.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                hRet.put("result", "ko");
            }
            return hRet;
        }

        protected void onProgressUpdate(String... text) {}

        /**
         * On the UI thread: decides between an error dialog, the disconnected icon, or a redraw,
         * and hides the progress bar when it completes normally.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // A cancelled task must not change the screen, since a newer fetch or a stopped
                // activity owns it now.
                if (! isCancelled()) {
                    if (result.get("result").equals("ko")) {
                        // Nothing is on screen, so the failure blocks the page: the dialog's OK
                        // leaves with goHistory.
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            AlertDialog.Builder adb = new AlertDialog.Builder(GamePuzzleVersusLastRankActivity.this);
                            adb.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
                            adb.setMessage(network_msg);
                            adb.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleVersusLastRankActivity.this);
                                }
                            });
                            adb.setIcon(android.R.drawable.ic_dialog_info);
                            adb.show();
                        } else {
                            // Cached data is already shown, so the failure only lights the
                            // disconnected icon, whose dialog explains with the "WithCache"
                            // wording.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    AlertDialog.Builder adb = new AlertDialog.Builder(GamePuzzleVersusLastRankActivity.this);
                                    adb.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
                                    adb.setMessage(network_msg);
                                    adb.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    adb.setIcon(android.R.drawable.ic_dialog_info);
                                    adb.show();
                                }
                            });
                        }
                    } else {
                        // "reload" is present only when the fetched JSON differed from the cache;
                        // otherwise the current table is left untouched.
                        if (result.containsKey("reload")) {
                            jGamePuzzleVersusLastRank = (JSONObject) result.get("rank");
                            //  Fill up graphics
                            loadGamePuzzleVersusLastRank();
                        }
                        // A successful call hides the icon even if an earlier failure had shown
                        // it.
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    //  Disable progress bar
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // Reached for unexpected errors such as a missing "result" entry. If even building
                // the dialog fails, the user is sent back directly.
                e.printStackTrace();
                try {
                    AlertDialog.Builder adb = new AlertDialog.Builder(GamePuzzleVersusLastRankActivity.this);
                    adb.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
                    adb.setMessage(DataHolder.res.getString(R.string.msg_error_unknown));
                    adb.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            goHistory(GamePuzzleVersusLastRankActivity.this);
                        }
                    });
                    adb.setIcon(android.R.drawable.ic_dialog_info);
                    adb.show();
                } catch (Exception er) {
                    er.printStackTrace();
                    goHistory(GamePuzzleVersusLastRankActivity.this);
                }
            }
        }
    }

    /**
     * Rebuilds the page from jGamePuzzleVersusLastRank, which must contain "rank" and an
     * "accounts" array of objects with "rank", "name", "points" and "account". Any missing key or
     * a rank that is not an integer throws into the error dialog at the end.
     */
    private void loadGamePuzzleVersusLastRank() {
        try {
            //  Ranking
            tRank.setText(jGamePuzzleVersusLastRank.getString("rank"));
            tRank.setTypeface(font_grunge);
            tRank.setTextColor(Color.parseColor("#000000"));
            //  Players
            tPlayers.removeAllViewsInLayout();
            //  Header
            TableRow trHead = new TableRow(GamePuzzleVersusLastRankActivity.this);
            AppCompatTextView tvName = new AppCompatTextView(GamePuzzleVersusLastRankActivity.this);
            // Each header cell gets a third of the table width; with a 900 px table that is 297
            // px. pPlayerName has the same width but spans three columns, because the name sits
            // alone on its own row.
            TableRow.LayoutParams pName = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * .33), TableRow.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams pPlayerName = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * .33), TableRow.LayoutParams.WRAP_CONTENT);
            pPlayerName.span = 3;
            tvName.setLayoutParams(pName);
            tvName.setTypeface(null, Typeface.BOLD);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            tvName.setText(DataHolder.res.getString(R.string.msg_list_player));
            tvName.setMaxLines(1);
            tvName.setTypeface(font_quicksand_bold);
            tvName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // Uniform auto-size between 1 and 20 dip in 1 dip steps, so a long header word shrinks
            // to fit on its single line instead of wrapping.
            tvName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            AppCompatTextView tvRank = new AppCompatTextView(GamePuzzleVersusLastRankActivity.this);
            tvRank.setLayoutParams(pName);
            tvRank.setTypeface(null, Typeface.BOLD);
            tvRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvRank.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            tvRank.setText(DataHolder.res.getString(R.string.msg_list_rank));
            tvRank.setMaxLines(1);
            tvRank.setTypeface(font_quicksand_bold);
            tvRank.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            tvRank.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            AppCompatTextView tvPoints = new AppCompatTextView(GamePuzzleVersusLastRankActivity.this);
            tvPoints.setLayoutParams(pName);
            tvPoints.setTypeface(null, Typeface.BOLD);
            tvPoints.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvPoints.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            tvPoints.setText(DataHolder.res.getString(R.string.msg_list_points));
            tvPoints.setMaxLines(1);
            tvPoints.setTypeface(font_quicksand_bold);
            tvPoints.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            tvPoints.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            trHead.setGravity(Gravity.CENTER_VERTICAL);
            // Column order rank, name, points; the player rows below follow it only on their
            // second row, since the name has its own row.
            trHead.addView(tvRank);
            trHead.addView(tvName);
            trHead.addView(tvPoints);
            tPlayers.addView(trHead);
            //  Fill up players
            TableRow.LayoutParams tlGameRank = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * .20), (int) Math.round(tPlayers.getWidth() * .20));
            RelativeLayout.LayoutParams rlImg = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * .20), (int) Math.round(tPlayers.getWidth() * .20));
            rlImg.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlImg.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Keyed by the integer rank, so the table comes out in rank order. Two accounts with
            // the same rank keep only the last one read from the array.
            Hashtable<Integer, JSONObject> hRank = new Hashtable();
            for (int i = 0; i < jGamePuzzleVersusLastRank.getJSONArray("accounts").length(); i++) {
                hRank.put(Integer.parseInt(jGamePuzzleVersusLastRank.getJSONArray("accounts").getJSONObject(i).getString("rank")), jGamePuzzleVersusLastRank.getJSONArray("accounts").getJSONObject(i));
            }
            List<Integer> listRank = Collections.list(hRank.keys());
            Collections.sort(listRank);
            // The highlighted top band is 10% of the number of distinct ranks, rounded up: 25
            // ranks gives ceil(2.5) = 3, and 1 to 10 ranks give 1.
            int iTop = (int) Math.ceil(listRank.size() * .10f);
            int iRank = 0;
            for (Iterator<Integer> it = listRank.iterator(); it.hasNext();) {
                Integer iKey = it.next();
                //  Check inter row
                if (iRank == 0) {
                    iRank = iKey - 1;
                }
                iRank++;
                // A jump in rank numbers draws a dashed separator and a frame row, then resyncs
                // iRank. For ranks 1,2,3,8, the step after 3 expects 4, sees 8, inserts the break
                // and sets iRank to 8.
                if (iRank != iKey) {
                    TableRow trInter = new TableRow(GamePuzzleVersusLastRankActivity.this);
                    ImageView ivTiret = new ImageView(GamePuzzleVersusLastRankActivity.this);
                    TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                    layoutParams1.span = 3;
                    ivTiret.setImageAlpha(100);
                    ivTiret.setLayoutParams(layoutParams1);
                    ivTiret.setImageResource(R.drawable.barre_tiret_orange);
                    trInter.addView(ivTiret);
                    //  Inter frame
                    ImageView ivInterFrame = new ImageView(GamePuzzleVersusLastRankActivity.this);
                    ivInterFrame.setImageAlpha(100);
                    ivInterFrame.setLayoutParams(layoutParams1);
                    ivInterFrame.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                    //  Spacer row
                    TableRow trSpacerInter = new TableRow(GamePuzzleVersusLastRankActivity.this);
                    // Spacer rows are nine tenths of the table width, 810 px for a 900 px table.
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(tPlayers.getWidth() * 9 / 10, TableRow.LayoutParams.MATCH_PARENT);
                    trSpacerInter.setLayoutParams(layoutParams);
                    trSpacerInter.addView(ivInterFrame);
                    //  Add row
                    tPlayers.addView(trInter);
                    tPlayers.addView(trSpacerInter);
                    iRank = iKey;
                }
                //  Create row
                TableRow trPlayer = new TableRow(this);
                trPlayer.setGravity(Gravity.CENTER);
                TableRow trPlayer2 = new TableRow(this);
                // Compares the rank number, not the position in the list: with iTop 3 and ranks
                // 1,2,8, only ranks up to 3 are tinted.
                if (iRank <= iTop) {
                    trPlayer.setBackgroundColor(Color.parseColor("#99349934"));
                    trPlayer2.setBackgroundColor(Color.parseColor("#99349934"));
                }
                //  Prepare data
                AppCompatTextView tPlayerName = new AppCompatTextView(GamePuzzleVersusLastRankActivity.this);
                tPlayerName.setLayoutParams(pPlayerName);
                tPlayerName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tPlayerName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                tPlayerName.setGravity(Gravity.CENTER_HORIZONTAL);
                tPlayerName.setText(hRank.get(iKey).getString("name"));
                ImageView ivImgPlayer = new ImageView(GamePuzzleVersusLastRankActivity.this);
                ivImgPlayer.setLayoutParams(rlImg);
                AppCompatTextView tPlayerRank = new AppCompatTextView(GamePuzzleVersusLastRankActivity.this);
                tPlayerRank.setLayoutParams(tlGameRank);
                tPlayerRank.setGravity(Gravity.CENTER);
                tPlayerRank.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                // Rank and points may auto-size up to 30 dip, larger than the 20 dip cap of names
                // and headers.
                tPlayerRank.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                tPlayerRank.setText(hRank.get(iKey).getString("rank"));
                AppCompatTextView tPlayerPoints = new AppCompatTextView(GamePuzzleVersusLastRankActivity.this);
                tPlayerPoints.setLayoutParams(tlGameRank);
                tPlayerPoints.setGravity(Gravity.CENTER);
                tPlayerPoints.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tPlayerPoints.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                tPlayerPoints.setText(hRank.get(iKey).getString("points"));
                //  Image player
                RelativeLayout iLayout = new RelativeLayout(GamePuzzleVersusLastRankActivity.this);
                iLayout.setLayoutParams(tlGameRank);
                iLayout.addView(ivImgPlayer);
                //  Add data
                trPlayer2.addView(tPlayerRank);
                trPlayer.addView(tPlayerName);
                trPlayer2.addView(iLayout);
                trPlayer2.addView(tPlayerPoints);
                //  Set on click
                final String accountId = hRank.get(iKey).getString("account");
                if (accountId.equals(DataHolder.email)) {
                    trPlayer2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //  Call profile activity
                            Intent i = new Intent(GamePuzzleVersusLastRankActivity.this, ProfileActivity.class);
                            startActivity(i);
                        }
                    });
                } else {
                    trPlayer2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //  Call gamer activity
                            Intent i = new Intent(GamePuzzleVersusLastRankActivity.this, GamerActivity.class);
                            i.putExtra("accountId", accountId);
                            startActivity(i);
                        }
                    });
                }
                //  Add spacer
                ImageView ivSpace = new ImageView(this);
                TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                layoutParams2.span = 3;
                ivSpace.setImageAlpha(100);
                ivSpace.setLayoutParams(layoutParams2);
                ivSpace.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                //  Spacer row
                TableRow trSpacer = new TableRow(GamePuzzleVersusLastRankActivity.this);
                TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams(tPlayers.getWidth() * 9 / 10, TableRow.LayoutParams.MATCH_PARENT);
                trSpacer.setLayoutParams(layoutParams3);
                trSpacer.addView(ivSpace);
                //  Add row
                tPlayers.addView(trPlayer);
                tPlayers.addView(trPlayer2);
                tPlayers.addView(trSpacer);
                //  Get avatar
                Boolean iAvatar = false;
                ContextWrapper cw = new ContextWrapper(this);
                File dirName = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                String userId = hRank.get(iKey).getString("account");
                final File urlName = new File(dirName,userId);
                dirName = cw.getDir("avatars", Context.MODE_PRIVATE);
                userId = hRank.get(iKey).getString("account");
                final File avatarName = new File(dirName,userId);
                // Both candidate paths must resolve inside their directories; an account value
                // containing path segments such as "../" disables the local lookup and goes
                // straight to the network.
                boolean bLocalFiles = isInDir(urlName.getParentFile(), urlName) && isInDir(dirName, avatarName);
                // Day-month-year formatting compares calendar days only: a file saved at 23:59
                // stops being fresh a minute later.
                SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
                Date date = new Date();
                // First choice is a saved PNG from today that decodes; it also gets the small
                // badge in the bottom-right corner, 5% of the table width with a 3% right margin.
                if (bLocalFiles && avatarName.exists() && BitmapFactory.decodeFile(avatarName.toString()) != null
                        && df.format(avatarName.lastModified()).equals(df.format(date))) {
                    ivImgPlayer.setImageBitmap(BitmapFactory.decodeFile(avatarName.toString()));
                    iAvatar = true;
                    //  Set google logo
                    ImageView ivGoogle = new ImageView(GamePuzzleVersusLastRankActivity.this);
                    RelativeLayout.LayoutParams layoutGoogle = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * .05), (int) Math.round(tPlayers.getWidth() * .05));
                    layoutGoogle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutGoogle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutGoogle.setMargins(0, 0, (int) Math.round(tPlayers.getWidth() * .03), 0);
                    ivGoogle.setLayoutParams(layoutGoogle);
                    ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivGoogle.setImageResource(R.drawable.google);
                    iLayout.addView(ivGoogle);
                } else if (bLocalFiles && urlName.exists() && df.format(urlName.lastModified()).equals(df.format(date))) {
                    BufferedReader bReader = new BufferedReader(new FileReader(urlName));
                    String avatarData = bReader.readLine().toString();
                    bReader.close();
                    String[] avatarSplit = avatarData.split(";");
                    if (! avatarSplit[0].equals("google")) {
                        String lvl1 = avatarSplit[1];
                        String lvl2 = avatarSplit[2];
                        //  Get directory
                        dirName = cw.getDir(lvl1, Context.MODE_PRIVATE);
                        //  Get file
                        File file = new File(dirName, lvl2);
                        // The directory name comes from the descriptor, so the file is checked to
                        // stay inside it before it is decoded.
                        if (isInDir(dirName, file) && file.exists() && BitmapFactory.decodeFile(file.toString()) != null) {
                            ivImgPlayer.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                            iAvatar = true;
                        }
                    } else {
                        // For the typed-google descriptor the PNG check above is repeated, so an
                        // image saved today is still used.
                        if (avatarName.exists() && BitmapFactory.decodeFile(avatarName.toString()) != null
                                && df.format(avatarName.lastModified()).equals(df.format(date))) {
                            ivImgPlayer.setImageBitmap(BitmapFactory.decodeFile(avatarName.toString()));
                            iAvatar = true;
                            //  Set google logo
                            ImageView ivGoogle = new ImageView(GamePuzzleVersusLastRankActivity.this);
                            RelativeLayout.LayoutParams layoutGoogle = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * .05), (int) Math.round(tPlayers.getWidth() * .05));
                            layoutGoogle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            layoutGoogle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutGoogle.setMargins(0, 0, (int) Math.round(tPlayers.getWidth() * .03), 0);
                            ivGoogle.setLayoutParams(layoutGoogle);
                            ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            ivGoogle.setImageResource(R.drawable.google);
                            iLayout.addView(ivGoogle);
                        }
                    }
                }
                //  Launch background treatment if not already available and connected
                if (! iAvatar && DataHolder.connected) {
                    Hashtable hArgs = new Hashtable();
                    hArgs.put("userId", hRank.get(iKey).getString("account"));
                    hArgs.put("iLayout", iLayout);
                    hArgs.put("view", ivImgPlayer);
                    new AvatarCallTask(GamePuzzleVersusLastRankActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hArgs);
                }
            }
            //  Close last row
            TableRow trInter = new TableRow(GamePuzzleVersusLastRankActivity.this);
            ImageView ivTiret = new ImageView(GamePuzzleVersusLastRankActivity.this);
            TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
            layoutParams1.span = 3;
            ivTiret.setImageAlpha(100);
            ivTiret.setLayoutParams(layoutParams1);
            ivTiret.setImageResource(R.drawable.barre_tiret_orange);
            trInter.addView(ivTiret);
            //  Inter frame
            ImageView ivInterFrame = new ImageView(GamePuzzleVersusLastRankActivity.this);
            ivInterFrame.setImageAlpha(100);
            ivInterFrame.setLayoutParams(layoutParams1);
            ivInterFrame.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            //  Add row
            tPlayers.addView(trInter);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                AlertDialog.Builder adb = new AlertDialog.Builder(GamePuzzleVersusLastRankActivity.this);
                adb.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
                adb.setMessage(DataHolder.res.getString(R.string.msg_error_unknown));
                adb.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goHistory(GamePuzzleVersusLastRankActivity.this);
                    }
                });
                adb.setIcon(android.R.drawable.ic_dialog_info);
                adb.show();
            } catch (Exception er) {
                er.printStackTrace();
                goHistory(GamePuzzleVersusLastRankActivity.this);
            }
        }
    }

    //  AvatarCallTask management
    private class AvatarCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        /**
         * Used only to reach the app's private directories with getDir.
         */
        private Context mContext;

        public AvatarCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {

        }

        /**
         * Gets the avatar descriptor, saves it under "avatarsURLs", then obtains the bitmap from a
         * local file or a download and caches it as PNG. The target view and layout are copied
         * into the result so onPostExecute knows where to draw.
         */
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable hRet = new Hashtable();
            Hashtable hLocalParams = params[0];
            try {
                JSONObject jAvatar = null;
                String userId = (String) hLocalParams.get("userId");
                hRet.put("view", hLocalParams.get("view"));
                hRet.put("iLayout", hLocalParams.get("iLayout"));
                try {
                    Log.d("WelcomeActivity", "getJSON : " + DataHolder.dixeIO);
                    jAvatar = getJSONObjectFromURI("/get-avatar?account=" + userId);
                } catch (Exception e) {
                    e.printStackTrace();
                    hRet.put("network_failure", "true");
                }
                //  Create user avatar file
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                // fileInDir throws if the account id escapes the directory, which abandons the
                // task with only view and layout in the result.
                File userAvatarFile = fileInDir(directory, userId);
                if (!userAvatarFile.exists() || !userAvatarFile.toString().equals(jAvatar.getString("avatar"))) {
                    //  Create file
                    FileWriter userAvatarWriter = new FileWriter(userAvatarFile);
                    userAvatarWriter.write(jAvatar.getString("avatar"));
                    userAvatarWriter.flush();
                    userAvatarWriter.close();
                } else {
                    // Touching the file renews its same-day freshness, so the next
                    // loadGamePuzzleVersusLastRank can use it without a call.
                    userAvatarFile.setLastModified(new Date().getTime());
                }
                //  Create folder if necessary & get image url
                String[] avatar = jAvatar.getString("avatar").split(";");
                Log.d("FollowsActivity", "avatar : " + jAvatar.getString("avatar"));
                String lvl1 = avatar[0];
                hRet.put("avatarType", lvl1);
                // Type "google": the second field is a full image URL, and the picture is saved as
                // avatars/<account> PNG, which the table checks first next time.
                if (lvl1.equals("google")) {
                    String lvl2 = avatar[1];
                    directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                    File avatarFile = fileInDir(directory, userId);
                    URL newurl = new URL(lvl2);
                    InputStream in = (InputStream) newurl.getContent();
                    Bitmap mIcon_val = BitmapFactory.decodeStream(in);
                    in.close();
                    hRet.put("imgAcc", mIcon_val);
                    //  Keep image as png
                    FileOutputStream FOS = new FileOutputStream(avatarFile);
                    mIcon_val.compress(Bitmap.CompressFormat.PNG, 100, FOS);
                    FOS.flush();
                    FOS.close();
                } else {
                    // Other types: the second field names a private directory, the third a file
                    // name in it, the fourth a media path appended to DataHolder.dixeIO +
                    // "/dixes-media/".
                    String lvl2 = avatar[1];
                    String lvl3 = avatar[2];
                    String lvl4 = avatar[3];
                    //  Get level 1 directory
                    directory = cw.getDir(lvl2, Context.MODE_PRIVATE);
                    File currentFile = fileInDir(directory, lvl3);
                    //  Check if file exist
                    if (currentFile.exists() && BitmapFactory.decodeFile(currentFile.toString()) != null) {
                        hRet.put("imgAcc", BitmapFactory.decodeFile(currentFile.toString()));
                    } else {
                        String lvl5 = DataHolder.dixeIO + "/dixes-media/" + lvl4;
                        URL newurl = new URL(lvl5);
                        InputStream in = (InputStream) newurl.getContent();
                        Bitmap mIcon_val = BitmapFactory.decodeStream(in);
                        in.close();
                        hRet.put("imgAcc", mIcon_val);
                        //  Keep image as png
                        FileOutputStream FOS = new FileOutputStream(currentFile);
                        mIcon_val.compress(Bitmap.CompressFormat.PNG, 100, FOS);
                        FOS.flush();
                        FOS.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return hRet;
        }

        /**
         * Draws the bitmap into the row's image view. After an early failure, "imgAcc" and
         * "avatarType" are absent, the type check throws, and the catch only logs it.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                ((ImageView) result.get("view")).setImageBitmap((Bitmap) result.get("imgAcc"));
                String sType = (String) result.get("avatarType");
                // Only the google type gets the corner badge, matching the same-day local path in
                // loadGamePuzzleVersusLastRank.
                if (! sType.equals("google")) {
                    return;
                }
                //  Manage google logo
                RelativeLayout leLayout = (RelativeLayout) result.get("iLayout");
                ImageView ivGoogle = new ImageView(GamePuzzleVersusLastRankActivity.this);
                // Badge size and margin are recomputed from the current table width, so they match
                // the badges added by the local path.
                RelativeLayout.LayoutParams layoutGoogle = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * .05), (int) Math.round(tPlayers.getWidth() * .05));
                layoutGoogle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutGoogle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutGoogle.setMargins(0, 0, (int) Math.round(tPlayers.getWidth() * .03), 0);
                ivGoogle.setLayoutParams(layoutGoogle);
                ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ivGoogle.setImageResource(R.drawable.google);
                leLayout.addView(ivGoogle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. The trailing
     * separator stops a sibling such as ".../avatars2/x" from passing as inside ".../avatars"; the
     * directory itself does not count as inside.
     */
    private static boolean isInDir(File dir, File file) throws IOException {
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    /**
     * Builds dir/name and rejects any name whose canonical path leaves dir, such as "../jsons/x",
     * with an IOException.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (!isInDir(dir, file)) {
            throw new IOException("File name outside of directory: " + name);
        }
        return file;
    }

    /**
     * Stopping cancels the ranking fetch with interruption; its onPostExecute also checks
     * isCancelled, so the UI is not touched afterwards. Avatar tasks are not tracked and keep
     * running.
     */
    protected void onStop() {
        super.onStop();
        //  Cancel threads
        if (networkCall != null) {
            networkCall.cancel(true);
        }
    }

    /**
     * Repeats the onCreate sign-in attempt on every return to the screen while connected but
     * without an account, so the fetch started at the next focus change can send a token.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //  Check connection
        if (DataHolder.connected) {
            if (DataHolder.account == null) {
                try {
                    reconnect();
                } catch (Exception e) {
                    // Same message selection as in onCreate: "network" and "google" pick their
                    // "WithCache" texts, and anything else keeps the generic not-connected text.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage())) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }
                    if ("google".equals(e.getMessage())) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(GamePuzzleVersusLastRankActivity.this);
                            adb.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
                            adb.setMessage(network_msg);
                            adb.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            adb.setIcon(android.R.drawable.ic_dialog_info);
                            adb.show();
                        }
                    });
                }
            }
        }
    }

}
