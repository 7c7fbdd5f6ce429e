/*
 * Shows the list of contest entries as a table and keeps a one-line JSON copy of that list in a
 * private "jsons" directory, so it can be drawn before the network answers or without a network.
 * onCreate wires the views, the status icon and the shared history. Each time the window gains
 * focus, the cached list is parsed and drawn by loadContests. When connected, a NetworkCallTask
 * then fetches the current list, rewrites the cache only if its text changed, and hands the new
 * object back to the UI thread for a redraw. loadContests builds one row per entry and fills each
 * thumbnail from the dixe and image caches, or starts an ImageCallTask that downloads, caches and
 * sets it. State shared between the UI thread and the tasks sits in fields such as jContests,
 * loaded and network_msg, and the pending list task is cancelled in onPause and onStop.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Fonts and the helpers reconnect, simpleReconnect, getJSONObjectFromURI, getPage, getBackground,
 * getOptions and goHistory are used unqualified without imports, so they come from the
 * ParentMenuActivity hierarchy.
 */
public class ContestsActivity extends ParentMenuActivity {

    /**
     * Parsed contest list whose "contests" array holds objects with the date, id, account, name
     * and votes strings that loadContests reads; it is replaced from the cache in
     * onWindowFocusChanged and from a task result in NetworkCallTask.onPostExecute, both on the UI
     * thread.
     */
    private JSONObject jContests = null;
    /**
     * Cache file holding the list as a single line of JSON text; readers take only the first line,
     * which holds the whole object because JSONObject.toString escapes line breaks inside strings.
     */
    private File fContests = null;
    private File directory = null;

    /**
     * Status icon made visible when offline or after a failed reconnect or fetch; each failure
     * path installs its own click listener, so the last one to run decides what a tap shows.
     */
    private ImageView ivDisconnected = null;

    private ProgressBar pbGlobal;

    /**
     * Holds the most recent NetworkCallTask so onPause and onStop can cancel it; each focus gain
     * overwrites it with a new task.
     */
    private AsyncTask networkCall = null;

    private TableLayout mTableLayout_contests;

    private ImageView ivContestBorder;

    private ImageView ivContestBackground;

    private TextView tvContestMsg;

