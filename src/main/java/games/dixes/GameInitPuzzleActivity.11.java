package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class GameInitPuzzleActivity extends ParentMenuActivity {
    private Context mContext;

    private ImageView ivDisconnected;

    private RadioGroup rgMode;

    private ImageView bPlay;
    private ImageView bPlayGrey;

    private ProgressBar pbGlobal;


    private Boolean loaded;
    private Boolean optionsLoaded;
    private Boolean visibleLoaded;
    private Boolean gamesLoaded;

    private JSONObject jPuzzleInfo;
    private JSONObject jPuzzleEffects;
    private JSONObject jPuzzleGames;

    private File fPuzzleInfo;
    private File fPuzzleEffects;
    private File fProfile;

    /**
     * Shared by both tasks. The disconnected icon's listener reads it when clicked, so the dialog
     * shows whichever task set it last.
     */
    private String network_msg;

    /**
     * Fetches puzzle info and effects, caches each as one line of JSON in its file, then fetches
     * the profile if none is cached. Expects at least one argument, since params[0] is read before
     * any try block.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        protected Hashtable doInBackground(String... params) {

            Hashtable ht = new Hashtable();
            ht.put("gameId", params[0]);

            try {
                // Cleared first so that a failed request can never leave an object from an earlier
                // run looking like a fresh answer.
                jPuzzleInfo = null;
                jPuzzleEffects = null;

                Hashtable h_headers;

                h_headers = new Hashtable();

                ht.put("result", "ok");

                try {
                    if (!isCancelled()) {
                        // reconnect if needed before the requests
                        if (DataHolder.connected && DataHolder.account == null)
                            reconnect();
                    }
                } catch (Exception e) {
                    // The exception message is stored as-is. onPostExecute picks its dialog text
                    // only when the message is exactly "network" or "google".
                    ht.put("network_failure", e.getMessage());
                    ht.put("result", "ko");
                }

                // Every request below needs the account's id token, so a cancelled task or one
                // with no account ends here with "ko".
                if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                    ht.put("result", "ko");
                    return ht;
                }

                // getting Puzzle information
                h_headers.put("jwt-token", DataHolder.account.getIdToken());
                try {
                    jPuzzleInfo    = getJSONObjectFromURI("/game-puzzle-discover-infos?locale=" + DataHolder.locale, h_headers);
                    // A "token_timeout" answer gets one reconnect and one retry with the new
                    // token. The second answer is kept whatever it says.
                    if (jPuzzleInfo.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity", "disconnected");
                        simpleReconnect();
                        h_headers.put("jwt-token", DataHolder.account.getIdToken());
                        jPuzzleInfo    = getJSONObjectFromURI("/game-puzzle-discover-infos?locale=" + DataHolder.locale, h_headers);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ht.put("network_failure", e.getMessage());
                }

                // getting puzzle effects
                try {
                    // This request is sent without the jwt-token header.
                    jPuzzleEffects    = getJSONObjectFromURI("/get-puzzle-effects?locale=" + DataHolder.locale);
                } catch (Exception e) {
                    e.printStackTrace();
                    ht.put("network_failure", e.getMessage());
                }

                // Both answers must be present and "ok" before either file is touched. getString
                // throws if "result" is missing, which the outer catch turns into "ko".
                if (jPuzzleInfo != null
                        && jPuzzleInfo.getString("result").equals("ok")
                        && jPuzzleEffects != null
                        && jPuzzleEffects.getString("result").equals("ok")) {

                    ht.put("result", "ok");

                    // save puzzle info if necessary
                    Boolean saveGame;
                    // The cache holds a single line, since JSONObject.toString() escapes newlines.
                    // Reading the first line therefore reads the whole cached object.
                    if (fPuzzleInfo != null && fPuzzleInfo.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleInfo));
                        String j = br.readLine();
                        // Compares serialized text, so any difference in the string, even key
                        // order, counts as a change and rewrites the file.
                        if (!jPuzzleInfo.toString().equals(j))
                            saveGame = true;
                        else
                            saveGame = false;
                    } else {
                        saveGame = true;
                    }
                    if (saveGame) {
                        FileWriter fw = new FileWriter(fPuzzleInfo);
                        fw.write(jPuzzleInfo.toString());
                        fw.flush();
                        fw.close();

                        // Set only when a file was rewritten. onPostExecute then reloads the
                        // screen from the new data.
                        ht.put("reload","true");
                    } else {
                        // refresh the cache timestamp
                        fPuzzleInfo.setLastModified(new Date().getTime());
                    }

                    // save puzzle effects if necessary
                    if (fPuzzleEffects != null && fPuzzleEffects.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleEffects));
                        String j = br.readLine();
                        if (!jPuzzleEffects.toString().equals(j))
                            saveGame = true;
                        else
                            saveGame = false;
                    } else {
                        saveGame = true;
                    }
                    if (saveGame) {
                        FileWriter fw = new FileWriter(fPuzzleEffects);
                        fw.write(jPuzzleEffects.toString());
                        fw.flush();
                        fw.close();

                        ht.put("reload","true");
                    } else {
                        // refresh the cache timestamp
                        fPuzzleEffects.setLastModified(new Date().getTime());
                    }

                } else {
                    // A "ko" answer is dropped so the cached copy below can take its place. Any
                    // other non-"ok" answer stays unless a cache file exists.
                    if (jPuzzleInfo != null && jPuzzleInfo.getString("result").equals("ko"))
                        jPuzzleInfo = null;
                    if (jPuzzleEffects != null && jPuzzleEffects.getString("result").equals("ko"))
                        jPuzzleEffects = null;

                    // Stays "ko" even when the cache is read, so the screen still shows the
                    // disconnected state.
                    ht.put("result", "ko");

                    // fall back on the cached files
                    if (fPuzzleInfo != null && fPuzzleInfo.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleInfo));
                        String line = br.readLine();
                        // An empty or missing first line leaves the object null rather than
                        // parsing it.
                        if (line != null && !line.equals(""))
                            jPuzzleInfo = new JSONObject(line);
                    }
                    if (fPuzzleEffects != null && fPuzzleEffects.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleEffects));
                        String line = br.readLine();
                        if (line != null && !line.equals(""))
                            jPuzzleEffects = new JSONObject(line);
                    }
                }

                // App-private directory shared with the other cache files, as passed to this
                // activity.
                File directory = new ContextWrapper(GameInitPuzzleActivity.this).getDir("jsons", Context.MODE_PRIVATE);
                fProfile = new File(directory, "profile");

                // the profile is only fetched when it is not cached yet
                if (!fProfile.exists()) {
                JSONObject jProfile = null;


                try {
                    // Reuses the headers, including a token refreshed by the puzzle-info retry
                    // above.
                    jProfile    = getJSONObjectFromURI("/account-id?account="+ DataHolder.email + "&locale=" + DataHolder.locale, h_headers);
                    if (jProfile.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity", "disconnected");
                        simpleReconnect();
                        h_headers.put("jwt-token", DataHolder.account.getIdToken());
                        jProfile    = getJSONObjectFromURI("/account-id?account="+ DataHolder.email + "&locale=" + DataHolder.locale, h_headers);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ht.put("network_failure", e.getMessage());
                }

                // This overrides the puzzle result. When the profile is fetched, its success or
                // failure decides the final "result", whatever the puzzle requests returned.
                if (jProfile != null && jProfile.getString("result").equals("ok")) {
                    ht.put("result", "ok");
                    // save if necessary
                    Boolean saveProfile;
                    if (fProfile != null && fProfile.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fProfile));
                        String j = br.readLine();
                        if (!jProfile.toString().equals(j)) {
                            saveProfile = true;
                            Log.d("ProfileActivity", "jProfile loaded : " + jProfile.toString());
                            Log.d("ProfileActivity", "jProfile in file : " + j);
                        } else
                            saveProfile = false;
                    } else {
                        saveProfile = true;
                    }
                    if (saveProfile) {
                        FileWriter fw = new FileWriter(fProfile);
                        fw.write(jProfile.toString());
                        fw.flush();
                        fw.close();

                        ht.put("reload","true");
                    }
                } else
                    ht.put("result", "ko");
                }

            } catch (Exception e) {
                e.printStackTrace();
                ht.put("result", "ko");
            }

            return ht;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread. Without loaded content, a failure leaves the screen through the
         * dialog. With content, it only shows the disconnected icon.
         */
        protected void onPostExecute(Hashtable ht) {
            try {
                if (!isCancelled()) {
                    if (ht.get("result").equals("ko")) {
                        // loaded is a Boolean and is unboxed here. If it is still null, the catch
                        // below shows the unknown-error dialog.
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (ht.containsKey("network_failure") && ht.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            // Checked after "network", so "google" wins if both ever matched.
                            if (ht.containsKey("network_failure") && ht.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {

                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (ht.containsKey("network_failure") && ht.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if (ht.containsKey("network_failure") && ht.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }

                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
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
                        // The cache changed, so the screen is rebuilt from the new files before
                        // the play buttons are set.
                        if (ht.containsKey("reload")) {
                            loadGameInitPuzzle();
                        }
                        Log.d("GameInitPuzzleActivity","updated = true");

                        ivDisconnected.setVisibility(View.INVISIBLE);
                        // The play buttons are only switched in challenge mode. Play is enabled
                        // only once content is loaded.
                        if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
                            if (loaded) {
                                bPlay.setVisibility(View.VISIBLE);
                                bPlayGrey.setVisibility(View.INVISIBLE);
                            } else {
                                bPlay.setVisibility(View.INVISIBLE);
                                bPlayGrey.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // The progress bar hides only when all four load flags are true. Each task
                    // re-checks this because either may finish last.
                    if (loaded && visibleLoaded && optionsLoaded && gamesLoaded)
                        pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // If showing the error dialog itself fails, the activity leaves right away.
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                }
            }
        }

        protected void onPreExecute() {

        }
    }

    /**
     * Fetches the puzzle players list. Unlike the other data it is not cached, so a failure keeps
     * whatever list is on screen.
     */
    private class GamesCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public GamesCallTask(Context context) {
            mContext = context;
        }

        protected Hashtable doInBackground(String... params) {

            Hashtable ht = new Hashtable();

            try {
                // Cleared so that a cancelled or failed request leaves it null and the task
                // reports "ko".
                jPuzzleGames = null;

                ht.put("result", "ok");

                // updating puzzle games list
                try {
                    if (!isCancelled()) {
                        jPuzzleGames = getJSONObjectFromURI("/list-puzzle-players?account=" + DataHolder.email  + "&locale=" + DataHolder.locale);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ht.put("network_failure", e.getMessage());
                }

                // getString throws when "result" is absent. The outer catch then reports "ko".
                if (jPuzzleGames != null && jPuzzleGames.getString("result").equals("ok")) {
                    ht.put("result", "ok");
                } else {
                    jPuzzleGames = null;
                    ht.put("result", "ko");
                }


            } catch (Exception e) {
                e.printStackTrace();
                ht.put("result", "ko");
            }

            return ht;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable ht) {
            try {
                if (!isCancelled()) {
                    if (ht.get("result").equals("ko")) {
                        // No dialog that leaves the screen here. A missing games list only adds
                        // the disconnected icon.
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                        if (ht.containsKey("network_failure") && ht.get("network_failure").equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                        }
                        if (ht.containsKey("network_failure") && ht.get("network_failure").equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                        }

                        ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                        ivDisconnected.setVisibility(View.VISIBLE);
                        ivDisconnected.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                new AlertDialog.Builder(GameInitPuzzleActivity.this)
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
                    } else {
                        // Only a fresh "ok" list is loaded into the screen.
                        loadGames();
                    }

                    // Set on failure too, so a failed list never keeps the progress bar visible.
                    gamesLoaded = true;

                    if (loaded && visibleLoaded && optionsLoaded && gamesLoaded)
                        pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                }
            }
        }

        protected void onPreExecute() {

        }
    }
}
