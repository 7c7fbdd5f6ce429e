package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Hashtable;

import org.json.JSONObject;

public class GameInitPuzzleActivity extends ParentMenuActivity {
    // current context
    private Context mContext;
    private AppCompatTextView tvChallengeMsg;
    private TextView tvChallengeAccept,tvChallengeRefuse,tvChallengeDismiss;
    private ImageView ivChallengeAccept,ivChallengeRefuse,ivChallengeDismiss;
    private Boolean waitChallenge;
    private ProgressBar pbGlobal;
    /**
     * Shared by RefuseCallTask and DismissCallTask, so at most one of them sends its server calls
     * at a time; a task that finds it set returns "working" and sends nothing.
     */
    private boolean working;
    private String network_msg;

    /**
     *
     * UpdateOptionCallTask is an async class used for updating the puzzle music option.
     * @see AsyncTask
     */
    private class UpdateOptionCallTask extends AsyncTask<Hashtable,Void,Hashtable>
    {
        private Context mContext;
        /**
         * Only this constructor writes to the task's own mContext, which hides the activity field;
         * the Refuse and Dismiss constructors below write the activity's field instead.
         */
        public UpdateOptionCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable ret = new Hashtable();
            String sound = (String)params[0].get("sound");
            Hashtable h = new Hashtable();
            try {
                // The result stays "ok" whatever the server answers; only a thrown exception marks
                // it "ko".
                ret.put("result", "ok");
                try {
                    if (DataHolder.connected && DataHolder.account== null)
                        reconnect();
                } catch(Exception ex) {
                    // Hashtable rejects null values, so an exception with no message makes this
                    // put throw; the outer catch then turns the whole result into null.
                    ret.put("network_failure",ex.getMessage());
                    ret.put("result", "ko");
                }
                if (DataHolder.connected && DataHolder.account != null) {
                    h.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        JSONObject jg= getJSONObjectFromURI("/set-option?option=puzzle_music&value="+sound,h);
                        // A "token_timeout" answer gets exactly one retry after simpleReconnect,
                        // with the fresh token written back into the same header table.
                        if (jg.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity","disconnected");
                            simpleReconnect();
                            h.put("jwt-token", DataHolder.account.getIdToken());
                            jg= getJSONObjectFromURI("/set-option?option=puzzle_music&value="+sound,h);
                        }
                    } catch(Exception ex) {
                        ret.put("network_failure",ex.getMessage());
                        ret.put("result", "ko");
                    }
                } else {
                    // Not connected: "ko" with no network_failure, so onPostExecute shows no
                    // dialog and only hides the progress bar.
                    ret.put("result", "ko");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret= null;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // result is null only when doInBackground hit an unexpected exception, and that
                // case gets the generic action error below.
                if (result != null && result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    // The page error is the default; a failure message of exactly "network" or
                    // "google" replaces it with a more specific text.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // After a network failure, confirming the dialog leaves this
                                    // screen through the history navigation.
                                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result == null) {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                pbGlobal.setVisibility(View.INVISIBLE);
            } catch(Exception ex) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch(Exception exx) {
                    exx.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     *
     * RefuseCallTask is an async class used for refusing a challenge (status refused).
     * @see AsyncTask
     */
    private class RefuseCallTask extends AsyncTask<Hashtable,Void,Hashtable>
    {
        public RefuseCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable ret = new Hashtable();
            String key = (String)params[0].get("key");
            try {
                ret.put("result", "ok");
                // The flag is read in onPreExecute on the UI thread but set here on the worker
                // thread, so two tasks started back to back can both see it clear.
                if (!working) {
                    Log.d("GameInitPuzzle", "working true 9");
                    working = true;
                    Hashtable h = new Hashtable();
                    try {
                        if (DataHolder.connected && DataHolder.account== null)
                            reconnect();
                    } catch(Exception ex) {
                        ret.put("network_failure",ex.getMessage());
                        ret.put("result", "ko");
                    }
                    if (DataHolder.connected && DataHolder.account != null) {
                        h.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            JSONObject jg= getJSONObjectFromURI("/set-status-game?gameKey="+key+"&status=refused&locale="+DataHolder.locale, h);
                            if (jg.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity","disconnected");
                                simpleReconnect();
                                h.put("jwt-token", DataHolder.account.getIdToken());
                                jg= getJSONObjectFromURI("/set-status-game?gameKey="+key+"&status=refused&locale="+DataHolder.locale, h);
                            }
                            ret.put("jGame", jg);
                            // The server's own "result" string is passed on, so "ko" here means
                            // the server refused the change and jGame holds its reply.
                            ret.put("result",jg.getString("result"));
                        } catch(Exception ex) {
                            // A null exception message makes this put throw; the outer catch then
                            // leaves "ko" with no network_failure, and onPostExecute finds no
                            // jGame and shows the generic action error.
                            ret.put("network_failure",ex.getMessage());
                            ret.put("result", "ko");
                        }
                    } else {
                        // Without a connection this counts as success, and the challenge controls
                        // are hidden without any server call.
                        ret.put("result", "ok");
                    }
                } else {
                    ret.put("result","working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret.put("result", "ko");
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // The refuse button image is reset first, whatever the outcome.
                ivChallengeRefuse.setImageResource(R.drawable.bouton_rouge);
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result.get("result").equals("ko")) {
                    JSONObject jGame = (JSONObject)result.get("jGame");
                    // Only code 2 is handled: the challenge can no longer be refused, so the
                    // controls are hidden just as after a successful refusal. Any other code only
                    // hides the progress bar.
                    if (jGame.getInt("code")==2) {
                        // Uses the activity field that this task's constructor set, not
                        // GameInitPuzzleActivity.this.
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_challengeMissed))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                        tvChallengeMsg.setVisibility(View.INVISIBLE);
                        ivChallengeAccept.setVisibility(View.INVISIBLE);
                        tvChallengeAccept.setVisibility(View.INVISIBLE);
                        ivChallengeRefuse.setVisibility(View.INVISIBLE);
                        tvChallengeRefuse.setVisibility(View.INVISIBLE);
                    }
                } else if (result.get("result").equals("ok")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                    tvChallengeMsg.setVisibility(View.INVISIBLE);
                    ivChallengeAccept.setVisibility(View.INVISIBLE);
                    tvChallengeAccept.setVisibility(View.INVISIBLE);
                    ivChallengeRefuse.setVisibility(View.INVISIBLE);
                    tvChallengeRefuse.setVisibility(View.INVISIBLE);
                } else if (result.get("result").equals("working")) {

                }
                // This runs for every outcome, including "working", so the flag is cleared even
                // when another task set it and is still running.
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
            } catch(Exception ex) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch(Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     *
     * DismissCallTask is an async class used for dismissing a challenge and deleting its game.
     * @see AsyncTask
     */
    private class DismissCallTask extends AsyncTask<Hashtable,Void,Hashtable>
    {
        public DismissCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable ret = new Hashtable();
            String key = (String)params[0].get("key");
            try {
                ret.put("result", "ok");
                if (!working) {
                    Log.d("GameInitPuzzle", "working true 8");
                    working = true;
                    Hashtable h = new Hashtable();
                    try {
                        if (DataHolder.connected && DataHolder.account== null)
                            reconnect();
                    } catch(Exception ex) {
                        ret.put("network_failure",ex.getMessage());
                        ret.put("result", "ko");
                    }
                    if (DataHolder.connected && DataHolder.account != null) {
                        h.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // The dismiss call and the delete call run one after the other on the
                            // same header table, so a token refreshed by the first is reused by
                            // the second.
                            JSONObject jg= getJSONObjectFromURI("/puzzle-visible-dismiss?key="+key, h);
                            if (jg.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity","disconnected");
                                simpleReconnect();
                                h.put("jwt-token", DataHolder.account.getIdToken());
                                jg= getJSONObjectFromURI("/puzzle-visible-dismiss?key="+key, h);
                            }
                        } catch(Exception ex) {
                            ret.put("network_failure",ex.getMessage());
                            ret.put("result", "ko");
                        }
                        // The delete runs even when the dismiss call failed; any exception in
                        // either call marks the whole result "ko".
                        try {
                            JSONObject jg= getJSONObjectFromURI("/delete-game?key="+key+ "&locale="+DataHolder.locale, h);
                            if (jg.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity","disconnected");
                                simpleReconnect();
                                h.put("jwt-token", DataHolder.account.getIdToken());
                                jg= getJSONObjectFromURI("/delete-game?key="+key+ "&locale="+DataHolder.locale, h);
                            }
                            // The delete reply is kept but onPostExecute never reads it; success
                            // depends only on no exception being thrown.
                            ret.put("jGame", jg);
                        } catch(Exception ex) {
                            ret.put("network_failure",ex.getMessage());
                            ret.put("result", "ko");
                        }
                    } else {
                        // Unlike RefuseCallTask, no connection counts as failure here; with no
                        // network_failure set, onPostExecute shows nothing and only hides the
                        // progress bar.
                        ret.put("result", "ko");
                    }
                } else {
                    ret.put("result","working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret.put("result", "ko");
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // The dismiss button image is reset first, whatever the outcome.
                ivChallengeDismiss.setImageResource(R.drawable.bouton_rouge);
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result.get("result").equals("ok")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                    // The challenge is no longer waited for once its game has been dismissed and
                    // deleted.
                    waitChallenge= false;
                    tvChallengeMsg.setVisibility(View.INVISIBLE);
                    ivChallengeDismiss.setVisibility(View.INVISIBLE);
                    tvChallengeDismiss.setVisibility(View.INVISIBLE);
                } else if (result.get("result").equals("working")) {

                }
                // Clears the flag for every outcome, including "working", just as in
                // RefuseCallTask.
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
            } catch(Exception ex) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch(Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... progress) {
        }
    }

}