    /**
     * Message for the status dialog; the click listeners read this field only when tapped, so they
     * show whatever text was stored last rather than the text current when the listener was
     * installed.
     */
    private String network_msg = null;
    /**
     * Becomes true only when onWindowFocusChanged draws a non-empty cached list;
     * NetworkCallTask.onPostExecute uses it to choose between a blocking error dialog that goes
     * back in history and the softer status icon.
     */
    private Boolean loaded = false;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contests);

        ContextWrapper cw = new ContextWrapper(ContestsActivity.this);
        // getDir creates the directory when it is missing, so the cache file can later be written
        // by FileWriter without checking that its parent exists.
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);
        fContests = new File(directory, "contests");

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        // Offline from the start: the icon opens a dialog whose negative button restarts at
        // LoginActivity and whose positive button only closes the dialog.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(ImageView.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(ContestsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent myIntent = new Intent(ContestsActivity.this, LoginActivity.class);
                                    startActivity(myIntent);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        final TextView tvTitle = (TextView) findViewById(R.id.textView_title);

        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000")); //marron grisé
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY); //gris foncé

        mTableLayout_contests = (TableLayout) findViewById(R.id.tableLayout_contests);
        ivContestBorder = (ImageView) findViewById(R.id.image_cadre_collections);
        ivContestBackground = (ImageView) findViewById(R.id.imageView_background);

        tvContestMsg = (TextView) findViewById(R.id.textView_contest_msg);
        tvContestMsg.setTypeface(font_quicksand);

        getPage("7000015", tvTitle, null);

        // The same page identifier drives both the title text and this background image.
        ImageView imgBG = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000015", imgBG, "");
        getOptions(imgBG);

        // The activity is pushed to the front of the shared history only on a fresh creation, not
        // a recreation from saved state, and only when it is not already in front; for example,
        // history [X] becomes [ContestsActivity, X], while [ContestsActivity, X] stays unchanged.
        if (savedInstanceState == null) {
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable<String, Object> hat = new Hashtable<>();
                hat.put("activity", this.getClass());
                DataHolder.history.add(0, hat);
            }
        }

        // Connected but with no account: a reconnect is attempted, and a failure does not close
        // the screen but switches the icon to network_failure. The exception text picks the
        // message: "network" and "google" select the cache-aware variants, and any other text
        // keeps the generic not-connected one.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e2) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e2.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e2.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(ImageView.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(ContestsActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, not only the first, so coming back from a dialog or another
        // activity redraws the cached list and starts a fresh fetch.
        if(hasFocus) {
            super.onMenuCreate(this);

            String sJSON = null;

            try {

                // Drawing from the cache first lets the table appear before the network answers;
                // an empty first line counts as no cache and leaves loaded false.
                if (fContests != null && fContests.exists()) {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fContests));
                    sJSON = bufferedReader.readLine();
                    bufferedReader.close();
                    if (sJSON != null && !sJSON.equals("")) {
                        jContests = new JSONObject(sJSON);
                        loadContests();
                        loaded = true;
                    }
                }

                // The thread-pool executor lets this task run alongside the ImageCallTasks that
                // loadContests starts; its result is applied in its onPostExecute.
                if (DataHolder.connected) {
                    networkCall = new NetworkCallTask(ContestsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // The page is abandoned only when there is no readable cache line at all; a
                    // cache file whose first line is empty leaves sJSON as "", which skips this
                    // dialog.
                    if (sJSON == null) {
                        // No connection and no default page (cache)
                        new AlertDialog.Builder(ContestsActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(ContestsActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    }
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onStop() {
        // cancel(true) allows the worker thread to be interrupted, and a cancelled AsyncTask never
        // reaches onPostExecute, so no dialog opens on a stopped screen.
        if (networkCall != null)
            networkCall.cancel(true);
        super.onStop();
    }

    @Override
    public void onPause() {
        // onPause runs before onStop, so the later call in onStop usually finds the task already
        // cancelled, and a repeated cancel has no further effect.
        if (networkCall != null)
            networkCall.cancel(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the reconnect attempt on every resume, with the same exception-to-message
        // mapping as onCreate.
        if (DataHolder.connected && DataHolder.account == null) {
            // if necessary, reconnect
            try {
                reconnect();
            } catch (Exception e2) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e2.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e2.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(ImageView.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(ContestsActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Result keys: "result" is "ok" or "ko", "network_failure" holds the exception message, and
     * "reload" and "contests" (the new list) are present only when the cache file was rewritten.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            // Result map handed to onPostExecute; its keys are described above the class.
            Hashtable<String, Object> hrReturn = new Hashtable<>();
            Hashtable<String, String> hCallProps = new Hashtable<>();

            try {
                // Starts as success; each failing branch below overwrites it with "ko".
                hrReturn.put("result", "ok");

                // This local hides the activity field, so the activity's list changes only when
                // onPostExecute copies the "contests" entry on the UI thread.
                JSONObject jContests = null;

                try {
                    // isCancelled is checked before each network step so a cancelled task stops
                    // early; a reconnect failure marks "ko" and keeps its message, and the fetch
                    // below still runs only if an account exists afterwards.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e2) {
                    hrReturn.put("network_failure", e2.getMessage());
                    hrReturn.put("result", "ko");
                }

                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    try {
                        hCallProps.put("jwt-token", DataHolder.account.getIdToken());

                        // The list request passes the account's ID token under "jwt-token" in the
                        // call properties and the locale in the query string.
                        jContests = getJSONObjectFromURI("/list-contests" + "?locale=" + DataHolder.locale, hCallProps);

                        // If really connected (token valide & auth ok)
                        if (jContests.optString("result").equals("token_timeout")){
                            // A "token_timeout" reply triggers one silent reconnect and exactly
                            // one retry with the refreshed token; a second timeout reply is not
                            // retried and then fails the "ok" test below.
                            Log.d("MainActivity","disconnected");
                            // reconnect silently
                            simpleReconnect();
                            // retry
                            hCallProps.put("jwt-token", DataHolder.account.getIdToken());
                            jContests = getJSONObjectFromURI("/list-contests" + "?locale=" + DataHolder.locale, hCallProps);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A thrown error leaves jContests null, or holding the earlier timeout
                        // reply, so control reaches the "ko" branch below with the error message
                        // recorded.
                        hrReturn.put("network_failure", e.getMessage());
                    }

                    Boolean loadContest = false;

                    // getString throws when "result" is missing, and the outer catch turns that
                    // into "ko".
                    if (jContests != null && jContests.getString("result").equals("ok")) {
                        hrReturn.put("result", "ok");

                        // The cache is rewritten only when the reply text differs from the file's
                        // first line; an identical reply leaves the file alone and omits "reload",
                        // so the UI does not rebuild the table.
                        if (fContests == null || !fContests.exists()) {
                            loadContest = true;
                        } else {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fContests));
                            String sConts = bufferedReader.readLine();
                            bufferedReader.close();
                            if(!jContests.toString().equals(sConts))
                                loadContest = true;
                        }

                        if (loadContest) {
                            // FileWriter truncates any old content, and the compact JSON is
                            // written as one line, keeping the single-line format that every
                            // reader expects.
                            FileWriter fw = new FileWriter(fContests);
                            fw.write(jContests.toString());
                            fw.flush();
                            fw.close();

                            hrReturn.put("contests", jContests);
                            hrReturn.put("reload", "true");
                        }

                    }
                    else {
                        // On failure the cached copy is loaded back into this task's jContests.
                        hrReturn.put("result", "ko");
                        if (fContests != null && fContests.exists()) {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fContests));
                            String sJSON = bufferedReader.readLine();
                            bufferedReader.close();
                            if (sJSON != null && !sJSON.equals("")) {
                                jContests = new JSONObject(sJSON);
                            }
                        }
                    }
                }
                else {
                    // No account after the reconnect attempt, a cancelled task or an offline state
                    // all count as failure here.
                    hrReturn.put("result", "ko");
                }
            } catch (Exception e){
                e.printStackTrace();
                hrReturn.put("result", "ko");
            }

            return hrReturn;
        }

        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                if (!isCancelled()) {
                    if (hResult.get("result").equals("ko")) {
                        // With nothing drawn yet, a failure cannot fall back to cached rows, so
                        // the dialog sends the user back in history.
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            // Failure text maps to messages: "network" and "google" pick specific
                            // texts, and any other text or none keeps the generic one; the
                            // WithCache variants in the branch below are used when a list is
                            // already on screen.
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            new AlertDialog.Builder(ContestsActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(ContestsActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                        else {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }

                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(ImageView.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(ContestsActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();

                                }
                            });

                        }
                    } else {
                        // Only a changed list carries "reload"; the activity field is replaced on
                        // the UI thread before redrawing.
                        if (hResult.containsKey("reload")) {
                            jContests = (JSONObject) hResult.get("contests");
                            loadContests();
                        }
                        // Success hides the icon even if an earlier failure made it visible.
                        ivDisconnected.setVisibility(ImageView.INVISIBLE);

                    }
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                }
            } catch (Exception e) {
                // Any failure while handling the result, including a missing "result" key, shows
                // the unknown-error dialog.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(ContestsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(ContestsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e3) {
                    // if even the dialog fails, just go back in history
                    e3.printStackTrace();
                    goHistory(ContestsActivity.this);

                }
            }
        }
    }

    /**
     * Rebuilds the table from the jContests field, or shows only the message view when the array
     * is empty; it must run on the UI thread and after layout, because cell sizes come from the
     * table's current width, which is 0 before measuring.
     */
    @SuppressWarnings("unchecked")
    private void loadContests() {
        try {
            if (jContests.getJSONArray("contests").length() == 0) {
                ivContestBorder.setVisibility(ImageView.INVISIBLE);
                mTableLayout_contests.setVisibility(TableLayout.INVISIBLE);
                ivContestBackground.setVisibility(ImageView.INVISIBLE);
                tvContestMsg.setVisibility(TextView.VISIBLE);
            } else {
                ivContestBorder.setVisibility(ImageView.VISIBLE);
                mTableLayout_contests.setVisibility(TableLayout.VISIBLE);
                ivContestBackground.setVisibility(ImageView.VISIBLE);
                tvContestMsg.setVisibility(TextView.INVISIBLE);

                // Clearing first makes repeated calls, such as the cache draw followed by a
                // network redraw, replace the rows instead of appending to them.
                mTableLayout_contests.removeAllViewsInLayout();

                TableRow header_row = new TableRow(this);

                TextView header_dixeName = new TextView(this);
                // The later setTypeface call with font_quicksand_bold replaces this style, and the
                // same holds for the three headers below.
                header_dixeName.setTypeface(null, Typeface.BOLD);
                header_dixeName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                header_dixeName.setText(DataHolder.res.getString(R.string.msg_list_dixe)+"  ");
                header_dixeName.setTypeface(font_quicksand_bold);

                TextView header_dixeOwner = new TextView(this);
                header_dixeOwner.setTypeface(null, Typeface.BOLD);
                header_dixeOwner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                header_dixeOwner.setText(DataHolder.res.getString(R.string.msg_list_player)+"  ");
                header_dixeOwner.setTypeface(font_quicksand_bold);

                TextView header_date = new TextView(this);
                header_date.setTypeface(null, Typeface.BOLD);
                header_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                header_date.setText(DataHolder.res.getString(R.string.msg_list_date)+"  ");
                header_date.setTypeface(font_quicksand_bold);

                TextView header_votes = new TextView(this);
                header_votes.setTypeface(null, Typeface.BOLD);
                header_votes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                header_votes.setText(DataHolder.res.getString(R.string.msg_list_votes)+"  ");
                header_votes.setTypeface(font_quicksand_bold);

                // Header cells go name, owner, votes, date, and each row adds image, name, votes,
                // date, so the columns line up by position only.
                header_row.addView(header_dixeName);
                header_row.addView(header_dixeOwner);
                header_row.addView(header_votes);
                header_row.addView(header_date);

                mTableLayout_contests.addView(header_row);

                // Entries are keyed by date, a dash and id, so an entry with a repeated key
                // replaces the earlier one. Reverse string order puts the greatest key first:
                // "b-1" precedes "a-9", and "a-9" precedes "a-10" because comparison is by
                // character.
                Hashtable<String, JSONObject> cont = new Hashtable<>();
                for (int i = 0; i < jContests.getJSONArray("contests").length(); i++) {
                    cont.put(jContests.getJSONArray("contests").getJSONObject(i).getString("date") +
                             "-" + jContests.getJSONArray("contests").getJSONObject(i).getString("id"),
                             jContests.getJSONArray("contests").getJSONObject(i));
                }
                List<String> keys = Collections.list(cont.keys());
                Collections.sort(keys, Collections.reverseOrder());
                for (String key : keys) {
                    // Captured as final so the name cell's click listener can pass it to
                    // GamerActivity.
                    final String accountId = cont.get(key).getString("account");

                    TableRow mTableRow = new TableRow(this);

                    final ImageView iv_dixe = new ImageView(this);

                    iv_dixe.setAdjustViewBounds(true);
                    iv_dixe.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Each cell is a square a quarter of the table width; for example, a
                    // 1000-pixel table gives 250 by 250 cells, and the cast is needed because
                    // Math.round on a double returns a long. The same params object is shared by
                    // all four cells of the row.
                    TableRow.LayoutParams mParams = new TableRow.LayoutParams((int)(Math.round(mTableLayout_contests.getWidth() * 0.25)), (int)(Math.round(mTableLayout_contests.getWidth() * 0.25)));
                    iv_dixe.setLayoutParams(mParams);
                    // A bundled drawable fills the cell until a cached or downloaded image
                    // replaces it.
                    iv_dixe.setImageResource(R.drawable.common_google_signin_btn_text_dark);

                    mTableRow.addView(iv_dixe);

                    final TextView dixeOwner = new TextView(this);
                    dixeOwner.setLayoutParams(mParams);
                    dixeOwner.setText(cont.get(key).getString("name"));
                    mTableRow.addView(dixeOwner);
                    // An empty account string leaves the name cell without a link to
                    // GamerActivity.
                    if (!cont.get(key).getString("account").isEmpty()) {
                        dixeOwner.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(ContestsActivity.this, GamerActivity.class);
                                intent.putExtra("accountId", accountId);
                                startActivity(intent);
                            }
                        });
                    }
                    TextView dixeVotes = new TextView(this);
                    dixeVotes.setLayoutParams(mParams);
                    dixeVotes.setText(cont.get(key).getString("votes"));

                    mTableRow.addView(dixeVotes);

                    TextView dixeMAJ = new TextView(this);
                    dixeMAJ.setLayoutParams(mParams);
                    dixeMAJ.setText(cont.get(key).getString("date"));

                    mTableRow.addView(dixeMAJ);


                    mTableLayout_contests.addView(mTableRow);

                    final String dixeId = cont.get(key).getString("id");
                    // Tapping the thumbnail opens DixeActivity with the entry's id.
                    iv_dixe.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(ContestsActivity.this, DixeActivity.class);
                            intent.putExtra("dixeId", dixeId);
                            startActivity(intent);
                        }
                    });

                    // first try the cached image, otherwise fetch it over the network
                    Boolean imgIsInCache = false;

                    // The cached image is found in two steps: the dixe JSON stored as
                    // dixes-<locale>/dixe_<id> names the image by its "identifiant", and that name
                    // is looked up in the "figures" directory, the same layout ImageCallTask
                    // writes. The isInDirectory checks keep an id or name containing path parts
                    // such as "../" from reaching outside those directories.
                    ContextWrapper cw = new ContextWrapper(ContestsActivity.this);
                    File jsons = cw.getDir("dixes" + "-" + DataHolder.locale, Context.MODE_PRIVATE);
                    File f = new File(jsons, "dixe_" + dixeId);
                    if (isInDirectory(jsons, f) && f.exists()) {
                        FileReader fReader = new FileReader(f);
                        BufferedReader bufferedReader = new BufferedReader(fReader);
                        String sJSON = bufferedReader.readLine();
                        bufferedReader.close();
                        if (sJSON != null && !sJSON.equals("")) {
                            JSONObject jDixe = new JSONObject(sJSON);
                            String imgId = jDixe.getString("identifiant");

                            File imgFig = cw.getDir("figures", Context.MODE_PRIVATE);
                            f = new File(imgFig, imgId);
                            if (isInDirectory(imgFig, f) && f.exists()) {
                                Bitmap bmpDixe;
                                bmpDixe = BitmapFactory.decodeFile(f.toString());
                                // A file that fails to decode counts as a miss and falls through
                                // to the network path.
                                if (bmpDixe != null) {
                                    iv_dixe.setImageBitmap(bmpDixe);
                                    imgIsInCache = true;
                                }
                            }
                        }
                    }

                    // Each uncached image gets its own ImageCallTask carrying the views it must
                    // fill; offline, a dialog whose OK goes back in history is shown instead.
                    if (!imgIsInCache) {
                        if (DataHolder.connected) {
                            Hashtable<String, Object> hProp = new Hashtable<>();
                            hProp.put("dixeId", dixeId);
                            hProp.put("accountId", cont.get(key).getString("account"));
                            hProp.put("imageView", iv_dixe);
                            hProp.put("ownerView", dixeOwner);

                            new ImageCallTask(ContestsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hProp);
                        } else {
                            new android.support.v7.app.AlertDialog.Builder(ContestsActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(ContestsActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }
                }

            }
        } catch (Exception e) {
            // A missing JSON key, read error or parse error stops the rebuild partway, leaving the
            // rows already added on screen, and shows the unknown-error dialog.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(ContestsActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(ContestsActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception e3) {
                // if even the dialog fails, just go back in history
                e3.printStackTrace();
                goHistory(ContestsActivity.this);

            }
        }

    }

    /**
     * Resolves both paths canonically, following "..", and accepts the file only when it lies
     * strictly under base. The appended separator stops a sibling such as /x/figures2 from
     * matching /x/figures, and base itself fails the test. For example, /x/figures/../dixes/a
     * resolves to /x/dixes/a and returns false. It throws IOException when a path cannot be
     * resolved.
     */
    private static boolean isInDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Fetches one thumbnail off the UI thread: it takes a map with the target views and ids, and
     * returns a map holding the views, "result", an optional "network_failure" text and the bitmap
     * under "img".
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable<String, Object> hProp = new Hashtable<>();
            Hashtable<String, String> hCallProp = new Hashtable<>();

            // Keys come from loadContests: dixeId, accountId, imageView and ownerView.
            Hashtable hAtt = params[0];
            try {
                ImageView iv_dixe = (ImageView) hAtt.get("imageView");
                TextView dixeOwner = (TextView) hAtt.get("ownerView");
                String accountId = (String) hAtt.get("accountId");
                String dixeId = (String) hAtt.get("dixeId");

                String imgId = "";
                String name = "";
                hProp.put("imageView", iv_dixe);
                hProp.put("ownerView", dixeOwner);
                hProp.put("dixeId", dixeId);
                hProp.put("result", "ok");
                // Owner nicknames are kept per account in DataHolder.accountName, so rows for an
                // account already looked up reuse the stored name; a failed lookup is only logged
                // and does not stop the image fetch.
                if(DataHolder.accountName.get(accountId) != null) {
                    hProp.put("accountName", DataHolder.accountName.get(accountId));
                }
                else {
                    try {
                        if (!accountId.isEmpty()) {
                            // The nickname is read from entry, then gphoto$nickname, then $t in
                            // the JSON reply.
                            JSONObject jAcc = getJSONObjectFromURL("http://picasaweb.google.com/data/entry/api/user/" + accountId + "?alt=json");
                            jAcc = (JSONObject) jAcc.get("entry");
                            name = ((JSONObject) jAcc.get("gphoto$nickname")).getString("$t");
                            DataHolder.accountName.put(accountId, name);
                            hProp.put("accountName", name);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                try {
                    // A reconnect failure records "network_failure", which makes onPostExecute
                    // show the error dialog even if an account is present afterwards.
                    if (DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e2) {
                    hProp.put("network_failure", e2.getMessage());
                    hProp.put("result", "ko");
                }

                if (DataHolder.connected && DataHolder.account != null) {

                    Boolean loadDixe = false;

                    JSONObject jDixe;

                    try {

                        hCallProp.put("jwt-token", DataHolder.account.getIdToken());

                        // Uses the same single silent-reconnect-and-retry pattern on
                        // "token_timeout" as the list request.
                        jDixe = getJSONObjectFromURI("/dixes-id?id=" + dixeId + "&locale="+ DataHolder.locale, hCallProp);

                        // If really connected (token valide & auth ok)
                        if (jDixe.optString("result").equals("token_timeout")){
                            Log.d("MainActivity","disconnected");
                            // reconnect silently
                            simpleReconnect();
                            // retry
                            hCallProp.put("jwt-token", DataHolder.account.getIdToken());
                            jDixe = getJSONObjectFromURI("/dixes-id?id=" + dixeId + "&locale="+ DataHolder.locale, hCallProp);
                        }

                        // name is reassigned from the nickname to the dixe's "identifiant", which
                        // becomes the image's cache file name, matching the lookup in
                        // loadContests.
                        imgId = jDixe.getString("Image");
                        name = jDixe.getString("identifiant");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        hProp.put("network_failure", e.getMessage());
                        // Any fetch failure returns at once with "network_failure", so
                        // onPostExecute shows an error dialog that goes back in history.
                        return hProp;
                    }

                    ContextWrapper cw = new ContextWrapper(ContestsActivity.this);
                    File jsons = cw.getDir("dixes" + "-" +  DataHolder.locale, Context.MODE_PRIVATE);
                    File f = new File(jsons, "dixe_" + dixeId);

                    // The dixe JSON is cached only for an "ok" reply whose file path stays inside
                    // the locale directory, and it is rewritten only when its text differs from
                    // the stored first line.
                    if (jDixe != null && jDixe.getString("result").equals("ok") && isInDirectory(jsons, f)) {
                        if (!f.exists()) {
                            loadDixe = true;
                        } else {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(f));
                            String sJSON = bufferedReader.readLine();
                            bufferedReader.close();
                            if (!jDixe.toString().equals(sJSON))
                                loadDixe = true;
                        }

                    }

                    if (loadDixe) {
                        FileWriter fw = new FileWriter(f);
                        fw.write(jDixe.toString());
                        fw.flush();
                        fw.close();

                        hProp.put("reload", "true");
                    }

                    // get an image
                    // look first in cache
                    File imgFig = cw.getDir("figures", Context.MODE_PRIVATE);
                    f = new File(imgFig, name);
                    // When the name resolves outside "figures", cacheable is false; the image is
                    // then downloaded every time and never written.
                    boolean cacheable = isInDirectory(imgFig, f);
                    Bitmap bmpDixe;

                    // A cached file that does not decode is treated as absent and is downloaded
                    // again, overwriting it.
                    if (cacheable && f.exists() && BitmapFactory.decodeFile(f.toString()) != null) {
                        // image loaded from cache
                        bmpDixe = BitmapFactory.decodeFile(f.toString());
                    } else {
                        String imageUrl;
                        try {
                            imageUrl = DataHolder.dixeIO + "/dixes-media/" + imgId;
                            InputStream in = (InputStream) new URL(imageUrl).getContent();
                            try {
                                bmpDixe = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                            // A stream that does not decode yields null and is handled like an I/O
                            // error; the stored failure text "true" matches neither "network" nor
                            // "google", so onPostExecute shows the generic page error.
                            if (bmpDixe == null) throw new IOException();
                        } catch (IOException e) {
                            e.printStackTrace();
                            hProp.put("network_failure", "true");
                            return hProp;
                        }

                        // Save it in cache

                        if (cacheable) {
                            FileOutputStream fos = new FileOutputStream(f);
                            // PNG is lossless, so the quality argument 100 has no effect on the
                            // saved file.
                            bmpDixe.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                        }
                    }
                    hProp.put("img", bmpDixe);
                }
                else {
                    // No account after the reconnect attempt gives "ko" without "network_failure",
                    // so onPostExecute takes its else branch.
                    hProp.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return hProp;
        }

        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {

                // Any "network_failure" key, including one from the reconnect attempt, opens a
                // dialog whose OK returns to the previous screen.
                if (hResult.containsKey("network_failure")) {
                    String mssg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network")) {
                        mssg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                        mssg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.support.v7.app.AlertDialog.Builder(ContestsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(mssg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(ContestsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {


                    // The target view travels through the result map, so each task fills the row
                    // that started it even when several tasks finish out of order.
                    ImageView iv_dixe = (ImageView) hResult.get("imageView");
                    iv_dixe.setImageBitmap((Bitmap) hResult.get("img"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
