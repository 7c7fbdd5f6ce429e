/*
 * Shows the user's collections as a table of rows, each with an image, a label and an owned/total
 * count; tapping a row opens CollectionActivity with that row's collectionId. Whenever the window
 * gains focus, the list cached as one JSON line in a per-locale private file is read and drawn,
 * and if the app is connected a NetworkCallTask fetches the list from the server. That task
 * rewrites the cache and hands the new list back for redrawing only when the server text differs
 * from the cached line. Collection images are cached under their collectionId in a private
 * "collections" directory, and ImageCallTask downloads any that are missing. The fields
 * jCollections, loaded, network_msg and networkCall are shared between the lifecycle callbacks and
 * the tasks' UI-thread callbacks, and failures end either in a dialog that goes back through the
 * history or in the disconnected icon.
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

/**
 * This class allow the user to see the list of collections.
 *
 * If the user is connected, the list is fetched on the cloud. If this operation fails or if the
 * app is not connected, the app will use data previously stored on the smartphone.
 */
public class CollectionsActivity extends ParentMenuActivity {
    /**
     * Table that loadCollections rebuilds; its measured width sets every row size, so it must
     * already be laid out when rows are built.
     */
    private TableLayout tCollections;
    /**
     * Parsed list, expected to hold a "collections" array whose objects carry label, numberOwned,
     * number, collectionId and image; it is set only on the UI thread, either from the cache file
     * or from the task's result.
     */
    private JSONObject jCollections = null;
    private ProgressBar pbGlobal;
    /**
     * Cache of the list, written by NetworkCallTask with JSONObject.toString, which yields a
     * single line, so the single readLine calls that read it get the whole object.
     */
    private File fCollections = null;
    /**
     * Private directory named after the current locale, so each locale keeps its own cached list.
     */
    private File directory = null;
    /**
     * Status icon shown when the app is offline or a fetch failed; its click listener is replaced
     * to match the case that showed it.
     */
    private ImageView ivDisconnected = null;
    /**
     * Running list fetch, kept so it can be cancelled before a new one starts and when the screen
     * pauses or stops.
     */
    private AsyncTask networkCall = null;
    /**
     * Read by the icon's click listener only when it is clicked, so the dialog always shows the
     * last message assigned here.
     */
    private String network_msg = null;
    /**
     * Becomes true once a cached list has been drawn; NetworkCallTask uses it to choose between
     * sending the user back (nothing to show) and only showing the failure icon.
     */
    private Boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collections);

        tCollections = (TableLayout)this.findViewById(R.id.tableLayout_collections);

        // getDir creates the directory if needed; for example a locale of "fr" gives the directory
        // name "jsons-fr".
        directory = new ContextWrapper(this).getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
        fCollections = new File(directory,"collections");
        this.pbGlobal = (ProgressBar) this.findViewById(R.id.global_progressbar);

        ivDisconnected = (ImageView) this.findViewById(R.id.image_disconnected);
        // When offline, the icon shows at once; its dialog offers to start LoginActivity or to
        // just close.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(ImageView.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(CollectionsActivity.this)
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                    .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts LoginActivity on top of this screen without finishing it.
                            Intent data = new Intent(CollectionsActivity.this, LoginActivity.class);
                            startActivity(data);
                        }
                    })
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
                }
            });
        }

        //get the page title and set display parameters on it
        TextView tTitle = (TextView) findViewById(R.id.textView_title);
        tTitle.setTypeface(this.font_grunge);
        tTitle.setTextColor(Color.parseColor("#99660000"));
        tTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        //set the background
        ImageView ivBackground = (ImageView) this.findViewById(R.id.image_background);
        // get the appropriate data for this page
        this.getPage("7000018",tTitle,null);
        this.getBackground("page","7000018",ivBackground,"");
        this.getOptions(ivBackground);

        //Set the history
        if (savedInstanceState == null) {
            // An entry is pushed only on a fresh start, not on a restore, and only when the top
            // entry is not already this activity. For example [Main] becomes [Collections, Main],
            // while [Collections, Main] stays unchanged, so returning here does not stack
            // duplicates.
            if (!(DataHolder.history.size()!=0 && DataHolder.history.get(0).get("activity") == this.getClass())) {

                Hashtable data = new Hashtable();

                data.put("activity",this.getClass());

                DataHolder.history.add(0, data);
            }
        }

        // Connected but with no account yet: reconnect is tried on the UI thread. An exception
        // message of "network" or "google" picks the matching text, and any other message, null
        // included, keeps the generic not-connected text.
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            }
            catch (Exception ex) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(ex.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(ex.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                // The icon switches to the network failure drawable, and its listener shows
                // whatever network_msg holds at click time.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(ImageView.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(CollectionsActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    // The reload button only closes the dialog.
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
    }

    /* Load the layout */
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs every time the window regains focus, not only once, so the cache is reread, the
        // table rebuilt and a new fetch started each time.
        if (hasFocus) {
            super.onMenuCreate(this);
            //Load the cached page
            BufferedReader bfr;
            String json = null;
            try {
                // Only the first line of the cache file is read; a missing file leaves json null.
                if (fCollections!=null && fCollections.exists()) {
                    bfr = new BufferedReader(new FileReader(fCollections));
                    json = bfr.readLine();
                    bfr.close();
                    // An empty line, or one that fails to parse, leaves json null; in the offline
                    // branch below that raises the page error dialog.
                    if (json!=null && !json.equals("")) {
                        try {
                            jCollections = new JSONObject(json);
                            loadCollections();
                            loaded = true;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            json = null;
                        }
                    }
                }
                // The progress bar stays visible until the task's onPostExecute hides it.
                if (DataHolder.connected) {
                    pbGlobal.setVisibility(ProgressBar.VISIBLE);
                    // Any earlier fetch is cancelled first, so at most one tracked fetch runs at a
                    // time.
                    if (networkCall!=null)
                        networkCall.cancel(true);
                    // The thread pool executor lets this fetch run alongside the image tasks
                    // instead of waiting behind them on the default serial executor.
                    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    // Offline with no usable cache: nothing can be shown, so the dialog's OK goes
                    // back through the history.
                    if (json==null) {
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(CollectionsActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                }
            }
            catch (Exception e) {
                // A cache that cannot be read leaves the screen and goes back through the history.
                e.printStackTrace();
                ParentActivity.goHistory(this);
            }
        }
    }


    /** When leaving stop the network call */
    @Override
    protected void onStop() {
        // cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute,
        // so a fetch that is still running does not touch this screen after it stops.
        if (networkCall!=null)
            networkCall.cancel(true);
        super.onStop();
    }

    /** When minimizing the app stop the network call */
    @Override
    public void onPause() {
        // Also cancelled on pause, because onWindowFocusChanged starts a fresh fetch when focus
        // comes back.
        if (networkCall!=null)
            networkCall.cancel(true);
        super.onPause();
    }

    /** When resuming, reconnect if badly disconnected before (due to network or Google Login failure) **/
    @Override
    protected void onResume() {
        super.onResume();
        // On a fresh start onCreate and onResume both run, and each tries to reconnect while
        // account is still null; the failure handling is the same as in onCreate.
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            }
            catch (Exception ex) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(ex.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(ex.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(ImageView.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(CollectionsActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing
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
     * Called just after UI by fetch collection image on background in loadCollections
     */
    private class ImageCallTask extends AsyncTask<Hashtable,Void,Hashtable> {
        /**
         * Used only to resolve the private image directory on the background thread.
         */
        private Context mContext = null;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... e) {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hp) {
            // The result holds the target ImageView and then either "img" with the bitmap or a
            // "network_failure" flag.
            Hashtable result = new Hashtable();
            Hashtable h = hp[0];
            try {
                String image = (String) h.get("image");
                String collectionId = (String) h.get("collectionId");
                result.put("imageView", (ImageView) h.get("imageView"));
                //Store the image in cache
                File directory = new ContextWrapper(mContext).getDir("collections", Context.MODE_PRIVATE);
                // The cache file is named by collectionId, the same path loadCollections checks,
                // so the next load finds the image locally.
                File f = new File(directory,collectionId);

                // For example an image value "a.png" gives dixeIO followed by
                // "/dixes-media/a.png".
                String image_url = DataHolder.dixeIO+"/dixes-media/"+image;
                Bitmap bitmap = null;

                //Store the image in the cache file
                try {
                    // The content is cast to an InputStream; if it is anything else, the cast
                    // throws and the outer catch flags a failure.
                    InputStream in = (InputStream)new URL(image_url).getContent();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    finally {
                        in.close();
                    }
                    // decodeStream returns null for data it cannot decode; throwing here sends
                    // that case down the same failure path, so no cache file is written.
                    if (bitmap == null) {
                        throw new IOException("decode");
                    }
                    FileOutputStream fout = new FileOutputStream(f);
                    try {
                        // The image is re-encoded as PNG whatever its source format was; PNG is
                        // lossless, so the quality argument has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG,100,fout);
                        fout.flush();
                    }
                    finally {
                        fout.close();
                    }
                    result.put("img",bitmap);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Any read, decode or write failure only sets the flag; onPostExecute decides
                    // what the user sees.
                    result.put("network_failure","true");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                result.put("network_failure","true");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // Each failed image raises its own dialog, whose OK goes back through the history.
                if (result.containsKey("network_failure")) {
                    String network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    new android.support.v7.app.AlertDialog.Builder(CollectionsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(CollectionsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                else {
                    // Success: the bitmap replaces the placeholder in the row that asked for it.
                    ImageView ivImage = (ImageView)result.get("imageView");
                    ivImage.setImageBitmap((Bitmap)result.get("img"));
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Create the parameters for each row, the fetch the image on backgound if not found locally.
     * This function must be called after UI is loaded because the display parameters are dependant
     * on the screen parameters on Android
     */
    private void loadCollections() {
        // Runs on the UI thread, from onWindowFocusChanged with the cached list and from
        // NetworkCallTask.onPostExecute with a changed list.
        try {
            //Remove all lines before writing (only for reload)
            tCollections.removeAllViewsInLayout();

            //Load the different collections
            for (int i=0;i<jCollections.getJSONArray("collections").length();i++) {
                //create a row
                TableRow tRow = new TableRow(this);
                tRow.setGravity(Gravity.CENTER_VERTICAL);
                //Create the collection name
                AppCompatTextView pcCollection = new AppCompatTextView(this);
                pcCollection.setText(jCollections.getJSONArray("collections").getJSONObject(i).getString("label"));
                pcCollection.setTypeface(this.font_grunge);
                pcCollection.setTextColor(Color.parseColor("#99660000"));
                //Create the image
                ImageView ivImage = new ImageView(this);
                ivImage.setAdjustViewBounds(true);
                ivImage.setScaleType(ImageView.ScaleType.FIT_XY);
                // The image is a square 30% of the table width; for a width of 1000 that is 300 by
                // 300. A width of 0 before layout would make every view zero-sized.
                ivImage.setLayoutParams(new TableRow.LayoutParams((int)Math.round(tCollections.getWidth()*0.3), (int)Math.round(tCollections.getWidth()*0.3)));

                //Set the image
                ivImage.setImageResource(R.drawable.common_google_signin_btn_text_dark);

                //Create the collection counting
                TextView tvCounting = new TextView(this);
                // Shows owned over total, for example "3 / 12".
                tvCounting.setText(jCollections.getJSONArray("collections").getJSONObject(i).getString("numberOwned")+" / "+jCollections.getJSONArray("collections").getJSONObject(i).getString("number"));
                tvCounting.setTypeface(this.font_grunge);
                tvCounting.setTextColor(Color.parseColor("#99660000"));

                //Set the parameter and display
                TableRow.LayoutParams params = new TableRow.LayoutParams((int)Math.round(tCollections.getWidth()*0.5), (int)Math.round(tCollections.getWidth()*0.15));
                params.setMargins((int)Math.round(tCollections.getWidth()*0.05),(int)Math.round(tCollections.getWidth()*0.05),0,0);
                pcCollection.setLayoutParams(params);

                params = new TableRow.LayoutParams((int)Math.round(tCollections.getWidth()*0.15), (int)Math.round(tCollections.getWidth()*0.15));
                params.setMargins(0,(int)Math.round(tCollections.getWidth()*0.05),0,0);
                tvCounting.setLayoutParams(params);
                tvCounting.setGravity(Gravity.RIGHT);

                //Add the element to the row
                tRow.addView(ivImage);
                tRow.addView(pcCollection);
                tRow.addView(tvCounting);

                //Add a listener for this "row" only
                final String collectionId=jCollections.getJSONArray("collections").getJSONObject(i).getString("collectionId");
                tRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        //inform CollectionActivity of the collection to open using "collectionId"
                        Intent data = new Intent(CollectionsActivity.this, CollectionActivity.class);
                        data.putExtra("collectionId",collectionId);
                        startActivity(data);
                    }
                });
                tCollections.addView(tRow);

                //get the image location on local storage
                File directory = new ContextWrapper(this).getDir("collections", Context.MODE_PRIVATE);
                // Same path that ImageCallTask writes to.
                File f = new File(directory,collectionId);
                Boolean imgCached = false;

                //Check if image is in cache
                if (f.exists()) {
                    // A file that cannot be decoded counts as not cached, so the image is
                    // downloaded again and the file overwritten.
                    if (BitmapFactory.decodeFile(f.toString())!=null) {
                        ivImage.setImageBitmap(BitmapFactory.decodeFile(f.toString()));
                        imgCached = true;
                    }
                }

                //Get the image from internet if not in cache
                if (!imgCached) {
                    // No image in cache - need to connect network
                    if (DataHolder.connected) {
                        Hashtable h = new Hashtable();
                        h.put("image",jCollections.getJSONArray("collections").getJSONObject(i).getString("image"));
                        h.put("collectionId",jCollections.getJSONArray("collections").getJSONObject(i).getString("collectionId"));
                        h.put("imageView", ivImage);
                        new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,h);
                    }
                    else {
                        // If app is not connected - stay on the page and print information
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(CollectionsActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
            }
        }
        catch (Exception e) {
            // A missing key or a bad value ends the whole loop; rows already added stay, and the
            // generic error dialog is shown.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ParentActivity.goHistory(CollectionsActivity.this);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
            } catch (Exception ex) {
                // If even the dialog cannot be built, the screen goes straight back through the
                // history.
                ex.printStackTrace();
                ParentActivity.goHistory(this);
            }
        }
    }

    /**
     * A class to fetch the list of collection on background.
     */
    private class NetworkCallTask extends AsyncTask<String,Void,Hashtable> {
        private Context mContext = null;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... e) {
        }

        @Override
        protected Hashtable doInBackground(String... e) {
            // The result carries "result" as ok or ko, an optional "network_failure" message, and,
            // when the list changed, "reload" and "collections".
            Hashtable result = new Hashtable();
            try {
              result.put("result","ok");
              // A local, so the list's field is only set on the UI thread, from "collections".
              JSONObject jCollections = null;

              // Reconnecting is tried again off the UI thread if the account is still missing; a
              // failure's message, such as "network" or "google", is kept for onPostExecute to
              // choose its text.
              try {
                  if (!this.isCancelled()) {
                      // If google account is not found on reload
                      if (DataHolder.connected && DataHolder.account==null) {
                          reconnect();
                      }
                  }
              }
              catch (Exception ex) {
                  result.put("network_failure", ex.getMessage());
                  result.put("result","ko");
              }

              // The server is asked only when the task is not cancelled and an account exists;
              // otherwise the result is ko.
              if (!this.isCancelled() && DataHolder.connected && DataHolder.account!=null) {
                  //get list of collection from server
                  try {
		          Hashtable h = new Hashtable();
                  // The account's ID token goes in the "jwt-token" entry, and the locale is passed
                  // as a query parameter.
                  h.put("jwt-token",DataHolder.account.getIdToken());
                  jCollections = getJSONObjectFromURI("/list-collections?locale="+DataHolder.locale,h);
		  
                  //If error token_timeout then reconnect
                  if (jCollections.optString("result").equals("token_timeout")) {
                      Log.d("MainActivity","disconnected");
                      //The servers session is not synchronized with the phone account session
                      simpleReconnect();
                      //Try reloading with a new token
                      h.put("jwt-token",DataHolder.account.getIdToken());
		              jCollections = getJSONObjectFromURI("/list-collections?locale="+DataHolder.locale,h);
                  }
		  
                  }
                  catch (Exception ex) {
                      ex.printStackTrace();
                      // On failure jCollections keeps its last value, null or the first response,
                      // and the check below decides the outcome.
                      result.put("network_failure", ex.getMessage());
                  }

                   Boolean reload = false;
                  //Check the result
                  if (jCollections!=null && jCollections.getString("result").equals("ok")) {
                      result.put("result","ok");
                      //If there is no local file then store it and display the list
                      if (fCollections==null || !fCollections.exists()) {
                          // With no cache file yet, the list is always written and drawn.
                          reload=true;
                      }
                      else {
                          //If there is a local file then check the json to see if there is a difference to rewrite, else just update the most recent date
                          BufferedReader bfr = new BufferedReader(new FileReader(fCollections));
                          String json = bfr.readLine();
                          bfr.close();
                          //Analyze the difference (json being a JSONObject : if order is different it is not equal)
                          if (!jCollections.toString().equals(json)) {
                              reload=true;
                          }
                      }

                      //If need to rewrite file and reload collection's screen
                      if (reload) {
                          // The file is rewritten here on the background thread, and the new
                          // object travels in the result so the field is only assigned on the UI
                          // thread.
                          FileWriter fw = new FileWriter(fCollections);
                          fw.write(jCollections.toString());
                          fw.flush();
                          fw.close();
                          result.put("reload","true");
                          result.put("collections",jCollections);
                      }
                      else {
                          // Unchanged list: only the file's modification time is refreshed, and
                          // the table is not redrawn.
                          fCollections.setLastModified((new Date()).getTime());
                      }
                  }
                  else {
                      // Any missing or non-ok response reports ko.
                      result.put("result","ko");
                      //if unable to fetch data, check locally if data is stored to read it
                      if (fCollections!=null && fCollections.exists()) {
                          BufferedReader bfr = new BufferedReader(new FileReader(fCollections));
                          String json = bfr.readLine();
                          bfr.close();
                          if (json!=null && !json.equals("")) {
                              jCollections = new JSONObject(json);
                          }
                      }
                  }
              }
              else {
                  // Cancelled, offline or still without an account: reported as ko.
                  result.put("result","ko");
              }
              }
            catch (Exception ex) {
                ex.printStackTrace();
                // Any other failure, such as reading or writing the cache file, also reports ko.
                result.put("result","ko");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // Guards the UI work in case the task was cancelled after finishing its background
                // part.
                if (!this.isCancelled()) {
                    //If on result failure stay on the page and print the error page asynchronous call failed
                    if (result.get("result").equals("ko")) {
                        // Nothing drawn from cache: a dialog with the specific network or Google
                        // text appears, and its OK goes back through the history.
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            new AlertDialog.Builder(CollectionsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(CollectionsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                        }
                        else {
                            // A cached list is already showing: the user stays on the page, and
                            // the failure is shown through the icon with the text variants that
                            // mention the cache.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(ImageView.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(CollectionsActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                                }
                            });
                        }
                    }
                    //Else reload collection's screen if necessary
                    else {
                        // Rows are rebuilt only when the server list differed from the cache, and
                        // the new object replaces the shared field first so loadCollections draws
                        // it.
                        if (result.containsKey("reload")) {
                            jCollections = (JSONObject) result.get("collections");
                            loadCollections();
                        }
                        // Success hides the icon even if it was shown earlier for offline or
                        // reconnect trouble.
                        ivDisconnected.setVisibility(ImageView.INVISIBLE);
                    }
                    // The progress bar is hidden after both success and failure.
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                }
            }
            catch (Exception ex) {
                // An unexpected UI error shows the generic dialog, and if that also fails the
                // screen goes back through the history directly.
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(CollectionsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(CollectionsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    ParentActivity.goHistory(CollectionsActivity.this);
                }
            }
        }
    }
}
