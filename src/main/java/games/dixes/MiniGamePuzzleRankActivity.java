/*
 * Shows the puzzle ranking for the signed-in player. The screen sets up its title and background,
 * records itself in the shared navigation history, tries to restore a lost sign-in, then starts a
 * background task that fetches the ranking and fills a table. NetworkCallTask fetches in
 * doInBackground and builds the rows on the UI thread in onPostExecute. Each row without a local
 * or cached avatar starts a UserCallTask that downloads one and sets it on that row's image view.
 * The networkCall field ties the lifecycle together: onStop cancels an unfinished load and
 * onResume starts a new one only when the previous one was cancelled.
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
import android.graphics.Typeface;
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

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The screen depends on state kept in DataHolder (connection flag, account, email, history, avatar
 * cache, resources) and on helpers from ParentMenuActivity such as reconnect,
 * getJSONObjectFromURI, goHistory and the shared fonts.
 */
public class MiniGamePuzzleRankActivity extends ParentMenuActivity {
    /**
     * Receives one header row, then per player a name row, a stats row and a thin separator row;
     * it is cleared and rebuilt each time a load succeeds.
     */
    private TableLayout tPlayers;
    private ProgressBar pbGlobal;
    /**
     * Label beside tRank; only its font and colour are set here, its text comes from the layout.
     */
    private TextView tRankTxt;
    private TextView tRank;
    //********************* NETWORK COMMUNICATION *********************
    private AsyncTask networkCall = null;
    //********************* VISUALS UPDATES *********************
    private ImageView ivDisconnected = null;
    /**
     * Error text chosen when a failure is caught and read later by the dialogs, so a click
     * listener shows whatever message was stored most recently rather than the one current when
     * the listener was attached.
     */
    private String network_msg = null;
    // *********************************************************************************************************************************
    // CONSTRUCT
    // *********************************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any of the findViewById lookups below, otherwise they
        // find nothing.
        setContentView(R.layout.activity_mini_game_puzzle_rank);
        //********************* UI THREAD VARIABLES ********************
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        TextView tTitle = (TextView) findViewById(R.id.textView_title);
        tTitle.setText("Classement Puzzle");
        tTitle.setTypeface(font_grunge);
        tTitle.setTextColor(Color.parseColor("#99660000"));
        // ************************* UI MANAGEMENT ************************
        tTitle.setShadowLayer(10,5,5,Color.GRAY);
        // tPlayers' width is read later, when rows are built, to size every column.
        tPlayers = (TableLayout) findViewById(R.id.tableLayout_players);
        tRank = (TextView) findViewById(R.id.textView_rank);
        tRankTxt = (TextView) findViewById(R.id.textView_rankText);
        tRankTxt.setTypeface(font_grunge);
        tRankTxt.setTextColor(Color.parseColor("#000000"));

