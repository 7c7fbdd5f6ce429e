/*
 * Shows the current month's puzzle-versus ranking as a table of players. A local cache lets a
 * saved copy appear before the server answers. onCreate sets up the views, dialogs and history
 * entry. Each time the window gains focus, the cached JSON file is parsed and drawn, then
 * NetworkCallTask fetches a fresh ranking off the UI thread, rewrites the cache when the text
 * differs and redraws through loadGamePuzzleVersusRank. The fields jGamePuzzleVersusRank, loaded
 * and networkCall are shared across these steps, onStop cancels a pending fetch, and each row's
 * avatar comes from files dated today or from AvatarCallTask, which stores what it downloads.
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
import android.view.ViewGroup;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen listing players ranked by points for the puzzle-versus mode; cached data is drawn first
 * and replaced when the server returns a different ranking.
 */
public class GamePuzzleVersusRankActivity extends ParentMenuActivity {
    // Network call
    private String network_msg = null;
    /**
     * Last ranking drawn or about to be drawn; set from the cache in onWindowFocusChanged or from
     * the task's "rank" entry in onPostExecute, both on the UI thread, and read only by
     * loadGamePuzzleVersusRank.
     */
    private JSONObject jGamePuzzleVersusRank = null;
    // Cache
    private File fGamePuzzleVersusRank = null;
    /**
     * App-private "jsons" directory that holds the ranking cache file.
     */
    private File directory = null;
    // Design
    private TextView tvLastRank = null;
    private TextView tvWeek = null;
    private ImageView ivInfo = null;
    private ImageView ivLastRank = null;
    /**
     * Help dialog built once in onCreate with a custom layout and shown each time ivInfo is
     * tapped.
     */
    private AlertDialog adDescription = null;
    private ImageView ivDisconnected = null;
    private ProgressBar pbGlobal = null;
    /**
     * Handle to the running NetworkCallTask, kept so that a newer focus change or onStop can
     * cancel it before it redraws the table.
     */
    private AsyncTask networkCall = null;
    /**
     * Table that loadGamePuzzleVersusRank clears and refills; its width also sizes every cell,
     * avatar and badge.
     */
    private TableLayout tPlayers = null;
    /**
     * Shows the user's own displayed position once their account is found in the ranking.
     */
    private TextView tRank = null;
    private TextView tRankTxt = null;
    // process variables
    private Boolean loaded = false;

