/*
 * Shows one figure image at full size. It reads the image name from the launching intent, records
 * itself on the shared DataHolder.history stack, and downloads the image on a background task that
 * fills the ImageView and hides the progress bar. If the user is flagged as connected but no
 * account is loaded, it tries to reconnect on create and on resume. When that fails it shows a
 * network-failure icon that opens an info dialog. Back navigation pops history entries and
 * relaunches the previous screen with its saved string extras.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class ZoomActivity extends ParentActivity
{

    private ProgressBar pbGlobal;
    private ImageView ivDisconnected = null;
    private String network_msg = null;

    @Override
    protected void onCreate(Bundle bSavedInstance)
    {
        super.onCreate(bSavedInstance);

        setContentView(R.layout.activity_zoom);

        Bundle params = getIntent().getExtras();
        // Requires the launching intent to carry extras holding figureZoomImage. The same name is
        // stored in history and used as the download path.
        String figureZoomImage = params.getString("figureZoomImage");
        this.pbGlobal = findViewById(R.id.global_progressbar);
        this.ivDisconnected = findViewById(R.id.image_disconnected);

        // The entry holds the class and its string extras so goHistory can rebuild an Intent for
        // this screen. Inserting at index 0 makes it the top of the stack.
        Hashtable hash_activity = new Hashtable();
        hash_activity.put("activity", this.getClass());
        Hashtable hash_extra = new Hashtable();
        hash_extra.put("figureZoomImage", figureZoomImage);
        hash_activity.put("extra", hash_extra);
        DataHolder.history.add(0, hash_activity);

        // reconnect if the user is connected but no account is loaded
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                this.reconnect();
            }
            catch (Exception e) {
                // Starts from a generic not-connected message. The exception messages "network"
                // and "google" switch it to a more specific one. Calling equals on the literal
                // also copes with a null message.
                this.network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    this.network_msg = 	DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }

                if ("google".equals(e.getMessage())) {
                    this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                this.ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                this.ivDisconnected.setVisibility(View.VISIBLE);
                this.ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog's only button does nothing beyond closing the dialog, so no
                        // reload is attempted from here.
                        new AlertDialog.Builder(ZoomActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(
                                        DataHolder.res.getString(R.string.msg_popupButton_reload),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // nothing
                                            }
                                        }
                                )
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }

        // The download starts whether or not reconnection succeeded.
        new ImageCallTask(this).execute(figureZoomImage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reconnect if the user is connected but no account is loaded
        if (DataHolder.connected && DataHolder.account == null) {
            // On a fresh launch, onResume runs right after onCreate, so this check can run twice
            // in a row.
            try {
                this.reconnect();
            }
            catch (Exception e) {
                this.network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    this.network_msg = 	DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }

                if ("google".equals(e.getMessage())) {
                    this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                this.ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                this.ivDisconnected.setVisibility(View.VISIBLE);
                this.ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(ZoomActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(
                                        DataHolder.res.getString(R.string.msg_popupButton_reload),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // nothing
                                            }
                                        }
                                )
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        goHistory(this);
    }

    /**
     * Precondition: history holds the current screen at index 0 and a previous one beneath it, or
     * get(0) fails. Example: with [Zoom, List, Home], the first remove leaves [List, Home] and an
     * Intent for List is built. The second remove leaves [Home], because the relaunched screen
     * pushes its own entry again, as this class does in onCreate.
     */
    public static void goHistory(Context context) {
        // Remove current activity
        DataHolder.history.remove(0);

        Hashtable hash = DataHolder.history.get(0);
        Class c = (Class)hash.get("activity");
        Intent intent = new Intent(context, c);

        // Add extra params
        if (hash.containsKey("extra")) {
            Hashtable extra = (Hashtable)hash.get("extra");
            Enumeration keysExtra = extra.keys();
            while (keysExtra.hasMoreElements()) {
                String keyExtra = (String) keysExtra.nextElement();
                // Each extra value is cast to String, so history entries must hold only string
                // extras.
                intent.putExtra(keyExtra, (String)extra.get(keyExtra));
            }
        }

        DataHolder.history.remove(0);

        context.startActivity(intent);
    }

    private class ImageCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask (Context context){
            mContext = context;
        }

        /**
         * Example: the name "fig.png" is fetched from DataHolder.dixeIO + "/dixes-media/fig.png".
         * The result holds key "img" only when a bitmap was decoded. On an IOException or
         * undecodable data the table comes back empty.
         */
        protected Hashtable doInBackground(String... params) {
            Hashtable ret = new Hashtable();

            String imgName = params[0];

            try {
                String urlstring = DataHolder.dixeIO + "/dixes-media/" + imgName;
                InputStream is = (InputStream) new URL(urlstring).getContent();
                Bitmap d = BitmapFactory.decodeStream(is);
                is.close();
                if (d != null) ret.put("img", d);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return ret;
        }

        protected void onPreExecute() {

        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread. With an empty result, get returns null and the view is cleared,
         * yet the progress bar is still hidden.
         */
        protected void onPostExecute(Hashtable result) {
            ImageView imageview = findViewById(R.id.imageView);
            imageview.setImageBitmap((Bitmap)result.get("img"));

            // hide the global progress bar if it's visible
            pbGlobal.setVisibility(View.INVISIBLE);
        }
    }
}
