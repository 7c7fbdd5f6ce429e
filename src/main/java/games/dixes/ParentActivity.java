/*
 * Loads shared fonts, fetches JSON and images from one of two server hosts, caches them in private
 * app directories, and keeps a back-navigation history, all around static DataHolder state.
 * getBackground, getOptions and getPage read a cache file when it is usable and otherwise start an
 * AsyncTask on the shared pool; its doInBackground downloads and writes the cache, then passes the
 * target views to onPostExecute in a Hashtable. Network reads go through getJSONObjectFromURI or
 * getBitmapObjectFromURI, which prefix the path with DataHolder.dixeIO and switch that shared host
 * when a request fails, so later calls start on the switched host. reconnect and simpleReconnect
 * do a blocking silent Google sign-in whose ID token later requests send as the jwt-token header,
 * so they must run off the main thread.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides onCreate, onPause, onStop and onBackPressed, so a subclass that calls through to super
 * gets the fonts, task cancellation and history-based back navigation.
 */
public class ParentActivity extends AppCompatActivity {

    /**
     * Static, so every activity shares one instance of each typeface; each onCreate reloads them
     * and replaces the previous objects.
     */
    public static Typeface font_grunge, font_quicksand_bold, font_quicksand;

    /**
     * Each field holds only the most recently started task of its kind: a second getBackground
     * call overwrites backgroundCall, and cancelTasks can then no longer reach the first task.
     */
    private AsyncTask backgroundCall, optionsCall, pageCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ParentActivity", "=======> onCreate");
        super.onCreate(savedInstanceState);

