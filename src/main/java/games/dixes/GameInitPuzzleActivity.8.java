package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONObject;

public class GameInitPuzzleActivity extends ParentMenuActivity {

    private String gameId;

    private Context mContext;

    private ProgressBar pbGlobal;

    private boolean working;

    private AppCompatTextView tvChallengeMsg;
    private TextView          tvChallengeDismiss;

    /**
     * True while a sent challenge awaits an answer. It is set by ChallengeCallTask and cleared by
     * DeleteCallTask.
     */
    private Boolean           waitChallenge;

    private ImageView         ivChallengeDismiss;

    private String network_msg;

    /**
     * Removes a game by key on the server, then resets the pending-challenge banner. onPostExecute
     * reports the outcome in a dialog.
     */
    private class DeleteCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        public DeleteCallTask(Context c) {
            // This task has no mContext field of its own, so this assigns the activity's shared
            // mContext, which the other tasks' own fields shadow.
            mContext = c;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
            // Shown unconditionally. This task does not consult the working flag before or during
            // its request.
            pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hd) {

            Hashtable ht = new Hashtable();

            Hashtable  hd1  = (Hashtable) hd[0];
            String key  = (String) hd1.get("key");

            try {
                ht.put("result", "ok");
                JSONObject jGame;
                Hashtable data = new Hashtable();
                try {
                    if ( ( DataHolder.connected ) && ( DataHolder.account == null ) ) {
                        reconnect();
                    }
                }
                catch (Exception e) {
                    ht.put("network_failure", e.getMessage());
                    ht.put("result", "ko");
                } if ( (DataHolder.connected) && (DataHolder.account != null) ) {
                    Log.d("GameInitPuzzle", "delete-game called");
                    data.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        jGame = getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, data);
                        // A "token_timeout" reply gets exactly one retry with a freshly fetched
                        // token. Whatever the second call returns is stored unchecked.
                        if ( jGame.optString("result").equals("token_timeout") ) {
                            simpleReconnect();
                            data.put("jwt-token", DataHolder.account.getIdToken());
                            jGame = getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, data);
                        }
                        ht.put("jGame", jGame);
                    }
                    catch (Exception e) {
                        ht.put("network_failure", e.getMessage());
                        ht.put("result", "ko");
                    }
                } else {
                    ht.put("result", "ok");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ht.put("result", "ko");
            }
            return ht;
        }

        @Override
        protected void onPostExecute(Hashtable ht) {
            try {
                // An error dialog appears only for "ko" together with a network_failure message. A
                // "ko" without one reaches neither branch and just hides the progress bar. The
                // message defaults to the page error and is replaced when the exception text is
                // exactly "network" or "google".
                if ((ht.get("result").equals("ko")) && (ht.containsKey("network_failure"))) {
                    network_msg  = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if ((ht.containsKey("network_failure")) && (ht.get("network_failure").equals("network"))) {
                        network_msg  = DataHolder.res.getString(R.string.msg_error_networkKO);
                    } else {
                        if ((ht.containsKey("network_failure")) && (ht.get("network_failure").equals("google"))) {
                            network_msg  = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                    }
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (ht.get("result").equals("ok")) {
                    // Clears the pending-challenge banner and its dismiss controls before telling
                    // the user the challenge was withdrawn.
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working  = false;
                    waitChallenge  = false;
                    tvChallengeMsg.setVisibility(View.INVISIBLE);
                    ivChallengeDismiss.setVisibility(View.INVISIBLE);
                    tvChallengeDismiss.setVisibility(View.INVISIBLE);
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_challengeDenied))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (ht.get("result").equals("working")) {
                }
                // Every path that does not throw ends here, so the progress bar is hidden and
                // working is cleared whichever branch ran.
                pbGlobal.setVisibility(View.INVISIBLE);
                working  = false;
            }
            catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a game, challenges the given account with it, then either hides this player's puzzle
     * or deletes the game, depending on the reply code.
     */
    private class ChallengeCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ChallengeCallTask(Context c) {
            mContext = c;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
            // The bar is shown only when no challenge request is running. A running request keeps
            // it visible already.
            if ( ! working ) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hd) {

            Hashtable ht = new Hashtable();

            Hashtable  hd1  = (Hashtable) hd[0];
            String account  = (String) hd1.get("account");
            String name     = (String) hd1.get("name");

            ht.put("problem", "false");
            ht.put("name", name);
            ht.put("account", account);

            try {
                ht.put("result", "ok");
                // The working flag is checked and set on the background thread, so it only keeps
                // this request from overlapping with another challenge request. A call made while
                // one is running gets result "working" and skips every network step.
                if ( ! working ) {
                    Log.d("GameInitPuzzle", "working true 7");
                    working  = true;

                    JSONObject jGame = null;
                    Hashtable data = new Hashtable();

                    try {
                        if ( ( DataHolder.connected ) && ( DataHolder.account == null ) ){
                            reconnect();
                        }
                    }
                    catch (Exception e) {
                        ht.put("network_failure", e.getMessage());
                        ht.put("result", "ko");
                    } if ( (DataHolder.connected) && (DataHolder.account != null) ) {
                        data.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            jGame = getJSONObjectFromURI("/create-game?id=" + gameId + "&type=4&nbPlayers=0&nbDixes=0&locale=" + DataHolder.locale, data);
                            if ( jGame.optString("result").equals("token_timeout") ) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                data.put("jwt-token", DataHolder.account.getIdToken());
                                jGame = getJSONObjectFromURI("/create-game?id=" + gameId + "&type=4&nbPlayers=0&nbDixes=0&locale=" + DataHolder.locale, data);
                            }
                        }
                        catch (Exception e) {
                            ht.put("network_failure", e.getMessage());
                            ht.put("result", "ko");
                        } if ( jGame != null ) {
                            ht.put("json", jGame);
                            // getString throws when the reply has no "key". The outer catch then
                            // yields "ko" without network_failure, which shows no dialog.
                            String key = jGame.getString("key");
                            JSONObject jRet = null;
                            try {
                                jRet = getJSONObjectFromURI("/puzzle-challenge?player=" + account + "&gameKey=" + key, data);
                                if ( jRet.optString("result").equals("token_timeout") ) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    data.put("jwt-token", DataHolder.account.getIdToken());
                                    jRet = getJSONObjectFromURI("/puzzle-challenge?player=" + account + "&gameKey=" + key, data);
                                }
                            }
                            catch (Exception e) {
                                ht.put("network_failure", e.getMessage());
                                ht.put("result", "ko");
                            } if ( jRet != null ) {
                                ht.put("jChallenge", jRet);
                                // Code 0 means the challenge was placed, so this player's puzzle
                                // is marked not visible. Code 1 deletes the game just created,
                                // because nobody else can join it. Any other code leaves the game
                                // in place and shows nothing.
                                if ( jRet.getInt("code") == 0 ) {
                                    try {
                                        JSONObject jVisible = getJSONObjectFromURI("/puzzle-set-visible?visible=false", data);
                                        if ( jVisible.optString("result").equals("token_timeout") ) {
                                            Log.d("MainActivity", "disconnected");
                                            simpleReconnect();
                                            data.put("jwt-token", DataHolder.account.getIdToken());
                                            // The retried response is not read. Only an exception
                                            // from it counts as a failure.
                                            getJSONObjectFromURI("/puzzle-set-visible?visible=false", data);
                                        }
                                    }
                                    catch (Exception e) {
                                        ht.put("network_failure", e.getMessage());
                                        ht.put("result", "ko");
                                    }
                                } else if ( jRet.getInt("code") == 1 ) {
                                    // Challenger no more available
                                    try {
                                        JSONObject jGame2 = getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, data);
                                        if ( jGame2.optString("result").equals("token_timeout") ) {
                                            Log.d("MainActivity", "disconnected");
                                            simpleReconnect();
                                            data.put("jwt-token", DataHolder.account.getIdToken());
                                            getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, data);
                                        }
                                    }
                                    catch (Exception e) {
                                        ht.put("network_failure", e.getMessage());
                                        ht.put("result", "ko");
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when still not connected after the reconnect attempt. This "ko"
                        // carries no network_failure, so no dialog is shown.
                        ht.put("result", "ko");
                    }
                } else {
                    ht.put("result", "working");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ht.put("result", "ko");
            }
            return ht;
        }

        @Override
        protected void onPostExecute(Hashtable ht) {
            try {
                if ((ht.get("result").equals("ko")) && (ht.containsKey("network_failure"))) {
                    network_msg  = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if ((ht.containsKey("network_failure")) && (ht.get("network_failure").equals("network"))) {
                        network_msg  = DataHolder.res.getString(R.string.msg_error_networkKO);
                    } else {
                        if ((ht.containsKey("network_failure")) && (ht.get("network_failure").equals("google"))) {
                            network_msg  = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                    }
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (ht.get("result").equals("ok")) {
                    JSONObject json = (JSONObject) ht.get("json");
                    JSONObject jChallenge = (JSONObject) ht.get("jChallenge");
                    // jChallenge is present whenever result is still "ok", because a null reply
                    // always comes with a caught exception and "ko".
                    if (jChallenge.getInt("code") == 0) {
                        final String name = (String) ht.get("name");
                        final String sCurGameKey = json.getString("key");
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                        waitChallenge = true;
                        // Replaces any earlier dismiss handler with a no-op, so taps during the
                        // fade-in do nothing until endAction2 installs the real one.
                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                            }
                        });
                        tvChallengeMsg.setText(DataHolder.res.getString(R.string.msg_info_challengeSent2) + name + ".");
                        tvChallengeMsg.setVisibility(View.VISIBLE);
                        tvChallengeDismiss.setVisibility(View.INVISIBLE);
                        // The dismiss button fades in over a minute and only becomes clickable afterwards
                        Runnable endAction = new Runnable() {
                            public void run() {
                                Runnable endAction2 = new Runnable() {
                                    public void run() {
                                        tvChallengeDismiss.setVisibility(View.VISIBLE);
                                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                Hashtable data = new Hashtable();
                                                data.put("key", sCurGameKey);
                                                // Passes this task's own mContext, not the activity
                                                // field that DeleteCallTask assigns.
                                                new DismissCallTask(mContext).execute(data);
                                            }
                                        });
                                    }
                                };
                                ivChallengeDismiss.animate().alpha(1f).setDuration(60000).withEndAction(endAction2).start();
                            }
                        };
                        ivChallengeDismiss.setVisibility(View.VISIBLE);
                        // A 1 ms fade to alpha 0 resets the icon to transparent and then chains
                        // the 60000 ms fade back to 1. The real dismiss listener is attached only
                        // when that long fade ends.
                        ivChallengeDismiss.animate().alpha(0f).setDuration(1).withEndAction(endAction).start();
                    } else if (jChallenge.getInt("code") == 1) {
                        // Challenger no more available
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                        // Unlike the other dialogs, this one is built from mContext, so it needs
                        // the context handed to the constructor to be an Activity.
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_challengerNoMoreAvailable))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ;
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                } else if (ht.get("result").equals("working")) {
                }
                // This also runs for a "working" result. A call rejected because another was
                // running therefore clears the flag too.
                pbGlobal.setVisibility(View.INVISIBLE);
                working  = false;
            }
            catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads a skill image from the private cache or from dixeIO, and sets it on the supplied
     * ImageView on the UI thread.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context c) {
            mContext = c;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hd) {

            File image;
            ContextWrapper cw;
            Hashtable ht = new Hashtable();

            Hashtable  hd1  = (Hashtable) hd[0];
            try {
                // String.valueOf turns a missing entry into the text "null", so a missing skillId
                // still produces a file name.
                String skillImage  = String.valueOf(hd1.get("skillImage"));
                String skillId = String.valueOf(hd1.get("skillId"));
                ht.put("imageView", (ImageView) hd1.get("imageView"));
                cw = new ContextWrapper(mContext);
                final File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                // The cache file is named by skillId alone. Once a file exists for an id, it is
                // reused even if skillImage later points elsewhere.
                image = new File(directory, skillId);
                Bitmap bitmap = null;
                // Download and cache the image unless it is already stored locally
                if (!image.exists()) {
                    try {
                        String url = DataHolder.dixeIO + "/dixes-media/" + skillImage;
                        bitmap = BitmapFactory.decodeStream((InputStream) new URL(url).getContent());
                        // The output file is created only after decoding. If decoding yields null,
                        // compress throws and the catch below handles it, but the file has already
                        // been created.
                        FileOutputStream fos = new FileOutputStream(image);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(image.toString());
                }
                // bitmap may be null after a failed download or decode. setImageBitmap(null) then
                // clears the view.
                ht.put("img", bitmap);
                ht.put("figureId", skillId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ht;
        }

        @Override
        protected void onPostExecute(Hashtable ht) {
            // When doInBackground failed before storing "imageView", this cast gets null and the
            // catch absorbs the exception.
            try {
                ((ImageView) ht.get("imageView")).setImageBitmap((Bitmap) ht.get("img"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
