/*
 * Sets up a solo game. The screen lists the accounts the user follows, lets the user pick some of
 * them and a difficulty, and launches the memo game activity with those choices. NetworkCallTask
 * reconnects when needed and fetches the follow list with the account's id token. Its
 * onPostExecute builds one avatar cell and one name cell per follow, reading avatars from
 * day-stamped private-directory caches. Avatars not cached today are loaded by one FollowCallTask
 * per follow, which refreshes the caches and then sets the image. The tasks and click listeners
 * share the lPlayers selection and the network_msg text, and the follow list is reloaded each time
 * the activity starts and cancelled when it stops.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

public class GameInitSoloActivity extends ParentMenuActivity {

    private Context mContext;
    private boolean working = false;
    /**
     * Account ids of the follows the user has selected. Avatar click listeners add and remove ids
     * here, and the create button hands the list to the game as the players extra. The toggle
     * keeps each id at most once.
     */
    private ArrayList<String> lPlayers = new ArrayList<String>();
    private JSONObject jGameInit = null;
    private File fGameInit = null;
    private File directory = null;
    private ImageView bCreate;
    private TextView tvCreate;
    /**
     * Icon shown when the app is offline or a reconnect fails. Its click listener is set
     * separately for each case, so it opens whichever dialog was attached last.
     */
    private ImageView ivDisconnected = null;
    /**
     * The follow-list load currently running, kept so onStart and onStop can cancel it.
     */
    private AsyncTask networkCall = null;

    private String gameId;
    private ProgressBar pbGlobal;

    private RadioGroup radioTypeGroup;
    private RadioButton radioTypeEasyButton;
    private RadioButton radioTypeNormalButton;

    private ConstraintLayout clPlayers;
    /**
     * Message for the failure dialog. The click listeners read it at click time, so they show the
     * latest value set by onCreate, onResume or onPostExecute.
     */
    private String network_msg = null;

    /**
     * Resolves name inside dir and rejects any name whose canonical path does not start with dir's
     * canonical path plus a separator. A name such as ../other, or an absolute path, therefore
     * throws IOException instead of reaching a file outside dir. Callers pass names taken from
     * account ids and from server avatar strings.
     */
    private static File childFile(File dir, String name) throws IOException {
        File f = new File(dir, name);
        if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_init_solo);

        mContext = this;

        // getExtras() must be non-null and must carry gameId. The id names the cache file, is
        // stored in the history entry and decides what the create button launches.
        gameId = getIntent().getExtras().getString("gameId");

        // init app cache directory
        directory = new ContextWrapper(this).getDir("jsons", Context.MODE_PRIVATE);
        fGameInit = new File(directory, "gameinit_" + gameId);

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // Offline mode: the icon stays visible and its dialog offers a restart that opens
        // LoginActivity, while OK only dismisses.
        if (DataHolder.connected == false) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(GameInitSoloActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent myIntent = new Intent(GameInitSoloActivity.this, LoginActivity.class);
                                            startActivity(myIntent);
                                        }
                                    })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        // Hidden at start. The result handler in NetworkCallTask hides it again on every path it
        // finishes through.
        pbGlobal.setVisibility(View.INVISIBLE);

        TextView tvTitle = (TextView) findViewById(R.id.textView_title);
        tvTitle.setTypeface(font_grunge);
        tvTitle.setText(DataHolder.res.getString(R.string.msg_games_OniVsAll));
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        radioTypeGroup = (RadioGroup) findViewById(R.id.radioType);
        radioTypeEasyButton = (RadioButton) findViewById(R.id.radioEasy);
        radioTypeNormalButton = (RadioButton) findViewById(R.id.radioNormal);

        bCreate = (ImageView) findViewById(R.id.button_create);
        tvCreate = (TextView) findViewById(R.id.button_createTxt);
        tvCreate.setTypeface(font_grunge);
        tvCreate.setTextColor(Color.parseColor("#ffffff"));
        clPlayers = (ConstraintLayout) findViewById(R.id.cl_follows);

        // set background
        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000002", ivBackground, "");
        getOptions(ivBackground);

        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this one game id launches anything; for any other id a click does nothing.
                if (gameId.equals("4000001")) {
                    Intent intent = new Intent(GameInitSoloActivity.this, GameInitMemoActivity.class);
                    // difficulty from the checked radio button
                    if ((RadioButton) findViewById(radioTypeGroup.getCheckedRadioButtonId()) == radioTypeEasyButton) {
                        intent.putExtra("difficulty", "easy");
                    } else if ((RadioButton) findViewById(radioTypeGroup.getCheckedRadioButtonId()) == radioTypeNormalButton) {
                        intent.putExtra("difficulty", "normal");
                    } else {
                        intent.putExtra("difficulty", "hard");
                    }
                    // The selected ids are passed as they stand; if nobody was picked, an empty
                    // list goes through.
                    intent.putStringArrayListExtra("players", lPlayers);
                    startActivity(intent);
                }
            }
        });

        // Pushes this screen onto the front of the shared back-history only when the front entry
        // is not already this class. Recreating the activity or coming back to it therefore does
        // not stack duplicates. gameId is recorded in the entry's extra table next to the class.
        if (DataHolder.history.size() == 0 || (Class) DataHolder.history.get(0).get("activity") != getClass()) {
            Hashtable activity_backsave = new Hashtable();
            activity_backsave.put("activity", getClass());
            Hashtable extra = new Hashtable();
            extra.put("gameId", gameId);
            activity_backsave.put("extra", extra);
            DataHolder.history.add(0, activity_backsave);
        }

        // Connected but without an account: try to reconnect on the UI thread. reconnect reports
        // failure through the exception message. The messages network and google pick their own
        // texts, any other message keeps the generic one, and the icon then switches to the
        // failure drawable.
        if (DataHolder.connected == true && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameInitSoloActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }

        // Starts the first load on the thread pool. onStart runs right after onCreate, finds this
        // task in networkCall, cancels it and starts another.
        networkCall = new GameInitSoloActivity.NetworkCallTask(GameInitSoloActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Rebuilds the inherited menu each time the window gains focus, which can happen many
        // times while the screen is open.
        if (hasFocus) {
            super.onMenuCreate(this);
        }
    }

    @Override
    protected void onStart() {
        Log.d("GameInitActivity", "onStart");
        super.onStart();
        // Cancelling the held task before replacing it keeps a single load active. execute runs on
        // AsyncTask's serial executor, and doInBackground never reads the gameId argument.
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        networkCall = new GameInitSoloActivity.NetworkCallTask(GameInitSoloActivity.this).execute(gameId);
    }

    @Override
    protected void onStop() {
        Log.d("GameInitActivity", "onStop");
        super.onStop();
        // cancel(true) interrupts the background work. AsyncTask then delivers onCancelled instead
        // of onPostExecute, so no cells are built while the activity is stopped.
        if (networkCall != null) {
            networkCall.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("GameInitActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d("GameInitActivity", "onResume");
        super.onResume();
        // Same reconnect attempt and failure mapping as in onCreate, repeated on each resume so a
        // session lost while paused is restored when possible.
        if (DataHolder.connected == true && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameInitSoloActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
    }

    // ASYNC TASK NETWORK CALL
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        /**
         * Context used to build the follow cells and handed on to each FollowCallTask.
         */
        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(String... args) {
            // Result map read by onPostExecute. result is ok or ko, network_failure holds the
            // exception message of a failed step, and jFollows holds the follow list once fetched.
            Hashtable hReturn = new Hashtable();
            Hashtable headers = new Hashtable();

            try {

                // Starts as ok; each failing step turns it to ko.
                hReturn.put("result", "ok");

                // 1/ CONNECT : GOOGLE + SERVER
                try {
                    // A reconnect failure is recorded but does not stop step 2, which still runs
                    // whenever an account is available.
                    if (!isCancelled() && DataHolder.connected == true && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    hReturn.put("network_failure", e.getMessage());
                    hReturn.put("result", "ko");
                }


                // 2/ GET FOLLOWS
                if (!isCancelled() && DataHolder.connected == true && DataHolder.account != null) {

                    // headers
                    headers.put("jwt-token", DataHolder.account.getIdToken());

                    // The request carries the account's id token in the jwt-token header put just
                    // above.
                    JSONObject jFollows = null;
                    try {
                        jFollows = getJSONObjectFromURI("/follow-id?" + "locale=" + DataHolder.locale, headers);

                        // An expired token gets exactly one retry. simpleReconnect refreshes the
                        // session, the header is replaced with the new token, and the same request
                        // is sent again. A second token_timeout answer is stored like any other
                        // response.
                        if (jFollows.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            // headers
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jFollows = getJSONObjectFromURI("/follow-id?" + "locale=" + DataHolder.locale, headers);
                        }
                        hReturn.put("jFollows", jFollows);
                    } catch (Exception e) {
                        hReturn.put("network_failure", e.getMessage());
                        hReturn.put("result", "ko");
                    }
                }
                else {
                    // Offline or no account: ko without network_failure. onPostExecute then shows
                    // no dialog; it clears the follow rows, adds nothing and hides the progress
                    // bar.
                    hReturn.put("result", "ko");
                }
            } catch (Exception e) {
                // An unexpected error returns hReturn with whatever keys were set before it.
                e.printStackTrace();
            }
            return hReturn;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable hReturnTask) {

            try {
                // A task cancelled after its result was queued still never touches the views.
                if (isCancelled()) return;

                try {
                    // The error dialog appears only when a step failed with an exception. Its OK
                    // button leaves through goHistory, and the method returns before the rows are
                    // touched. For example, a reconnect that throws with message network shows the
                    // network text.
                    if (hReturnTask.get("result").equals("ko") && hReturnTask.containsKey("network_failure")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (hReturnTask.containsKey("network_failure") && ((String) hReturnTask.get("network_failure")).equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        }
                        if (hReturnTask.containsKey("network_failure") && ((String) hReturnTask.get("network_failure")).equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }

                        new AlertDialog.Builder(GameInitSoloActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ParentActivity.goHistory(GameInitSoloActivity.this);
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                        pbGlobal.setVisibility(View.INVISIBLE);
                        return;
                    }

                    // follows
                    TableRow rowAvatar = (TableRow) findViewById(R.id.TableRow01);
                    TableRow rowAccName = (TableRow) findViewById(R.id.TableRow02);

                    // Both rows are cleared first, so a reload after onStart replaces the cells
                    // instead of appending. Cell a of the avatar row lines up with cell a of the
                    // name row.
                    rowAvatar.removeAllViews();
                    rowAccName.removeAllViews();

                    if (hReturnTask.containsKey("jFollows")) {
                        // One column per entry of the follows array. A response without that array
                        // throws JSONException and ends in the generic error dialog below.
                        for (int a = 0; a < ((JSONObject)hReturnTask.get("jFollows")).getJSONArray("follows").length(); a++) {

                            // accounts avatars + names + refresh
                            ImageView tvFollow = new ImageView(mContext);
                            tvFollow.setAdjustViewBounds(true);
                            tvFollow.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Avatar width is 90 percent of the players area's height: a layout
                            // 200 pixels high gives avatars 180 pixels wide. If the layout is not
                            // yet measured, its height is 0 and so is the width.
                            tvFollow.setLayoutParams(new TableRow.LayoutParams((int)(clPlayers.getHeight() * 0.9), TableRow.LayoutParams.MATCH_PARENT));
                            rowAvatar.addView(tvFollow);

                            AutofitTextView tvAccName = new AutofitTextView(mContext);
                            tvAccName.setText(((JSONObject) hReturnTask.get("jFollows")).getJSONArray("follows").getJSONObject(a).getString("name"));
                            tvAccName.setLines(1);
                            tvAccName.setGravity(Gravity.CENTER);

                            rowAccName.addView(tvAccName);

                            // Final copies so the click listener below can capture them.
                            final String accountId = ((JSONObject)hReturnTask.get("jFollows")).getJSONArray("follows").getJSONObject(a).getString("accountId");
                            final String name = ((JSONObject) hReturnTask.get("jFollows")).getJSONArray("follows").getJSONObject(a).getString("name");

                            // Fills the shared id-to-name map only for ids not yet present, so an
                            // existing name is kept.
                            if (DataHolder.accountName2.get(accountId) == null) {
                                try {
                                    DataHolder.accountName2.put(accountId, name);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            tvAccName.setText(((JSONObject) hReturnTask.get("jFollows")).getJSONArray("follows").getJSONObject(a).getString("name"));

                            // A click toggles the follow in lPlayers and shows or clears a red
                            // border. FollowCallTask reattaches the same toggle once it loads the
                            // image.
                            tvFollow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!lPlayers.contains(accountId)) {
                                        view.setBackgroundResource(R.drawable.border_large_red);

                                        lPlayers.add(accountId);
                                    }
                                    else {
                                        view.setBackgroundResource(0);

                                        lPlayers.remove(accountId);
                                    }
                                }
                            });

                            // get cache
                            ContextWrapper cw = new ContextWrapper(GameInitSoloActivity.this);
                            // avatars URL
                            File avatarsURLsDir = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                            // Two caches keyed by account id: avatarsURLs holds the server's
                            // avatar string and avatars holds image files.
                            File fAvatarURL = new File(avatarsURLsDir, ((JSONObject) hReturnTask.get("jFollows")).getJSONArray("follows").getJSONObject(a).getString("accountId"));
                            //avatars
                            File avatarsDir = cw.getDir("avatars", Context.MODE_PRIVATE);
                            File fAvatar = new File(avatarsDir, ((JSONObject)hReturnTask.get("jFollows")).getJSONArray("follows").getJSONObject(a).getString("accountId"));

                            // date du jour
                            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
                            // A cache entry counts only if it was last modified on today's
                            // calendar day in device time, compared as ddMMyyyy strings. A file
                            // written late the previous evening is stale a few minutes later,
                            // while one written just after midnight stays fresh all day.
                            Date today = new Date();

                            // do we have an avatar file ?
                            Boolean avatarFound = false;

                            // First choice is an image file that decodes and was modified today.
                            // Decoding it in the test means an unreadable file never counts as
                            // found.
                            if (fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null) {
                                // verif date
                                if (dateFormat.format(fAvatar.lastModified()).equals(dateFormat.format(today))) {

                                    Log.d("FollowsActivity", "fAvatar found");

                                    Bitmap myImage = BitmapFactory.decodeFile(fAvatar.toString());
                                    tvFollow.setImageBitmap(myImage);
                                    avatarFound = true;
                                }
                            }
                            //if not, check if we have the URL
                            if (!avatarFound && fAvatarURL.exists()) {
                                // verif date
                                if (dateFormat.format(fAvatarURL.lastModified()).equals(dateFormat.format(today))) {

                                    Log.d("FollowsActivity", "fAvatarURL found");

                                    //read url
                                    try {
                                        // Only the first line of the URL cache file is read. It
                                        // holds the avatar string, whose fields are split on
                                        // semicolons.
                                        BufferedReader fAvatarURLBr = new BufferedReader(new FileReader(fAvatarURL));
                                        String avatarURL = null;
                                        avatarURL = fAvatarURLBr.readLine();
                                        fAvatarURLBr.close();
                                        if(avatarURL != null) {
                                            String[] avatar_parse = avatarURL.split(";");
                                            // For google entries the image lives under avatars, so
                                            // this repeats the avatar-file check. Other entries
                                            // name a private directory in field 1 and a file in
                                            // field 2. For example, x;d;f;m looks for file f in
                                            // directory d, and that file's date is not checked.
                                            if (avatar_parse[0].equals("google")) {
                                                // google avatars are cached in the avatars directory
                                                if (fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null) {
                                                    // verif date
                                                    if (dateFormat.format(fAvatar.lastModified()).equals(dateFormat.format(today))) {
                                                        Bitmap myImage = BitmapFactory.decodeFile(fAvatar.toString());
                                                        tvFollow.setImageBitmap(myImage);
                                                        avatarFound = true;
                                                    }
                                                }
                                            }
                                            else {
                                                String domain = avatar_parse[1];
                                                String file = avatar_parse[2];

                                                File avatarsLightDir = cw.getDir(domain, Context.MODE_PRIVATE);
                                                // childFile throws if the server-supplied name
                                                // escapes the directory. A short avatar string
                                                // throws on the field lookup. The catch below treats
                                                // both cases as not found.
                                                File fAvatarLight = childFile(avatarsLightDir, file);
                                                if (fAvatarLight.exists() && BitmapFactory.decodeFile(fAvatarLight.toString()) != null) {
                                                    Bitmap myImage = BitmapFactory.decodeFile(fAvatarLight.toString());
                                                    tvFollow.setImageBitmap(myImage);
                                                    avatarFound = true;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any read or parse error leaves avatarFound false, so the
                                        // code falls through to the server fetch.
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // if not, let's ask the server the whole stuff if there is a connection
                            if (!avatarFound && (DataHolder.connected == true)) {
                                // asynctask avatar
                                Hashtable hInTask = new Hashtable();
                                // The task reads only imageView and accountId from this map.
                                hInTask.put("accountId", ((JSONObject) hReturnTask.get("jFollows")).getJSONArray("follows").getJSONObject(a).getString("accountId"));
                                hInTask.put("date", ((JSONObject) hReturnTask.get("jFollows")).getJSONArray("follows").getJSONObject(a).getString("date"));
                                hInTask.put("imageView", tvFollow);
                                hInTask.put("accountNameView", tvAccName);

                                // One task per uncached follow, run in parallel on the thread
                                // pool. Results arrive in any order, and each one updates its own
                                // view.
                                new GameInitSoloActivity.FollowCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hInTask);
                            }
                        }
                    }

                    // Reached on success and on the ko path without network_failure.
                    pbGlobal.setVisibility(View.INVISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        // Any exception while building the cells shows a generic error that also
                        // leaves through goHistory. If the dialog cannot be shown, for example
                        // because the window is gone, the screen is left directly.
                        new AlertDialog.Builder(GameInitSoloActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ParentActivity.goHistory(GameInitSoloActivity.this);
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        ParentActivity.goHistory(GameInitSoloActivity.this);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    // GET FOLLOWS AVATARS IN BACKGROUND
    private class FollowCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public FollowCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... args) {
            Hashtable hReturnTask = new Hashtable();
            // args[0] is the map built in NetworkCallTask.onPostExecute.
            Hashtable hInTask = args[0];
            JSONObject jURL;
            try {

                ImageView ivAvatar;
                String accountId;

                ivAvatar = (ImageView) hInTask.get("imageView");
                accountId = (String) hInTask.get("accountId");

                // Stored first so onPostExecute can find the view even when a later step throws.
                // In that case imgAcc is absent and the view gets a null bitmap.
                hReturnTask.put("imageView", ivAvatar);
                hReturnTask.put("accountId", accountId);

                // try to refresh URL
                jURL = null;

                try {
                    // This request sends no jwt-token header. On failure the flag is set, and the
                    // later uses of jURL end in the outer catch.
                    jURL = getJSONObjectFromURI("/get-avatar?" + "account=" + accountId);
                } catch (Exception e) {
                    e.printStackTrace();
                    hReturnTask.put("network_failure", "true");
                }

                ContextWrapper cw = new ContextWrapper(mContext);
                // cache URLs directory
                File avatarsURLsDir = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                // Refreshing this file lets NetworkCallTask's same-day check accept it on the next
                // load. When the condition below holds, only the modification time is updated;
                // otherwise the avatar string is written over the file.
                File fAvatarURL = childFile(avatarsURLsDir, accountId);

                // write file objectId avatarURL
                if (fAvatarURL.exists() && (fAvatarURL.toString().equals(jURL.getString("avatar")))) {
                    // change modificaton date
                    fAvatarURL.setLastModified((new Date()).getTime());
                }
                else {
                    FileWriter fwFAvatarURL = new FileWriter(fAvatarURL);
                    fwFAvatarURL.write(jURL.getString("avatar"));
                    fwFAvatarURL.flush();
                    fwFAvatarURL.close();
                }

                // Same format NetworkCallTask reads: google followed by an image URL, or another
                // tag followed by a directory, a file name and a media path.
                String[] avatar_parse = jURL.getString("avatar").split(";");
                Log.d("FollowsActivity", "avatar : " + jURL.getString("avatar"));

                // google: download the image from field 1 and return it. It is also stored as PNG
                // under avatars with the account id as name, which makes it today's cached avatar.
                // PNG is lossless, so the quality argument has no effect.
                if (avatar_parse[0].equals("google")) {
                    String avatarURL = avatar_parse[1];
                    // cache avatars directory
                    File avatarsDir = cw.getDir("avatars", Context.MODE_PRIVATE);
                    File file = childFile(avatarsDir, accountId);
                    URL url = new URL(avatarURL);
                    InputStream avatarStream = (InputStream)url.getContent();
                    Bitmap image = BitmapFactory.decodeStream(avatarStream);
                    avatarStream.close();
                    hReturnTask.put("imgAcc",image);
                    FileOutputStream fos = new FileOutputStream(file);
                    image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                }
                else {
                    // Other sources need four fields. Fewer throw ArrayIndexOutOfBoundsException,
                    // and the task returns without an image.
                    String domain = avatar_parse[1];
                    String file = avatar_parse[2];
                    String media = avatar_parse[3];
                    //get cache

                    File avatarsLightDir = cw.getDir(domain, Context.MODE_PRIVATE);
                    File fAvatarLight = childFile(avatarsLightDir, file);

                    // date du jour
                    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
                    Date today = new Date();

                    // An existing file in this cache is reused whatever its age. Only a missing or
                    // undecodable file triggers a download from the media path under
                    // DataHolder.dixeIO, which is then saved back as PNG.
                    if (fAvatarLight.exists() && BitmapFactory.decodeFile(fAvatarLight.toString()) != null) {
                        Bitmap myImage = BitmapFactory.decodeFile(fAvatarLight.toString());
                        hReturnTask.put("imgAcc",myImage);
                    } else {
                        //mediaAvatars
                        String strURL = DataHolder.dixeIO + "/dixes-media/" + media;
                        URL url = new URL(strURL);
                        InputStream avatarStream = (InputStream)url.getContent();
                        Bitmap image = BitmapFactory.decodeStream(avatarStream);
                        avatarStream.close();
                        hReturnTask.put("imgAcc",image);
                        FileOutputStream fos = new FileOutputStream(fAvatarLight);
                        image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                }
            }
            catch (Exception e) {
                // Errors are only logged; whatever was stored so far still goes to onPostExecute.
                e.printStackTrace();
            }
            return hReturnTask;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable hReturnTask) {
            try {
                ImageView ivAvatar = (ImageView) hReturnTask.get("imageView");
                String accountId = (String) hReturnTask.get("accountId");

                // A missing imgAcc yields null here, which clears the view's image.
                ivAvatar.setImageBitmap((Bitmap) hReturnTask.get("imgAcc"));
                // Replaces the listener with the same toggle over the shared lPlayers. A follow
                // selected before its image arrived therefore stays selected and keeps its border.
                ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!lPlayers.contains(accountId)) {
                            view.setBackgroundResource(R.drawable.border_large_red);

                            lPlayers.add(accountId);
                        }
                        else {
                            view.setBackgroundResource(0);

                            lPlayers.remove(accountId);
                        }
                    }
                });
            }

            catch (Exception e) {
                // Also reached when the result has no imageView, in which case nothing changes.
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