        ImageView iv_background_banner = (ImageView) findViewById(R.id.image_background);
        // Loads the page background into the banner image view; the arguments are passed through
        // as given.
        getBackground("page", "7000020",iv_background_banner, "");
        getOptions(iv_background_banner);
        // ************************** NAVIGATION **************************
        if (savedInstanceState == null) {
            // Pushes this screen to the front of the history only on a fresh start and only if it
            // is not already at the front, so a rotation or a repeated launch does not stack
            // duplicate entries that goHistory would later walk through.
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable<String,Object> htActivity = new Hashtable<>();
                htActivity.put("activity", this.getClass());
                DataHolder.history.add(0, htActivity);
            }
        }
        // *************************** RECONNECTION ***************************
        if (DataHolder.connected && DataHolder.account == null) {
            // Runs only when the app thinks it is connected but holds no account, which is the
            // state left after the process lost its sign-in.
            try {
                reconnect();
            } catch (Exception e) {
                // The default message is replaced by a more specific one when the exception
                // message is exactly "network" or "google"; any other message keeps the generic
                // text.
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())){network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);}
                if("google".equals(e.getMessage())){network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);}
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                // The failure is not shown straight away; the disconnected icon becomes visible
                // and tapping it opens the explanatory dialog.
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(MiniGamePuzzleRankActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    // The button only closes the dialog; no action runs in its
                                    // handler.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
        // *************************** LOAD RANK ***************************
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returning to the screen retries the reconnection and refreshes the disconnected indicator.
     * The ranking is loaded in onCreate, and again here if onStop cancelled that load.
     */
    @Override
    protected void onResume() {
        // onResume also runs right after onCreate; at that point the task started in onCreate is
        // still running, not cancelled, so no second load starts.
        super.onResume();
        // A task cancelled by onStop never delivers its result, so a fresh one is started to
        // refill the table when the user returns.
        if (networkCall != null && networkCall.isCancelled()) {
            networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // *************************** RECONNECTION ***************************
        if (DataHolder.connected && DataHolder.account == null) {
            // Same recovery as in onCreate, repeated so that returning to the screen retries a
            // sign-in that failed earlier.
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())){network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);}
                if("google".equals(e.getMessage())){network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);}
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(MiniGamePuzzleRankActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Rebuilds the shared menu each time the window regains focus, for example after a dialog
        // or another activity closes.
        if(hasFocus) super.onMenuCreate(this);
    }
    // *********************************************************************************************************************************
    // MANAGE ACTIVITY STATE
    // *********************************************************************************************************************************
    @Override
    protected void onStop() {
        // Only a task still pending or running is cancelled; cancel(true) may interrupt the
        // background thread, and a cancelled task skips onPostExecute.
        super.onStop();
        if (networkCall != null && networkCall.getStatus() != AsyncTask.Status.FINISHED) {
            networkCall.cancel(true);
        }
    }
    // *********************************************************************************************************************************
    // CYCLES
    // *********************************************************************************************************************************
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        /**
         * The activity context, used to create every view added to the table.
         */
        private Context mContext;
        public NetworkCallTask (Context context){
            mContext = context;
        }
        protected void onPreExecute() {}
        /**
         * Returns a table with a "result" of "ok" or "ko", an optional "network_failure" holding
         * the exception message, and on success the ranking JSON under "jRank"; onPostExecute
         * reads only these keys.
         */
        protected Hashtable doInBackground(String... params) {
            Hashtable returnHt = new Hashtable();
            Hashtable paramsHt = new Hashtable();
            // The outer catch only logs, so an unexpected error still returns whatever keys were
            // set before it.
            try {
                // Starts optimistic; each failing step below downgrades the result to "ko".
                returnHt.put("result","ok");
                // *************************** RECONNECTION ***************************
                try {
                    // Repeats the reconnection off the UI thread, skipped when the task is already
                    // cancelled or an account is already present.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null ) {
                        reconnect();
                    }
                } catch (Exception e) {
                    // Storing the exception message lets onPostExecute pick the "network" or
                    // "google" specific text.
                    returnHt.put("network_failure", e.getMessage());
                    returnHt.put("result", "ko");
                }

                // *************************** LOAD RANK ***************************
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    // Left null when the request throws, so no "jRank" key is added in that case.
                    JSONObject jRank = null;
                    // The account's id token authenticates the ranking request.
                    paramsHt.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        jRank = getJSONObjectFromURI("/get-puzzle-rank", paramsHt);
                        // A "token_timeout" result triggers exactly one refresh and retry: the
                        // account is reconnected, the token parameter is replaced with the new id
                        // token, and the same endpoint is called again; a second timeout is kept
                        // as the answer.
                        if (jRank.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");

                            simpleReconnect();
                            paramsHt.put("jwt-token", DataHolder.account.getIdToken());

                            jRank = getJSONObjectFromURI("/get-puzzle-rank", paramsHt);
                        }
                    } catch (Exception e) {
                        returnHt.put("network_failure", e.getMessage());
                        returnHt.put("result", "ko");
                    }

                    // An answer is stored even after a failure was recorded above, but
                    // onPostExecute ignores it whenever "result" is "ko".
                    if (jRank != null) {
                        returnHt.put("jRank", jRank);
                    }
                }else {
                    // Without a connection or an account there is nothing to load, so the result
                    // is "ko" with no "network_failure", which later shows the generic page error.
                    returnHt.put("result", "ko");
                }
            } catch (Exception e) {
                // Errors here are only logged; the partly filled result is still returned.
                e.printStackTrace();
            }
            return returnHt;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread, so all table changes happen here; any exception while building
         * rows falls to the catch at the end, which shows the unknown-error dialog.
         */
        protected void onPostExecute(Hashtable returnHt) {
            try{
                // Guard so that views are never touched for a load the lifecycle has abandoned.
                if(isCancelled()){return;}

                // *************************** LOAD RANK ***************************
                if (returnHt != null && !returnHt.get("result").equals("ko") && !returnHt.containsKey("network_failure")) {
                    // The player's own rank comes from the top-level "rank" field of the response;
                    // the per-player ranks come from the "accounts" array below.
                    tRank.setText(((JSONObject)returnHt.get("jRank")).getString("rank"));
                    tRank.setTypeface(font_grunge);
                    tRank.setTextColor(Color.parseColor("#000000"));
                    // Clearing first means a reload replaces the table instead of appending a
                    // second copy.
                    tPlayers.removeAllViewsInLayout();
                    TableRow tableRowThead=new TableRow(mContext);

                    AppCompatTextView  tCellNamesAttribute=new AppCompatTextView(mContext);
                    // Header cells each get about a third of the table width; for a 900-pixel
                    // table that is round(297.0) = 297 pixels.
                    TableRow.LayoutParams tCellNamesLayout= new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth()*0.33), TableRow.LayoutParams.WRAP_CONTENT);
                    // Same width but spanning three columns, so a player's name row stretches
                    // across the whole stats row beneath it.
                    TableRow.LayoutParams tCellNamesColumnName= new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth()*0.33), TableRow.LayoutParams.WRAP_CONTENT);
                    // The name cells built in the loop share this one LayoutParams object.
                    tCellNamesColumnName.span=3;
                    tCellNamesAttribute.setLayoutParams(tCellNamesLayout);
                    tCellNamesAttribute.setTypeface(null,Typeface.BOLD);
                    tCellNamesAttribute.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                    tCellNamesAttribute.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    tCellNamesAttribute.setText(DataHolder.res.getString(R.string.msg_list_player));
                    tCellNamesAttribute.setMaxLines(1);
                    tCellNamesAttribute.setTypeface(font_quicksand_bold);
                    tCellNamesAttribute.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    tCellNamesAttribute.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
                    AppCompatTextView  tCellLibellesAttribute=new AppCompatTextView(mContext);
                    tCellLibellesAttribute.setLayoutParams(tCellNamesLayout);
                    tCellLibellesAttribute.setTypeface(null,Typeface.BOLD);
                    tCellLibellesAttribute.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                    tCellLibellesAttribute.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    tCellLibellesAttribute.setText(DataHolder.res.getString(R.string.msg_list_rank));
                    tCellLibellesAttribute.setMaxLines(1);
                    tCellLibellesAttribute.setTypeface(font_quicksand_bold);
                    tCellLibellesAttribute.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    tCellLibellesAttribute.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
                    AppCompatTextView  tCellLevelsAttribute=new AppCompatTextView(mContext);
                    tCellLevelsAttribute.setLayoutParams(tCellNamesLayout);
                    tCellLevelsAttribute.setTypeface(null,Typeface.BOLD);
                    tCellLevelsAttribute.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                    tCellLevelsAttribute.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    tCellLevelsAttribute.setText(DataHolder.res.getString(R.string.msg_list_level));
                    tCellLevelsAttribute.setMaxLines(1);
                    tCellLevelsAttribute.setTypeface(font_quicksand_bold);
                    tCellLevelsAttribute.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    tCellLevelsAttribute.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
                    tableRowThead.setGravity(Gravity.CENTER_VERTICAL);
                    // The header cell order rank, player, level matches the stats row, which holds
                    // rank, avatar and level.
                    tableRowThead.addView(tCellLibellesAttribute);
                    tableRowThead.addView(tCellNamesAttribute);
                    tableRowThead.addView(tCellLevelsAttribute);
                    tPlayers.addView(tableRowThead);
                    // Stats cells are square, a fifth of the table width on each side; a 900-pixel
                    // table gives 180 by 180.
                    TableRow.LayoutParams tCellData= new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth()*0.2), (int) Math.round(tPlayers.getWidth()*0.2));
                    // Keyed by numeric rank so rows can be emitted in rank order; two accounts
                    // with the same rank share a key and only the later one in the array is kept.
                    Hashtable orderedRankHashtable = new Hashtable();
                    int expectedRank = 0;
                    for (int iPlayer = 0; iPlayer < ((JSONObject)returnHt.get("jRank")).getJSONArray("accounts").length(); iPlayer++) {
                        // The rank arrives as a string and is parsed; a value that is not a whole
                        // number throws and ends in the unknown-error dialog.
                        orderedRankHashtable.put(Integer.parseInt(((JSONObject)returnHt.get("jRank")).getJSONArray("accounts").getJSONObject(iPlayer).getString("rank")), ((JSONObject)returnHt.get("jRank")).getJSONArray("accounts").getJSONObject(iPlayer));
                    }
                    // Hashtable keys come in no defined order, so they are copied to a list and
                    // sorted ascending before rows are built.
                    List orderedRankList = Collections.list(orderedRankHashtable.keys());
                    Collections.sort(orderedRankList);
                    Iterator orderedRankHTIterator = orderedRankList.iterator();
                    while(orderedRankHTIterator.hasNext()) {
                        Integer key = (Integer)orderedRankHTIterator.next();
                        // Ranks are shown in ascending order and a separator is drawn wherever
                        // they skip. expectedRank is seeded to one below the first rank, so the first
                        // row never gets a separator. For ranks 1, 2, 3, 15, 16 it counts 1, 2, 3,
                        // then expects 4, sees 15, inserts a separator and resyncs to 15, so 16
                        // follows with no separator.
                        if(expectedRank == 0) expectedRank = key-1;
                        expectedRank++;
                        // ranks are not consecutive: insert a separator
                        if(expectedRank != key) {
                            // A dashed orange bar across three columns marks the gap, followed by
                            // a frame row like the ones between ordinary players.
                            TableRow tableRowSep = new TableRow(mContext);
                            ImageView rowSep = new ImageView(mContext);
                            TableRow.LayoutParams sepLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                            sepLayout.span=3;
                            rowSep.setImageAlpha(100);
                            rowSep.setLayoutParams(sepLayout);
                            rowSep.setImageResource(R.drawable.barre_tiret_orange);
                            tableRowSep.addView(rowSep);
                            //offset cell
                            ImageView cellVide = new ImageView(mContext);
                            cellVide.setImageAlpha(100);
                            cellVide.setLayoutParams(sepLayout);
                            cellVide.setImageDrawable(ContextCompat.getDrawable(MiniGamePuzzleRankActivity.this.getApplicationContext(), R.drawable.frame_003));
                            TableRow offsetRow = new TableRow(mContext);
                            // The offset row is nine tenths of the table width; for 900 pixels
                            // that is 810.
                            TableRow.LayoutParams offsetRowLayout= new TableRow.LayoutParams(tPlayers.getWidth()*9/10, TableRow.LayoutParams.MATCH_PARENT);
                            offsetRow.setLayoutParams(offsetRowLayout);
                            offsetRow.addView(cellVide);
                            tPlayers.addView(tableRowSep);
                            tPlayers.addView(offsetRow);
                            // Resynchronises the counter so the next rank is compared against the
                            // one just shown.
                            expectedRank = key;
                        }
                        // Each player takes two rows: tableRow holds only the name, tableRowStats
                        // holds rank, avatar and level.
                        TableRow tableRowStats = new TableRow(mContext);
                        TableRow tableRow = new TableRow(mContext);
                        tableRow.setGravity(Gravity.CENTER);
                        AppCompatTextView  tCellNames = new AppCompatTextView(mContext);
                        // Uses the three-column span so the name is centred over the stats row.
                        tCellNames.setLayoutParams(tCellNamesColumnName);
                        tCellNames.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                        tCellNames.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
                        tCellNames.setGravity(Gravity.CENTER_HORIZONTAL);
                        tCellNames.setText(((JSONObject)orderedRankHashtable.get(key)).getString("name"));
                        ImageView cellAvatar = new ImageView(mContext);
                        cellAvatar.setLayoutParams(tCellData);
                        // Placeholder image, replaced below by a local, cached or downloaded
                        // avatar when one is found.
                        cellAvatar.setImageResource(R.drawable.common_google_signin_btn_text_dark);
                        AppCompatTextView  cellsRank = new AppCompatTextView(mContext);
                        cellsRank.setLayoutParams(tCellData);
                        cellsRank.setGravity(Gravity.CENTER);
                        cellsRank.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                        cellsRank.setAutoSizeTextTypeUniformWithConfiguration(1,30,1,TypedValue.COMPLEX_UNIT_DIP);
                        cellsRank.setText(((JSONObject)orderedRankHashtable.get(key)).getString("rank"));
                        AppCompatTextView  cellsStats = new AppCompatTextView(mContext);
                        cellsStats.setLayoutParams(tCellData);
                        cellsStats.setGravity(Gravity.CENTER);
                        cellsStats.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                        cellsStats.setAutoSizeTextTypeUniformWithConfiguration(1,30,1,TypedValue.COMPLEX_UNIT_DIP);
                        cellsStats.setText(((JSONObject)orderedRankHashtable.get(key)).getString("level"));
                        // Views are added in the order rank, avatar, level, which fixes their
                        // columns.
                        tableRowStats.addView(cellsRank);
                        tableRow.addView(tCellNames);
                        tableRowStats.addView(cellAvatar);
                        tableRowStats.addView(cellsStats);
                        //User profile
                        String vAccountId = ((JSONObject)orderedRankHashtable.get(key)).getString("account");
                        // Only the stats row is clickable; the player's own row, matched by
                        // account against DataHolder.email, opens the profile screen.
                        if(vAccountId.equals(DataHolder.email)) {
                            tableRowStats.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent(MiniGamePuzzleRankActivity.this, ProfileActivity.class);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            // Any other player opens GamerActivity, which receives the account id
                            // under the "accountId" extra.
                            tableRowStats.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(MiniGamePuzzleRankActivity.this, GamerActivity.class);
                                    intent.putExtra("accountId", vAccountId);
                                    startActivity(intent);
                                }
                            });
                        }

                        // Thin frame separator placed after every player, distinct from the dashed
                        // bar used for gaps in the ranking.
                        ImageView rowSep = new ImageView(mContext);
                        TableRow.LayoutParams sepLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                        sepLayout.span=3;
                        rowSep.setImageAlpha(100);
                        rowSep.setLayoutParams(sepLayout);
                        rowSep.setImageDrawable(ContextCompat.getDrawable(MiniGamePuzzleRankActivity.this.getApplicationContext(), R.drawable.frame_003));
                        TableRow offsetRow = new TableRow(mContext);
                        TableRow.LayoutParams offsetRowLayout= new TableRow.LayoutParams(tPlayers.getWidth()*9/10, TableRow.LayoutParams.MATCH_PARENT);
                        offsetRow.setLayoutParams(offsetRowLayout);
                        offsetRow.addView(rowSep);
                        // Rows are appended name first, then stats, then separator, so each player
                        // reads top to bottom in that order.
                        tPlayers.addView(tableRow);
                        tPlayers.addView(tableRowStats);
                        tPlayers.addView(offsetRow);

                        // avatar: local file first, then memory cache, then download
                        File avatarsDir = new ContextWrapper(MiniGamePuzzleRankActivity.this).getDir("avatars", Context.MODE_PRIVATE);
                        // The account id doubles as the avatar file name inside the app's private
                        // "avatars" directory.
                        File avatarAccount = new File(avatarsDir, vAccountId);
                        Boolean isPortraitIv = false;
                        // A file counts only if it exists and decodes to a bitmap, so an empty or
                        // corrupt file falls through to the memory cache.
                        if (avatarAccount.exists() && BitmapFactory.decodeFile(avatarAccount.toString()) != null) {
                            cellAvatar.setImageBitmap(BitmapFactory.decodeFile(avatarAccount.toString()));
                            isPortraitIv = true;
                        }else if (DataHolder.accountImg.containsKey(((JSONObject)orderedRankHashtable.get(key)).getString("account"))){
                            cellAvatar.setImageBitmap(DataHolder.accountImg.get(((JSONObject)orderedRankHashtable.get(key)).getString("account")));
                            isPortraitIv = true;
                        }
                        // A download starts only when no avatar was found and the app is
                        // connected; offline, the placeholder stays.
                        if(!isPortraitIv && DataHolder.connected) {
                            Hashtable htImageView = new Hashtable();
                            htImageView.put("accountId", ((JSONObject)orderedRankHashtable.get(key)).getString("account"));
                            htImageView.put("imageView", cellAvatar);
                            // Each avatar loads in its own task on the thread pool, so rows appear
                            // at once and images fill in as they arrive.
                            new UserCallTask(MiniGamePuzzleRankActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htImageView);
                        }
                    }
                    // A closing dashed bar is appended after the last player.
                    TableRow tableRowSep = new TableRow(mContext);
                    ImageView rowSep = new ImageView(mContext);
                    TableRow.LayoutParams sepLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                    sepLayout.span=3;
                    rowSep.setImageAlpha(100);
                    rowSep.setLayoutParams(sepLayout);
                    rowSep.setImageResource(R.drawable.barre_tiret_orange);
                    tableRowSep.addView(rowSep);
                    //offset cell
                    ImageView cellVide = new ImageView(mContext);
                    cellVide.setImageAlpha(100);
                    cellVide.setLayoutParams(sepLayout);
                    cellVide.setImageDrawable(ContextCompat.getDrawable(MiniGamePuzzleRankActivity.this.getApplicationContext(), R.drawable.frame_003));
                    tPlayers.addView(tableRowSep);

                }else{
                    // Reached when "result" is "ko" or a failure was recorded; the generic page
                    // error is used unless the stored failure message is "network" or "google".
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if(returnHt.containsKey("network_failure") && returnHt.get("network_failure").equals("network")){network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);}
                    if(returnHt.containsKey("network_failure") && returnHt.get("network_failure").equals("google")){network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);}
                    // Unlike the reconnection failures in onCreate and onResume, a failed load
                    // cannot keep the screen usable, so confirming the dialog leaves it.
                    new AlertDialog.Builder(MiniGamePuzzleRankActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Navigates back through DataHolder.history.
                                    goHistory(MiniGamePuzzleRankActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
                // The progress bar is hidden after both the success and the error branch, but not
                // when an exception jumps to the catch below.
                pbGlobal.setVisibility(View.INVISIBLE);

            } catch (Exception e) {
                // Any failure while building the table lands here, including malformed or missing
                // JSON fields.
                e.printStackTrace();

                // Showing a dialog can itself fail, for instance when the activity is finishing,
                // hence this second try.
                try{
                    new AlertDialog.Builder(MiniGamePuzzleRankActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(MiniGamePuzzleRankActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                    // Without a dialog the user is sent back directly so the screen is not left
                    // half-built.
                    goHistory(MiniGamePuzzleRankActivity.this);
                }
            }
        }
    }

    /**
     * Fetches one player's avatar: the background step looks up a thumbnail URL for the account,
     * downloads and decodes the image and stores it in DataHolder.accountImg, then onPostExecute
     * sets it on the image view passed in.
     */
    private class UserCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public UserCallTask (Context context){
            mContext = context;
        }
        protected void onPreExecute() {}
        /**
         * Expects one Hashtable holding "accountId" and "imageView"; only the first argument is
         * read.
         */
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable paramsHt = new Hashtable();
            // The image view travels through the task inside this table because only
            // onPostExecute, on the UI thread, may change it.
            Hashtable htImageView = params[0];
            try {
                // The view is copied into the result first, so it is available even when the
                // download fails.
                paramsHt.put("view",htImageView.get("imageView"));
                String vAccountId = (String)htImageView.get("accountId");
                // The response is read as JSON and walked through "entry", then
                // "gphoto$thumbnail", then "$t" to reach the image URL; a missing key throws and
                // the avatar is skipped.
                JSONObject jResult = getJSONObjectFromURL("http://picasaweb.google.com/data/entry/api/user/" + vAccountId + "?alt=json");
                JSONObject jUser = (JSONObject) jResult.get("entry");
                JSONObject j2Gphoto = (JSONObject) jUser.get("gphoto$thumbnail");
                String accountImgUrl = j2Gphoto.getString("$t");
                // The stream is closed only on success; any exception before that goes straight to
                // the catch.
                InputStream accountImgStream = (InputStream) new URL(accountImgUrl).getContent();
                Bitmap accountImg = BitmapFactory.decodeStream(accountImgStream);
                accountImgStream.close();
                // The bitmap may be null if the bytes do not decode; onPostExecute then still sets
                // it, since the key exists.
                paramsHt.put("accountImg",accountImg);
                // Caching by account id lets the next rebuild of the table find the avatar without
                // another download; the image is not written to the avatars directory.
                DataHolder.accountImg.put(vAccountId,accountImg);
            } catch (Exception e) {
                // Errors only log, leaving the placeholder image in place.
                e.printStackTrace();
            }
            return paramsHt;
        }

        /**
         * Runs on the UI thread; without an "accountImg" entry the view is left unchanged.
         */
        protected void onPostExecute(Hashtable paramsHt) {
            try{
                if (paramsHt.containsKey("accountImg")) {
                    ((ImageView)paramsHt.get("view")).setImageBitmap((Bitmap)paramsHt.get("accountImg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
