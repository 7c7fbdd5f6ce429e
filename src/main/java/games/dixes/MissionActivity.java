/*
 * Shows one mission by its id, which is read from the launching intent and also names the
 * mission's cached image file. onCreate records this screen at the front of the shared DataHolder
 * history and starts a background NetworkCallTask. That task reconnects when the network is up but
 * no account exists, asks the server for the mission JSON with the account's token, and retries
 * once after a token timeout. Its result reaches onPostExecute on the UI thread, which either
 * fills the title and description and starts an ImageCallTask for the picture, or shows an alert
 * whose button goes back through the history. onStop cancels an unfinished fetch and onResume
 * starts a new one.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONObject;

public class MissionActivity extends ParentMenuActivity {

    private ImageView ivDisconnected = null;
    /**
     * Text for whichever dialog comes next; the reconnect failures in onCreate and onResume and
     * the fetch failure in onPostExecute each overwrite it, so the disconnected icon shows the
     * last message written.
     */
    private String network_msg = null;
    /**
     * Used both as the id in the get-mission query and as the file name of the cached mission
     * image.
     */
    private String missionId;
    private TextView tvTitle;
    private TextView tvDescription;
    private ImageView ivMissionImage;
    private ProgressBar pbGlobal;
    /**
     * Handle to the latest fetch, kept so onStop can cancel it and onResume can tell that it was
     * cancelled and start again.
     */
    private AsyncTask networkCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);

        // Initialise global progressbar
        pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);

        // Unconnected image
        ivDisconnected = (ImageView)findViewById(R.id.image_disconnected);

        // Mission labels
        tvTitle = (TextView)findViewById(R.id.textView_title);
        tvDescription = (TextView)findViewById(R.id.textView_Description);
        ivMissionImage = (ImageView)findViewById(R.id.imageView_image);

        // Get the missionId parameter from the intent extras
        missionId = ((String) getIntent().getExtras().get("missionId"));

        // Set background image
        final ImageView iv_bg = (ImageView)findViewById(R.id.image_background);
        getBackground("page", "7000018", iv_bg, "");

        // Retrieve menu background image
        getOptions(iv_bg);

        // Only a fresh start adds history; a recreation, such as after rotation, passes a saved
        // Bundle and so does not push a second entry.
        if (savedInstanceState == null) {
            // The front entry is compared by activity class only, so if any MissionActivity entry
            // is already first, no entry is added for this one.
            if(! (DataHolder.history.size() != 0 && DataHolder.history.get(0).get("activity") == getClass())) {
                Hashtable h = new Hashtable();
                h.put("activity", getClass());
                Hashtable extra = new Hashtable();
                extra.put("missionId", missionId);
                // Each history entry pairs the activity class under "activity" with a table of its
                // intent extras under "extra", here only missionId.
                h.put("extra", extra);
                DataHolder.history.add(0, h);
            }
        }
        // If network available but no account present during onCreate
        // Try to reconnect and show alert in case of failure
        if(DataHolder.connected == true && DataHolder.account == null)
            try {
                // reconnect() reports failure by exception; the message "network" or "google"
                // picks a specific text below, and any other message keeps the generic one.
                reconnect();
            }
            catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                // The failure is not shown straight away: the disconnected icon becomes visible,
                // and tapping it opens the dialog with network_msg.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener (new View.OnClickListener() {
                    public void onClick(View v) {
                        // Alert player if network error
                        new AlertDialog.Builder(MissionActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    // This button only closes the dialog.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }

        // Fetch the mission data in background and update the views
        networkCall = (new NetworkCallTask(MissionActivity.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStop() {
        // cancel(true) may interrupt the worker thread, and a cancelled task delivers its result
        // to onCancelled instead of onPostExecute, so the views stay as they were until onResume
        // starts a new fetch.
        super.onStop();
        // Cancel background fetchData task if running
        if(networkCall != null && networkCall.getStatus() != AsyncTask.Status.FINISHED)
            networkCall.cancel(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            // The parent's menu setup runs each time the window gains focus, so it can run several
            // times during one visit.
            super.onMenuCreate(MissionActivity.this);
        }
    }

    // If network available but no account present during onResume
    // Try to reconnect and show alert in case of failure
    @Override
    protected void onResume() {
        super.onResume();
        // Restart the fetch if it was cancelled on stop before it finished
        if(networkCall != null && networkCall.isCancelled())
            networkCall = (new NetworkCallTask(MissionActivity.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // onResume also runs right after onCreate, so when there is no account on first launch,
        // reconnect() is tried in both.
        if(DataHolder.connected == true && DataHolder.account == null)
            try {
                reconnect();
            }
            catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Alert player if network error
                        new AlertDialog.Builder(MissionActivity.this)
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

    // Image fetching
    private class ImageCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;


        public ImageCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(String... fabrikImageAddress) {
            Hashtable result = new Hashtable();

            try {

                String path = fabrikImageAddress[0];

                Bitmap b = null;

                // Load the image from files, or download it from network and save it to files
                ContextWrapper cw = new ContextWrapper(mContext);
                // getDir creates the private "missions" folder if needed; each mission has one
                // cache file named after missionId, so it is reused even if the server later sends
                // another image path.
                File directory = cw.getDir("missions", Context.MODE_PRIVATE);
                File fImage = new File(directory, missionId);

                // A readable cached file always wins. The network is used only when no usable file
                // exists for this mission.
                if (fImage.exists() && fImage.toString() != null) {
                    // decodeFile returns null for an unreadable or non-image file, and that null
                    // leads to the download below.
                    b = BitmapFactory.decodeFile(fImage.toString());
                }
                if (b == null) {
                    // The path is appended under the media folder: a path "a/b.png" gives dixeIO +
                    // "/dixes-media/a/b.png".
                    String info_network_img_uri = DataHolder.dixeIO + "/dixes-media/" + path;
                    try {

                        URL imgPath = new URL(info_network_img_uri);
                        InputStream in = (InputStream) imgPath.getContent();
                        // decodeStream returns null for data it cannot decode; b.compress below
                        // then throws NullPointerException, which is not an IOException, so it
                        // reaches the outer catch after the finally block has removed the file.
                        b = BitmapFactory.decodeStream(in);
                        in.close();

                        //Write the downloaded image
                        FileOutputStream fos = new FileOutputStream(fImage);
                        boolean written = false;
                        try {
                            // PNG is lossless, so the quality argument 100 has no effect for this
                            // format.
                            written = b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                            // A file left empty or partial by a failed compress is removed, so the
                            // next load goes back to the network.
                            if (!written) fImage.delete();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Hashtable rejects null values, so when no bitmap was obtained this put throws
                // NullPointerException, the outer catch swallows it, and the table comes back
                // without "img".
                result.put("img", b);
            } catch (Exception e) {
                e.printStackTrace();

            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // With no "img" entry this passes null, which clears the ImageView instead of
                // showing a picture.
                ivMissionImage.setImageBitmap((Bitmap) result.get("img"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {

        }

    }

    // Dixe call
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;


        public NetworkCallTask(Context context) {
            mContext = context;
        }

        /**
         * Ignores its parameters and returns a table with "result" set to "ok" or "ko", a
         * "network_failure" message when a call threw, and "jMission" when a reply was received.
         */
        @Override
        protected Hashtable doInBackground(String... fabrikImageAddress) {
            Hashtable result = new Hashtable();

            try {
                // Starts as "ok"; each failure path below overwrites it with "ko".
                result.put("result", "ok");

                // Tests network connectivity
                try {
                    // If no account (and network is available), restart a signOn to initialise account
                    if (!isCancelled() && DataHolder.connected == true && DataHolder.account == null)
                        reconnect();
                }
                catch(Exception e) {
                    // The exception message, such as "network" or "google", is passed on so
                    // onPostExecute can choose the alert text.
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }

                // A failed reconnect leaves the account null, so the request is skipped and the
                // "ko" set above stands.
                if (!isCancelled() && DataHolder.connected == true && DataHolder.account != null) {

                    JSONObject jMission = null;

                    Hashtable tAuthorization = new Hashtable();
                    // The account's ID token is sent in the "jwt-token" entry of the request
                    // headers table.
                    tAuthorization.put("jwt-token", DataHolder.account.getIdToken());
                    // Synchronous call
                    try {
                        // For missionId "42" and locale "fr" this requests
                        // "/get-mission?id=42&locale=fr".
                        jMission = getJSONObjectFromURI("/get-mission?id="+missionId+"&locale=" + DataHolder.locale, tAuthorization);

                        // Renew token in case of JWT token timeout
                        if(jMission.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected" );
                            // Only one retry is made: if the second reply also reports
                            // token_timeout, that JSON is passed on as the mission.
                            simpleReconnect();
                            tAuthorization.put("jwt-token", DataHolder.account.getIdToken());
                            jMission = getJSONObjectFromURI("/get-mission?id="+missionId+"&locale=" + DataHolder.locale, tAuthorization);
                        }
                    }
                    catch(Exception e) {
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }

                    // jMission stays null when the first request threw, so "jMission" is then
                    // absent from the result.
                    if(jMission != null)
                        result.put("jMission", jMission);
                }
                else
                    result.put("result","ko");
            } catch (Exception e) {
                // An unexpected error returns the table as built so far.
                e.printStackTrace();
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // Skips all view updates once the task was cancelled.
                if(!isCancelled()) {
                    // A "ko" with no failure message, as when DataHolder.connected is false, takes
                    // the else branch; "jMission" is then absent, the cast value is null, and the
                    // resulting exception falls to the unknown-error alert below.
                    if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                        // Starts from the generic page error and replaces it when the failure
                        // message is "network" or "google".
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        // Alert player if network error
                        new AlertDialog.Builder(MissionActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Leaving through the history means the player cannot stay
                                        // on a mission page that failed to load.
                                        goHistory(MissionActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {

                        // getString throws JSONException when "title" is missing, which also ends
                        // in the unknown-error alert.
                        tvTitle.setText(((JSONObject)result.get("jMission")).getString("title"));
                        tvTitle.setTypeface(font_grunge);
                        // parseColor reads eight hex digits as AARRGGBB, so the leading 99 is the
                        // alpha and the text is a partly transparent dark red.
                        tvTitle.setTextColor(Color.parseColor("#99660000"));

                        tvDescription.setText(((JSONObject)result.get("jMission")).getString("description"));

                        String path = null;

                        if(((JSONObject)result.get("jMission")).has("image")) {
                            path = ((JSONObject) result.get("jMission")).getString("image");
                            // The image loads in its own task, so the text is shown before the
                            // picture arrives.
                            new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
                        }
                    }
                    // The progress bar is hidden after both the error alert and a successful fill,
                    // but stays visible when an exception reaches the catch below.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Showing a dialog can itself fail, for example once the activity's window is
                // gone; in that case the screen goes back through the history directly.
                try {
                    // Alert player on unknown error
                    new AlertDialog.Builder(MissionActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(MissionActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                    // Go back
                    goHistory(MissionActivity.this);
                }
            }

        }

        @Override
        protected void onPreExecute() {

        }

    }

}
