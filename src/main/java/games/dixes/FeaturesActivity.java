/*
 * Shows the user's feature choice as a radio list, filled first from a per-locale cache file and
 * then from the server, and sends each new selection back to the server. On every window focus
 * gain, the first line of the cache file is parsed and rendered with all buttons disabled, then
 * NetworkCallTask fetches the list in the background and rewrites the cache only when the text
 * differs. A successful fetch enables the buttons and sets updated. Only after that does the radio
 * group's listener start an UpdateCallTask for each selection. Both tasks reconnect when the app
 * is connected but has no account, retry once on a token_timeout reply, and turn "network" or
 * "google" failure messages into matching popups.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Relies on helpers inherited from ParentMenuActivity (fonts, getPage, getBackground, getOptions,
 * reconnect, simpleReconnect, getJSONObjectFromURI, goHistory) and on the shared static state in
 * DataHolder.
 */
public class FeaturesActivity extends ParentMenuActivity {

    private ProgressBar pbGlobal;
    private RadioGroup radioGroup;
    /**
     * The features document currently rendered, holding a "features" array and optionally the
     * selected "feature" id. It is replaced by the cache read in onWindowFocusChanged and by the
     * fetched document in NetworkCallTask.onPostExecute. The task's doInBackground uses a local of
     * the same name, so this field is never written off the UI thread.
     */
    private JSONObject jFeatures = null;
    /**
     * Cache file named "features" in the locale directory; it holds the whole JSON document on its
     * first line, and readCacheLine only ever reads that line.
     */
    private File fFeatures = null;
    private File directory = null;
    private ImageView ivDisconnected = null;
    /**
     * Gate for the radio group listener: while false, checks are not sent to the server. It
     * becomes true only after a successful fetch, and loadFeatures clears it briefly around its
     * own programmatic check.
     */
    private Boolean updated = false;
    /**
     * Last fetch task started; onPause and onStop cancel it. Each focus gain starts a new task and
     * overwrites this reference.
     */
    private AsyncTask networkCall = null;
    /**
     * Message for the disconnected icon's popup. The click listeners read it at click time, so the
     * popup shows whatever text was assigned last, whichever path assigned it.
     */
    private String network_msg = null;
    /**
     * True once cached features have been rendered; only the cache read in onWindowFocusChanged
     * sets it, and it decides whether a failed fetch shows a blocking popup or just the icon.
     */
    private Boolean loaded = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_features);

        // A separate private directory per locale, so switching locale reads and writes a
        // different cache file.
        directory = new ContextWrapper(FeaturesActivity.this).getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);
        fFeatures = new File(directory, "features");

        ivDisconnected = (ImageView)findViewById(R.id.image_disconnected);

        // When the app runs offline, the icon is shown at once; clicking it explains the state and
        // offers a restart through the login screen.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // launch popup
                    AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts LoginActivity on top of this one; this activity is
                                    // not finished here.
                                    Intent j = new Intent(FeaturesActivity.this, LoginActivity.class);
                                    startActivity(j);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // continue
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            });
        }

        pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);

        radioGroup = (RadioGroup) findViewById(R.id.radioFeatures);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Programmatic checks made before the first successful fetch, or during
                // loadFeatures, pass through here with updated false and send nothing.
                if (updated) {
                    Hashtable hpData = new Hashtable();
                    // The view found by the checked id is the button itself, so this puts the
                    // checked id, which loadFeatures set to the featureId. For example, checking
                    // the button for featureId 4 sends feature=4.
                    hpData.put("feature", FeaturesActivity.this.findViewById(radioGroup.getCheckedRadioButtonId()).getId());
                    // The thread pool executor lets the update run alongside a fetch that may
                    // still be in progress, rather than queuing behind it on AsyncTask's default
                    // serial executor.
                    new UpdateCallTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hpData);
                }
            }
        });

        TextView tvTitle = (TextView)findViewById(R.id.textView_title);
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        TextView tvDescription = (TextView)findViewById(R.id.textView_Description);
        tvDescription.setTypeface(font_quicksand_bold);

        getPage("7000036", tvTitle, null);

        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        // Uses the same page id as the title request above, so title and background come from the
        // same page.
        getBackground("page", "7000036", ivBackground, "");

        // options menu
        getOptions(ivBackground);

        // History is only touched on a fresh create, so a recreation after rotation does not push
        // a second entry. The class check also skips the push when this activity already heads the
        // list; for example, a history of [FeaturesActivity, MainActivity] stays unchanged.
        if (savedInstanceState == null) {
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                // add current activity to history
                Hashtable hpCurrent = new Hashtable();
                hpCurrent.put("activity", this.getClass());
                DataHolder.history.add(0, hpCurrent);
            }
        }

        // Connected but without an account means the session must be restored before any server
        // call. A failure keeps the page usable from the cache and only swaps the icon to the
        // network-failure image.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                // The exception message selects the text: "network" and "google" get their own
                // with-cache messages, and any other message keeps the generic not-connected text.
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                // The icon may already be visible from the offline check above; here both its
                // image and its click listener are replaced.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // launch popup
                        AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // continue
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
    }


    /**
     * Runs on every focus gain, including after a popup closes, so the cache is reread and a new
     * fetch starts each time the window regains focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        if(hasFocus) {
            // Builds the menu through the parent class each time focus returns, before any content
            // is loaded.
            super.onMenuCreate(FeaturesActivity.this);

            try {
                String lineJSON = null;

                // in cache to display rapidly
                if (fFeatures != null && fFeatures.exists()) {
                    lineJSON = readCacheLine();
                    // An empty first line is treated as no cache: nothing is parsed, and loaded
                    // stays as it was.
                    if (lineJSON != null && !lineJSON.equals("")) {
                        jFeatures = new JSONObject(lineJSON);
                        loadFeatures();
                        // Set only after loadFeatures returns; if parsing throws, the outer catch
                        // skips this, and a later failed fetch shows the blocking popup.
                        loaded = true;
                    }
                }
                if (DataHolder.connected) {
                    // The returned task is kept so onPause and onStop can cancel it.
                    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // lineJSON is null only when there is no cache file or the file is empty. A
                    // blank first line gives "", which shows neither a list nor this popup.
                    if (lineJSON == null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // With no data to show, confirming the popup leaves
                                                // the page through the history.
                                                goHistory(FeaturesActivity.this);
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    // Offline there is no background task to hide the progress bar, so it is
                    // hidden here.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    protected void onStop() {
        if (networkCall != null) {
            // cancel(true) also interrupts the worker thread. A cancelled AsyncTask does not run
            // onPostExecute, so a late reply cannot change the views of a stopped activity.
            networkCall.cancel(true);
        }
        super.onStop();
    }

    /**
     * Cancels the fetch as soon as the activity loses the foreground, earlier than onStop.
     */
    public void onPause() {
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        // Repeats the reconnect attempt from onCreate, so a session lost while the activity was in
        // the background is restored on return.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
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
                    @Override
                    public void onClick(View view) {
                        // launch popup
                        AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // continue
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
    }


    /**
     * Returns only the first line of the cache file, or null when the file is empty. A missing
     * file throws FileNotFoundException, so every caller checks exists() first. The reader is
     * closed in finally, even when readLine throws.
     */
    private String readCacheLine() throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fFeatures));
        try {
            return br.readLine();
        } finally {
            br.close();
        }
    }


    /**
     * Rebuilds the radio list from the jFeatures field, so callers must set that field first.
     * Every button starts disabled; NetworkCallTask.onPostExecute enables them after a successful
     * fetch.
     */
    private void loadFeatures() {
        try {

            // Clears any buttons from an earlier call, so repeated focus gains do not stack
            // duplicate entries.
            radioGroup.removeAllViews();

            Hashtable hpFeatures = new Hashtable();
            for (int i = 0; i < jFeatures.getJSONArray("features").length(); i++) {
                // Keyed by featureId, so a duplicate id keeps only the last entry in the array.
                hpFeatures.put(jFeatures.getJSONArray("features").getJSONObject(i).getInt("featureId"), jFeatures.getJSONArray("features").getJSONObject(i));
            }
            // sort keys
            List<Integer> keyList = Collections.list(hpFeatures.keys());
            // Sorting the ids gives a stable display order, since Hashtable keys come in no
            // defined order. For example, features with ids 3, 1 and 2 are shown as 1, 2, 3.
            Collections.sort(keyList);
            for (int feat : keyList) {
                RadioButton radioButton = new RadioButton(this);
                // The button id is the featureId itself, which the change listener later sends to
                // the server as the feature.
                radioButton.setId(((JSONObject) hpFeatures.get(feat)).getInt("featureId"));
                radioButton.setText(((JSONObject)hpFeatures.get(feat)).getString("feature"));
                radioButton.setEnabled(false);
                radioGroup.addView(radioButton);
                // Checks the button whose id equals the document's "feature" value; with no
                // "feature" key, nothing is checked.
                if (jFeatures.has("feature") && jFeatures.getInt("feature") == ((JSONObject)hpFeatures.get(feat)).getInt("featureId")) {
                    Boolean wasUpdated = updated;
                    // updated is cleared for the check and then restored, so the listener does not
                    // send the current value back to the server as a new choice.
                    updated = false;
                    radioGroup.check(radioButton.getId());
                    updated = wasUpdated;
                }
            }
        } catch (Exception e) {
            // Any JSON error, such as a missing "features" array or field, shows the generic error
            // popup, which returns through the history. If the popup itself cannot be built, the
            // activity goes back at once.
            e.printStackTrace();
            try {
                AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(FeaturesActivity.this);
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            } catch (Exception e2) {
                e2.printStackTrace();
                goHistory(FeaturesActivity.this);
            }
        }
    }


    /**
     * Sends one selected feature id to the server. The only input is a Hashtable with an Integer
     * under "feature"; it returns a Hashtable whose "result" is "ok" or "ko", with
     * "network_failure" holding the exception message, or null on an unexpected error.
     */
    private class UpdateCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public UpdateCallTask (Context context){
            mContext = context;
        }

        protected void onPreExecute() {
            // The progress bar stays visible until onPostExecute hides it.
            pbGlobal.setVisibility(View.VISIBLE);
        }

        protected Hashtable doInBackground(Hashtable... dataHPs) {

            Hashtable result = new Hashtable();

            Hashtable hpData = dataHPs[0];

            try {

                result.put("result", "ok");

                // Unboxes the Integer placed by the change listener; a missing key throws here and
                // the outer catch returns null.
                int feature_id = (int) hpData.get("feature");

                Hashtable hpAuth = new Hashtable();

                // disconnected ?
                try {
                    // A failed reconnect is recorded, but the request is still tried below if an
                    // account exists.
                    if (DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }
                if (DataHolder.connected && DataHolder.account != null) {
                    hpAuth.put("jwt-token", DataHolder.account.getIdToken());

                    try {
                        JSONObject jResult = getJSONObjectFromURI("/set-feature?feature=" + feature_id, hpAuth);
                        // A token_timeout reply triggers one session refresh and one resend with
                        // the new token. The resent reply is not inspected.
                        if (jResult.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            hpAuth.put("jwt-token", DataHolder.account.getIdToken());
                            getJSONObjectFromURI("/set-feature?feature=" + feature_id, hpAuth);
                        }
                        // "ok" here means the request completed without an exception; apart from
                        // token_timeout, the reply's own result field is not checked.
                        result.put("result", "ok");

                    } catch (Exception e) {
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }
                } else {
                    // Connected but still without an account, or offline: the change is not sent
                    // and "ko" is returned without "network_failure", so no popup follows.
                    result.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A null result makes onPostExecute throw on its first check, which leads to its
                // catch block and its action-failed popup.
                result = null;
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable result) {
            try {
                pbGlobal.setVisibility(View.INVISIBLE);
                // Only failures that carry an exception message show a popup; a "ko" without
                // "network_failure", such as the no-account case, only hides the progress bar.
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    // display popup information
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    // The same "network"/"google" mapping as elsewhere, using the messages without
                    // the with-cache wording, since the selection was not saved.
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming leaves the page through the history
                                            // rather than keeping a selection that the server may
                                            // not hold.
                                            goHistory(FeaturesActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else if (result == null) {
                    // display popup information
                    AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(FeaturesActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(FeaturesActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    goHistory(FeaturesActivity.this);
                }
            }
        }
    }

    /**
     * Fetches the feature list for the current locale, refreshes the cache file when the text
     * changed, and reports to the UI thread. The result carries "result", optionally
     * "network_failure", and, only on a change, "reload" with the new document under "features".
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context){
            mContext = context;
        }

        protected Hashtable doInBackground(String... strings) {

            Hashtable result = new Hashtable();
            Hashtable hpAuth = new Hashtable();

            try {

                result.put("result", "ok");

                // A local, so the field the UI thread reads is only set in onPostExecute. It starts
                // null, so a fetch that throws goes to the cache fallback below.
                JSONObject jFeatures = null;

                try {
                    // Only logs the addresses the host name resolves to; a lookup failure is
                    // printed and does not affect the result.
                    InetAddress[] addresses = InetAddress.getAllByName("server.example");
                    for (int i=0;i<addresses.length;i++) {
                        Log.d("FeaturesActivity", "dns cache : " + i + " : " + addresses[i].toString());
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // disconnected ?
                try {
                    // Each stage checks isCancelled first, so a task cancelled by onPause or
                    // onStop skips further network work.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }
                // Reached with an account either from the start or after a successful reconnect;
                // otherwise the else branch below reports "ko".
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    hpAuth.put("jwt-token", DataHolder.account.getIdToken());

                    // fetch features from the server, retrying once on token timeout
                    try {
                        jFeatures = getJSONObjectFromURI("/get-feature?locale=" + DataHolder.locale, hpAuth);
                        Log.d("FeaturesActivity", "response get");
                        // One retry after a token_timeout: the session is refreshed, the token is
                        // replaced, and the second reply is used whatever it contains.
                        if (jFeatures.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            hpAuth.put("jwt-token", DataHolder.account.getIdToken());
                            jFeatures = getJSONObjectFromURI("/get-feature?locale=" + DataHolder.locale, hpAuth);
                        }
                    } catch (Exception e) {
                        // On failure the local stays null, or keeps the token_timeout reply if the
                        // retry threw, so the cache fallback below runs.
                        e.printStackTrace();
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }

                    // save features in cache
                    Boolean reload = false;
                    // getString throws when the reply has no "result" key; the outer catch then
                    // reports "ko" without "network_failure".
                    if (jFeatures != null && jFeatures.getString("result").equals("ok")) {
                        result.put("result", "ok");
                        if (fFeatures != null && fFeatures.exists()) {
                            String lineJSON = readCacheLine();
                            // The cache holds the JSON on a single line, as written below.
                            // Comparing that first line with toString() tells whether the server
                            // data changed; only then is the file rewritten and the list rebuilt.
                            if (! jFeatures.toString().equals(lineJSON)) {
                                reload = true;
                            }
                        } else {
                            // No cache file yet, so the first successful fetch always writes it
                            // and rebuilds the list.
                            reload = true;
                        }
                        if (reload) {
                            // FileWriter truncates the file, so the cache always holds exactly one
                            // document on its single line.
                            FileWriter fw = new FileWriter(fFeatures);
                            fw.write(jFeatures.toString());
                            fw.flush();
                            fw.close();
                            result.put("reload", "true");
                            // The document is handed over in the result, and only onPostExecute
                            // assigns it to the field on the UI thread.
                            result.put("features", jFeatures);
                        }
                    } else {
                        // A non-ok reply or a failed fetch; "network_failure" is present only if
                        // an exception was caught above.
                        result.put("result", "ko");
                        // load cache features
                        if (!isCancelled() && fFeatures != null && fFeatures.exists()) {
                            String lineJSON = readCacheLine();
                            if (lineJSON != null && !lineJSON.equals("")) {
                                // This only rereads the cache into the local. Without "reload"
                                // the radio list is not rebuilt, and the buttons shown earlier
                                // stay disabled.
                                jFeatures = new JSONObject(lineJSON);
                            }
                        }
                    }
                } else {
                    // Offline, cancelled, or still without an account after reconnecting: "ko",
                    // with "network_failure" only if reconnect threw.
                    result.put("result", "ko");
                }

            } catch (Exception e) {
                // Any other error, such as a cache read failure or malformed JSON, gives a plain
                // "ko" that keeps any earlier "network_failure".
                e.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable result) {
            try {
                // A cancelled task changes no views, and the progress bar is not hidden here
                // either.
                if (!isCancelled()) {
                    if (result.get("result").equals("ko")) {
                        // display popup information
                        if (! loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    goHistory(FeaturesActivity.this);
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        } else {
                            // With cached features already on screen, the page stays usable, still
                            // read-only, and only the failure icon with a with-cache message is
                            // shown.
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

                                @Override
                                public void onClick(View view) {
                                    // launch popup
                                    AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // continue
                                                        }
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }
                    } else {
                        // Without "reload" the server data equals the cache, so the list already
                        // on screen is kept and only enabled below.
                        if (result.containsKey("reload")) {
                            jFeatures = (JSONObject) result.get("features");
                            // Rebuilding happens while updated is still false, or has its check
                            // suppressed, so restoring the saved selection sends nothing.
                            loadFeatures();
                        }
                        for (int i=0;i<radioGroup.getChildCount(); i++) {
                            // Selections become possible only after a successful fetch; until
                            // then, buttons rendered from the cache stay disabled.
                            radioGroup.getChildAt(i).setEnabled(true);
                        }
                        // A successful fetch hides any offline or failure icon shown earlier.
                        ivDisconnected.setVisibility(View.INVISIBLE);
                        // This is set after loadFeatures above, so the check made while
                        // rebuilding the list does not trigger an update call. From here on every
                        // selection change is sent to the server.
                        updated = true;
                    }
                    // Hidden for both outcomes of a task that was not cancelled.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                // An unexpected error while showing the result, for example a "features" value
                // that is not a JSONObject, shows the generic error popup and goes back; if that
                // popup fails, it goes back at once.
                e.printStackTrace();
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(FeaturesActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(FeaturesActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    goHistory(FeaturesActivity.this);
                }
            }
        }
    }

 }
