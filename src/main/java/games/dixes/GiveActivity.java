/*
 * Lists the user's follows as a row of avatars with names, so that one DiXe, given by the dixeId,
 * label, level and figureId extras, can be handed to one of them through the /give request. Each
 * time the window gains focus, the list is drawn from a one-line JSON cache in the private "jsons"
 * directory. When connected, a NetworkCallTask then fetches /follow-id, rewrites the cache and
 * redraws only if the text changed. loadFollows resolves each avatar through per-account cache
 * files that count only when modified today; otherwise it starts a UserCallTask that downloads and
 * caches the image. Tapping an avatar asks for confirmation and runs GiveCallTask, whose working
 * flag holds off a second give until the first result is handled. The loaded flag records whether
 * the cache drew a list, which decides if a failed fetch keeps the page open with a failure icon
 * or leaves through goHistory.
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
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

/**
 * The fields are shared between the lifecycle callbacks and the three inner tasks. Each task's
 * onPreExecute and onPostExecute run on the UI thread, while doInBackground reads fFollows and the
 * working flag from a pool thread, and GiveCallTask also writes working there.
 */
public class GiveActivity extends ParentMenuActivity {
    private ProgressBar pbGlobal;
    private TextView mLabel;
    /**
     * Set by GiveCallTask's background step when a give starts, and cleared in its onPostExecute.
     * While it is true, a new GiveCallTask reports "working" without calling the server, and its
     * onPreExecute leaves the progress bar alone.
     */
    private boolean working = false;
    /**
     * The parsed follows list that loadFollows draws from: a "follows" array of objects with name,
     * accountId and date. It is filled from the cache file at focus time, or replaced by a changed
     * server copy in NetworkCallTask.onPostExecute.
     */
    private JSONObject jFollows = null;
    /**
     * fFollows is the one-line cache of the last follows JSON, inside the private "jsons"
     * directory. Both fields are set in onCreate, before any task can read them.
     */
    private File fFollows = null, directory = null;
    private ImageView ivDisconnected = null;
    /**
     * Only the most recently started follows fetch is kept here, so onStop cancels that one. A
     * task started on an earlier focus gain is no longer referenced by this field.
     */
    private AsyncTask networkCall = null;
    /**
     * network_msg holds the text for whichever failure dialog is built next. The click listeners
     * read it when tapped, not when they are created, so a later failure that reassigns it also
     * changes what an earlier listener shows.
     */
    private String figureId, label, dixeId, level, network_msg = null;
    /**
     * True once a non-empty cached list has been drawn. NetworkCallTask uses it to choose between
     * leaving the page with a dialog and staying with a failure icon.
     */
    private Boolean loaded = false;