    /**
     * Sets the screen up once: cache location, offline icon, title and buttons, month label, help
     * dialog, page styling, the history entry and a reconnect attempt. Data is loaded later, in
     * onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puzzle_versus_rank);

        // The cache is a file named "gamepuzzleversusrank" in the private "jsons" directory;
        // onWindowFocusChanged and NetworkCallTask both read it, and only the task writes it.
        directory = new ContextWrapper(this).getDir("jsons", Context.MODE_PRIVATE);
        fGamePuzzleVersusRank = new File(directory, "gamepuzzleversusrank");
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // When offline, the icon is shown at once; its dialog offers a restart through
        // LoginActivity, or an OK that only closes it.
        if(!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuzzleVersusRankActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Activity Login relance la reconnexion
                                    Intent intent = new Intent(GamePuzzleVersusRankActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rien a faire
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }
        // The global progress bar stays visible until onWindowFocusChanged (offline) or the task's
        // onPostExecute hides it.
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        // Title
        TextView titleText = (TextView) findViewById(R.id.textView_title);
        titleText.setTypeface(font_grunge);
        titleText.setTextColor(Color.parseColor("#99660000"));
        titleText.setShadowLayer(10, 5, 5, Color.GRAY);
        //bouton pour aller au page du classement précédent
        tvLastRank =  (TextView) findViewById(R.id.button_lastTxt);
        tvLastRank.setTypeface(font_grunge);
        tvLastRank.setTextColor(Color.parseColor("#ffffff"));
        tvLastRank.setText(DataHolder.res.getString(R.string.msg_info_previous));
        //bouton pour aller au page du classement précédent
        ivLastRank = (ImageView) findViewById(R.id.button_last);
        // Opens GamePuzzleVersusLastRankActivity, which has the previous period's ranking.
        ivLastRank.setOnClickListener(new View.OnClickListener() {
            // lors du clique sur ivLastRank
            @Override
            public void onClick(View view) {
                // lancement de la page GamePuzzleVersusLastRankActivity.class
                Intent intent = new Intent(GamePuzzleVersusRankActivity.this, GamePuzzleVersusLastRankActivity.class);
                startActivity(intent);
            }
        });
        //affichage de mois dans lequel les joueurs sont classé
        tvWeek = (TextView) findViewById(R.id.textView_week);
        // initialisation du calendrier
        Calendar cal = new GregorianCalendar();
        Date date = new Date();
        cal.setTime(date);
        // extraire le mois du date actuel
        int mois = cal.get(Calendar.MONTH) + 1;
        // Calendar.MONTH counts from 0, so the + 1 gives a month from 1 to 12: a date in March
        // reads 2 and is displayed as 3.
        tvWeek.setText(DataHolder.res.getString(R.string.msg_info_month) + " " + String.valueOf(mois));
        // initialisation du alertdialog d'aide
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The neutral button needs no action; tapping it just closes the dialog.
        builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        adDescription = builder.create();
        // définition du style de dialog
        View adView = LayoutInflater.from(this).inflate(R.layout.dialog_help, null);
        ImageView iv = (ImageView) adView.findViewById(R.id.dialog_imageview);
        TextView tDialog = (TextView) adView.findViewById(R.id.dialog_txt);
        tDialog.setTypeface(font_quicksand);
        tDialog.setGravity(Gravity.START);
        tDialog.setTextColor(Color.parseColor("#000000"));
        // The custom view replaces the dialog's default content; its text view tDialog is styled
        // here and filled elsewhere.
        adDescription.setView(adView);
        // définir ivInfo
        ivInfo = (ImageView) findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            // lors du clique sur ivInfo
            @Override
            public void onClick(View v) {
                // montrer le alertdialog
                adDescription.show();
            }
        });
        // The same page id is passed to getPage and getBackground; getPage also receives the title
        // view and the help dialog's text view.
        getPage("7000027",titleText, tDialog);
        tPlayers = (TableLayout) findViewById(R.id.tableLayout_players);

        tRank = (TextView) findViewById(R.id.textView_rank);
        tRankTxt = (TextView) findViewById(R.id.textView_rankText);
        tRankTxt.setTypeface(font_grunge);
        tRankTxt.setTextColor(Color.parseColor("#000000"));
        ImageView ivBack = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000027",ivBack,"");
        getOptions(ivBack);

        // History is pushed only on a fresh start, not on recreation from saved state, and not
        // when this class is already at index 0, so re-entering the screen adds no duplicate
        // entry.
        if(savedInstanceState == null) { // Add this activity to the history stack
            if((DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != getClass())) {
                Hashtable<String, Object> data = new Hashtable<>();
                data.put("activity", getClass());
                DataHolder.history.add(0, data);
            }
        }
        // Connected but with no loaded account means the session has to be rebuilt; reconnect
        // throws on failure, and its message picks the text shown.
        if (DataHolder.connected) {
            if (DataHolder.account == null) {
                try {
                    // reconnexion
                    reconnect();
                } catch (Exception e) {
                    // The default text covers any failure; the exact messages "network" and
                    // "google" switch to variants that mention the cache.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage()) == true) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }
                    if ("google".equals(e.getMessage()) == true) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    // The offline icon is replaced by the failure drawable and becomes tappable,
                    // showing network_msg as it stands when tapped.
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new AlertDialog.Builder(GamePuzzleVersusRankActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        // The reload button only closes the dialog, because the
                                        // cached table stays on screen.
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Rien à faire car il y a le cache pour cela
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs each time the window gains focus, including on return from another screen, so data is
     * reloaded each time: first from the cache file, then from the server when connected.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus == true){
            // Builds the shared menu before any data work, so a failure below does not prevent it.
            super.onMenuCreate(this);
            try {
                // recuperation du jGamePuzzleVersusRank
                String resultCache = null;
                // Only the first line is read, since the task writes the JSON as a single line; a
                // missing file leaves resultCache null.
                if (fGamePuzzleVersusRank != null && fGamePuzzleVersusRank.exists() == true) {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fGamePuzzleVersusRank));
                    resultCache = bufferedReader.readLine();
                    bufferedReader.close();
                    if (resultCache != null && resultCache.equals("") == false) {
                        try {
                            // Load with the cache
                            jGamePuzzleVersusRank = new JSONObject(resultCache);
                            // Draws the cached ranking at once so the user sees data while the
                            // network task runs.
                            loadGamePuzzleVersusRank();
                            // loaded tells NetworkCallTask that data is already on screen, so a
                            // later fetch failure shows the offline icon instead of a blocking
                            // dialog.
                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse error resets resultCache, so the offline branch below treats
                            // the cache as absent.
                            resultCache = null;
                        }
                    }
                }

                // Si connecté
                if (DataHolder.connected == true) {
                    // phase d'attente dans un autre thread
                    if (networkCall != null) networkCall.cancel(true);
                    // Any earlier task is cancelled first so only the latest fetch can redraw. The
                    // thread pool executor lets this task run alongside the AvatarCallTask
                    // instances instead of queuing behind them.
                    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline with no usable cache there is nothing to show, so the dialog's OK
                    // leaves through goHistory.
                    if (resultCache == null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GamePuzzleVersusRankActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // When offline no task will hide the progress bar, so it is hidden here; when
                    // connected, onPostExecute does it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }catch(Exception e) { // pas normal
                // Any other failure, such as an unreadable cache file, is only logged and leaves
                // the screen as it is.
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancelling with interruption stops a pending fetch from redrawing a stopped screen. A
     * cancelled AsyncTask skips onPostExecute, and the next focus gain starts a new fetch.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // cancel the network task when stop is called
        if(networkCall != null) {
            networkCall.cancel(true);
        }
    }

    /**
     * Repeats the reconnect attempt from onCreate on each resume; when an earlier attempt has set
     * the account, the check skips it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (DataHolder.connected) {
            if (DataHolder.account == null) {
                try {
                    // reconnexion
                    reconnect();
                } catch (Exception e) {
                    // Same message choice as in onCreate: "network" and "google" failures get the
                    // cache-aware texts, and anything else gets the generic one.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage()) == true) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }
                    if ("google".equals(e.getMessage()) == true) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new AlertDialog.Builder(GamePuzzleVersusRankActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Rien à faire car il y a le cache pour cela
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Fetches the ranking on a pool thread and hands the UI thread a Hashtable. "result" is "ok"
     * or "ko", "network_failure" carries an exception message, and "reload" together with "rank"
     * appears only when the fetched ranking differs from the cache file. The task reads and writes
     * the activity's cache file and reads its loaded flag; nothing reaches the screen except
     * through onPostExecute.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext = null;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Takes no parameters and never throws: every failure ends as "ko" in the returned map.
         */
        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable result = new Hashtable();
            // Request parameters; only "jwt-token" is sent.
            Hashtable data = new Hashtable();

