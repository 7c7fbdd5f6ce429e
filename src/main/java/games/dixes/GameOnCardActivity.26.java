package games.dixes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.HashMap;

/**
 * Screen whose network loads end in NetworkCallTask; failures show either a blocking dialog or a
 * disconnected icon, depending on whether content was already loaded.
 */
public class GameOnCardActivity extends ParentActivity {

    private ImageView ivDisconnected;
    private TextView tvChosed;
    private ProgressBar pbGlobal;
    private ImageView ivChosed;
    private boolean bGlobalLoaded;
    private boolean bGlobalUpdated;
    private boolean bStartedWithoutLoad;
    /**
     * When false, a failed load leaves the screen through a dialog; when true, the failure only
     * shows a tappable disconnected icon.
     */
    private Boolean loaded;
    /**
     * Kept as a field so the icon's click dialog shows the message chosen when the failure
     * happened.
     */
    private String network_msg;


    //=========================================================
    private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HashMap doInBackground(Void... params) {
            HashMap res = null;
            return res;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread once background work ends, so it may touch views directly.
         */
        @Override
        protected void onPostExecute(HashMap res) {
            try {
                // A cancelled task touches no views and changes no flags.
                if (!isCancelled()) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    if (res.get("result").equals("ko")) {
                        Log.d("GameOnCardActivity", "network failure");
                        if (!loaded) {
                            // Default message; a network_failure value of "network" or "google"
                            // replaces it, and any other value keeps it.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (res.containsKey("network_failure")) {
                                if (res.get("network_failure").equals("network")) {
                                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                                }
                            }
                            if (res.containsKey("network_failure")) {
                                if (res.get("network_failure").equals("google")) {
                                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                                }
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(GameOnCardActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Leaving for history is the only way out of this
                                            // dialog, since nothing else on the page was loaded.
                                            goHistory(GameOnCardActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        } else {
                            //display disconnected image : on click, ask to reload
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(GameOnCardActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Reload restarts this activity with its own intent,
                                                    // so all fields start fresh.
                                                    finish();
                                                    startActivity(getIntent());
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                            // Set even on failure, so the page counts as settled while the icon
                            // offers a reload.
                            bGlobalLoaded = true;
                        }
                    } else {
                        Log.d("GameOnCardActivity", "network : loaded");
                        // loading finished
                        if (!bStartedWithoutLoad) {
                            bGlobalLoaded = true;
                            bGlobalUpdated = true;
                            ivChosed.setVisibility(View.VISIBLE);
                            tvChosed.setVisibility(View.VISIBLE);
                            ivChosed.setImageResource(R.drawable.bouton_vert);
                            // Runs only after the flags are set and the chosen indicator is
                            // visible.
                            chooseCards();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the handling above ends in a generic error dialog; if even that
                // dialog fails, the screen goes straight to history.
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(GameOnCardActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameOnCardActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    goHistory(GameOnCardActivity.this);
                }
            }
        }
    }

    //==================================================================
}
