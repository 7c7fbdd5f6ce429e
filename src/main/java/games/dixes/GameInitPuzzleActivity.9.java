package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Puzzle setup screen. Background calls share the working flag, so only one server call runs at a
 * time.
 */
public class GameInitPuzzleActivity extends ParentMenuActivity {

    /**
     * Sends the puzzle visibility flag from params[0] under key "visible" to the server.
     */
    private class VisibleCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public VisibleCallTask(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * The progress bar is shown only when no other call is running. If one is, this task will
         * report "working" and leave the bar alone.
         */
        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The result map holds "result" as "ok", "ko" or "working". A caught exception message
         * goes under "network_failure", and the server reply under "json".
         */
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable result = new Hashtable();

            String visible = (String) params[0].get("visible");

            result.put("result", "ok");
            result.put("problem","false");

            try {

                result.put("result","ok");

                // working is set here and cleared only in onPostExecute, so a second task started
                // in between returns "working" without calling the server.
                if (!working) {

                    working = true;

                    Hashtable headerProperties = new Hashtable();

                    // Reconnects only when the connection flag is set but no account is held. A
                    // failure is recorded, but the account is still checked below.
                    try {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        result.put("network_failure",e.getMessage());
                        result.put("result", "ko");
                    }

                    // With no connection or no account, the result is "ko" with no
                    // "network_failure". onPostExecute treats that like a finished call, not a
                    // network error.
                    if (DataHolder.connected && DataHolder.account != null) {

                        headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                        Log.d("GameInitPuzzle", "modify visible : " + visible);
                        JSONObject json;
                        try {
                            json = getJSONObjectFromURI("/puzzle-set-visible?visible=" + visible, headerProperties);
                            // An expired token gets one reconnect and one retry with a fresh
                            // token. A second timeout is stored as the reply without another
                            // retry.
                            if (json.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                                json = getJSONObjectFromURI("/puzzle-set-visible?visible=" + visible, headerProperties);
                            }
                            result.put("json", json);
                        } catch (Exception e) {
                            result.put("network_failure",e.getMessage());
                            result.put("result", "ko");
                        }

                    } else {
                        result.put("result", "ko");
                    }
                } else {
                    result.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * The error branch is taken only when the result is "ko" and a "network_failure" message
         * exists. Every other case, including "ko" alone, counts as done.
         */
        protected void onPostExecute(Hashtable result) {
            try {
                if (!result.get("result").equals("ko") || !result.containsKey("network_failure")) {

                    if (result.get("result").equals("ok")) {

                    	visibleLoaded=true;
                    	// The shared progress bar is hidden only once all four load flags are
                    	// true, so whichever load finishes last hides it.
                    	if (loaded && visibleLoaded && gamesLoaded && optionsLoaded)
	                        pbGlobal.setVisibility(View.INVISIBLE);

                        working = false;

                    } else if (!result.get("result").equals("working")) {
                    	visibleLoaded=true;
                    	if (loaded && visibleLoaded && gamesLoaded && optionsLoaded)
	                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    }

                } else {
                    // The dialog text depends on the failure message. "network" and "google"
                    // select their own text, and anything else falls back to the not-connected
                    // text.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    // The icon's click listener reads network_msg when tapped, so the text shown
                    // is the latest one stored.
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Failing to show the error dialog is only logged, so the error path never throws.
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch(Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins a game by its key (params[0] keys "gameId" and "key"), then marks the puzzle not
     * visible.
     */
    private class JoinCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public JoinCallTask(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Same rule as the visibility task: the bar is shown only when no call is running.
         */
        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable result = new Hashtable();

            Hashtable p = params[0];
            String gameId = (String) p.get("gameId");
            String gameKey = (String) p.get("key");

            result.put("problem","false");

            try {

                result.put("result","ok");

                if (!working) {

                    Log.d("GameInitPuzzle", "working true 6");
                    working = true;

                    Hashtable headerProperties = new Hashtable();

                    try {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        result.put("network_failure",e.getMessage());
                        result.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {

                        headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                        JSONObject json = null;

                        try {

                            json = getJSONObjectFromURI("/join-game?key=" + gameKey+"&locale="+DataHolder.locale, headerProperties);
                            if (json.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                                json=getJSONObjectFromURI("/join-game?key=" + gameKey+"&locale="+DataHolder.locale, headerProperties);
                            }
                        } catch (Exception e) {
                            result.put("network_failure",e.getMessage());
                            result.put("result", "ko");
                        }

                        // Runs after the join attempt even when the join threw. It reuses the same
                        // header, which already holds any refreshed token.
                        try {

                            getJSONObjectFromURI("/puzzle-set-visible?visible=false", headerProperties);
                            if (json.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                                getJSONObjectFromURI("/puzzle-set-visible?visible=false", headerProperties);
                            }

                            // gameId and gameKey are stored only when both calls return without an
                            // exception.
                            result.put("json", json);
                            result.put("gameId", gameId);
                            result.put("gameKey", gameKey);
                            result.put("problem","false");

                        } catch (Exception e) {
                            result.put("network_failure",e.getMessage());
                            result.put("result", "ko");
                        }

                    } else {
                        result.put("result", "ko");
                    }
                } else {
                    result.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * The challenge prompt is hidden and puzzleStatus is cleared before the result is checked,
         * so this happens on success and on failure alike.
         */
        protected void onPostExecute(Hashtable result) {
            try {

                ivChallengeAccept.setImageResource(R.drawable.bouton_vert);
                DataHolder.puzzleStatus="";
                tvChallengeMsg.setVisibility(View.INVISIBLE);
                ivChallengeAccept.setVisibility(View.INVISIBLE);
                tvChallengeAccept.setVisibility(View.INVISIBLE);
                ivChallengeRefuse.setVisibility(View.INVISIBLE);
                tvChallengeRefuse.setVisibility(View.INVISIBLE);

                // Same split as the visibility task: only "ko" together with a "network_failure"
                // message counts as an error.
                if (!result.get("result").equals("ko") || !result.containsKey("network_failure")) {

                    if (result.get("result").equals("ok")) {

                        JSONObject json = (JSONObject) result.get("json");
                        if (result.get("problem").equals("false")) {

                            // json.getString throws when "result" or "code" is missing. The outer
                            // catch then shows the generic error dialog.
                            if (json.getString("result").equals("ok")) {

                                int id = rgShared.getCheckedRadioButtonId();
                                View radioButton = findViewById(id);
                                // The next screen opens only when the private option is checked.
                                // With any other choice, the join ends here.
                                if (radioButton.getId() == R.id.radio_private) {

                                    Intent intent = new Intent(GameInitPuzzleActivity.this, GameInit2Activity.class);
                                    // This passes the activity's gameId field, not the id stored
                                    // in the result map. The key comes from the server reply, not
                                    // from the request.
                                    intent.putExtra("gameId", gameId);
                                    intent.putExtra("nbPlayers", "2");
                                    intent.putExtra("gameKey", json.getString("key"));
                                    intent.putExtra("creator", "false");
                                    startActivity(intent);
                                }

                            } else {
                                // Only code "1" shows a dialog. Any other refusal code closes the
                                // prompt silently.
                                if (json.getString("code").equals("1")) {
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_challengeYouNotAnswer))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            }
                        }

                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;

                    }

                    // Reached for "ok", "working" and "ko" without a failure message, so working
                    // is cleared even when another task set it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;

                } else {

                    // Same message choice as the visibility task, but using the texts for the
                    // uncached case.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();

                }

            } catch(Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch(Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    private Context mContext;

    private RadioGroup rgShared;
    private AppCompatTextView tvChallengeMsg;
    private ImageView ivChallengeAccept;
    private TextView tvChallengeAccept;
    private ImageView ivChallengeRefuse;
    private TextView tvChallengeRefuse;
    private ImageView ivDisconnected;
    private ProgressBar pbGlobal;
    /**
     * Kept in a field because the disconnected icon's click listener reads it later.
     */
    private String network_msg;
    /**
     * Boxed flags. The progress bar hides only when all four are true.
     */
    private Boolean loaded,gamesLoaded,optionsLoaded,visibleLoaded;
    private String gameId;
    /**
     * Set in doInBackground on a worker thread and cleared in onPostExecute on the main thread.
     */
    private boolean working;
}