    private ConstraintLayout clFollows;
    private ImageView iImage;
    private TableLayout tFollows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give);

        // getDir creates the directory when it is absent, so fFollows always has a parent. The
        // file itself does not exist until the first successful fetch writes it.
        directory = new ContextWrapper(this).getDir("jsons", Context.MODE_PRIVATE);
        fFollows = new File(directory, "follows");

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // When the app starts offline, the disconnected icon is shown. Its dialog offers a restart
        // through LoginActivity or plain dismissal.
        if(!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(GiveActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent lI = new Intent(GiveActivity.this, LoginActivity.class);
                                    startActivity(lI);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            });
        }

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        TextView select = (TextView)findViewById(R.id.textView_select);
        select.setTypeface(font_quicksand_bold);

        TextView mTitle = (TextView)findViewById(R.id.textView_title);
        mTitle.setText("Don de DiXe");
        mTitle.setTypeface(font_grunge);
        mTitle.setTextColor(Color.parseColor("#99660000"));
        mTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        mLabel = (TextView) findViewById(R.id.textView_Label);
        mLabel.setTypeface(font_grunge);
        mLabel.setTextColor(Color.parseColor("#99000000"));

        clFollows = (ConstraintLayout) findViewById(R.id.cl_follows);

        iImage = (ImageView) findViewById(R.id.imageView_image);

        tFollows = (TableLayout) findViewById(R.id.tableLayout_follows);

        // The extras are cast without checks. dixeId, label, level and figureId are kept for the
        // give request, the confirmation text and the figure image in loadFollows.
        Bundle extras = getIntent().getExtras();
        dixeId = (String)extras.get("dixeId");

        level = (String)extras.get("level");
        String family = (String)extras.get("family");
        label = (String)extras.get("label");
        figureId = (String)extras.get("figureId");

        mLabel.setText(label);

        ImageView iBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000016", iBackground, "");

        getOptions(iBackground);

        // If the session is marked connected but no account is held, a reconnect is tried here.
        // Its exception message picks the text: "network" or "google" choose the matching
        // with-cache text, and anything else keeps the generic not-connected text. The page stays
        // open with a failure icon rather than closing. onResume repeats this check, so a failed
        // attempt is retried as the activity resumes.
        if(DataHolder.connected && DataHolder.account == null) try { reconnect(); } catch(Exception e) {
            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
            if("network".equals(e.getMessage())) {
                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
            }
            if("google".equals(e.getMessage())) {
                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
            }
            // The icon is swapped to the network-failure image. Its listener shows network_msg
            // with a reload button that only dismisses the dialog.
            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(GiveActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // This runs on every focus gain, including when a dialog of this activity closes or the
        // user returns from another activity. Each time, the cache is reread, the list rebuilt and
        // a new fetch started.
        if(hasFocus)
        {
            super.onMenuCreate(this);
            String row = null;
            try {
                //load file
                if(fFollows != null && fFollows.exists()) {
                    FileReader fFollowsr = new FileReader(fFollows);
                    BufferedReader bFollowsr = new BufferedReader(fFollowsr);
                    row = bFollowsr.readLine();
                    bFollowsr.close();
                    if(row != null && !row.equals("")) {
                        jFollows = new JSONObject(row);
                        // Drawing the cache first gives an immediate list. The network result
                        // replaces it only when its text differs from the cached copy.
                        loadFollows();
                        loaded = true;
                    }
                }
                // The fetch starts even when the cache has already drawn a list. Its result
                // decides whether the list is redrawn or the failure icon is shown.
                if(DataHolder.connected) {
                    networkCall  = new NetworkCallTask(GiveActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dixeId);
                }
                else {
                    // Offline, with no cache file or an empty one, readLine returns null and there
                    // is nothing to show, so the dialog sends the user back through goHistory.
                    if(row == null) {
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GiveActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    // Offline, no task runs that would hide the bar later, so it is hidden here
                    // whether or not a cached list was drawn.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch(Exception e) {
                e.printStackTrace();
                // An unreadable cache still lets the list be fetched.
                if(DataHolder.connected) networkCall  = new NetworkCallTask(GiveActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dixeId);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) may interrupt the pool thread. The task checks isCancelled between its
        // steps, and a cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stopped
        // activity is neither redrawn nor redirected by it.
        if(networkCall != null) networkCall.cancel(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //reconnect
        if(DataHolder.connected && DataHolder.account == null) try { reconnect(); } catch(Exception e) {
            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
            if("network".equals(e.getMessage())) {
                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
            }
            if("google".equals(e.getMessage())) {
                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
            }
            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(GiveActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens DixeActivity for the same dixeId. super.onBackPressed is not called, so this
        // activity is not finished here.
        Intent dI = new Intent(GiveActivity.this, DixeActivity.class);
        dI.putExtra("dixeId", dixeId);
        startActivity(dI);
    }

    /**
     * Rebuilds both table rows from jFollows, with one tappable avatar and one name for each entry
     * in the "follows" array. It needs jFollows non-null and figureId set. Any exception, such as
     * a missing key, shows the page error dialog and leaves through goHistory.
     */
    private void loadFollows() {
        try {
            //--------------- FIGURE ----------------------------//
            ContextWrapper cw = new ContextWrapper(this);
            // The DiXe's figure image is read from the private "figures" directory under figureId.
            // decodeFile returns null for a missing or unreadable file, which clears the image
            // instead of throwing.
            File directory = cw.getDir("figures", Context.MODE_PRIVATE);
            File figure = new File(directory, figureId);
            iImage.setImageBitmap(BitmapFactory.decodeFile(figure.toString()));

            TableRow trLogos = (TableRow) findViewById(R.id.TableRow01);
            TableRow trNames = (TableRow) findViewById(R.id.TableRow02);
            // Clearing the rows first means repeated calls, on each focus gain or after a changed
            // fetch, replace the list instead of appending to it.
            trLogos.removeAllViews();
            trNames.removeAllViews();

            for(int i = 0; i < jFollows.getJSONArray("follows").length(); i++) {
                //FOLLOWS
                ImageView fLogo = new ImageView(this);
                fLogo.setAdjustViewBounds(true);
                fLogo.setScaleType(ImageView.ScaleType.FIT_XY);

                // Logo width is 90% of the follows container's height, while the logo's height
                // fills the row. For example, a container 200 px tall gives logos 180 px wide.
                // getHeight returns 0 before the first layout pass, so a call made before layout
                // would produce zero-width logos.
                double hei = clFollows.getHeight() *0.9;
                fLogo.setLayoutParams(new TableRow.LayoutParams((int)hei, ViewGroup.LayoutParams.MATCH_PARENT));
                trLogos.addView(fLogo);


                AutofitTextView fBis = new AutofitTextView(this);
                fBis.setText(jFollows.getJSONArray("follows").getJSONObject(i).getString("name"));
                fBis.setLines(1);
                fBis.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                trNames.addView(fBis);
                // param carries only the accountId. The click listener captures it, so each logo
                // gives to its own follow.
                Hashtable param = new Hashtable();
                param.put("accountId", jFollows.getJSONArray("follows").getJSONObject(i).getString("accountId"));
                // Captured for the confirmation text, which reads the first question string,
                // label, " lvl ", level, the second question string, then this name.
                final String accountName = jFollows.getJSONArray("follows").getJSONObject(i).getString("name");
                fLogo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(GiveActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_confirm))
                                .setMessage(DataHolder.res.getString(R.string.msg_question_give1) + label + " lvl " + level + DataHolder.res.getString(R.string.msg_question_give2) + accountName + " ?")
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Each Yes starts a new task. Once a give's background
                                        // step has set working, any later one finishes as
                                        // "working" without a server call until the first result
                                        // is handled.
                                        new GiveCallTask(GiveActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                                    }
                                })
                                .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                });
                fBis.setText(jFollows.getJSONArray("follows").getJSONObject(i).getString("name"));

                //FromURL
                File directoryURL = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                File fAvatarURL = new File(directoryURL, jFollows.getJSONArray("follows").getJSONObject(i).getString("accountId"));

                //FromMedia
                File directoryMedia = cw.getDir("avatars", Context.MODE_PRIVATE);
                File fAvatar = new File(directoryMedia, jFollows.getJSONArray("follows").getJSONObject(i).getString("accountId"));

                //Today
                SimpleDateFormat ft = new SimpleDateFormat ("ddMMyyyy");
                Date s = new Date();

                Boolean loadedAvatar = false;
                // The first choice is a decodable image in avatars modified today. The file is
                // decoded once for the test and again for display.
                if(fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null && ft.format(fAvatar.lastModified()).equals(ft.format(s))) {
                    Log.d("FollowsActivity", "fAvatar found");
                    fLogo.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));
                    loadedAvatar = true;
                }
                else if(fAvatarURL.exists() && ft.format(fAvatarURL.lastModified()).equals(ft.format(s))) {
                    Log.d("FollowsActivity", "fAvatarURL found");
                    try {
                        FileReader fSIsr = new FileReader(fAvatarURL);
                        BufferedReader bSIsr = new BufferedReader(fSIsr);
                        String row = bSIsr.readLine();
                        bSIsr.close();
                        if (row != null) {
                            // Fields are split on ";". A non-google line with fewer than three
                            // fields throws an index exception, which the catch below logs,
                            // leaving loadedAvatar false so the network fallback runs.
                            String response[] = row.split(";");
                            if (response[0].equals("google")) {
                                //Avatar source is from google
                                //check if pp downloaded and in cache
                                if (fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null && ft.format(fAvatar.lastModified()).equals(ft.format(s))) {
                                    //Display
                                    fLogo.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));
                                    loadedAvatar = true;
                                }

                            } else {
                                //Avatar source is a uploaded picture
                                //check if pp downloaded and in cache
                                String repo = response[1];
                                String prefix = response[2];
                                File directory2 = cw.getDir(repo, Context.MODE_PRIVATE);
                                File pp = new File(directory2, prefix);
                                // Uploaded pictures are used without a date check; they only need
                                // to decode successfully.
                                if (pp.exists() && BitmapFactory.decodeFile(pp.toString()) != null) {
                                    //Display
                                    fLogo.setImageBitmap(BitmapFactory.decodeFile(pp.toString()));
                                    loadedAvatar = true;
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                //If avatar pic was not found (or other), connect
                if(!loadedAvatar && DataHolder.connected) {
                    //Load Pp from network
                    Hashtable param2 = new Hashtable();
                    param2.put("accountId", jFollows.getJSONArray("follows").getJSONObject(i).getString("accountId"));
                    param2.put("date", jFollows.getJSONArray("follows").getJSONObject(i).getString("date"));
                    param2.put("imageView", fLogo);
                    param2.put("accountNameView", fBis);
                    new UserCallTask(GiveActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param2);
                }
            }
        }
        catch(Exception e) {
            // A failure anywhere, even after some rows are already drawn, shows the page error. If
            // the dialog cannot be shown, goHistory runs directly.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GiveActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            } catch(Exception e2) {
                e2.printStackTrace();
                goHistory(GiveActivity.this);
            }
        }
    }

    /**
     * Sends the give request for one follow and handles the answer on the UI thread. Success opens
     * DixeActivity. A server refusal shows a rule message chosen by its code. A network or sign-in
     * failure shows a dialog that leaves through goHistory.
     */
    private class GiveCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public GiveCallTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Skipped while a give is in flight, because that task shows the bar and hides it when
            // it finishes.
            if(!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            Hashtable myParams = params[0];
            try {
                result.put("result", "ok");
                // The flag is tested and set on the pool thread and cleared in onPostExecute. The
                // guard therefore lasts from here until the result has been handled.
                if(!working) {
                    working = true;
                    result.put("dixeId", dixeId);
                    String accountId = (String) myParams.get("accountId");
                    Hashtable headers = new Hashtable();
                    // A failed reconnect records its message as network_failure. With the account
                    // still null, the else branch below also reports "ko".
                    try { if(DataHolder.connected && DataHolder.account == null) reconnect(); } catch(Exception e) {
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }
                    if(DataHolder.connected && DataHolder.account != null) {
                        JSONObject jResponse = null;
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // The jwt-token header carries the account's ID token. When the server
                            // answers "token_timeout", the code runs simpleReconnect once and
                            // retries once with the renewed token. optString does not throw when
                            // the key is missing.
                            jResponse = getJSONObjectFromURI("/give?account="+accountId+"&id="+dixeId+"&locale="+DataHolder.locale, headers);
                            if(jResponse.optString("result").equals("token_timeout")) {
                                //IdToken not reloaded, disconnected
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jResponse = getJSONObjectFromURI("/give?account="+accountId+"&id="+dixeId+"&locale="+DataHolder.locale, headers);
                            }
                        } catch(Exception e) {
                            // Any exception, including one from simpleReconnect, marks a network
                            // failure with its message. onPostExecute maps "network" and "google"
                            // to their own texts.
                            result.put("network_failure", e.getMessage());
                            result.put("result", "ko");
                            jResponse = null;
                        }
                        if(jResponse != null) {
                            // The server's own result string becomes the task's result. "code" is
                            // copied when present, for the rule message.
                            result.put("result", jResponse.getString("result"));
                            if(jResponse.has("code")) result.put("code", jResponse.getString("code"));
                        }
                    }
                    else {
                        result.put("result", "ko");
                    }
                }
                else {
                    // A give is already in flight, so the task reports "working" and onPostExecute
                    // returns without clearing the flag or hiding the bar.
                    result.put("result", "working");
                }
            } catch(Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }
            return result;
        }

        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute (Hashtable result){
            try {
                // There are two kinds of "ko". With network_failure, the request never got an
                // answer, so the dialog leaves the page. Without it, the server refused and the
                // page stays.
                if(result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    //cannot give
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if(result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if(result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new AlertDialog.Builder(GiveActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GiveActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
                else if(result.get("result").equals("ko")) {
                    //cannot give, show the rule matching the server code
                    working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                    // Server codes map to rule texts as follows: 1 to rules6, 10 to rules7, 3 to
                    // rules8, 8 to rules9, 9 to rules5, 7 to rules10, 2 to rules11, and 0 to the
                    // unknown-problem text. Any other code shows no dialog.
                    if(result.get("code").equals("1")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules6))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else if(result.get("code").equals("10")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules7))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else if(result.get("code").equals("3")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules8))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else if(result.get("code").equals("8")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules9))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else if(result.get("code").equals("9")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules5))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else if(result.get("code").equals("7")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules10))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else if(result.get("code").equals("2")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules11))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else if(result.get("code").equals("0")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_problemUnknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                }
                else if(result.get("result").equals("working")) {
                    //Still working !
                    return;
                }
                else {
                    //can be given i.e ok
                    Intent myIntent = new Intent(GiveActivity.this, DixeActivity.class);
                    myIntent.putExtra("dixeId", dixeId);
                    startActivity(myIntent);
                }
                // Reached after success and after both "ko" branches, so the flag and bar are
                // reset in all of them. The "working" branch returned early and leaves both to the
                // task still in flight.
                working = false;
                pbGlobal.setVisibility(View.INVISIBLE);
            } catch(Exception e) {
                // An exception while handling the result shows a generic action message and keeps
                // the page open.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GiveActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches one follow's avatar descriptor from /get-avatar and refreshes the avatarsURLs cache
     * that loadFollows checks. It returns the image, read from a cached file or downloaded, for
     * onPostExecute to set on the ImageView passed in.
     */
    private class UserCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public UserCallTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            Hashtable myParams = params[0];
            try {
                ImageView imageView = (ImageView)myParams.get("imageView");
                String accountId = (String)myParams.get("accountId");
                // The view travels in the result so that onPostExecute, on the UI thread, can set
                // the image. The background step never touches the view.
                result.put("imageView", imageView);
                result.put("accountId", accountId);
                JSONObject jAPI = null;
                try {
                    // This request is sent without the jwt-token header that the give and follows
                    // requests carry.
                    jAPI = getJSONObjectFromURI("/get-avatar?account="+accountId);
                } catch(Exception e) {
                    e.printStackTrace();
                    result.put("network_failure", "true");
                }
                ContextWrapper cw = new ContextWrapper(mContext);
                File dAvatarURL = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                File fAvatarURL = new File(dAvatarURL, accountId);
                // An unchanged descriptor only has its modification time set to now, which keeps
                // the same-day test in loadFollows passing. A new or changed descriptor is
                // rewritten, which also updates its time.
                if(fAvatarURL.exists() && jAPI.getString("avatar").equals(readFirstLine(fAvatarURL))) {
                    //Account in cache
                    fAvatarURL.setLastModified(new Date().getTime());
                }
                else {
                    //Account is not already in cache
                    //Cache it up
                    FileWriter avatarFw = new FileWriter(fAvatarURL);
                    avatarFw.write(jAPI.getString("avatar"));
                    avatarFw.flush();
                    avatarFw.close();
                }
                // The descriptor format, as split here, is "google;" followed by a URL for an
                // image fetched from that URL. Otherwise it has four fields, whose second, third
                // and fourth name the private directory, the file within it, and the media file
                // name on the server.
                String response[] = jAPI.getString("avatar").split(";");
                if(response[0].equals("google")) {
                    //-------------Get Avatar from URL ------------------------
                    //Account is a google account, get pp url
                    String url = response[1];
                    ContextWrapper cw2 = new ContextWrapper(mContext);
                    File dAvatar = cw2.getDir("avatars", Context.MODE_PRIVATE);
                    File fAvatar = new File(dAvatar, accountId);
                    //get pp
                    InputStream in = (InputStream) new URL(url).getContent();
                    Bitmap imgAcc = BitmapFactory.decodeStream(in);
                    in.close();
                    //send image back
                    result.put("imgAcc", imgAcc);
                    //Then store it in cache
                    FileOutputStream out = new FileOutputStream(fAvatar);
                    try {
                        imgAcc.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } else {
                    //Account is a not a plain google account, get prefix
                    String repo = response[1], prefix = response[2], filename = response[3];
                    //check if pp downloaded and in cache
                    ContextWrapper cw2 = new ContextWrapper(mContext);
                    File dAvatar = cw2.getDir(repo, Context.MODE_PRIVATE);
                    File fAvatar = new File(dAvatar, prefix);
                    //Today
                    SimpleDateFormat ft = new SimpleDateFormat ("ddMMyyyy");
                    Date s = new Date();
                    // Uploaded pictures already on disk are reused with no date check, matching
                    // loadFollows.
                    if(fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null) {
                        //send image back
                        result.put("imgAcc", BitmapFactory.decodeFile(fAvatar.toString()));
                    }
                    else {
                        //get pp
                        String url = DataHolder.dixeIO+"/dixes-media/"+filename;
                        InputStream in = (InputStream) new URL(url).getContent();
                        Bitmap imgAcc = BitmapFactory.decodeStream(in);
                        in.close();
                        //send image back
                        result.put("imgAcc", imgAcc);
                        //Then store it in cache
                        FileOutputStream out = new FileOutputStream(fAvatar);
                        try {
                            imgAcc.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute (Hashtable result){
            try {
                ImageView imageView  = (ImageView)result.get("imageView");
                Bitmap img = (Bitmap)result.get("imgAcc");
                // A null bitmap, when nothing was found, clears the view.
                imageView.setImageBitmap(img);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Fetches the current follows list and rewrites the cache when its text has changed. On the UI
     * thread, it then redraws the list or reports failure, depending on whether a cached list was
     * already shown.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;
        public NetworkCallTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable result = new Hashtable();
            Hashtable headers = new Hashtable();
            try {
                // Starts as "ok". Each failure path below sets "ko", either directly or through
                // the else branches reached when no usable list came back.
                result.put("result", "ok");
                // This task's own copy; onPostExecute hands a new list to the field on the UI thread.
                JSONObject jFollows = null;
                //reconnect and get follows
                try { if(!isCancelled() && DataHolder.connected && DataHolder.account == null) reconnect(); } catch(Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }
                if(!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        // The token handling is the same as for the give request: one
                        // simpleReconnect and one retry when the server answers "token_timeout".
                        jFollows = getJSONObjectFromURI("/follow-id?locale="+DataHolder.locale, headers);
                        if(jFollows.optString("result").equals("token_timeout")) {
                            //IdToken not reloaded, disconnected
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jFollows = getJSONObjectFromURI("/follow-id?locale="+DataHolder.locale, headers);
                        }
                    } catch(Exception e) {
                        // A failed request only records its message here. jFollows is then null or
                        // holds the timeout answer, so the check below sends it to the else
                        // branch.
                        e.printStackTrace();
                        result.put("network_failure", e.getMessage());
                    }
                    Boolean reload = false;
                    // Only a response whose result is "ok" is cached. getString throws when the
                    // key is absent, which ends in the outer catch as "ko".
                    if(!isCancelled() && jFollows != null && jFollows.getString("result").equals("ok")) {
                        result.put("result", "ok");
                        if(fFollows != null && fFollows.exists()) {
                            FileReader fFollowsr = new FileReader(fFollows);
                            BufferedReader bFollowsr = new BufferedReader(fFollowsr);
                            String row = bFollowsr.readLine();
                            bFollowsr.close();
                            // The comparison is exact text: the serialized response against the
                            // file's first line. The same list in a different order therefore
                            // counts as changed and is rewritten and redrawn, while an identical
                            // string leaves both the file and the screen untouched.
                            if(!jFollows.toString().equals(row)) {
                                reload = true;
                            }
                        } else {
                            reload = true;
                        }
                        if(reload) {
                            //write down the last json sent by server for use on the next startup
                            FileWriter fSw = new FileWriter(fFollows);
                            fSw.write(jFollows.toString());
                            fSw.flush();
                            fSw.close();
                            result.put("follows", jFollows);
                            // "reload" is the marker onPostExecute tests; the "follows" entry
                            // alone is not checked.
                            result.put("reload", "true");
                        }
                    } else {
                        // The cached JSON is loaded into this task's jFollows but "reload" is not
                        // set. The list on screen stays as it was built from the cache at focus time.
                        result.put("result", "ko");
                        //otherwise, load the cache one !
                        if(!isCancelled() && fFollows != null && fFollows.exists()) {
                            FileReader fFollowsr2 = new FileReader(fFollows);
                            BufferedReader bFollowsr2 = new BufferedReader(fFollowsr2);
                            String row2 = bFollowsr2.readLine();
                            bFollowsr2.close();
                            if(row2 != null && !row2.equals("")) {
                                jFollows = new JSONObject(row2);
                            }
                        }
                    }
                }
                else {
                    // Reached when the task was cancelled, the app is disconnected, or there is
                    // still no account after the reconnect.
                    result.put("result", "ko");
                }
            } catch(Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }
            return result;
        }

        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute (Hashtable result){
            try {
                //cancelable task
                if(!isCancelled()) {
                    // On "ko" with no list drawn from the cache, the page is left. With a cached
                    // list drawn, the list stays and the failure icon explains what happened.
                    if(result.get("result").equals("ko")) {
                        //no network access and no follows in cache
                        if(!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            // Exception messages "network" and "google" pick the matching text;
                            // any other message keeps the page error text.
                            if(result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if(result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            new AlertDialog.Builder(GiveActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(GiveActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                        //Offline mode or network error
                        else {
                            // These texts mention the cache, because the user still sees the
                            // cached list.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if(result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if(result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(GiveActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }
                    }
                    else {
                        //reload  follows if got modified !
                        if(result.containsKey("reload")) {
                            // Only a changed list is redrawn. An unchanged fetch just hides the
                            // failure icon.
                            jFollows = (JSONObject) result.get("follows");
                            loadFollows();
                        }
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    // The bar is hidden after either outcome once the result has been handled.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch(Exception e) {
                // Anything thrown while handling the result shows the unknown-error dialog and
                // leaves through goHistory. If the dialog itself fails, goHistory runs directly.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GiveActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GiveActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch(Exception e2) {
                    e2.printStackTrace();
                    goHistory(GiveActivity.this);
                }
            }
        }
    }
}