        // Loaded after super.onCreate, so a subclass that calls super.onCreate first finds the
        // typefaces ready when it sets up its text views.
        font_grunge = Typeface.createFromAsset(getAssets(), "fonts/Grunge.ttf");
        font_quicksand_bold = Typeface.createFromAsset(getAssets(),"fonts/Quicksand-Bold.ttf");
        font_quicksand = Typeface.createFromAsset(getAssets(),"fonts/Quicksand-Regular.ttf");
    }

    /**
     * Cancels the three most recent tasks with interruption. It also removes the cancelled tasks
     * still queued on the shared AsyncTask pool; tasks queued by another screen stay and run.
     * Cancelled tasks never reach onPostExecute, so they leave their views untouched.
     */
    protected void cancelTasks() {
        if (backgroundCall != null) backgroundCall.cancel(true);
        if (optionsCall != null) optionsCall.cancel(true);
        if (pageCall != null) pageCall.cancel(true);
        ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).purge();
    }

    @Override
    protected void onStop() {
        // onPause runs before onStop, so the tasks are usually cancelled already by this point;
        // cancelling a cancelled or finished task just returns false.
        cancelTasks();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Cancelling here too stops tasks as soon as the screen is covered, not only once it is
        // fully hidden.
        cancelTasks();
        super.onPause();
    }

    /**
     * Shows the background for page in iv_background, using the PNG cached in the private
     * backgrounds directory under the page name when it decodes, else downloading it in a task.
     * Type family takes the image name straight from bucketId; type page first asks the server
     * which image belongs to the page; any other type does nothing. Both types share one
     * directory, so a page name used with both types reuses one file.
     */
    protected void getBackground(String type, String page, ImageView iv_background, String bucketId) {
        Log.d("ParentActivity", "start geBackGround");

        try {
            Log.d("BakcgroundCallTask", "start doInBackground; page : " + page + "; type : " + type );

            if (type.equals("family")) {
                ContextWrapper cw = new ContextWrapper(this);
                File directory = cw.getDir("backgrounds", Context.MODE_PRIVATE);
                File file = new File(directory, page);
                // The cache counts as missing when the file is absent or BitmapFactory returns
                // null for it, as for a truncated file, so an unreadable file is downloaded again
                // and overwritten.
                if (!file.exists() || BitmapFactory.decodeFile(file.toString()) == null) {
                    try {
                        Log.d("BackgroundCall", "load background");
                        Hashtable<String, Object> ht = new Hashtable<>();
                        ht.put("page", page);
                        ht.put("view", iv_background);
                        ht.put("type", type);
                        // Hashtable refuses null values, so a null bucketId makes this put throw
                        // and the catch below skips starting the task. The view reference travels
                        // along so onPostExecute knows where to draw.
                        ht.put("image", bucketId);
                        backgroundCall = new BackgroundFamilyCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ht);
                    } catch (Exception e) { e.printStackTrace(); }
                } else {
                    // Cache hit: the image is set synchronously on the calling thread and
                    // backgroundCall is not touched.
                    iv_background.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                }
            } else if (type.equals("page")) {
                ContextWrapper cw = new ContextWrapper(this);
                File directory = cw.getDir("backgrounds", Context.MODE_PRIVATE);
                File file = new File(directory , page);
                if (!file.exists() || BitmapFactory.decodeFile(file.toString()) == null) {
                    try {
                        Log.d("BackgroundCallTask", "get Background json");
                        Hashtable<String, Object> ht = new Hashtable<>();
                        ht.put("page", page);
                        ht.put("view", iv_background);
                        ht.put("type", type);
                        // No image name is passed; BackgroundPageCallTask looks it up. The thread
                        // pool executor lets this task run in parallel with others instead of
                        // queuing behind them as plain execute would.
                        backgroundCall = new BackgroundPageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ht);
                    } catch (Exception e) { e.printStackTrace(); }
                    Log.d("BakcgroundCallTask", "get Background json OK");
                } else {
                    iv_background.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        Log.d("BakcgroundCallTask", "get Background OK");
    }

    /**
     * Two-step download off the main thread: fetch the page's background record, then the image it
     * names, save it as PNG in the cache, and hand the view and bitmap to onPostExecute.
     */
    public class BackgroundPageCallTask extends AsyncTask< Hashtable, Void, Hashtable > {
        private Context mContext;

        public BackgroundPageCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable ...params) {
            Hashtable result = new Hashtable();
            Hashtable ht = params[0];
            ImageView iv_background = (ImageView) ht.get("view");
            String type = (String) ht.get("type");
            String page = (String) ht.get("page");
            Bitmap bitmap = null;
            try {
                Log.d("BackgroundCallTask", "get Background json");
                // page and DataHolder.locale go into the query string unencoded, so callers must
                // pass values that are already URL-safe.
                JSONObject jsonBackground = getJSONObjectFromURI("/get-background?page=" + page + "&locale=" + DataHolder.locale);
                String Image = null;
                // isCancelled is checked before each step so a task cancelled by cancelTasks stops
                // between requests, leaving Image and bitmap null. A missing Image key throws
                // JSONException, caught below, with the same result.
                if (!isCancelled()) Image = jsonBackground.getString("Image");
                if (!isCancelled()) {
                    // backgroundCall, the field, is passed as the cancellation flag for the
                    // download loop, so the loop stops when the task stored in that field is
                    // cancelled.
                    bitmap = getBitmapObjectFromURI(backgroundCall, "/dixes-media/" + Image);
                }
                if (!isCancelled() && bitmap != null) {
                    ContextWrapper cw = new ContextWrapper(mContext);
                    File directory = cw.getDir("backgrounds", Context.MODE_PRIVATE);
                    File file = new File(directory, page);
                    FileOutputStream fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 100 is ignored; the decoded bitmap is
                    // re-encoded rather than the downloaded bytes being stored as they came.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) { e.printStackTrace(); }
            try {
                // Hashtable refuses null values: when no bitmap was fetched, the put of img
                // throws, the catch swallows it and the result keeps only the view; onPostExecute
                // then reads null for img and clears the image.
                result.put("view", iv_background);
                result.put("img", bitmap);
            } catch (Exception e) { e.printStackTrace(); }
            Log.d("BakcgroundCallTask", "get Background json OK");
            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            // Runs on the main thread, which is why the view is touched here and not in
            // doInBackground.
            try {
                ((ImageView)result.get("view")).setImageBitmap((Bitmap) result.get("img"));
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Single-step variant: the image name arrives in the parameters under image, so the JSON
     * lookup is skipped and cancellation is checked only inside the download loop.
     */
    public class BackgroundFamilyCallTask extends AsyncTask< Hashtable, Void, Hashtable > {
        private Context mContext;

        public BackgroundFamilyCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Hashtable doInBackground(Hashtable ...params) {
            Hashtable result = new Hashtable();
            Hashtable ht = params[0];
            ImageView iv_background = (ImageView) ht.get("view");
            String page = (String) ht.get("page");
            Bitmap bitmap = null;
            try {
                Log.d("BackgroundCall", "load background");
                String Image = (String) ht.get("image");
                // No isCancelled check precedes this call or the file write, so a cancelled task
                // whose download already produced a bitmap still saves the file.
                bitmap = getBitmapObjectFromURI(backgroundCall, "/dixes-media/" + Image);
                if (bitmap != null) {
                    ContextWrapper cw = new ContextWrapper(mContext);
                    File directory = cw.getDir("backgrounds", Context.MODE_PRIVATE);
                    File file = new File(directory, page);
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) { e.printStackTrace(); }
            try {
                // Same null rule as the page task: with no bitmap only the view is returned, and
                // the image is cleared.
                result.put("view", iv_background);
                result.put("img", bitmap);
            } catch (Exception e) { e.printStackTrace(); }
            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                ((ImageView)result.get("view")).setImageBitmap((Bitmap) result.get("img"));
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Applies the account's display options to iv_background, using the options JSON cached in the
     * private jsons directory when it is fresh, else fetching it in OptionsCallTask.
     */
    protected void getOptions(ImageView iv_background) {
        Log.d("ParentActivity", "start geBackGround");
        try {
            ContextWrapper cw = new ContextWrapper(this);
            File directory = cw.getDir("jsons", Context.MODE_PRIVATE);
            File file = new File(directory , "options");
            // Freshness is by calendar day: the file's modification time and the current time are
            // both formatted as day, month and year, and only equal strings count as fresh. A file
            // written yesterday at 23:59 is stale a minute later, while one written this morning
            // stays fresh all day.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            Date date = new Date();

            // A refetch needs DataHolder.connected. Offline, the cache is read whatever its age;
            // if it does not exist, the FileReader below throws and the outer catch leaves the
            // view unchanged. DataHolder.reloadJSON forces a refetch even for a fresh file.
            if (DataHolder.connected && ( !file.exists() || file.toString().equals("") || !sdf.format(file.lastModified()).equals(sdf.format(date)) || DataHolder.reloadJSON)) {
                Log.d("BakcgroundCallTask", "options is null or old");
                try {
                    Hashtable<String, Object> ht = new Hashtable<>();
                    ht.put("view", iv_background);
                    optionsCall = new OptionsCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ht);
                } catch (Exception e) { e.printStackTrace(); }
            } else {
                Log.d("BakcgroundCallTask", "options is not null and not old");
                BufferedReader br = new BufferedReader(new FileReader(file));
                // The cache holds the whole JSON object on one line, as OptionsCallTask writes it
                // with toString, so reading one line is enough.
                JSONObject optionJson = new JSONObject(br.readLine());
                br.close();
                iv_background.setAlpha(0.3f);
                // Defaults to 1, so a missing or non-numeric background_color keeps the colours;
                // only 0 turns the view grey by setting saturation to 0. The line above dims the
                // view to 30 percent opacity.
                int background_color = 1;
                try { background_color = optionJson.getInt("background_color"); } catch (Exception e) { e.printStackTrace(); }
                if (background_color==0) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    iv_background.setColorFilter(filter);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Fetches the account's options with the ID token as jwt-token header, caches them when result
     * is ok, and applies the greyscale rule on the main thread.
     */
    public class OptionsCallTask extends AsyncTask< Hashtable, Void, Hashtable > {
        private Context mContext;

        public OptionsCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable ...params) {
            Hashtable result = new Hashtable();
            Hashtable ht = params[0];
            ImageView iv_background = (ImageView) ht.get("view");
            JSONObject jOptions = null;
            try {
                Hashtable<String, Object> properties = new Hashtable<>();
                // DataHolder.account must already be set by reconnect or simpleReconnect; when it
                // is null this line throws, the catch logs it and jOptions stays null.
                properties.put("jwt-token", DataHolder.account.getIdToken());
                jOptions = getJSONObjectFromURI("/get-options", properties);
                // Only a response whose result field is ok replaces the cache; any other response
                // still reaches onPostExecute and can set the filter.
                if (jOptions != null && jOptions.getString("result").equals("ok")) {
                    ContextWrapper cw = new ContextWrapper(mContext);
                    File directory = cw.getDir("jsons", Context.MODE_PRIVATE);
                    File file = new File(directory, "options");
                    FileWriter fw = new FileWriter(file);
                    fw.write(jOptions.toString());
                    fw.flush();
                    fw.close();
                }
            } catch (Exception e) { e.printStackTrace(); }
            try {
                result.put("view", iv_background);
                result.put("jOptions", jOptions);
            } catch (Exception e) { e.printStackTrace(); }
            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                ImageView iv_background = (ImageView) result.get("view");
                int background_color = 1;
                // When jOptions is null because the request failed, getInt throws and the empty
                // catch keeps the default 1, so the view keeps its colours.
                try { background_color = ((JSONObject)result.get("jOptions")).getInt("background_color");  } catch (Exception e) {}
                if (background_color==0) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    iv_background.setColorFilter(filter);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Fills the optional title and description views from the page's text for the current locale,
     * cached in a directory named jsons- plus the locale under page_ plus the page name. For
     * example, locale fr_FR and page home give file page_home in jsons-fr_FR. Either view may be
     * null and is then left alone.
     */
    protected void getPage(String page, TextView title, TextView description) {
        try {
            ContextWrapper cw = new ContextWrapper(this);
            File directory = cw.getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);
            File file = new File(directory , "page_" + page);
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            Date date = new Date();

            // Same day-based freshness and offline rule as getOptions; since the directory depends
            // on the locale, a new locale starts with an empty cache.
            if (DataHolder.connected && (!file.exists() || file.toString().equals("") || !sdf.format(file.lastModified()).equals(sdf.format(date)) || DataHolder.reloadJSON)) {
                Log.d("PageCall", "need get fPage");
                try {
                    Hashtable ht = new Hashtable();
                    ht.put("page", page);
                    // Only non-null views are stored, because Hashtable refuses null values;
                    // PageCallTask then uses containsKey to decide which views to fill.
                    if (title != null) ht.put("title", title);
                    if (description != null) ht.put("description", description);
                    pageCall = new PageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ht);
                } catch (Exception e) { e.printStackTrace(); }
            } else {
                Log.d("PageCall", "fPage in cache");
                BufferedReader br = new BufferedReader(new FileReader(file));
                JSONObject jPage = new JSONObject(br.readLine());
                br.close();
                if (title != null) {
                    Log.d("PageCallTask", "contains title" );
                    // getString throws when the key is missing, and the outer catch then also
                    // skips description, which comes after.
                    title.setText(jPage.getString("title"));
                }
                if (description != null) {
                    Log.d("PageCallTask", "contains description" );
                    description.setText(jPage.getString("description"));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Downloads a page's texts, caches them only when result is ok, and fills whichever views were
     * passed in.
     */
    public class PageCallTask extends AsyncTask< Hashtable, Void, Hashtable > {
        private Context mContext;

        public PageCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable ...params) {
            Hashtable result = new Hashtable();
            Hashtable ht = params[0];
            Log.d("PageCallTask", "start doInBackground : " + (String)ht.get("page"));
            try {
                String page = (String) ht.get("page");
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);
                File file = new File(directory, "page_" + page);
                JSONObject jPage = getJSONObjectFromURI("/get-page?page=" + page + "&locale=" + DataHolder.locale);
                Log.d("PageCall", "get get-page");
                // has is checked first because getString throws on a missing key. A response
                // without result ok is not cached, so the next call fetches again.
                if (jPage.has("result") && jPage.getString("result").equals("ok")) {
                    Log.d("PageCall", "write get-page");
                    FileWriter fw = new FileWriter (file);
                    fw.write(jPage.toString());
                    fw.flush();
                    fw.close();
                }
                // jPage is returned even when it was not cached, so the views are filled from any
                // response that carries title or description.
                result.put("page", jPage);
                if (ht.containsKey("title")) {
                    Log.d("PageCallTask", "contains title" );
                    result.put("title", (TextView) ht.get("title"));
                }
                if (ht.containsKey("description")) {
                    Log.d("PageCallTask", "contains description" );
                    result.put("description", (TextView) ht.get("description"));
                }
            } catch (Exception e) { e.printStackTrace(); }
            // Also reached after a failure. page is put only after the download and cache write
            // succeed, so result is then empty and onPostExecute skips both views.
            Log.d("PageCallTask", "end doInBackground" );
            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // containsKey checks the view keys, not page; a result with views but no page
                // cannot occur, since page is put before them.
                JSONObject jPage = (JSONObject) result.get("page");
                if (result.containsKey("title")) {
                    Log.d("PageCallTask", "title : " + jPage.getString("title") );
                    ((TextView) result.get("title")).setText(jPage.getString("title"));
                }
                if (result.containsKey("description")) {
                    Log.d("PageCallTask", "description : " + jPage.getString("description") );
                    ((TextView) result.get("description")).setText(jPage.getString("description"));
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Repeats only the silent Google sign-in part of reconnect, refreshing DataHolder.account and
     * with it the ID token sent as jwt-token; locale, version and user data stay as they are.
     * blockingConnect and await block the calling thread, so this must run off the main thread.
     */
    protected void simpleReconnect() {
        Log.d("ParentActivity", "simpleReconnect");

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                .build();

        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        OptionalPendingResult<GoogleSignInResult> opr;
        try {
            if (mGoogleApiClient.blockingConnect().isSuccess()) {
                opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                GoogleSignInResult result = opr.await();
                // getSignInAccount is null when the silent sign-in fails, so a failure clears any
                // account stored earlier; a failed connect leaves the account unchanged.
                DataHolder.account = result.getSignInAccount();
            }
        } catch (Exception e1) { e1.printStackTrace(); }

    }

    /**
     * Rebuilds the session: resets locale, resources and version code in DataHolder, signs in
     * silently, picks a server host if none is set, loads the user record and applies the server's
     * locale. From the sign-in onward, failures are caught and logged at the end, so callers get a
     * normal return and can tell failure only from DataHolder.account or fields left unset.
     */
    protected void reconnect() throws Exception, IOException, JSONException, InterruptedException, ExecutionException {
        Log.d("ParentActivity", "start reconnect");
        // Starts from the device locale; it is replaced below only when the user record carries a
        // non-empty locale.
        DataHolder.locale = Locale.getDefault().toString();
        DataHolder.res = getResources();
        try {
            // versionCode is sent as the version query parameter of get-user; if the lookup fails,
            // DataHolder.version keeps its previous value.
            DataHolder.version = String.valueOf(getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (Exception e) { e.printStackTrace(); }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                .build();

        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        OptionalPendingResult<GoogleSignInResult> opr;
        try {
            if (mGoogleApiClient.blockingConnect().isSuccess()) {
                opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                GoogleSignInResult result = opr.await();
                DataHolder.account = result.getSignInAccount();
            }
            // Fetch the user's data and check the app version
            if (DataHolder.account == null) throw new Exception("google");
            else {
                Hashtable<String, Object> properties = new Hashtable<>();
                properties.put("jwt-token", DataHolder.account.getIdToken());

                // When no host is chosen yet, nextInt(2) yields 0 or 1, picking one of the two
                // string resources with equal chance; later failures switch hosts through
                // getJSONObjectFromURI.
                if (DataHolder.dixeIO==null) {
                    Random r = new Random();
                    if (r.nextInt(2) == 0) { DataHolder.dixeIO = DataHolder.res.getString(R.string.dixeIOfree); }
                    else { DataHolder.dixeIO = DataHolder.res.getString(R.string.dixeIOnumericable); }
                }

                JSONObject jsonUser = null;
                try {
                    // A failure rethrows into the outer catch with the message network or dixe
                    // from getJSONObjectFromURI; reconnect only logs it.
                    jsonUser = getJSONObjectFromURI("/get-user?version=" + DataHolder.version, properties);
                } catch (Exception e) { throw e; }
                if (jsonUser != null) {
                    // Only a version field equal to ok fills the user data; any other value or
                    // none leads to the dialog below with the app-version message.
                    if (jsonUser.has("version") && jsonUser.getString("version") != null && jsonUser.getString("version").equals("ok")) {
                        DataHolder.name = jsonUser.getString("name");
                        DataHolder.email = DataHolder.account.getEmail();

                        // accountName2 maps the server's accountId to its user value; a later
                        // reconnect for the same accountId overwrites the entry.
                        DataHolder.accountName2.put(jsonUser.getString("accountId"), jsonUser.getString("user"));

                        // getBoolean throws when showTxt is missing, which skips the rest of this
                        // branch, including refresh_rate, date, locale and the configuration
                        // update.
                        DataHolder.showTxt = jsonUser.getBoolean("showTxt");
                        if (jsonUser.has("refresh_rate")) DataHolder.refresh_rate = jsonUser.getInt("refresh_rate");
                        if (jsonUser.has("date")) { DataHolder.createDate = jsonUser.getString("date"); }
                        // get returns an Object, and equals with the empty string is true only for
                        // a string value that is empty.
                        if (jsonUser.has("locale") && !jsonUser.get("locale").equals("")) { DataHolder.locale = jsonUser.getString("locale"); }
                        Configuration config = DataHolder.res.getConfiguration();
                        // The locale string needs at least five characters with the country at
                        // positions 3 and 4: fr_FR gives language fr and country FR. A shorter
                        // value such as fr throws StringIndexOutOfBoundsException, caught at the
                        // end of the method. Updating DataHolder.res changes the language of
                        // strings read from it afterwards.
                        config.locale = new Locale(DataHolder.locale.substring(0,2), DataHolder.locale.substring(3,5));
                        DataHolder.res.updateConfiguration(config, null);
                    } else {
                        if (jsonUser.has("locale") && !jsonUser.get("locale").equals("")) { DataHolder.locale = jsonUser.getString("locale"); }
                        Configuration config = DataHolder.res.getConfiguration();
                        config.locale = new Locale(DataHolder.locale.substring(0,2), DataHolder.locale.substring(3,5));
                        DataHolder.res.updateConfiguration(config, null);

                        // Captures the store URI at this point in a final local so the click
                        // listener can use it.
                        final String GoogleStoreURI = DataHolder.GoogleStoreURI;
                        // Shown from the main thread: reconnect mostly runs on a background one, where a
                        // dialog cannot be built.
                        runOnUiThread(new Runnable() { public void run() {
                        new AlertDialog.Builder(ParentActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_problemAppVersion))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                        new DialogInterface.OnClickListener() {
                                            // Opens the store link, then finishAffinity closes
                                            // this activity and those below it in the task that
                                            // share its affinity.
                                            public void onClick(DialogInterface dialog, int which) {
                                                Uri uri = Uri.parse(GoogleStoreURI);
                                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(goToMarket);
                                                finishAffinity();
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                        } });
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        Log.d("ParentActivity", "reconnect end");
    }

    /**
     * Stores the account only when sign-in succeeded; a failed result leaves DataHolder.account as
     * it was.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            Log.d("ParentActivity", "signin success");
            DataHolder.account = result.getSignInAccount();
        } else {
            Log.d("ParentActivity", "signin success");
        }
    }

    /**
     * The first line of a cache file, such as an avatar descriptor; null for an empty file.
     */
    protected static String readFirstLine(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            return reader.readLine();
        } finally {
            // The finally closes the reader even when readLine throws; the exception still
            // propagates to the caller.
            reader.close();
        }
    }

    /**
     * Requests DataHolder.dixeIO plus uriString with the given headers. On failure it switches the
     * shared host and retries once; if that also fails, it probes a public site to tell the two
     * causes apart. Both attempts either parse a body or throw, so the returned object is not
     * null; the thrown Exception carries network or dixe as its message.
     */
    public JSONObject getJSONObjectFromURI(String uriString, Hashtable properties) throws Exception, IOException, JSONException, InterruptedException, ExecutionException {
        Log.d("ParentActivity", "start getJSONObjectFromURI(uriString, properties)");
        // analyse a file from the web

        JSONObject result=null;

        try {
            result = getJSONObjectFromURL(DataHolder.dixeIO + uriString, properties);
            if (result==null) { Log.d("ParentActivity", "result null"); } else {  Log.d("ParentActivity", "result : " + result.toString());}
        } catch (Exception e) {
            Log.d("ParentActivity", "cant connect to " + DataHolder.dixeIO + uriString + " => try other URL");
            // The switch is stored in DataHolder.dixeIO, so the retry and every later request use
            // the other host: the dixeIOfree value becomes dixeIOnumericable, and anything else
            // becomes dixeIOfree.
            if (DataHolder.dixeIO.equals(DataHolder.res.getString(R.string.dixeIOfree))) { DataHolder.dixeIO = DataHolder.res.getString(R.string.dixeIOnumericable); }
            else { DataHolder.dixeIO = DataHolder.res.getString(R.string.dixeIOfree); }
            try {
                result = getJSONObjectFromURL(DataHolder.dixeIO + uriString, properties);
                if (result==null) { Log.d("ParentActivity", "result null"); } else {  Log.d("ParentActivity", "result : " + result.toString());}
            } catch (Exception e2){
                Log.d("ParentActivity", "definitly cant connect to " + DataHolder.dixeIO + uriString);
                String error = "network";
                try {
                    Log.d("ParentActivity", "google 1");
                    // The probe only checks that the site answers within the timeout; an answer
                    // means the error is reported as dixe, while a failure or timeout leaves error
                    // as network.
                    HttpURLConnection yc = initConnection("https://www.google.fr");
                    Log.d("ParentActivity", "google 2");
                    getInternalFromURL(yc);
                    Log.d("ParentActivity", "google 6");
                    error = "dixe";
                    // This throw is caught by the catch just below, which rethrows a fresh
                    // Exception carrying error, so both outcomes leave through the same line.
                    throw new Exception("dixe");
                } catch (Exception e3) { e3.printStackTrace(); throw new Exception(error); }
            }
        }
        return result;
    }

    /**
     * Same host failover and network-or-dixe error as the overload above, without extra request
     * headers.
     */
    public JSONObject getJSONObjectFromURI(String uriString) throws Exception, IOException, JSONException, InterruptedException, ExecutionException {
        Log.d("ParentActivity", "start getJSONObjectFromURI(uriString)");

        JSONObject result = null;

        try {
            Log.d("ParentActivity", "uri : " + uriString);
            Log.d("ParentActivity", "dixeIO : " + DataHolder.dixeIO);
            String uriString1 = DataHolder.dixeIO + uriString;
            Log.d("ParentActivity", "1");
            result = getJSONObjectFromURL(uriString1);
        } catch (Exception e) {
            Log.d("ParentActivity", String.valueOf(e.getMessage()));
            Log.d("ParentActivity", "cant connect to " + DataHolder.dixeIO + uriString);
            if (DataHolder.dixeIO.equals(DataHolder.res.getString(R.string.dixeIOfree))) { DataHolder.dixeIO = DataHolder.res.getString(R.string.dixeIOnumericable); }
            else { DataHolder.dixeIO = DataHolder.res.getString(R.string.dixeIOfree); }
            try { result = getJSONObjectFromURL(DataHolder.dixeIO + uriString); } catch (Exception e2) {
                Log.d("ParentActivity", "cant connect to " + DataHolder.dixeIO + uriString);
                String error = "network";
                try {
                    Log.d("ParentActivity", "google 1");
                    HttpURLConnection yc = initConnection("https://www.google.fr");
                    Log.d("ParentActivity", "google 2");
                    getInternalFromURL(yc);
                    error = "dixe";
                    throw new Exception("dixe");
                } catch (Exception e3) { e3.printStackTrace(); throw new Exception(error); }
            }
        }
        return result;
    }

    /*****************************************************/
    /*              JSONObject from URL(s)               */
    /*****************************************************/
    public JSONObject getJSONObjectFromURL(String urlString, Hashtable properties) throws IOException, JSONException, InterruptedException, ExecutionException {
        // Headers can be added only because initConnection does not connect yet. Each value is
        // cast to String, so a non-String value throws ClassCastException before any request is
        // sent.
        HttpURLConnection urlConnection = initConnection(urlString);


        Enumeration<String> e = properties.keys();

        while (e.hasMoreElements())
        {
            final String key = e.nextElement();
            urlConnection.addRequestProperty (key, (String) properties.get(key));
        }

        return getInternalJSONObjectFromURL(urlConnection);
    }

    public JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(urlString);

        return getInternalJSONObjectFromURL(urlConnection);
    }
    /*****************************************************/
    /*              /JSONObject from URL(s)              */
    /*****************************************************/

    /*****************************************************/
    /*         Init Connection to read JSONObject        */
    /*****************************************************/
    private HttpURLConnection initConnection (String urlString) throws IOException, JSONException {
        // openConnection only creates the connection object; the network is first used when
        // connect or getInputStream runs in the readers below, so timeouts and headers can still
        // be set.
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        // readTimeout bounds each wait for data and connectTimeout the connection setup, both in
        // milliseconds; DataHolder.fullTimeout is the separate delay for the watchdog in the
        // readers.
        urlConnection.setReadTimeout(DataHolder.readTimeout);
        urlConnection.setConnectTimeout(DataHolder.connectTimeout);

        return urlConnection;
    }
    /*****************************************************/
    /*     /Init Connection to read JSONObject           */
    /*****************************************************/

    /*****************************************************/
    /*            Read JSONObject with thread            */
    /*****************************************************/
    private JSONObject getInternalJSONObjectFromURL(final HttpURLConnection urlConnection) throws IOException, JSONException, InterruptedException, ExecutionException {
        // Reads the body on a single worker thread, and the caller waits for it with handler.get;
        // exceptions thrown inside call reach the caller wrapped in ExecutionException.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Future handler = executor.submit(new Callable() {
            @Override
            public String call() throws Exception {
                // A status of 400 or more makes getInputStream throw IOException, so error pages
                // are not parsed.
                urlConnection.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a newline appended, so a body with lines a and b becomes a,
                    // newline, b, newline; JSON parsing ignores this whitespace.
                    buffer.append(line + "\n");
                }
                reader.close();
                return buffer.toString();
            }
        });

        // The watchdog is queued on the same executor for fullTimeout milliseconds later. If it
        // runs, it disconnects, cancels the read future and shuts the executor down, and a
        // cancelled future makes handler.get throw CancellationException.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                Log.d("ParentActivity", "============> TIMEOUT : " + urlConnection.getURL().getHost() + "/" + urlConnection.getURL().getPath() + "?" + urlConnection.getURL().getQuery() + " !!!!");
                urlConnection.disconnect();
                handler.cancel(true);
                executor.shutdownNow();
            }
        }, DataHolder.fullTimeout, TimeUnit.MILLISECONDS);

        String result = (String) handler.get();
        // shutdownNow after the result is in drops the still-queued watchdog, so it cannot
        // disconnect the finished connection later.
        executor.shutdownNow();

        // The whole body must be one JSON object; an array or plain text throws JSONException.
        return new JSONObject(result);
    }

    // Only checks that the URL answers within the timeout
    private void getInternalFromURL(final HttpURLConnection urlConnection) throws IOException, JSONException, InterruptedException, ExecutionException {
        Log.d("ParentActivity", "google 3");
        // Two threads let the watchdog run while the probe read is still blocked on the network.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        Log.d("ParentActivity", "google 4");
        Future handler = executor.submit(new Callable() {
            @Override
            public BufferedReader call() throws Exception {
                urlConnection.connect();
                Log.d("ParentActivity", "google 5");
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                Log.d("ParentActivity", "google 6");
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                Log.d("ParentActivity", "google 7");
                reader.close();
                // The already closed reader is returned only as a non-null marker of success; the
                // caller closes it again, which has no further effect.
                return reader;
            }
        });
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                urlConnection.disconnect();
                handler.cancel(true);
                executor.shutdownNow();
            }
        }, DataHolder.fullTimeout, TimeUnit.MILLISECONDS);

        // handler.get throws ExecutionException for a failed probe and CancellationException when
        // the watchdog cancelled it; getJSONObjectFromURI treats either as network.
        BufferedReader reader = (BufferedReader) handler.get();
        executor.shutdownNow();
        reader.close();
    }

    /*****************************************************/
    /*     /Read JSONObject with thread                  */
    /*****************************************************/

    /*****************************************************/
    /*             Bitmap from URL(s)            */
    /*****************************************************/
    public Bitmap getBitmapObjectFromURI(AsyncTask task, String uriString) throws IOException, JSONException, InterruptedException, ExecutionException {
        // analyse a file from the web

        Bitmap result=null;

        // Same host failover as the JSON readers, but without the probe: a cancelled task returns
        // null instead of retrying, and a failure of the retry propagates to the caller.
        try {
            result = getBitmapObjectFromURL(task, DataHolder.dixeIO + uriString);
        } catch (Exception e) {
            if (!task.isCancelled()){
                // The host switch is stored in the same DataHolder.dixeIO, so image and JSON
                // requests move to the other host together.
                if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))) { DataHolder.dixeIO = getString(R.string.dixeIOnumericable); }
                else { DataHolder.dixeIO = getString(R.string.dixeIOfree); }
                result = getBitmapObjectFromURL(task, DataHolder.dixeIO + uriString);
            }
        }

        return result;
    }

    public Bitmap getBitmapObjectFromURL(AsyncTask task, String uriString, Hashtable properties) throws IOException, JSONException, InterruptedException, ExecutionException {
        Log.d("getBitmapObjectFromURL", uriString);
        HttpURLConnection urlConnection = initConnection(uriString);

        Enumeration<String> e = properties.keys();

        while (e.hasMoreElements())
        {
            final String key = e.nextElement();
            urlConnection.addRequestProperty (key, (String) properties.get(key));
        }

        return getInternalBitmapObjectFromURL(task, urlConnection);
    }

    public Bitmap getBitmapObjectFromURL(AsyncTask task, String uriString) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(uriString);

        return getInternalBitmapObjectFromURL(task, urlConnection);
    }
    /*****************************************************/
    /*         /Bitmap from URL(s)              */
    /*****************************************************/

    /*****************************************************/
    /*            Read Bitmap with thread            */
    /*****************************************************/
    private Bitmap getInternalBitmapObjectFromURL(final AsyncTask task, final HttpURLConnection urlConnection) throws InterruptedException, ExecutionException {
        // Reads the image bytes on a single worker thread and decodes them with BitmapFactory; the
        // watchdog and shutdownNow follow the same pattern as getInternalJSONObjectFromURL.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Future handler = executor.submit(new Callable() {
            @Override
            public Bitmap call() throws Exception {
                urlConnection.connect();
                InputStream in = null;


                // A failing getInputStream is only logged, leaving in null. The first read below
                // then throws NullPointerException, which is caught, so data is empty and
                // decodeByteArray returns null instead of throwing.
                try {
                    in = urlConnection.getInputStream();
                } catch (Exception e2) {e2.printStackTrace(); }

                ByteArrayOutputStream bos;
                byte[] buffer = new byte[4096];
                int n;

                bos = new ByteArrayOutputStream();
                try {
                    // Reads in 4096-byte chunks and stops early once the task is cancelled. A
                    // 10000-byte image takes reads of 4096, 4096 and 1808 bytes before read
                    // returns -1. Bytes gathered before a cancellation still go to the decoder.
                    while ((!task.isCancelled()) &&( (n = in.read(buffer, 0, buffer.length)) != -1 )) {
                        bos.write(buffer, 0, n);
                    }
                    in.close();
                } catch (Exception e) { e.printStackTrace(); }

                byte[] data = bos.toByteArray();
                // decodeByteArray returns null when the bytes are not an image format it can read,
                // such as an HTML page, so callers get null rather than an exception.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                return bitmap;
            }
        });

        executor.schedule(new Runnable() {
            @Override
            public void run() {
                urlConnection.disconnect();
                handler.cancel(true);
                executor.shutdownNow();
            }
        }, DataHolder.fullTimeout, TimeUnit.MILLISECONDS);

        Bitmap result = (Bitmap) handler.get();
        executor.shutdownNow();

        return result;
    }
    /*****************************************************/
    /*            /Read Bitmap with thread            */
    /*****************************************************/

    /*******************************************/
    /*          Historique des vues            */
    /*******************************************/
    public void loadHistory(Bundle savedInstanceState) {
        // Pushes only on a fresh start, not when the activity is recreated from saved state such
        // as after rotation, so a recreation adds no entry; the newest entry is at index 0.
        if (savedInstanceState == null) {
            Hashtable<String, Object> hashActivity = new Hashtable<>();
            // Stores the runtime class, so a subclass records itself and goHistory can start it
            // again.
            hashActivity.put("activity", getClass());
            DataHolder.history.add(0, hashActivity);
        }
    }

    @Override
    public void onBackPressed(){
        // Replaces the default back action, which would finish this activity, since super is not
        // called; back instead starts the previous screen from the history.
        goHistory(this);
    }

    /**
     * Pops the current screen's entry and starts the one now on top with its saved string extras.
     * With one entry it empties the history and starts WelcomeActivity; with none it does nothing.
     * Example: history B, A with B newest becomes A, and A is started.
     */
    public static void goHistory(Context mContext) {
        Log.d("ParentActivity", "=============> goHistory");
        Hashtable<String, Object> hashActivity;
        if (DataHolder.history.size() > 1) {
            DataHolder.history.remove(0);
            hashActivity = DataHolder.history.get(0);
            Class mClass = (Class) hashActivity.get("activity");
            Intent mIntent = new Intent(mContext, mClass);
            // extra is optional and must be a Hashtable of strings; each pair becomes an intent
            // extra under the same key.
            if (hashActivity.containsKey("extra")) {
                Hashtable<String, String> extra = (Hashtable<String, String>) hashActivity.get("extra");
                Enumeration<String> keysExtra = extra.keys();
                String keyExtra;
                while (keysExtra.hasMoreElements()) {
                    keyExtra = keysExtra.nextElement();
                    mIntent.putExtra(keyExtra, extra.get(keyExtra));
                }
            }
            // The activity passed as mContext is not finished here and stays in the task below the
            // new one.
            mContext.startActivity(mIntent);
        } else if (DataHolder.history.size() == 1) {
            DataHolder.history.remove(0);
            mContext.startActivity(new Intent(mContext, WelcomeActivity.class));
        }
    }
    /*******************************************/
    /*          /Historique des vues            */
    /*******************************************/

    /*******************************************/
    /*                Animations               */
    /*******************************************/
    public void animateBonusRare(final ImageView ivBonus) {
        // Loops a pulse forever. A 3000 ms step that changes nothing acts as a pause, then the
        // view shrinks to 0.8 in 500 ms and grows back to 1 in 500 ms, a 4000 ms cycle. The
        // Runnables are nested so the innermost can name rare11Action, a field of an outer one,
        // and close the loop, which a local variable could not do in its own initializer.
        final Runnable rareStartAction = new Runnable() {
            final Runnable rare11Action = new Runnable() {
                final Runnable rare12Action = new Runnable() {
                    final Runnable rare13Action = new Runnable() {
                        @Override
                        public void run() {
                            ivBonus.animate().scaleX((float) 1).scaleY((float) 1).setDuration(500).withEndAction(rare11Action).start();
                        }
                    };

                    @Override
                    public void run() {
                        ivBonus.animate().scaleX((float) 0.8).scaleY((float) 0.8).setDuration(500).withEndAction(rare13Action).start();
                    }
                };

                @Override
                public void run() {
                    // scaleX is already 1 here, so this animation only waits 3000 ms before
                    // rare12Action.
                    ivBonus.animate().scaleX((float) 1).setDuration(3000).withEndAction(rare12Action).start();
                }
            };

            @Override
            public void run() {
                // A 1 ms step enters the loop through rare11Action.
                ivBonus.animate().scaleX((float) 1).setDuration(1).withEndAction(rare11Action).start();
            }
        };
        // The first 100 ms step resets both scales to 1 before the loop starts, so the pulse
        // begins from full size.
        ivBonus.animate().scaleX((float) 1).scaleY((float) 1).setDuration(100).withEndAction(rareStartAction).start();
    }

    public void animateBonusElite(final ImageView ivBonus) {
        // Loops a shake forever: a 3000 ms pause, then rotation to -45 degrees in 250 ms, across
        // to 45 in 500 ms and back to 0 in 250 ms, 4000 ms per cycle. The first step resets only
        // the scale, not rotation, so a tilted view turns from its current angle to -45.
        final Runnable eliteStartAction = new Runnable() {
            final Runnable elite11Action = new Runnable() {
                final Runnable elite12Action = new Runnable() {
                    final Runnable elite13Action = new Runnable() {
                        final Runnable elite14Action = new Runnable() {
                            @Override
                            public void run() {
                                ivBonus.animate().rotation((float) 0).setDuration(250).withEndAction(elite11Action).start();
                            }
                        };

                        @Override
                        public void run() {
                            // Sweeps 90 degrees in 500 ms, the same angular speed as the two
                            // 45-degree steps of 250 ms.
                            ivBonus.animate().rotation((float) 45).setDuration(500).withEndAction(elite14Action).start();
                        }
                    };

                    @Override
                    public void run() {
                        ivBonus.animate().rotation((float) -45).setDuration(250).withEndAction(elite13Action).start();
                    }
                };

                @Override
                public void run() {
                    // The same no-op scaleX step as in animateBonusRare provides the 3000 ms
                    // pause.
                    ivBonus.animate().scaleX((float) 1).setDuration(3000).withEndAction(elite12Action).start();
                }
            };

            @Override
            public void run() {
                ivBonus.animate().scaleX((float) 1).setDuration(1).withEndAction(elite11Action).start();
            }
        };
        ivBonus.animate().scaleX((float) 1).scaleY((float) 1).setDuration(100).withEndAction(eliteStartAction).start();
    }
    /*******************************************/
    /*               /Animations               */
    /*******************************************/

}
