package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {

    private AsyncTask networkCall;
    private AsyncTask updateCall;
    private CountDownTimer cT;
    private boolean bRandom;
    private int iDifficulty;
    private String deckname;
    private JSONObject jRollPlayer;

    /**
     * Asks for confirmation before leaving the game.
     */
    @Override
    public void onBackPressed() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // positive outcome

        builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // iFirstLogin 0 leaves for the history screen after stopping the timer. Any other
                // value continues the first-login flow at step 20.
                if (iFirstLogin == 0) {
                    if (cT != null) { cT.cancel(); }
                    goHistory(GameOnCardActivity.this);
                } else {
                    Intent intent = new Intent(GameOnCardActivity.this, FirstLoginActivity.class);
                    intent.putExtra("step", 20);
                    startActivity(intent);
                }
            }
        });

        // negative outcome
        builder.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_message,null);
        AppCompatTextView dialogTxt = (AppCompatTextView) view.findViewById(R.id.dialog_txt);
        dialogTxt.setText(DataHolder.res.getString(R.string.msg_games_leave) + "\n");
        dialogTxt.setTypeface(font_quicksand);
        dialogTxt.setTextColor(Color.parseColor("#000000"));

        final android.support.v7.app.AlertDialog alertDixe = builder.create();
        alertDixe.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only once the dialog is shown, which is why styling happens in
                // onShow rather than before show().
                Button btnPos = alertDixe.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPos.setTextColor(Color.WHITE);
                btnPos.setTypeface(font_grunge,Typeface.BOLD);
                btnPos.setBackgroundColor(Color.parseColor("#99660000"));

                Button btnNeu = alertDixe.getButton(AlertDialog.BUTTON_NEUTRAL);
                btnNeu.setTextColor(Color.WHITE);
                btnNeu.setTypeface(font_grunge,Typeface.BOLD);
                btnNeu.setBackgroundColor(Color.parseColor("#99660000"));

            }
        });
        alertDixe.setView(view);
        alertDixe.show();
    }

    private ImageView ivEndCards;
    private TextView tvEndCards;
    private ProgressBar pbGlobal;
    private int iFirstLogin;

    /**
     * Placeholder task: it does no network work and always returns an empty map.
     */
    private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        public NetworkCallTask(Context c) {
            mContext = c;
        }

        @Override
        protected HashMap doInBackground(Void... urls) {
            return new HashMap<>();
        }
    }

    /**
     * Fetches the player's roll state into jRollPlayer on the worker thread. onPostExecute reads
     * it on the UI thread to decide whether to offer the end-of-cards roll.
     */
    private class UpdateCardsCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        public UpdateCardsCallTask(Context c) {
            mContext = c;
        }

        @Override
        protected HashMap doInBackground(Void... urls) {
            GoogleSignInAccount account = DataHolder.account;
            HashMap responses = new HashMap<>();

            Hashtable<String, String> headers = new Hashtable<String, String>();

            try {
                // Starts as "ok"; any failure below overwrites it with "ko", and onPostExecute
                // acts only when it is not "ko".
                responses.put("result","ok");

                // When connected but without an account, sign in again first. A failure here only
                // marks "ko"; the account check below still runs and normally ends in "ko" too.
                try {
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    responses.put("network_failure", e.getMessage());
                    responses.put("result", "ko");
                }

                // The isCancelled checks let onPause/onStop cancel the task before any request is
                // sent.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    account = DataHolder.account;
                    headers.put("jwt-token", account.getIdToken());
                    try {

                        JSONObject json = getJSONObjectFromURI("/roll-player", headers);

                        // The result is stored in the field, not in the map. The map's "json"
                        // entry is always null.
                        jRollPlayer = json;
                        // expired token: reconnect and retry once with the new token
                        if (json.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");

                            // Only one retry. If the second response also reports a timeout, it is
                            // kept as is.
                            simpleReconnect();

                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            json = getJSONObjectFromURI("/roll-player",headers);
                            jRollPlayer = json;
                        }

                        responses.put("json", null);
                    } catch (Exception e) {
                        responses.put("network_failure", e.getMessage());
                        responses.put("result", "ko");
                    }
                } else {
                    responses.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responses;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Any exception here, such as a missing date key in jRollPlayer, is printed and the screen
         * is left unchanged.
         */
        protected void onPostExecute(HashMap responses) {
            try {
                if (!isCancelled()) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    if (!responses.get("result").equals("ko")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date d = new Date();

                        // Both values are compared as "yyyy-MM-dd" strings with today's local
                        // date. The end-cards button appears if either upgrade did not happen
                        // today.
                        if (!jRollPlayer.getString("last_upgrade").equals(sdf.format(d)) || !jRollPlayer.getString("last_app_upgrade").equals(sdf.format(d))) {
                            ivEndCards.setVisibility(View.VISIBLE);
                            tvEndCards.setVisibility(View.VISIBLE);
                            ivEndCards.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(GameOnCardActivity.this, GameInitRollActivity.class);
                                    intent.putExtra("gameId", "4000009");
                                    intent.putExtra("deck", deckname);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the end of an on-card game with the current mode settings. Nothing is done with the
     * response once it returns.
     */
    private class OnCardEndGameCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        public OnCardEndGameCallTask(Context c) {
            mContext = c;
        }

        @Override
        protected HashMap doInBackground(Void... urls) {
            HashMap responses = new HashMap<>();

            Hashtable<String, String> headers = new Hashtable<String, String>();

            try {
                responses.put("result","ok");

                try {
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    responses.put("network_failure", e.getMessage());
                    responses.put("result", "ko");
                }

                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    GoogleSignInAccount account = DataHolder.account;
                    headers.put("jwt-token", account.getIdToken());
                    try {

                        // The query is built by plain concatenation. For example, bRandom=true,
                        // iDifficulty=2 and deckname "abc" give
                        // "/oncard-end?random=true&difficulty=2&deckname=abc".
                        JSONObject json = getJSONObjectFromURI(
                                "/oncard-end?random=" + bRandom +
                                "&difficulty=" + iDifficulty +
                                "&deckname=" + deckname,
                                headers);
                        // expired token: reconnect and retry once with the new token
                        if (json.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");

                            simpleReconnect();

                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            json = getJSONObjectFromURI("/oncard-end?random=" + bRandom +
                                            "&difficulty=" + iDifficulty +
                                            "&deckname=" + deckname,
                                    headers);
                        }

                        responses.put("json", json);
                    } catch (Exception e) {
                        responses.put("network_failure", e.getMessage());
                        responses.put("result", "ko");
                    }
                } else {
                    responses.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responses;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(HashMap responses) {
        }
    }

    /**
     * Expects options[0] to hold "imageView", "perso_skills" (path under /dixes-media/) and
     * "fFigure" (file to write). It downloads the image, saves a PNG copy to that file and shows
     * it.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context c) {
            mContext = c;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... options) {
            Hashtable results = new Hashtable<>();

            Hashtable option = options[0];

            try {
                ImageView imageView = (ImageView) option.get("imageView");
                String perso_skills = (String) option.get("perso_skills");
                File fFigure = (File) option.get("fFigure");

                // Stored before the download so onPostExecute can still find the view when the
                // download fails.
                results.put("imageView", imageView);

                try {
                    String sURL = DataHolder.dixeIO + "/dixes-media/" + perso_skills;

                    URL url = new URL(sURL);
                    Bitmap img = BitmapFactory.decodeStream((InputStream) url.getContent());

                    FileOutputStream out = new FileOutputStream(fFigure);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    img.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    results.put("img", img);

                } catch (Exception e) {
                    e.printStackTrace();
                    results.put("network_failure", e.getMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(Hashtable results) {
            try {
                ImageView imageView = (ImageView) results.get("imageView");
                // When the download failed, "img" is absent and null is set, which clears the
                // view's image.
                imageView.setImageBitmap((Bitmap) results.get("img"));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Cancels both tasks (interrupting their threads) and the timer, so no callbacks touch views
     * after the activity stops.
     */
    @Override
    protected void onStop() {
        if (networkCall != null) {
            networkCall.cancel(true);
        }

        if (updateCall != null) {
            updateCall.cancel(true);
        }
        if (cT != null) {
            cT.cancel();
        }

        super.onStop();
    }
    /**
     * Same cleanup as onStop. Pausing already stops the tasks and the timer.
     */
    @Override
    public void onPause() {
        if (networkCall != null) {
            networkCall.cancel(true);
        }

        if (updateCall != null) {
            updateCall.cancel(true);
        }

        if (cT != null) {
            cT.cancel();
        }

        super.onPause();
    }
}
