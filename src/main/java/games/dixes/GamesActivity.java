/*
 * Shows the list of games as a table built from a JSON document whose "games" array holds one
 * object per game, keeping that document as a single-line file in a private per-locale folder.
 * onWindowFocusChanged reads the file, renders it through loadGames, and starts a NetworkCallTask
 * when connected and the cache is missing, not from today, or DataHolder.reloadJSON is set. The
 * task fetches /list-games, rewrites the file only when the content changed, and its onPostExecute
 * swaps jGames and rebuilds the table, or shows a failure dialog or icon. loadGames starts one
 * ImageCallTask per game image, which reads a per-game image file or downloads and stores it.
 * onStop cancels the pending list fetch.
 */
package games.dixes;

import android.annotation.SuppressLint;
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
import android.util.TypedValue;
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
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesActivity extends ParentMenuActivity {

    /**
     * Table that loadGames empties and refills on every render: a header row, then three rows per
     * game.
     */
    private TableLayout tGames ;
    /**
     * Parsed list document, assigned on the UI thread both from the cached file and from a
     * NetworkCallTask result, and read by loadGames.
     */
    private JSONObject jGames = null ;
    /**
     * Cache file holding the list as one line of JSON; readers take only its first line. Its
     * modification day decides whether a fetch is due.
     */
    private File fGames = null ;
    /**
     * Private folder named after DataHolder.locale, so each locale keeps its own cached list.
     */
    private File directory = null ;
    /**
     * Hidden once a load path ends: in the offline branch of onWindowFocusChanged, or in
     * NetworkCallTask.onPostExecute.
     */
    private ProgressBar pbGlobal ;
    /**
     * Icon shown when the app is offline or a fetch failed; tapping it opens an explanatory
     * dialog.
     */
    private ImageView ivDisconnected = null ;
    /**
     * Message for the latest failure. The icon's click listener reads the field when tapped, so it
     * shows the latest assigned text, not the text present when the listener was set.
     */
    private String network_msg = null ;
    /**
     * Handle to the latest list fetch, used to avoid starting a second one while one runs and to
     * cancel it in onStop.
     */
    private AsyncTask networkCall = null ;
    /**
     * Set once the cached file has been parsed and rendered. A failed fetch then only shows the
     * failure icon over the cached table, instead of a dialog that leaves the page.
     */
    private Boolean loaded = false ;

    @Override
    protected void onCreate (Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState) ;
        setContentView(R.layout.activity_games);

        // getDir creates the folder if needed. Its name carries the locale, so the cached list for
        // one language is never shown in another.
        directory = new ContextWrapper(this).getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
        fGames = new File(directory, "games") ;
        pbGlobal = findViewById(R.id.global_progressbar) ;
        tGames = findViewById(R.id.tableLayout_games) ;
        ivDisconnected = findViewById(R.id.image_disconnected) ;
        // Offline mode: only the icon is set up here, with a dialog whose restart button opens
        // LoginActivity. onWindowFocusChanged then shows the cached list without fetching.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(GamesActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent newIntent = new Intent(GamesActivity.this, LoginActivity.class);
                                    startActivity(newIntent) ;
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }
        TextView title = findViewById(R.id.textView_title) ;
        title.setTypeface(font_grunge);
        title.setTextColor(Color.parseColor("#99660000")) ;
        title.setShadowLayer(10f, 5f, 5f, Color.GRAY);
        // The title text and the background below are both requested for the same page id.
        getPage("7000008", title, null) ;

        ImageView background = findViewById(R.id.image_background) ;
        getBackground("page", "7000008", background, "") ;
        getOptions(background) ;

        // A history entry is pushed only on a fresh creation and only when the top entry is not
        // already this activity, so re-creation or returning here does not stack duplicates that
        // goHistory would later walk through.
        if (savedInstanceState == null && (
                DataHolder.history.size() == 0 ||
                DataHolder.history.get(0).get("activity") != this.getClass())) {
            Hashtable<String,Object> newData = new Hashtable<String,Object>() ;
            newData.put("activity", this.getClass()) ;
            DataHolder.history.add(0,newData) ;
        }

        // Connected but with no account: sign in again. The exception message picks the text,
        // "network" or "google" for their specific messages, anything else for the generic
        // not-connected one. The cache variants are used because the cached list may still be
        // shown.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache) ;
                }
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(GamesActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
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
     * Runs on every focus gain, so the table is rebuilt each time, for example on returning from
     * GameActivity. loadGames sizes columns from tGames.getWidth(), which is zero until the table
     * has been laid out.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        if (hasFocus) {
            super.onMenuCreate(this) ;
            try {
                // Only day, month and year are compared. A file written earlier today matches and
                // skips the fetch, while yesterday's file triggers one. That gives at most one
                // automatic refresh per day unless DataHolder.reloadJSON forces it.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                Date d = new Date();
                String json = null;
                if (fGames != null && fGames.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(fGames));
                    // One readLine suffices because NetworkCallTask writes JSONObject.toString(),
                    // which contains no line breaks.
                    json = br.readLine();
                    br.close();
                    if (json != null && !json.equals("")) {
                        try {
                            jGames = new JSONObject(json);
                            loadGames();
                            loaded = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            json = null;
                        }
                    }
                }
                // When the file does not exist, loaded is still false, so the fetch starts without
                // relying on lastModified, which returns 0 for a missing file.
                if (DataHolder.connected && (
                        !loaded ||
                                !sdf.format(fGames.lastModified()).equals(sdf.format(d)) ||
                                DataHolder.reloadJSON)) {
                    Log.d("GamesActivity","onWindowChangeFocus : NetworkCall") ;
                    // A fetch still running is left alone rather than duplicated. A new one starts
                    // only when there was none, or the previous one was cancelled or has finished.
                    if (networkCall == null || networkCall.isCancelled() || networkCall.getStatus() == AsyncTask.Status.FINISHED) {
                        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // No usable cache and no fetch possible: the dialog's only way out is back
                    // through the history.
                    if (json == null) {
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        goHistory(GamesActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // In the fetch branch the progress bar stays visible until
                    // NetworkCallTask.onPostExecute hides it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace() ;
            }
        }
    }

    @Override
    protected void onStop (){
        super.onStop() ;
        // cancel(true) may interrupt the background work. A cancelled AsyncTask never reaches
        // onPostExecute, so its result is dropped, although the cache file may already have been
        // rewritten and is read on the next focus gain.
        if (networkCall != null) {
            networkCall.cancel(true) ;
        }
        cancelTasks() ;
    }

    @Override
    protected void onResume(){
        super.onResume() ;
        // onResume also runs right after onCreate, so if the attempt there left the account null,
        // sign-in is tried again here with the same failure handling.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache) ;
                }
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(GamesActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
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
     * Rebuilds the whole table from jGames. It adds a header row with an empty first cell above
     * the image column, then for each game a name row, a clickable detail row and a separator row.
     * Any exception, such as a missing key, ends in an error dialog that returns through the
     * history.
     */
    private void loadGames () {
        try {
            tGames.removeAllViewsInLayout() ;
            TableRow.LayoutParams lpRow ;
            TableRow.LayoutParams lpCol ;
            TableRow.LayoutParams lpColFull ;
            TableRow glGame ;
            AppCompatTextView lGameName ;
            AppCompatTextView lGameMinAge ;
            AppCompatTextView lGameNumberOfDiXes ;
            AppCompatTextView lGameNumberOfPlayers ;
            ImageView iGame ;
            TableRow glHead = new TableRow(this);
            glHead.setGravity(Gravity.CENTER_VERTICAL);
            // Each column takes a quarter of the table width. With a 1000 px table, every text
            // column and the image cell are 250 px wide, and the image is 250 by 250.
            int w1 = (int) Math.round(tGames.getWidth()*0.25) ;
            lpColFull = new TableRow.LayoutParams(w1, TableRow.LayoutParams.WRAP_CONTENT);
            // Indent for the game name. The same params get span 4 in the loop, so the name
            // stretches across all four columns of its row.
            lpColFull.setMargins(10,0,0,0);
            w1 = (int) Math.round(tGames.getWidth()*0.25) ;
            lpCol = new TableRow.LayoutParams(w1, TableRow.LayoutParams.WRAP_CONTENT);
            TextView lGameNameEntete = new TextView(this);
            lGameNameEntete.setLayoutParams(lpCol);
            glHead.addView(lGameNameEntete);
            lGameMinAge = new AppCompatTextView(this);
            lGameMinAge.setMaxLines(2);
            lGameMinAge.setText(DataHolder.res.getString(R.string.msg_list_age)+"  ");
            lGameMinAge.setLayoutParams(lpCol);
            lGameMinAge.setTypeface(font_quicksand_bold);
            lGameMinAge.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) ;
            lGameMinAge.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP) ;
            glHead.addView(lGameMinAge);
            lGameNumberOfDiXes = new AppCompatTextView(this);
            lGameNumberOfDiXes.setMaxLines(2);
            lGameNumberOfDiXes.setText(DataHolder.res.getString(R.string.msg_list_nbDixes)+"  ");
            lGameNumberOfDiXes.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) ;
            lGameNumberOfDiXes.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP) ;
            lGameNumberOfDiXes.setLayoutParams(lpCol);
            lGameNumberOfDiXes.setTypeface(font_quicksand_bold);
            glHead.addView(lGameNumberOfDiXes);
            lGameNumberOfPlayers = new AppCompatTextView(this);
            lGameNumberOfPlayers.setMaxLines(2);
            lGameNumberOfPlayers.setText(DataHolder.res.getString(R.string.msg_info_nbPlayers)+"  ");
            lGameNumberOfPlayers.setLayoutParams(lpCol);
            lGameNumberOfPlayers.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) ;
            lGameNumberOfPlayers.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP) ;
            lGameNumberOfPlayers.setTypeface(font_quicksand_bold);
            glHead.addView(lGameNumberOfPlayers);
            tGames.addView(glHead);
            JSONArray array = new JSONArray();
            array = jGames.getJSONArray("games");
            Iterator iter;
            Hashtable data = new Hashtable();
            // Games are keyed by numeric gameId, so a duplicate id keeps only the last object. A
            // non-numeric id throws NumberFormatException and lands in the error dialog.
            for (int i = 0; i < jGames.getJSONArray("games").length(); i++) {
                JSONObject game = array.getJSONObject(i);
                data.put(Integer.valueOf(game.getString("gameId")),array.getJSONObject(i)) ;
            }
            // newest games (highest ids) first
            List<Integer> gameIds = Collections.list(data.keys());
            // Sorting is needed because Hashtable keys come back in no set order. Ids "12", "3"
            // and "40" sort numerically as 40, 12, 3, not in string order.
            Collections.sort(gameIds, Collections.reverseOrder());
            iter = gameIds.iterator();
            while (iter.hasNext()) {
                Integer key = (Integer) iter.next();
                // glGame holds only the name; tGame holds the image and three values and is the
                // row that reacts to taps.
                glGame = new TableRow(this);
                final TableRow tGame = new TableRow(this);
                tGame.setGravity(Gravity.CENTER_VERTICAL);
                lGameName = new AppCompatTextView(this);
                lGameName.setLines(1);
                lGameName.setText(((JSONObject)data.get(key)).getString("label"));
                lGameName.setTypeface(font_quicksand);
                lGameName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) ;
                lGameName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP) ;
                lGameMinAge = new AppCompatTextView(this);
                lGameMinAge.setText(((JSONObject)data.get(key)).getString("minAge"));
                lGameMinAge.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) ;
                lGameMinAge.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP) ;
                lGameMinAge.setGravity(Gravity.CENTER_HORIZONTAL);
                lGameNumberOfDiXes = new AppCompatTextView(this);
                lGameNumberOfDiXes.setText(((JSONObject)data.get(key)).getString("numberOfDiXes"));
                lGameNumberOfDiXes.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) ;
                lGameNumberOfDiXes.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP) ;
                lGameNumberOfDiXes.setGravity(Gravity.CENTER_HORIZONTAL);
                lGameNumberOfPlayers = new AppCompatTextView(this);
                JSONArray arrPlayers = ((JSONObject) data.get(key)).getJSONArray("numberOfPlayers");
                // Shows the first and last entries of the player counts: [2,3,4] gives "2 - 4",
                // [2] gives "2 - 2". An empty array throws and leads to the error dialog.
                lGameNumberOfPlayers.setText(arrPlayers.getString(0) + " - " + arrPlayers.getString(arrPlayers.length() - 1));
                lGameNumberOfPlayers.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) ;
                lGameNumberOfPlayers.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP) ;
                lGameNumberOfPlayers.setGravity(Gravity.CENTER_HORIZONTAL);
                iGame = new ImageView(this) ;
                iGame.setAdjustViewBounds(true) ;
                iGame.setScaleType(ImageView.ScaleType.FIT_CENTER) ;
                w1 = (int) Math.round(tGames.getWidth()*0.25) ;
                int h1 = (int) Math.round(tGames.getWidth()*0.25) ;
                TableRow.LayoutParams lp = new TableRow.LayoutParams(w1, h1) ;
                iGame.setLayoutParams(lp);
                lpColFull.span = 4 ;
                lGameName.setLayoutParams(lpColFull);
                lGameMinAge.setLayoutParams(lpCol);
                lGameNumberOfDiXes.setLayoutParams(lpCol);
                lGameNumberOfPlayers.setLayoutParams(lpCol);
                // Copied into a final local so the click listener can pass it to GameActivity as
                // the "gameId" extra.
                final String gameId = ((JSONObject)data.get(key)).getString("gameId");
                tGame.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The highlight stays until the table is next rebuilt, which happens when
                        // this window regains focus.
                        tGame.setBackgroundColor(Color.parseColor("#33660000"));
                        Intent informations = new Intent(GamesActivity.this, GameActivity.class);
                        informations.putExtra("gameId", gameId);
                        startActivity(informations);
                    }
                });
                // Row order in the table is name row, detail row, then separator, so each name
                // sits directly above its details.
                tGame.addView(iGame);
                glGame.addView(lGameName);
                tGame.addView(lGameMinAge);
                tGame.addView(lGameNumberOfDiXes);
                tGame.addView(lGameNumberOfPlayers);
                tGames.addView(glGame);
                tGames.addView(tGame);
                ImageView line = new ImageView(this) ;
                line.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                TableRow.LayoutParams lpRowLine = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                // Span 5 covers every column, so the separator crosses the full row; its row is
                // set to nine tenths of the table width.
                lpRowLine.span = 5 ;
                line.setImageAlpha(100);
                line.setLayoutParams(lpRowLine);
                TableRow gLine = new TableRow(this);
                int wLine = tGames.getWidth()*9/10 ;
                gLine.setLayoutParams(new TableRow.LayoutParams(wLine, TableRow.LayoutParams.MATCH_PARENT));
                gLine.addView(line);
                tGames.addView(gLine);

                // Images are fetched only when the key exists and its text is not "null", which is
                // how a JSON null reads through getString.
                if (((JSONObject) data.get(key)).has("gameImage") &&
                        !((JSONObject) data.get(key)).getString("gameImage").equals("null")) {
                    // The ImageView goes along with the request so the finished task knows which
                    // cell to fill. Each image gets its own task on the thread pool, so images
                    // load in parallel.
                    Hashtable fetched = new Hashtable() ;
                    fetched.put("gameImage",((JSONObject) data.get(key)).getString("gameImage")) ;
                    fetched.put("gameId", ((JSONObject) data.get(key)).getString("gameId")) ;
                    fetched.put("imageView",iGame) ;
                    new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,fetched);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goHistory(GamesActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace() ;
                goHistory(this) ;
            }
        }
    }

    /**
     * Loads one game picture off the UI thread. An image stored in the private "games" folder
     * under the game's id is used without a network call; otherwise it is downloaded, stored as
     * PNG, and then set on the given ImageView.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        /**
         * Used only to open the image folder.
         */
        private Context mContext;

        public ImageCallTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute(){}

        @Override
        protected Hashtable doInBackground(Hashtable... data){
            // Filled only after every step succeeds. If an exception comes first, onPostExecute
            // finds no ImageView, and its own catch absorbs the failure.
            Hashtable result = new Hashtable() ;
            Hashtable args = data[0]  ;
            try {
                String gameImage = (String) args.get("gameImage");
                String gameId = (String) args.get("gameId");
                ImageView iv = (ImageView) args.get("imageView");
                // This folder has no locale in its name, so every language shares one image file
                // per game id.
                File dirs = new ContextWrapper(mContext).getDir("games", Context.MODE_PRIVATE);
                File img = new File(dirs, gameId);
                Bitmap bmp = null;
                // Once a file exists it is always reused, so a changed gameImage for the same id
                // is not fetched again.
                if (!img.exists()) {
                    // The media path is appended to the server base in DataHolder.dixeIO.
                    String strurl = DataHolder.dixeIO + "/dixes-media/" + gameImage;
                    try {
                        URL url = new URL(strurl);
                        InputStream is = (InputStream) url.getContent();
                        try {
                            bmp = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                        // Nothing is saved when decoding fails, so a bad download is retried on
                        // the next render; the cell then gets a null bitmap.
                        if (bmp != null) {
                            FileOutputStream fos = new FileOutputStream(img);
                            try {
                                // PNG compression is lossless, so the quality argument has no
                                // effect on the stored file.
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    bmp = BitmapFactory.decodeFile(img.toString());
                }
                result.put("imageView", iv);
                result.put("gameId", gameId);
                result.put("img", bmp);
            } catch (Exception e) {
                e.printStackTrace() ;
            }
            return result ;
        }

        protected void onProgressUpdate(String... progress){
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                ((ImageView)result.get("imageView")).setImageBitmap((Bitmap) result.get("img"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the game list for the current locale off the UI thread. It reports "ok" or "ko" in
     * the result map, adds "network_failure" with the failing exception's message, and adds
     * "reload" and "jGames" only when the fetched document differs from the cached file.
     */
    @SuppressLint("StaticFieldLeak")
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable>{

        private Context mContext;

        public NetworkCallTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute(){}

        @Override
        protected Hashtable doInBackground(String... params){
            Hashtable result = new Hashtable() ;
            Hashtable args = new Hashtable<String, String>() ;
            try {
                // The fetched copy is held in jNew and handed to jGames in onPostExecute, on the
                // UI thread. After a failure jGames keeps the copy on screen.
                JSONObject jNew = null ;
                // Preset to "ok"; every failure path below overwrites it with "ko".
                result.put("result","ok") ;
                try{
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    // The exception message is kept because onPostExecute maps "network" and
                    // "google" to specific texts.
                    result.put("network_failure", e.getMessage()) ;
                    result.put("result","ko") ;
                }
                // Without an account no token can be sent, so a failed sign-in above ends as "ko"
                // here.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    args.put("jwt-token", DataHolder.account.getIdToken()) ;
                    try {
                        jNew = getJSONObjectFromURI("/list-games?locale=" + DataHolder.locale, args);
                        // An expired token gets one refresh and one retry. The second response is
                        // used as it comes, so a second timeout falls through to "ko" below.
                        if (jNew.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity","disconnected") ;
                            simpleReconnect();
                            args.put("jwt-token", DataHolder.account.getIdToken()) ;
                            jNew = getJSONObjectFromURI("/list-games?locale=" + DataHolder.locale, args);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.put("network_failure", e.getMessage()) ;
                    }
                    Boolean reload = false ;
                    // A response without a "result" key throws JSONException, which the outer
                    // catch turns into "ko".
                    if (jNew != null && jNew.getString("result").equals("ok")) {
                        result.put("result","ok") ;
                        if (fGames != null && fGames.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fGames));
                            String wholeFile = br.readLine();
                            br.close();
                            // Compares the new document, serialized the same way it is written,
                            // against the stored line. Any difference, even in key order, counts
                            // as a change.
                            if (!jNew.toString().equals(wholeFile)){
                                reload = true ;
                            }
                        } else {
                            reload = true ;
                        }
                        if (reload) {
                            FileWriter fw = new FileWriter(fGames);
                            fw.write(jNew.toString());
                            fw.flush();
                            fw.close();
                            result.put("reload","true") ;
                            result.put("jGames", jNew) ;
                        } else {
                            // Identical content only refreshes the timestamp, so the day check in
                            // onWindowFocusChanged skips fetching for the rest of today.
                            fGames.setLastModified((new Date()).getTime());
                        }
                    } else {
                        result.put("result","ko") ;
                    }
                } else {
                    result.put("result","ko") ;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.put("result","ko") ;
            }
            return result ;
        }

        protected void onProgressUpdate(String... progress){
        }

        /**
         * Does nothing further if the task was cancelled. On "ko" with nothing shown yet, a dialog
         * sends the user back through the history. On "ko" with a cached table, the failure icon
         * appears instead. On "ok", the table is rebuilt only when the content changed.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                if (!isCancelled()) {
                    if (result.get("result").equals("ko")) {
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            // For example, a failure message of "google" selects the Google error
                            // text here, or its cache variant in the branch below when a table is
                            // already shown.
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            new AlertDialog.Builder(GamesActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            goHistory(GamesActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(GamesActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                        }
                    } else {
                        if (result.containsKey("reload")) {
                            // jGames is replaced here on the UI thread, never from the background
                            // thread, so loadGames reads a complete document.
                            jGames = (JSONObject) result.get("jGames");
                            loadGames();
                        }
                        // A successful fetch clears any failure icon left by an earlier attempt.
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    // Hidden on both success and failure, closing the fetch branch started in
                    // onWindowFocusChanged.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GamesActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(GamesActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace() ;
                    goHistory(GamesActivity.this) ;
                }
            }
        }
    }
}