            try {
                // Starts as "ok" so later steps only need to lower it; each failure path below
                // sets "ko".
                result.put("result", "ok");

                // A local, so the table's field is only set on the UI thread, from "rank".
                JSONObject jGamePuzzleVersusRank = null;

                // Reconnexion si le compte n'est pas chargé
                try {
                    // Reconnects first when connected without a loaded account. A failure records
                    // the exception message, which onPostExecute compares with "network" and
                    // "google".
                    if (isCancelled() == false && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }

                // Checking isCancelled before the request lets a task cancelled by onStop or by a
                // newer focus change skip the network call.
                if (isCancelled() == false && DataHolder.connected && DataHolder.account != null) {

                    // The token is read from the account object at call time, so a renewed token
                    // is picked up after simpleReconnect.
                    data.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        jGamePuzzleVersusRank = getJSONObjectFromURI("/get-puzzle-versus-game-rank", data);
                        // A "token_timeout" answer triggers one simpleReconnect and a single retry
                        // with the new token. A second timeout is not retried; its result is not
                        // "ok", so it falls into the "ko" branch below.
                        if (jGamePuzzleVersusRank.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            data.put("jwt-token", DataHolder.account.getIdToken());
                            jGamePuzzleVersusRank = getJSONObjectFromURI("/get-puzzle-versus-game-rank", data);
                        }
                    } catch (Exception e) {
                        // The exception message is kept as it is so onPostExecute can match
                        // "network" or "google".
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }

                    Boolean reload = false;
                    // getString throws when the reply has no "result" key; the outer catch then
                    // turns the whole task into "ko".
                    if (jGamePuzzleVersusRank != null && jGamePuzzleVersusRank.getString("result").equals("ok")) {
                        result.put("result", "ok");
                        if (fGamePuzzleVersusRank != null && fGamePuzzleVersusRank.exists() == true) {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fGamePuzzleVersusRank));
                            String resultCache = bufferedReader.readLine();
                            bufferedReader.close();
                            // The cache holds the JSON on one line, so comparing toString() with
                            // readLine() detects any change in the text. Identical text leaves
                            // reload false, and the table already drawn from the cache stays.
                            if (jGamePuzzleVersusRank.toString().equals(resultCache) == false) {
                                reload = true;
                            }
                        } else {
                            // With no cache file there is nothing on screen to match, so the
                            // ranking is always saved and drawn.
                            reload = true;
                        }
                        if (reload == true) {
                            // FileWriter truncates the file before writing, so the cache holds
                            // just the latest ranking text.
                            FileWriter writer = new FileWriter(fGamePuzzleVersusRank);
                            writer.write(jGamePuzzleVersusRank.toString());
                            writer.flush();
                            writer.close();
                            // onPostExecute redraws only when "reload" is present, so an unchanged
                            // ranking causes no rebuild.
                            result.put("reload", "true");
                            result.put("rank", jGamePuzzleVersusRank);
                        }
                    } else {
                        // Any reply other than "ok", including a failed or repeated token timeout,
                        // marks the task as failed.
                        result.put("result", "ko");
                        if (fGamePuzzleVersusRank != null && fGamePuzzleVersusRank.exists() == true) {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fGamePuzzleVersusRank));
                            String resultCache = bufferedReader.readLine();
                            bufferedReader.close();
                            if (resultCache != null && resultCache.equals("") == false) {
                                // Load with the cache
                                jGamePuzzleVersusRank = new JSONObject(resultCache);
                            }
                        }
                    }
                } else {
                    // Reached when cancelled, offline, or when the reconnect left no account.
                    result.put("result", "ko");
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Covers file and JSON errors, such as a reply without a "result" key.
                result.put("result", "ko");
            }
            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread and handles three outcomes: a failure with nothing on screen, a
         * failure with cached data already shown, and success.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // A cancelled task leaves the screen untouched, including the progress bar.
                if(isCancelled() == false) {
                    if (result.get("result").equals("ko")) {
                        // loaded is true only after the cache was parsed and drawn in
                        // onWindowFocusChanged. Without it the page has nothing to show, so the
                        // dialog's OK leaves through goHistory.
                        if (loaded == false) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            // containsKey is checked first because "network_failure" is set only
                            // when an exception was caught.
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network") == true) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google") == true) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }

                            AlertDialog alertDialog = new AlertDialog.Builder(GamePuzzleVersusRankActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(GamePuzzleVersusRankActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();

                        } else {
                            // With cached data on screen, the failure is reported through the
                            // offline icon instead, whose dialog only closes because the cached
                            // table stays.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network") == true) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google") == true) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(GamePuzzleVersusRankActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Rien à faire car il y a le cache pour cela
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                        }
                    } else {
                        // No "reload" key means the server copy matched the cache already drawn,
                        // so the table is not rebuilt.
                        if (result.containsKey("reload")) {
                            // The field is set here, on the UI thread, just before the rebuild
                            // reads it.
                            jGamePuzzleVersusRank = (JSONObject) result.get("rank");
                            loadGamePuzzleVersusRank();
                        }
                        // Success hides an offline icon that an earlier failure may have shown.
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    // Hidden on both success and failure, once a non-cancelled task has finished.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }catch(Exception e){
                // Any error while handling the result shows the unknown-error dialog; if building
                // that dialog also fails, the activity goes back through goHistory directly.
                e.printStackTrace();
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(GamePuzzleVersusRankActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleVersusRankActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }catch (Exception e2){
                    e2.printStackTrace();
                    goHistory(GamePuzzleVersusRankActivity.this);

                }
            }
        }
    }

    //Asynctask pour recuperer l'avatar de utilisateur
    private class AvatarCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        /**
         * Context used to open the app-private avatar directories from the pool thread.
         */
        private Context mContext = null;

        public AvatarCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Expects params[0] to hold "userId", "view" and "iLayout". The two views are passed
         * through untouched so onPostExecute can update them on the UI thread. The task fetches
         * the account's avatar descriptor, records it under "avatarsURLs", then gets the bitmap by
         * download or from a cached file and returns it as "imgAcc" along with its "avatarType".
         */
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            Hashtable data = params[0];
            try {
                String account = (String) data.get("userId");
                // The views are copied into the result first, so they are present even when a
                // later step throws.
                result.put("view", data.get("view"));
                result.put("iLayout", data.get("iLayout"));
                JSONObject jAccount = null;
                try {
                    Log.d("WelcomeActivity", "getJSON : " + DataHolder.dixeIO);
                    // A failed request only sets "network_failure". jAccount stays null, the next
                    // use of it throws into the outer catch, and the map is returned with just the
                    // views.
                    jAccount = getJSONObjectFromURI("/get-avatar?account=" + account);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.put("network_failure", "true");
                }

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                // Files are named by account id inside their directory; fileInDirectory returns
                // null for an id that would leave it.
                File fAcc = fileInDirectory(directory, account);
                if (fAcc.exists() == true && fAcc.toString().equals(jAccount.getString("avatar"))) {
                    // Refreshing the modification time keeps the descriptor file dated today,
                    // which loadGamePuzzleVersusRank requires before it trusts it.
                    fAcc.setLastModified(new Date().getTime());
                } else {
                    // Writing the descriptor anew also dates the file today.
                    FileWriter writer = new FileWriter(fAcc);
                    writer.write(jAccount.getString("avatar"));
                    writer.flush();
                    writer.close();
                }

                // The descriptor is semicolon separated, and its first part picks the branch
                // below. For "google" the second part is the image URL; for other types, parts 1
                // to 3 are the directory name, the file name and the media source. Too few parts
                // throws and ends the task without an image.
                String parts[] = jAccount.getString("avatar").split(";");
                Log.d("FollowsActivity", "avatar : " + jAccount.getString("avatar"));
                String fileType = parts[0];
                result.put("avatarType", fileType);

                if (fileType.equals("google") == true) {
                    String url = parts[1];
                    directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                    // Google avatars are downloaded every time and saved as PNG under "avatars" by
                    // account id, where the next table build finds them if they are dated today.
                    fAcc = fileInDirectory(directory, account);

                    Bitmap myBitmap = null;
                    InputStream is = (InputStream) new URL(url).getContent();
                    myBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    result.put("imgAcc", myBitmap);
                    FileOutputStream out = new FileOutputStream(fAcc);
                    // PNG is lossless, so the quality value 100 has no effect.
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } else {
                    String accountPath = parts[1];
                    String accountName = parts[2];
                    String accountSrc = parts[3];
                    // The descriptor names a private directory and file, which
                    // loadGamePuzzleVersusRank looks up the same way.
                    directory = cw.getDir(accountPath, Context.MODE_PRIVATE);
                    fAcc = fileInDirectory(directory, accountName);
                    SimpleDateFormat simpleDate = new SimpleDateFormat("ddMMyyyy");
                    Date first = new Date();
                    // An existing file that decodes is reused with no date check; only a missing
                    // or unreadable file leads to a download.
                    if (fAcc.exists() == true && BitmapFactory.decodeFile(fAcc.toString()) != null) {
                        result.put("imgAcc", BitmapFactory.decodeFile(fAcc.toString()));
                    } else {
                        // The media source is appended to the server base in DataHolder.dixeIO
                        // under "/dixes-media/".
                        String url = DataHolder.dixeIO + "/dixes-media/" + accountSrc;

                        Bitmap myBitmap = null;
                        InputStream is = (InputStream) new URL(url).getContent();
                        myBitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        result.put("imgAcc", myBitmap);
                        // Saving the download lets the next table build show the image without
                        // starting a task.
                        FileOutputStream out = new FileOutputStream(fAcc);
                        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    }
                }

            } catch (Exception e) {
                // A failure leaves the entries set so far; onPostExecute handles a missing image
                // or type through its own catch.
                e.printStackTrace();

            }
            return result;
        }

        /**
         * Runs on the UI thread, which is required before touching the views passed in through the
         * map.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                ImageView iv = (ImageView) result.get("view");
                iv.setImageBitmap((Bitmap) result.get("imgAcc"));
                // A missing "avatarType" makes equals throw here, and the catch below absorbs it,
                // so a failed fetch adds no badge.
                if (result.get("avatarType").equals("google") == true) {
                    RelativeLayout iLayout = (RelativeLayout) result.get("iLayout");
                    //Creation de badge
                    ImageView iBadge = new ImageView(GamePuzzleVersusRankActivity.this);
                    // The badge is a square 5% of the table width, with a right margin of 3%: a
                    // 1000 px table gives a 50 px badge 30 px from the right edge.
                    RelativeLayout.LayoutParams badgeParameter = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.05), (int) Math.round(tPlayers.getWidth() * 0.05));
                    badgeParameter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    badgeParameter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


                    badgeParameter.setMargins(0, 0, (int) Math.round(tPlayers.getWidth() * 0.03), 0);

                    iBadge.setLayoutParams(badgeParameter);
                    iBadge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iBadge.setImageResource(R.drawable.google);
                    // The badge is layered over the avatar inside the cell's RelativeLayout.
                    iLayout.addView(iBadge);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves name inside directory and returns the file only when its canonical path stays under
     * the directory's canonical path plus a separator; otherwise, or on an IOException, it returns
     * null, so callers must handle null. Adding the separator stops a sibling directory whose name
     * starts with the same text from passing the prefix test.
     */
    private static File fileInDirectory(File directory, String name) {
        try {
            File file = new File(directory, name);
            String base = directory.getCanonicalPath() + File.separator;
            // Example: with directory /d/avatars, "bob" resolves to /d/avatars/bob and passes,
            // while "../jsons/x" resolves to /d/jsons/x and fails.
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the ranking table from jGamePuzzleVersusRank: a header row, then a name row, a
     * value row (position, avatar, points) and a spacer row for each account in descending key
     * order, and finally a dashed bar. Must run on the UI thread because it creates and adds
     * views. It also sets tRank to the user's own position and may start one AvatarCallTask per
     * row. A missing "accounts", "points" or "rank" field or a non-numeric value shows the
     * unknown-error dialog.
     */
    private void loadGamePuzzleVersusRank() {
        try {
            tRank.setTypeface(font_grunge);
            tRank.setTextColor(Color.parseColor("#000000"));
            // Clearing first lets the method run again, after the cache load and after a changed
            // fetch, without stacking a second table.
            tPlayers.removeAllViewsInLayout();
            TableRow tr = new TableRow(this);
            AppCompatTextView pName;
            AppCompatTextView pRank;
            // Header cells are each a third of the table width: a 1000 px table gives 330 px.
            // getWidth returns 0 before the table is laid out, which would make these widths 0.
            TableRow.LayoutParams nCName = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.33), ViewGroup.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams nRank = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.33), ViewGroup.LayoutParams.WRAP_CONTENT);
            // nRank spans all three columns, so each player's name row runs across the full width
            // above that player's value row.
            nRank.span = 3;
            AppCompatTextView pPoint;
            pName = new AppCompatTextView(this);
            pName.setLayoutParams(nCName);
            pName.setTypeface(null, Typeface.BOLD);
            pName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            pName.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            pName.setText(DataHolder.res.getString(R.string.msg_list_player));
            pName.setMaxLines(1);
            pName.setTypeface(font_quicksand_bold);
            pName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // Auto-size lets header text shrink from 20 dp down to 1 dp, in 1 dp steps, to fit on
            // one line.
            pName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            //creer des pName pour le titre d'evaluation
            pRank = new AppCompatTextView(this);
            pRank.setLayoutParams(nCName);
            pRank.setTypeface(null, Typeface.BOLD);
            pRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            pRank.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            pRank.setText(DataHolder.res.getString(R.string.msg_list_rank));
            pRank.setMaxLines(1);
            pRank.setTypeface(font_quicksand_bold);
            pRank.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            pRank.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

            pPoint = new AppCompatTextView(this);
            pPoint.setLayoutParams(nCName);
            pPoint.setTypeface(null, Typeface.BOLD);
            pPoint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            pPoint.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            pPoint.setText(DataHolder.res.getString(R.string.msg_list_points));
            pPoint.setMaxLines(1);
            pPoint.setTypeface(font_quicksand_bold);
            pPoint.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            pPoint.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            tr.setGravity(Gravity.CENTER_VERTICAL);
            // Column order in every value row below follows this header: position, then player
            // avatar, then points.
            tr.addView(pRank);
            tr.addView(pName);
            tr.addView(pPoint);

            tPlayers.addView(tr);

            //creation de vue
            TableRow.LayoutParams lparametres = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.2), (int) Math.round(tPlayers.getWidth() * 0.2));

            // Avatars are squares 20% of the table width, 200 px on a 1000 px table, pinned to the
            // bottom centre of their cell layout.
            RelativeLayout.LayoutParams imParametres = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.2), (int) Math.round(tPlayers.getWidth() * 0.2));
            imParametres.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imParametres.addRule(RelativeLayout.CENTER_HORIZONTAL);
            //on crée une table avec comme clé points * 10000 + rang
            Hashtable ranking = new Hashtable();
            // The key is also multiplied by the array length before the index is added. With 3
            // accounts, 35 points at rank 2 at index 0 gives 350002 * 3 + 0 = 1050006, and the
            // same score at index 2 gives 1050008, so keys stay distinct and still ordered by
            // points and rank.
            for (int i = 0; i < jGamePuzzleVersusRank.getJSONArray("accounts").length(); i++) {
                // Each account is keyed by points * 10000 + rank so that one numeric sort orders
                // by points and then by rank. For example, 35 points at rank 2 gives 350002 and 34
                // points at rank 1 gives 340001. The ordering holds only while rank stays below
                // 10000. Accounts with the same points and rank are told apart by their index.
                ranking.put((long) (Integer.parseInt(jGamePuzzleVersusRank.getJSONArray("accounts").getJSONObject(i).getString("points")) * 10000 + Integer.parseInt(jGamePuzzleVersusRank.getJSONArray("accounts").getJSONObject(i).getString("rank"))) * jGamePuzzleVersusRank.getJSONArray("accounts").length() + i, jGamePuzzleVersusRank.getJSONArray("accounts").getJSONObject(i));
            }
            //dans le sens inverse (grande point arrive en premier)
            List<Long> l = Collections.list(ranking.keys());
            // The top tenth, rounded up: 25 accounts give ceil(2.5) = 3, so displayed positions 1
            // to 3 are highlighted; an empty list gives 0 and highlights nothing.
            int percent10 = (int) java.lang.Math.ceil(l.size() * 0.1f);
            // Descending order puts the highest points first. Among equal points the larger server
            // rank number comes first, and among equal points and rank the later index.
            Collections.sort(l, Collections.reverseOrder());
            // cpt is the running display position; it goes up by one per account and is reset to
            // the server rank after a gap.
            int cpt = 0;
            for (Long key : l) {
                // indexRank is the server's rank for this account, and accountKey is its account
                // id, compared with DataHolder.email to find the user's own row.
                int indexRank = Integer.valueOf(((JSONObject) ranking.get(key)).getString("rank"));
                String accountKey = ((JSONObject) ranking.get(key)).getString("account");
                cpt++;
                // Past the tenth position, when the running position is more than one away from
                // the server rank and the row is not the user's own, a dashed bar and a spacer
                // mark a gap. Example: the 12th row holding rank 25 is not within 24 to 26, so a
                // gap is drawn. Within the first ten rows the count is kept as it is.
                if (cpt != indexRank && cpt != indexRank - 1 && cpt != indexRank + 1 && cpt>10 && !accountKey.equals(DataHolder.email)) {
                    TableRow fill = new TableRow(this);
                    ImageView barre = new ImageView(this);
                    TableRow.LayoutParams bar = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
                    bar.span = 3;
                    barre.setImageAlpha(100);
                    barre.setLayoutParams(bar);
                    barre.setImageResource(R.drawable.barre_tiret_orange);
                    fill.addView(barre);

                    ImageView fill_space = new ImageView(this);
                    fill_space.setImageAlpha(100);
                    fill_space.setLayoutParams(bar);
                    fill_space.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

                    TableRow tFillPlayer = new TableRow(this);
                    tFillPlayer.setLayoutParams(new TableRow.LayoutParams(tPlayers.getWidth() * 9 / 10, TableRow.LayoutParams.MATCH_PARENT));
                    tFillPlayer.addView(fill_space);
                    tPlayers.addView(fill);
                    tPlayers.addView(tFillPlayer);
                    // Later rows count on from the server rank, so a following row at rank 26
                    // matches and draws no new gap.
                    cpt = indexRank;
                }
                TableRow tNamePlayer = new TableRow(this);
                tNamePlayer.setGravity(Gravity.CENTER);
                TableRow tValuePlayer = new TableRow(this);
                // The highlight test uses cpt after any gap reset, so a row reset to a server rank
                // beyond the top tenth is not highlighted.
                if (cpt <= percent10) {
                    tNamePlayer.setBackgroundColor(Color.parseColor("#99349934"));
                    tValuePlayer.setBackgroundColor(Color.parseColor("#99349934"));
                }

                pName = new AppCompatTextView(this);
                // The name row uses the three-column span, so the name is centred over the whole
                // value row.
                pName.setLayoutParams(nRank);
                pName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                pName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                pName.setGravity(Gravity.CENTER_HORIZONTAL);
                pName.setText(((JSONObject) ranking.get(key)).getString("name"));

                ImageView iAvatar = new ImageView(this);
                iAvatar.setLayoutParams(imParametres);
                AppCompatTextView pScore = new AppCompatTextView(this);

                pScore.setLayoutParams(lparametres);
                pScore.setGravity(Gravity.CENTER);
                pScore.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                pScore.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                // The shown position is the running count cpt, which equals the server rank only
                // where a gap reset made them equal.
                pScore.setText(String.valueOf(cpt));

                AppCompatTextView pPointComp = new AppCompatTextView(this);

                pPointComp.setLayoutParams(lparametres);
                pPointComp.setGravity(Gravity.CENTER);
                pPointComp.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                pPointComp.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                pPointComp.setText(((JSONObject) ranking.get(key)).getString("points"));
                RelativeLayout aLayout = new RelativeLayout(this);
                aLayout.setLayoutParams(lparametres);
                aLayout.addView(iAvatar);
                tValuePlayer.addView(pScore);
                tNamePlayer.addView(pName);
                tValuePlayer.addView(aLayout);
                tValuePlayer.addView(pPointComp);
                // The user's own row is found by comparing the account id with DataHolder.email
                // and opens ProfileActivity instead of a player page.
                if (accountKey.equals(DataHolder.email) == true) {
                    // If the user is not in the list, tRank keeps its previous text.
                    tRank.setText(String.valueOf(cpt));
                    tValuePlayer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GamePuzzleVersusRankActivity.this, ProfileActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    tValuePlayer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GamePuzzleVersusRankActivity.this, GamerActivity.class);
                            // Passes the row's account id as "accountId" to the player page.
                            intent.putExtra("accountId", accountKey);
                            startActivity(intent);
                        }
                    });
                }
                ImageView fill_space = new ImageView(this);

                TableRow.LayoutParams bar = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
                bar.span = 3;
                fill_space.setImageAlpha(100);
                fill_space.setLayoutParams(bar);
                fill_space.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));


                TableRow tFillPlayer = new TableRow(this);
                // Spacer rows are nine tenths of the table width and hold a translucent frame
                // image that separates one player from the next.
                tFillPlayer.setLayoutParams(new TableRow.LayoutParams(tPlayers.getWidth() * 9 / 10, TableRow.LayoutParams.MATCH_PARENT));
                tFillPlayer.addView(fill_space);
                // Rows are added as name, values, spacer, so each player takes three table rows.
                tPlayers.addView(tNamePlayer);
                tPlayers.addView(tValuePlayer);
                tPlayers.addView(tFillPlayer);

                //Avatar de l'utilisateur est affiché
                ContextWrapper cw = new ContextWrapper(this);
                File directory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                // Two files are looked up per account, both named by account id: the avatar
                // descriptor in "avatarsURLs" and a PNG in "avatars". An id that would leave its
                // directory gives null, and the checks below then fail.
                File fUrl = fileInDirectory(directory, ((JSONObject) ranking.get(key)).getString("account"));
                directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                File fimg = fileInDirectory(directory, ((JSONObject) ranking.get(key)).getString("account"));
                // ddMMyyyy keeps only the day, so a lastModified time from any hour today formats
                // the same as now.
                SimpleDateFormat simpleDate = new SimpleDateFormat("ddMMyyyy");
                Date first = new Date();
                Boolean achieved = false;
                //Si dans le phone il existe déjà le image de avatar de cet utilisateur
                if (fimg != null && fimg.exists() && BitmapFactory.decodeFile(fimg.toString()) != null && simpleDate.format(fimg.lastModified()).equals(simpleDate.format(first))) {
                    iAvatar.setImageBitmap(BitmapFactory.decodeFile(fimg.toString()));
                    ImageView iBadge = new ImageView(this);
                    RelativeLayout.LayoutParams badgeParameter = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.05), (int) Math.round(tPlayers.getWidth() * 0.05));
                    badgeParameter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    badgeParameter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    badgeParameter.setMargins(0, 0, (int) Math.round(tPlayers.getWidth() * 0.03), 0);
                    iBadge.setLayoutParams(badgeParameter);
                    iBadge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iBadge.setImageResource(R.drawable.google);
                    aLayout.addView(iBadge);
                    achieved = true;
                } else {
                    //Si dans le phone il existe pas encore le image de avatar de cet utilisateur
                    if (fUrl != null && fUrl.exists()) {
                        SimpleDateFormat dateTo = new SimpleDateFormat("ddMMyyyy");
                        // The descriptor file's date decides whether it is trusted. AvatarCallTask
                        // touches or rewrites it on each fetch, so a file from an earlier day
                        // sends the row to a new fetch.
                        String modifiedFormat = dateTo.format(fUrl.lastModified());
                        String todayFormat = dateTo.format(first);
                        //Si le file correspond est fait aujourd'hui
                        if (modifiedFormat.equals(todayFormat)) {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fUrl));
                            String resultCache = bufferedReader.readLine();
                            bufferedReader.close();
                            // The descriptor is semicolon separated: the first part is the type,
                            // and for other types parts 1 and 2 name the private directory and the
                            // image file.
                            String parts[] = resultCache.split(";");
                            String fileType = parts[0];
                            //Si la provenance de avatar de utilisateur est de google
                            if (fileType.equals("google") == true) {
                                // For a Google avatar, the image in "avatars" needs the same
                                // decode and today's-date test as the fast path.
                                if (fimg != null && fimg.exists()) {
                                    if (BitmapFactory.decodeFile(fimg.toString()) != null && simpleDate.format(fimg.lastModified()).equals(simpleDate.format(first))) {
                                        iAvatar.setImageBitmap(BitmapFactory.decodeFile(fimg.toString()));
                                        ImageView iBadge = new ImageView(this);
                                        RelativeLayout.LayoutParams badgeParameter = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.05), (int) Math.round(tPlayers.getWidth() * 0.05));
                                        badgeParameter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                        badgeParameter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        badgeParameter.setMargins(0, 0, (int) Math.round(tPlayers.getWidth() * 0.03), 0);
                                        iBadge.setLayoutParams(badgeParameter);
                                        iBadge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        iBadge.setImageResource(R.drawable.google);
                                        aLayout.addView(iBadge);
                                        achieved = true;
                                    }
                                }
                            } else {
                                //Si la provenance de avatar de cet utilisateur n'est pas de google
                                String accountPath = parts[1];
                                String accountName = parts[2];
                                // Other avatar types are read from the directory named in the
                                // descriptor. The image is used whenever it decodes, with no date
                                // check and no badge.
                                directory = cw.getDir(accountPath, Context.MODE_PRIVATE);
                                fimg = fileInDirectory(directory, accountName);
                                if (fimg != null && fimg.exists()) {
                                    if (BitmapFactory.decodeFile(fimg.toString()) != null) {
                                        iAvatar.setImageBitmap(BitmapFactory.decodeFile(fimg.toString()));
                                        achieved = true;
                                    }
                                }
                            }
                        }
                    }
                }
                //Sinon, l'avatar est récupéré en arrière-plan
                if (achieved == false) {
                    // Each row still without an image starts one AvatarCallTask, but only while
                    // connected; offline, the avatar stays empty.
                    if (DataHolder.connected == true) {
                        // The task gets the image view and its layout so it can set the bitmap and
                        // add a badge when the fetch finishes.
                        Hashtable bckgData = new Hashtable();
                        bckgData.put("userId", ((JSONObject) ranking.get(key)).getString("account"));
                        bckgData.put("iLayout", aLayout);
                        bckgData.put("view", iAvatar);
                        AvatarCallTask avatarCall = new AvatarCallTask(this);
                        // The pool executor lets the avatar fetches run in parallel rather than
                        // one after another.
                        avatarCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bckgData);
                    }
                }
            }
            // A closing dashed bar that spans the three columns ends the table.
            TableRow tFill = new TableRow(this);
            ImageView fill = new ImageView(this);
            TableRow.LayoutParams bar = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
            bar.span = 3;
            fill.setImageAlpha(100);
            fill.setLayoutParams(bar);
            fill.setImageResource(R.drawable.barre_tiret_orange);
            tFill.addView(fill);

            ImageView fill_space = new ImageView(this);
            fill_space.setImageAlpha(100);
            fill_space.setLayoutParams(bar);
            fill_space.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

            // Only the dashed bar is added as the last row.
            tPlayers.addView(tFill);

        } catch (Exception e) {
            // Any error while building the table shows the unknown-error dialog, whose OK leaves
            // through goHistory; if the dialog itself fails, goHistory is called directly.
            e.printStackTrace();
            try {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GamePuzzleVersusRankActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception e2) {
                e2.printStackTrace();
                goHistory(GamePuzzleVersusRankActivity.this);
            }
        }
    }

}
