/*
 * Shows the list of card families as a table of banner rows, each opening FamilyActivity for its
 * familyId. onCreate sets up the title, background, history entry and the disconnected icon.
 * onWindowFocusChanged then draws the table from a per-locale JSON cache file and, when connected,
 * starts NetworkCallTask, which fetches the list, rewrites the cache only when its text differs
 * and has the UI thread redraw. Each row's banner comes from a file in the private "banners"
 * directory or, when that is missing or unreadable, from BannerCallTask, which downloads it, saves
 * it and sets it as the row background. The loaded flag, set once a cached list is drawn, decides
 * whether a failed fetch shows a dialog leading back through history or only the network-failure
 * icon.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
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
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

import static games.dixes.DataHolder.account;
import static games.dixes.DataHolder.connected;
import static games.dixes.DataHolder.history;
import static games.dixes.DataHolder.locale;
import static games.dixes.DataHolder.res;

public class FamiliesActivity extends ParentMenuActivity {

    /**
     * Parsed families list, with a "families" array read by loadFamilies. Filled from the cache
     * file in onWindowFocusChanged, or from the task's "families" result in onPostExecute on the
     * UI thread.
     */
    private JSONObject jFamilies = null;
    private TableLayout tFamilies;
    private ProgressBar pbGlobal;
    /**
     * Cache file "families" in the per-locale private directory. It holds the list as one line of
     * JSON text, because every reader calls readLine once.
     */
    private File fFamilies = null;
    private File directory = null;
    private ImageView ivDisconnected = null;
    /**
     * The running NetworkCallTask, kept so that focus gain, onPause and onStop can cancel it
     * before another one starts.
     */
    private AsyncTask networkCall=null;
    /**
     * A field rather than a local because the icon's click listener reads it later, after a
     * failure path has chosen the wording.
     */
    private String network_msg = null;
    /**
     * Set to true once the cached list has been drawn, and never reset in this class. When true, a
     * failed fetch only shows the network-failure icon and the cached table stays on screen.
     */
    private Boolean loaded = false;

    /**
     * Creation de l'activite
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_families);
        tFamilies = (TableLayout)findViewById(R.id.tableLayout_families);
        // The directory name includes the locale, so each language keeps its own cached list; a
        // locale of fr, for example, gives a jsons-fr directory holding the families file.
        directory = new ContextWrapper(this).getDir("jsons-"+locale, Context.MODE_PRIVATE);
        fFamilies = new File(directory, "families");
        pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);
        ivDisconnected = (ImageView)findViewById(R.id.image_disconnected);
        // When offline at start, the icon stays visible, and tapping it opens a dialog that offers
        // to restart through LoginActivity or to dismiss.
        if (!connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new android.app.AlertDialog.Builder(FamiliesActivity.this)
                            .setTitle(res.getString(R.string.msg_popupTitle_info))
                            .setMessage(res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts LoginActivity without finishing this activity, so
                                    // this screen stays in the back stack.
                                    Intent i = new Intent(FamiliesActivity.this, LoginActivity.class);
                                    startActivity(i);
                                }
                            })
                            .setPositiveButton(res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                // OK has an empty handler, so it only closes the dialog.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }
        TextView title = (TextView)findViewById(R.id.textView_title);
        title.setTypeface(font_grunge);
        title.setTextColor(Color.parseColor("#99660000"));
        title.setShadowLayer(10,5,5, Color.GRAY);
        // The same page id is passed to getPage here and to getBackground below, so the title and
        // the background come from one page.
        getPage("7000007", title, null);

        ImageView bg = (ImageView)findViewById(R.id.image_background);
        getBackground("page","7000007", bg, "");
        getOptions(bg);
        // Pushes this activity to the front of the shared history only on a fresh start, and only
        // when it is not already at the front. A recreation with saved state, or a repeat visit,
        // therefore adds no second entry.
        if ((savedInstanceState == null) && ((history.size() == 0) || (history.get(0).get("activity") != this.getClass()))) {
            Hashtable<String, Class> hActivity = new Hashtable<String, Class>();
            hActivity.put("activity", this.getClass());
            history.add(0, hActivity);
        }
        // Connected but without an account: sign in again right away. An exception message of
        // "network" or "google" picks the matching with-cache wording; any other failure keeps the
        // generic not-connected text.
        if (connected && account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = res.getString(R.string.msg_error_googleKOWithCache);
                // Swaps the icon to the network-failure drawable and rebinds its click, so the
                // dialog shows the network_msg chosen above.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new android.app.AlertDialog.Builder(FamiliesActivity.this)
                                .setTitle(res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    // Pressing reload only closes the dialog; this handler runs no
                                    // other action.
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
     * Création du menu, chargement des familles depuis le cache puis le réseau
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain. Each time the window regains focus, for example on returning
        // from FamilyActivity, the table is redrawn from cache and a new fetch starts.
        if(hasFocus) {
            super.onMenuCreate(this);
            // Cancels the previous fetch so that only one NetworkCallTask updates the table. A
            // cancelled AsyncTask gets no onPostExecute, and the task also checks isCancelled
            // itself.
            if (networkCall != null) {
                networkCall.cancel(true);
            }
            try {
                String jFamiliesStr=null;
                if ((fFamilies != null) && (fFamilies.exists())) {
                    // Only the first line is read. This is enough because the cache is written
                    // from JSONObject.toString, which escapes newlines inside strings and adds no
                    // line breaks of its own.
                    BufferedReader stringReader = new BufferedReader(new FileReader(fFamilies));
                    jFamiliesStr = stringReader.readLine();
                    stringReader.close();
                    // An empty or unparsable cache leaves loaded false, so a later failed fetch
                    // still shows the dialog that leads back through history.
                    if ((jFamiliesStr!=null) && (!jFamiliesStr.equals(""))) {
                        try {
                            jFamilies = new JSONObject(jFamiliesStr);
                            loadFamilies();
                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (connected) {
                    // THREAD_POOL_EXECUTOR lets this fetch run alongside the BannerCallTasks that
                    // loadFamilies starts, instead of queuing behind them on the default serial
                    // executor.
                    networkCall = new NetworkCallTask(FamiliesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // jFamiliesStr stays null only when no cache file exists. An existing but
                    // empty or unparsable file skips this dialog and leaves the table empty.
                    if (jFamiliesStr == null) {
                        new android.support.v7.app.AlertDialog.Builder(FamiliesActivity.this)
                                .setTitle(res.getString(R.string.msg_popupTitle_info))
                                .setMessage(res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK leaves this screen through the shared history.
                                        goHistory(FamiliesActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // Offline, no task will run to hide the progress bar, so it is hidden here.
                    // When connected, NetworkCallTask.onPostExecute hides it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chargement des familles depuis le JSON
     */
    private void loadFamilies() {
        try {
            TableRow tFamily;
            View vSep;
            int width;
            int height;
            AppCompatTextView tNumber;
            // Clears the table before rebuilding. A redraw from cache followed by a redraw from
            // the network therefore leaves one copy of each row, not two.
            tFamilies.removeAllViewsInLayout();
            // Each family adds two rows: a banner row of width by width×0.45, holding a spacer and
            // the count label, then a gap row of width by width×0.1. A 1000 px wide table, for
            // example, gives a 1000×450 banner row followed by a 1000×100 gap.
            for (int i = 0; i< jFamilies.getJSONArray("families").length(); i++) {
                tFamily = new TableRow(FamiliesActivity.this);
                tFamily.setGravity(Gravity.CENTER);
                vSep = new View(FamiliesActivity.this);
                // All sizes come from the table's measured width, so this must run after layout;
                // before layout getWidth returns 0 and every row would get zero size. Calling it
                // from onWindowFocusChanged or onPostExecute happens after layout.
                width = tFamilies.getWidth();
                height = (int)(Math.round(tFamilies.getWidth()*0.45));
                tFamily.addView(vSep, new TableRow.LayoutParams(width, height));
                tNumber = new AppCompatTextView(FamiliesActivity.this);
                tNumber.setTypeface(font_grunge);
                tNumber.setTextColor(Color.parseColor("#ffffff"));
                // The label reads owned over total; numberOwned 3 and number 12, for example, show
                // "3 / 12". getString throws when a key is absent, which ends the loop and leads
                // to the unknown-error dialog.
                tNumber.setText(jFamilies.getJSONArray("families").getJSONObject(i).getString("numberOwned")+" / "+jFamilies.getJSONArray("families").getJSONObject(i).getString("number"));
                tNumber.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                // Declared final so the click listener can capture it, and each row opens
                // FamilyActivity with its own familyId extra.
                final String familyId = jFamilies.getJSONArray("families").getJSONObject(i).getString("familyId");
                tFamily.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(FamiliesActivity.this, FamilyActivity.class);
                        intent.putExtra("familyId", familyId);
                        startActivity(intent);
                    }
                });
                Hashtable<String, String> figure = new Hashtable<String, String>();
                figure.put("figureImage",jFamilies.getJSONArray("families").getJSONObject(i).getString("figureImage"));
                figure.put("figureId",jFamilies.getJSONArray("families").getJSONObject(i).getString("figureId"));
                // Banners are cached under the familyId name in the private "banners" directory,
                // the same directory BannerCallTask writes to.
                final File directory = new ContextWrapper(FamiliesActivity.this).getDir("banners", Context.MODE_PRIVATE);
                File fFamilyIdBanner = new File(directory, familyId);
                Boolean loadFromNetwork = false;
                // A file that exists but does not decode to a bitmap counts as missing, so a
                // partly written banner is downloaded again.
                if ((fFamilyIdBanner.exists()) && (BitmapFactory.decodeFile(fFamilyIdBanner.toString()) != null)) {
                    Resources res = getResources();
                    Bitmap src = BitmapFactory.decodeFile(fFamilyIdBanner.toString());
                    tFamily.setBackground(new BitmapDrawable(res,src));
                } else {
                    loadFromNetwork = true;
                }
                // When a banner is missing and the app is offline, the row keeps no background and
                // a dialog offering to go back is shown for that row.
                if (loadFromNetwork) {
                    if (connected) {
                        Hashtable<String, Object> hBanner = new Hashtable<String, Object>();
                        hBanner.put("image",jFamilies.getJSONArray("families").getJSONObject(i).getString("banner"));
                        hBanner.put("familyId",familyId);
                        hBanner.put("view",tFamily);
                        // The row view travels with the request so the task's onPostExecute can
                        // set the background of that exact row. The "banner" value is a media path
                        // that is appended to the server base.
                        new BannerCallTask(FamiliesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hBanner);
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(FamiliesActivity.this)
                                .setTitle(res.getString(R.string.msg_popupTitle_info))
                                .setMessage(res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(FamiliesActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
                // The label box is 18% by 7% of the table width, with a right margin of 26% and a
                // bottom margin of 12.2%. A 1000 px table, for example, gives a 180×70 px box with
                // 260 px and 122 px margins.
                TableRow.LayoutParams paramsTxt = new TableRow.LayoutParams((int) Math.round(tFamilies.getWidth() * 0.18), (int) Math.round(tFamilies.getWidth() * 0.07));
                paramsTxt.setMargins(0, 0, (int)Math.round(tFamilies.getWidth() * 0.26),  (int)Math.round(tFamilies.getWidth() * 0.122));
                tNumber.setLayoutParams(paramsTxt);
                tFamily.addView(tNumber);
                tFamilies.addView(tFamily);
                // The spacer row reuses the local variables after the banner row has been added,
                // so the click listener stays on the banner row only.
                tFamily = new TableRow(FamiliesActivity.this);
                vSep = new View(FamiliesActivity.this);
                width = tFamilies.getWidth();
                height = (int) Math.round(tFamilies.getWidth() * 0.1);
                tFamily.addView(vSep, new TableRow.LayoutParams(width, height));
                tFamilies.addView(tFamily);
            }
        } catch (Exception e) {
            // Any JSON or view error stops the loop. Rows already added stay on screen, the
            // remaining families are skipped, and the dialog offers to leave.
            e.printStackTrace();
            try {
                new android.app.AlertDialog.Builder(FamiliesActivity.this)
                        .setTitle(res.getString(R.string.msg_popupTitle_info))
                        .setMessage(res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(FamiliesActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ex) {
                // If even the dialog cannot be shown, the screen leaves through history directly.
                ex.printStackTrace();
                goHistory(FamiliesActivity.this);
            }
        }
    }

    @Override
    protected void onStop() {
        // Cancelling the fetch keeps a late result from redrawing a stopped activity, and
        // cancel(true) also interrupts the worker thread. Only the list fetch is cancelled here;
        // BannerCallTasks keep running.
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // Cancelled on pause as well, so the next focus gain starts a fresh fetch rather than
        // leaving two fetches racing.
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the reconnect attempt from onCreate on every resume, so returning to this screen
        // after the account was cleared tries to sign in again.
        if (connected && account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new android.app.AlertDialog.Builder(FamiliesActivity.this)
                                .setTitle(res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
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
     * AsyncTask de chargement des familles depuis le réseau
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Hashtable doInBackground(String... arg0) {
            // Result keys: "result" is ok or ko; "network_failure" holds the exception message;
            // "reload" and "families" are present only when the cache changed.
            Hashtable result = new Hashtable();
            Hashtable<String, String> headers = new Hashtable<String, String>();
            try {
                // Starts as ok, and each failure path below overwrites it with ko.
                result.put("result", "ok");
                // A local, so the list's field is only set on the UI thread, from "families".
                JSONObject jFamilies = null;
                try {
                    // Sign-in runs on the worker thread. Its exception message becomes
                    // network_failure, which onPostExecute uses to pick the network, google or
                    // generic wording.
                    if ((!isCancelled()) && (connected && account == null)) {
                        reconnect();
                    }
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }
                if ((!isCancelled()) && (connected) && (account != null)) {
                    // The account's ID token is sent in the jwt-token header of each list request.
                    headers.put("jwt-token", account.getIdToken());
                    try {
                        jFamilies = getJSONObjectFromURI("/list-families?locale="+locale, headers);
                        // optString returns an empty string instead of throwing when "result" is
                        // absent. A token_timeout answer triggers one reconnect and one retry with
                        // a fresh token; a second timeout is not retried and reaches the ko branch
                        // below.
                        if (jFamilies.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", account.getIdToken());
                            jFamilies = getJSONObjectFromURI("/list-families?locale="+locale, headers);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }
                    // getString throws when "result" is absent, and the outer catch turns that
                    // into ko.
                    if ((jFamilies != null) && (jFamilies.getString("result").equals("ok"))) {
                        result.put("result", "ok");
                        Boolean newData = false;
                        // Compares the fresh JSON text with the cached line. Only a difference, or
                        // a missing file, rewrites the cache and asks the UI thread to redraw, so
                        // an unchanged list does not rebuild the table.
                        if ((fFamilies == null) || (!fFamilies.exists())) {
                            newData = true;
                        } else {
                            BufferedReader stringReader = new BufferedReader(new FileReader(fFamilies));
                            String jFamilies2Str = stringReader.readLine();
                            stringReader.close();
                            if (!jFamilies.toString().equals(jFamilies2Str))
                                newData = true;
                        }
                        if (newData) {
                            FileWriter fw = new FileWriter(fFamilies);
                            fw.write(jFamilies.toString());
                            fw.flush();
                            fw.close();
                            result.put("reload", "true");
                            result.put("families", jFamilies);
                        } else {
                            // With unchanged data, only the cache file's modification time is
                            // updated.
                            fFamilies.setLastModified(new Date().getTime());
                        }
                    } else {
                        result.put("result", "ko");
                        // After a failed fetch the cached list is read back into the local
                        // jFamilies. The field and the table shown from the cache are left as they are.
                        if ((fFamilies != null) && (fFamilies.exists())) {
                            BufferedReader stringReader = new BufferedReader(new FileReader(fFamilies));
                            String jFamiliesStr = stringReader.readLine();
                            stringReader.close();
                            if ((jFamiliesStr != null) && (!jFamiliesStr.equals(""))) {
                                jFamilies = new JSONObject(jFamiliesStr);
                            }
                        }
                    }
                } else {
                    // Reached when the task was cancelled, the app is offline, or no account
                    // exists after the reconnect attempt.
                    result.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // File or JSON errors also end as ko, and any network_failure set earlier is kept.
                result.put("result", "ko");
            }
            return result;
        }

        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                if (!isCancelled()) {
                    // doInBackground always puts "result" before anything can throw, so this get
                    // never returns null.
                    if (result.get("result").equals("ko")) {
                        // Nothing has been drawn from cache, so a dialog is shown whose OK goes
                        // back through history; network_failure chooses between the network,
                        // google and generic messages.
                        if (!loaded) {
                            network_msg = res.getString(R.string.msg_error_pageKO);
                            if ((result.containsKey("network_failure")) && (result.get("network_failure").equals("network")))
                                network_msg = res.getString(R.string.msg_error_networkKO);
                            if ((result.containsKey("network_failure")) && (result.get("network_failure").equals("google")))
                                network_msg = res.getString(R.string.msg_error_googleKO);
                            new android.app.AlertDialog.Builder(FamiliesActivity.this)
                                    .setTitle(res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ParentActivity.goHistory(FamiliesActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            // A cached list is already on screen, so it is kept, and only the
                            // failure icon is shown, with the with-cache wordings in its dialog.
                            network_msg = res.getString(R.string.msg_error_pageNotConnected);
                            if ((result.containsKey("network_failure")) && (result.get("network_failure").equals("network")))
                                network_msg = res.getString(R.string.msg_error_networkKOWithCache);
                            if ((result.containsKey("network_failure")) && (result.get("network_failure").equals("google")))
                                network_msg = res.getString(R.string.msg_error_googleKOWithCache);
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new android.app.AlertDialog.Builder(FamiliesActivity.this)
                                            .setTitle(res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                        }
                    } else {
                        // Redraws only when the task found new data. The jFamilies field is
                        // assigned here, on the UI thread, just before loadFamilies reads it.
                        if (result.containsKey("reload")) {
                            jFamilies = (JSONObject) result.get("families");
                            loadFamilies();
                        }
                        // A successful fetch hides the failure icon, even when onCreate or
                        // onResume had shown it.
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    // The progress bar is hidden after either outcome, but only when the task was
                    // not cancelled.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new android.app.AlertDialog.Builder(FamiliesActivity.this)
                            .setTitle(res.getString(R.string.msg_popupTitle_info))
                            .setMessage(res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(FamiliesActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ParentActivity.goHistory(FamiliesActivity.this);
                }
            }
        }
    }

    /**
     * AsyncTask de retour d'appel pour bannière
     */
    private class BannerCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        /**
         * Used in doInBackground to open the banners directory.
         */
        private Context mContext;

        public BannerCallTask (Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Hashtable doInBackground(Hashtable... arg0) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            // Expects exactly one map with familyId, image and view keys. The view is passed
            // through to the result unchanged, so onPostExecute updates the right row.
            Hashtable<String, Object> hBanner = arg0[0];
            String familyId = (String)hBanner.get("familyId");
            String image = (String)hBanner.get("image");
            result.put("tFamily",(TableRow)hBanner.get("view"));
            Bitmap bBanner=null;
            String urlDocument = DataHolder.dixeIO+"/dixes-media/"+image;
            final File directory = new ContextWrapper(mContext).getDir("banners", Context.MODE_PRIVATE);
            File fFamilyIdBanner = new File(directory, familyId);
            try {
                // URL.getContent returns a stream for image responses. The finally block closes it
                // even when decoding throws.
                InputStream in = (InputStream) new URL(urlDocument).getContent();
                try {
                    bBanner = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // A response that does not decode as an image gives null. It is treated like a
                // network failure, so nothing is written to the banner cache.
                if (bBanner == null)
                    throw new IOException();
                // Saved as PNG under the familyId name, which loadFamilies checks on the next
                // draw. PNG is lossless, so the quality value of 100 has no effect.
                FileOutputStream stream = new FileOutputStream(fFamilyIdBanner);
                bBanner.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
                result.put("img", bBanner);
            } catch (IOException e) {
                e.printStackTrace();
                result.put("network_failure","true");
            }
            return result;
        }

        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // Each failed banner shows its own dialog whose OK goes back through history. On
                // success, the downloaded bitmap becomes the passed row's background.
                if (result.containsKey("network_failure")) {
                    new android.support.v7.app.AlertDialog.Builder(FamiliesActivity.this)
                            .setTitle(res.getString(R.string.msg_popupTitle_info))
                            .setMessage(res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(FamiliesActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    ((TableRow)result.get("tFamily")).setBackground(new BitmapDrawable(getResources(),(Bitmap)result.get("img")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to the unknown-error dialog, and if that cannot be shown either,
                // leaves through history directly.
                try {
                    new android.app.AlertDialog.Builder(FamiliesActivity.this)
                            .setTitle(res.getString(R.string.msg_popupTitle_info))
                            .setMessage(res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(FamiliesActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ParentActivity.goHistory(FamiliesActivity.this);
                }
            }
        }
    }
}
