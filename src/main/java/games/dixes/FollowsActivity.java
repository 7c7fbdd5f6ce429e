/*
 * Shows the accounts the user follows as a table in ascending rank order, keeping the last fetched
 * list as a one-line JSON cache so the page can render offline. onCreate builds the fixed views
 * and records the activity in DataHolder.history. Each focus gain rereads the cache, renders it
 * through loadFollows and, when connected, starts a NetworkCallTask. That task fetches the list,
 * rewrites the cache only when the text changed and hands the new object back to the UI thread for
 * a second render. loadFollows starts one AvatarCallTask per row whose picture is not in today's
 * on-disk cache, and the flags updated and loaded record whether a fetch succeeded and whether a
 * cached list is on screen.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FollowsActivity extends ParentMenuActivity {

    private ProgressBar pbGlobal;
    private TableLayout tPlayers;
    private ImageView ivDisconnected;
    private ImageView ivSearch;
    private TextView tvSearch;

    /**
     * Last list rendered. It is set only on the UI thread, from the cache file on focus gain or
     * from a task result, and loadFollows reads it.
     */
    private JSONObject jFollows = null;
    /**
     * Cache of the list as a single line of JSON text. It is always read back with one readLine,
     * so whatever is written here must stay on one line, which JSONObject.toString output does.
     */
    private File fFollows = null;

    /**
     * Becomes true after the first fetch that ends in "ok", and nothing here resets it. Until then
     * the search button shows an info dialog instead of opening SearchActivity.
     */
    private Boolean updated;
    /**
     * Handle of the current list fetch. The lifecycle methods use it to cancel the fetch, and
     * focus gains use it to avoid starting a second one while one is pending or running.
     */
    private AsyncTask networkCall;
    /**
     * Message for the disconnected icon's dialog. The click listeners read this field when
     * clicked, not when they are created, so the latest assignment is what the user sees.
     */
    private String network_msg;
    /**
     * Set once a cached list has been parsed and rendered, and never cleared here. A failed fetch
     * then only shows the disconnected icon instead of a dialog that leaves the page.
     */
    private Boolean loaded;

    private File directory = null;

    private static final String AVATAR_PATTERN1 = "^https:\\/\\/.*$";
    private static final String AVATAR_PATTERN2 = "^[^:]*:[^:]*:[^:]*$";

    /**
     * The Boolean wrappers start as false so that later conditions unbox a value and never a null.
     */
    public FollowsActivity(){
        updated = false;
        networkCall = null;
        network_msg = null;
        loaded = false;
    }

    /**
     * Resolves name under dir and throws unless the canonical result lies strictly inside dir. For
     * example, "../x" escapes and is refused, and "" or "." resolve to dir itself, which lacks the
     * trailing separator and is refused too. The separator also keeps a sibling whose path merely
     * starts with dir's path from passing. Names taken from avatar records pass through here
     * before any file is opened.
     */
    private static File fileIn(File dir, String name) throws IOException {
        File f = new File(dir, name);
        if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
            throw new IOException("Invalid file name: " + name);
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follows);

        // getDir gives the app-private directory for the list cache and creates it when absent.
        directory = new ContextWrapper(this).getDir("jsons", Context.MODE_PRIVATE);
        fFollows = new File(directory, "follows");

        ivDisconnected = findViewById(R.id.image_disconnected);

        // Offline at creation: the icon opens a dialog whose restart button goes to LoginActivity,
        // while OK only dismisses it.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(FollowsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent activityIntent = new Intent(FollowsActivity.this, LoginActivity.class);
                                    startActivity(activityIntent);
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

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        TextView title = findViewById(R.id.textView_title);
        title.setTypeface(font_grunge);
        title.setTextColor(Color.parseColor("#99660000"));
        title.setShadowLayer(10, 5, 5, Color.GRAY);

        tPlayers = findViewById(R.id.tableLayout_players);

        ivSearch = findViewById(R.id.button_search);
        tvSearch = findViewById(R.id.button_searchTxt);
        tvSearch.setTypeface(font_grunge);
        tvSearch.setVisibility(View.VISIBLE);
        tvSearch.setTextColor(Color.parseColor("#ffffff"));

        // Navigation to search depends on the fetch state in updated, not on DataHolder.connected
        // directly.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updated) {
                    // The pressed image stays set after SearchActivity opens, since nothing here
                    // restores it.
                    ivSearch.setImageResource(R.drawable.bouton_vert_clicked);
                    Intent activityIntent = new Intent(FollowsActivity.this, SearchActivity.class);
                    startActivity(activityIntent);
                }
                else {
                    new AlertDialog.Builder(FollowsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        });

        // The activity is pushed to the front of the history only on a fresh creation, not when it
        // is recreated with saved state. It is also skipped when it is already the newest entry,
        // so coming back here does not stack duplicate entries.
        if (savedInstanceState == null) {
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable o = new Hashtable();
                o.put("activity", this.getClass());
                DataHolder.history.add(0, o);
            }
        }

        // Page content and background below are requested with the same page id.
        getPage("7000004", title, null);

        ImageView background = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000004", background, "");
        getOptions(background);

        // Connected but without an account, reconnect runs here on the UI thread. Its exception
        // message picks the text: "network" and "google" each select a cache-aware message, and
        // any other failure keeps the generic not-connected one.
        if (DataHolder.connected) {
            if (DataHolder.account == null) {
                try {
                    reconnect();
                }
                catch (Exception e) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage()))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    if ("google".equals(e.getMessage()))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    // The icon switches to the failure picture. Its dialog's reload button has an
                    // empty handler, so pressing it only dismisses the dialog.
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(FollowsActivity.this)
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

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        String sFollows = null;

        // This runs on every focus gain, including the return from a dialog or another activity.
        // Each time, the cache is reread and a new refresh is started unless one is still running.
        if (hasFocus) {
            // The menu is rebuilt on every focus gain, before the cache is read.
            super.onMenuCreate(this);
            try {
                // Only the first line of the cache is read, matching how NetworkCallTask writes
                // it.
                if ((fFollows != null) && fFollows.exists()) {
                    BufferedReader brFollows = new BufferedReader(new FileReader(fFollows));
                    sFollows = brFollows.readLine();
                    brFollows.close();
                    if ((sFollows != null) && (!sFollows.equals(""))) {
                        try {
                            // If the text fails to parse as JSON, sFollows is reset to null, so
                            // the offline branch below treats the cache as absent and offers to go
                            // back.
                            jFollows = new JSONObject(sFollows);
                            loadFollows();
                            loaded = true;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            sFollows = null;
                        }
                    }
                }
                if (DataHolder.connected) {
                    // A new task starts only when none exists, the previous one was cancelled, or
                    // it finished. A PENDING or RUNNING task is left alone. THREAD_POOL_EXECUTOR
                    // lets it run beside the avatar tasks instead of waiting behind them on the
                    // serial executor.
                    if ((networkCall == null) || networkCall.isCancelled() || (networkCall.getStatus() == AsyncTask.Status.FINISHED))
                        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    // Offline with no usable cache, the only way out is back through the history.
                    // With a cache, the rendered list stays shown.
                    if (sFollows == null) {
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ParentActivity.goHistory(FollowsActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // No fetch will run to hide the progress bar, so it is hidden here.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onStop() {
        // cancel(true) may interrupt the worker thread. A cancelled AsyncTask delivers onCancelled
        // instead of onPostExecute, so its result never reaches the views, and the next focus gain
        // starts a fresh task because isCancelled is then true.
        if (networkCall != null)
            networkCall.cancel(true);
        super.onStop();
    }

    @Override
    public void onPause() {
        // The fetch is cancelled as soon as the activity leaves the foreground. The focus gain
        // that follows onResume starts a new one.
        if (networkCall != null)
            networkCall.cancel(true);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Repeats the check from onCreate, so each return to the activity tries to reconnect again
        // while no account is set.
        if (DataHolder.connected) {
            if (DataHolder.account == null) {
                try {
                    reconnect();
                }
                catch (Exception e) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage()))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    if ("google".equals(e.getMessage()))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(FollowsActivity.this)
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
    }

    /**
     * Rebuilds the whole table from jFollows: a header row, then for each follow a name row, a
     * rank-avatar-level row and a separator row. Every size is a fraction of tPlayers.getWidth(),
     * which is only meaningful once the table has been laid out. Any exception, including a
     * missing key in a follow entry, ends in the error dialog below.
     */
    private void loadFollows() {

        List list;

        try {
            // Clears the previous rows, so a second render after a fetch replaces the table
            // instead of appending to it.
            tPlayers.removeAllViewsInLayout();

            TableRow tRowHeaders = new TableRow(FollowsActivity.this);
            TableRow tRowUsers = null;

            AppCompatTextView tvPlayers = new AppCompatTextView(FollowsActivity.this);
            // Headers and names share a width of 33% of the table, for example round(900 * 0.33) =
            // 297 px for a 900 px table. llPlayers also spans three columns, so each name sits
            // across the whole row beneath it.
            TableRow.LayoutParams llHeader = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.33), ViewGroup.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams llPlayers = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.33), ViewGroup.LayoutParams.WRAP_CONTENT);
            llPlayers.span = 3;
            tvPlayers.setLayoutParams(llHeader);
            tvPlayers.setTypeface(null, Typeface.BOLD);
            tvPlayers.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            tvPlayers.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tvPlayers.setText(DataHolder.res.getString(R.string.msg_list_player));
            tvPlayers.setMaxLines(1);
            tvPlayers.setTypeface(font_quicksand_bold);
            // Text shrinks within 1 to 20 dip so a header fits on its single line.
            tvPlayers.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
            tvPlayers.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);



            AppCompatTextView tvRank = new AppCompatTextView(FollowsActivity.this);
            tvRank.setLayoutParams(llHeader);
            tvRank.setTypeface(null, Typeface.BOLD);
            tvRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            tvRank.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tvRank.setText(DataHolder.res.getString(R.string.msg_list_rank));
            tvRank.setMaxLines(1);
            tvRank.setTypeface(font_quicksand_bold);
            tvRank.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
            tvRank.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);


            AppCompatTextView tvLevel = new AppCompatTextView(FollowsActivity.this);
            tvLevel.setLayoutParams(llHeader);
            tvLevel.setTypeface(null, Typeface.BOLD);
            tvLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            tvLevel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tvLevel.setText(DataHolder.res.getString(R.string.msg_list_level));
            tvLevel.setMaxLines(1);
            tvLevel.setTypeface(font_quicksand_bold);
            tvLevel.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
            tvLevel.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);


            // Header order rank, player, level matches the order of the cells added to each user
            // row.
            tRowHeaders.setGravity(Gravity.CENTER_VERTICAL);
            tRowHeaders.addView(tvRank);
            tRowHeaders.addView(tvPlayers);
            tRowHeaders.addView(tvLevel);

            tPlayers.addView(tRowHeaders);

            // Rank, avatar cell and level share one square of 20% of the table width, for example
            // 180 by 180 px for a 900 px table. The avatar sits at the bottom centre of its cell.
            TableRow.LayoutParams llRankLevel = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.2), (int) Math.round(tPlayers.getWidth() * 0.2));
            RelativeLayout.LayoutParams lpAvatar = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.2), (int) Math.round(tPlayers.getWidth() * 0.2));
            lpAvatar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lpAvatar.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Entries are keyed by their "rank" parsed as an int, then the keys are sorted, so
            // ranks "3", "1", "2" give rows 1, 2, 3. Two entries with the same rank share a key
            // and only the later one is kept. A non-numeric rank throws and goes to the error
            // dialog.
            Hashtable htFollows = new Hashtable();
            for (int i=0; i < jFollows.getJSONArray("follows").length(); i++) {
                htFollows.put(Integer.parseInt(jFollows.getJSONArray("follows").getJSONObject(i).getString("rank")), jFollows.getJSONArray("follows").getJSONObject(i));
            }
            list = Collections.list(htFollows.keys());
            java.util.Collections.sort(list);
            for(Iterator segIterator = list.iterator(); segIterator.hasNext(); ) {
                // The int is boxed back to an Integer so it matches the Hashtable keys.
                Integer k = ((Integer)segIterator.next()).intValue();

                tRowHeaders = new TableRow(FollowsActivity.this);
                tRowHeaders.setGravity(Gravity.CENTER);
                tRowUsers = new TableRow(FollowsActivity.this);
                tRowUsers.setGravity(Gravity.CENTER);

                AppCompatTextView tvName = new AppCompatTextView(this);
                tvName.setLayoutParams(llPlayers);
                tvName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvName.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
                tvName.setGravity(Gravity.CENTER_HORIZONTAL);
                tvName.setText(((JSONObject)htFollows.get(k)).getString("name"));


                ImageView ivPicture = new ImageView(this);
                ivPicture.setAdjustViewBounds(true);
                ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivPicture.setLayoutParams(lpAvatar);

                tvRank = new AppCompatTextView(this);
                tvRank.setLayoutParams(llRankLevel);
                tvRank.setGravity(Gravity.CENTER);
                tvRank.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvRank.setAutoSizeTextTypeUniformWithConfiguration(1,30,1,TypedValue.COMPLEX_UNIT_DIP);
                tvRank.setText(((JSONObject) htFollows.get(k)).getString("rank"));

                tvLevel = new AppCompatTextView(this);
                tvLevel.setLayoutParams(llRankLevel);
                tvLevel.setGravity(Gravity.CENTER);
                tvLevel.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvLevel.setAutoSizeTextTypeUniformWithConfiguration(1,30,1,TypedValue.COMPLEX_UNIT_DIP);
                tvLevel.setText(((JSONObject)htFollows.get(k)).getString("level"));


                RelativeLayout iLayout = new RelativeLayout(this);
                iLayout.setLayoutParams(llRankLevel);
                iLayout.addView(ivPicture);
                tRowUsers.addView(tvRank);
                tRowHeaders.addView(tvName);
                tRowUsers.addView(iLayout);
                tRowUsers.addView(tvLevel);

                // The row is compared against DataHolder.email. The user's own row opens
                // ProfileActivity, and any other row opens GamerActivity with accountId as an
                // extra, which the listener captures.
                String accountId = ((JSONObject) htFollows.get(k)).getString("accountId");
                if (accountId.equals(DataHolder.email)) {
                    tRowUsers.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setBackgroundColor(Color.parseColor("#33660000"));
                            Intent activityIntent = new Intent(FollowsActivity.this, ProfileActivity.class);
                            startActivity(activityIntent);
                        }
                    });
                }
                else {
                    tRowUsers.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setBackgroundColor(Color.parseColor("#33660000"));
                            Intent activityIntent = new Intent(FollowsActivity.this, GamerActivity.class);
                            activityIntent.putExtra("accountId", accountId);
                            startActivity(activityIntent);
                        }
                    });
                }
                // Separator row: a three-column image 50 px high with a row width of 90% of the
                // table, so 810 px for a 900 px table.
                ImageView ivSeparator = new ImageView(this);
                TableRow.LayoutParams llParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
                llParams.span = 3;
                ivSeparator.setImageAlpha(100);
                ivSeparator.setLayoutParams(llParams);
                ivSeparator.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.frame_003));
                TableRow tSeparator = new TableRow(FollowsActivity.this);
                tSeparator.setLayoutParams(new TableRow.LayoutParams(tPlayers.getWidth() * 9 / 10, ViewGroup.LayoutParams.MATCH_PARENT));

                tSeparator.addView(ivSeparator);

                tPlayers.addView(tRowHeaders);
                tPlayers.addView(tRowUsers);
                tPlayers.addView(tSeparator);

                // An avatar cache entry counts only if its file was modified on today's date,
                // formatted as day, month and year in local time. A file written at 23:59 is
                // already stale at 00:00.
                Boolean avatarShown = false;
                ContextWrapper cw = new ContextWrapper(this);
                File directory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                File fAvatarURL = new File(directory, ((JSONObject)htFollows.get(k)).getString("accountId"));
                directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                File fAvatar = new File(directory, ((JSONObject)htFollows.get(k)).getString("accountId"));
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy");
                Date date = new Date();

                // First choice is a decodable picture in the avatars directory. It gets a small
                // badge at the bottom right, sized 5% of the table width with a 3% right margin,
                // so 45 px and 27 px for a 900 px table.
                if ((fAvatar.exists()) && (BitmapFactory.decodeFile(fAvatar.toString()) != null) &&
                        (formatter.format(fAvatar.lastModified()).equals(formatter.format(date)))) {
                    Log.d("FollowsActivity", "fAvatar found");
                    ivPicture.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));

                    ImageView ivGoogle = new ImageView(this);
                    RelativeLayout.LayoutParams lpGoogle = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.05), (int) Math.round(tPlayers.getWidth() * 0.05));
                    lpGoogle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpGoogle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lpGoogle.setMargins(0,0,(int) Math.round(tPlayers.getWidth() * 0.03),0);
                    ivGoogle.setLayoutParams(lpGoogle);
                    ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivGoogle.setImageResource(R.drawable.google);
                    iLayout.addView(ivGoogle);
                    avatarShown = true;
                }
                else {
                    // Otherwise today's avatar record is read. It is one line of ';'-separated
                    // fields, the first being the avatar type.
                    if ((fAvatarURL.exists()) && (formatter.format(fAvatarURL.lastModified()).equals(formatter.format(date)))) {
                        Log.d("FollowsActivity", "fAvatarURL found");
                        try {
                            BufferedReader brURL = null;
                            brURL = new BufferedReader(new FileReader(fAvatarURL));
                            String aURL = brURL.readLine();
                            brURL.close();
                            if (aURL != null) {
                                String[] result = aURL.split(";");
                                String avatarType = result[0];
                                if (avatarType.equals("google")) {
                                    if ((fAvatar.exists()) && (BitmapFactory.decodeFile(fAvatar.toString()) != null) &&
                                            (formatter.format(fAvatar.lastModified()).equals(formatter.format(date)))) {
                                        ivPicture.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));

                                        ImageView ivGoogle = new ImageView(this);
                                        RelativeLayout.LayoutParams lpGoogle = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.05), (int) Math.round(tPlayers.getWidth() * 0.05));
                                        lpGoogle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                        lpGoogle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        lpGoogle.setMargins(0,0,(int) Math.round(tPlayers.getWidth() * 0.03),0);
                                        ivGoogle.setLayoutParams(lpGoogle);
                                        ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        ivGoogle.setImageResource(R.drawable.google);
                                        iLayout.addView(ivGoogle);
                                        avatarShown = true;
                                    }
                                }
                                else {
                                    // Other record types name a private directory in field 1 and a
                                    // file in field 2, and fileIn keeps that file inside the
                                    // directory. That picture is used whatever its age. A record
                                    // with fewer than three fields throws, is caught below, and
                                    // leaves the row to be fetched.
                                    String userId = result[1];
                                    String filename = result[2];
                                    File oDir = cw.getDir(userId, Context.MODE_PRIVATE);
                                    File orig = fileIn(oDir, filename);
                                    if ((orig.exists()) && (BitmapFactory.decodeFile(orig.toString()) != null)) {
                                        ivPicture.setImageBitmap(BitmapFactory.decodeFile(orig.toString()));
                                        avatarShown = true;
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // avatarShown is set whenever any cached picture was shown, Google or not. Only
                // rows still without a picture are fetched, and only while connected. Offline rows
                // keep an empty avatar.
                if (!avatarShown) {
                    // Launch Async task to update ivPicture
                    if (DataHolder.connected) {
                        // Each row without a picture gets its own task. It receives the account
                        // id, the cell layout that holds the badge, and the ImageView to fill.
                        Hashtable htParams = new Hashtable();
                        htParams.put("userId", ((JSONObject) htFollows.get(k)).getString("accountId"));
                        htParams.put("iLayout", iLayout);
                        htParams.put("view", ivPicture);
                        new AvatarCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htParams);
                    }
                }
            }
        }
        catch (Exception e) {
            // If even the dialog cannot be shown, the user is sent back through the history
            // directly.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(FollowsActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ParentActivity.goHistory(FollowsActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
            catch (Exception ee) {
                ee.printStackTrace();
                goHistory(this);
            }
        }
    }


    /**
     * Fetches the follow list off the UI thread and reports through a Hashtable. "result" is "ok"
     * or "ko", "network_failure" holds an exception message, and "reload" with "follows" appear
     * only when the fetched list differs from the cache.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context){
            mContext = context;
        }

        protected void onPreExecute(){

        }

        @Override
        protected Hashtable doInBackground(String... arg0) {

            Hashtable result = new Hashtable();
            Hashtable httpIn = new Hashtable();

            try {
                // Starts as "ok", and each later step may overwrite it with "ko".
                result.put("result", "ok");

                // A local, so the list's field is only set on the UI thread, from "follows".
                JSONObject jFollows = null;

                try {
                    if (!isCancelled() && DataHolder.connected) {
                        if (DataHolder.account == null) {
                            reconnect();
                        }
                    }
                }
                catch (Exception e) {
                    // A reconnect failure is recorded but does not stop the task. The account test
                    // below decides whether a request is made.
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }

                // Without an account no request is made and the result is "ko", keeping any reason
                // recorded by reconnect.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    httpIn.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        jFollows = getJSONObjectFromURI("/follow-id?locale=" + DataHolder.locale, httpIn);
                        // A "token_timeout" reply triggers one simpleReconnect and exactly one
                        // retry with a fresh token. A second timeout is not retried and lands in
                        // the "ko" branch below. optString keeps a reply without "result" from
                        // throwing here.
                        if (jFollows.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            httpIn.put("jwt-token", DataHolder.account.getIdToken());
                            jFollows = getJSONObjectFromURI("/follow-id?locale=" + DataHolder.locale, httpIn);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }

                    String old;
                    Boolean update = false;
                    // getString throws when "result" is missing, and the outer catch turns that
                    // into "ko".
                    if ((jFollows != null) && jFollows.getString("result").equals("ok")) {
                        result.put("result", "ok");
                        if ((fFollows != null) && (fFollows.exists())) {
                            BufferedReader brFollows = new BufferedReader(new FileReader(fFollows));
                            old = brFollows.readLine();
                            brFollows.close();
                            // For example, an identical reply leaves the file untouched and omits
                            // "reload", so the UI keeps the table it already built from the cache.
                            if (!jFollows.toString().equals(old)) {
                                update = true;
                            }
                        } else
                            update = true;
                        if (update) {
                            // FileWriter replaces the whole file, so the cache always holds only
                            // the latest list.
                            FileWriter fwFollows = new FileWriter(fFollows);
                            fwFollows.write(jFollows.toString());
                            fwFollows.flush();
                            fwFollows.close();
                            result.put("reload", "true");
                            result.put("follows", jFollows);
                        }
                    } else {
                        result.put("result", "ko");
                        if ((fFollows != null) && (fFollows.exists())) {
                            BufferedReader brFollows = new BufferedReader(new FileReader(fFollows));
                            old = brFollows.readLine();
                            brFollows.close();
                            if ((old != null) && (!old.equals(""))) {
                                jFollows = new JSONObject(old);
                            }
                        }
                    }
                } else {
                    result.put("result", "ko");
                }
            }
            catch (Exception e ) {
                e.printStackTrace();
                // Any other failure, such as a file error, also ends as "ko".
                result.put("result", "ko");
            }

            return result;
        }

        protected void onPostExecute(Hashtable result){
            try {
                if (isCancelled()) {
                    // Cet appel reseau a été annulé : on quitte sans rien afficher.
                    return;
                }
                // On "ko" with nothing shown yet, a dialog whose OK leaves the page is shown. With
                // a cached list on screen, only the disconnected icon appears, with a cache-aware
                // message.
                if (result.get("result").equals("ko")) {
                    if (!loaded) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        // containsKey is tested first because a "ko" from a missing account or a
                        // bad reply carries no failure reason.
                        if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        new AlertDialog.Builder(FollowsActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ParentActivity.goHistory(FollowsActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                        if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                        if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                        ivDisconnected.setImageDrawable(ContextCompat.getDrawable(FollowsActivity.this.getApplicationContext(), R.drawable.network_failure));
                        ivDisconnected.setVisibility(View.VISIBLE);
                        ivDisconnected.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(FollowsActivity.this)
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
                    // Only a changed list is rendered again. Either way the icon is hidden and
                    // search becomes available.
                    if (result.containsKey("reload")) {
                        jFollows = (JSONObject) result.get("follows");
                        loadFollows();
                    }
                    ivDisconnected.setVisibility(View.INVISIBLE);
                    updated = true;
                }
                // The progress bar is hidden on both outcomes but not when an exception is thrown
                // first.
                pbGlobal.setVisibility(View.INVISIBLE);
            }
            catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(FollowsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ParentActivity.goHistory(FollowsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                    goHistory(FollowsActivity.this);
                }
            }
        }

        protected void onProgressUpdate(String... values){

        }
    }

    /**
     * Loads one follow's avatar. It asks the server for the avatar record, stores it under the
     * account id, then takes the bitmap from the record's URL for the "google" type, or else from
     * a local file or the media server, saving the decoded image as PNG for later renders.
     */
    private class AvatarCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public AvatarCallTask (Context context){
            mContext = context;
        }

        protected void onPreExecute(){

        }

        @Override
        protected Hashtable doInBackground(Hashtable... arg0) {

            JSONObject aURL = null;
            Hashtable result = new Hashtable();
            // Only the first parameter table is used.
            Hashtable htParams = arg0[0];

            try {

                String userId = (String) htParams.get("userId");
                // The view and layout go into the result first, so onPostExecute has them even
                // when a later step throws.
                result.put("view",htParams.get("view"));
                result.put("iLayout", htParams.get("iLayout"));

                aURL = null;
                try {
                    Log.d("WelcomeActivity", "getJSON : " + DataHolder.dixeIO);
                    // The account id is URL-encoded as UTF-8 so characters such as '@' or '+'
                    // survive in the query.
                    aURL = getJSONObjectFromURI("/get-avatar?account=" + URLEncoder.encode(userId, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // aURL then stays null, so the steps below end in the catch at the bottom and
                    // the result holds only the view and layout.
                    result.put("network_failure", "true");
                }

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                // The account id is used as a file name, so fileIn confines it to the URL-record
                // directory.
                File fAvatarURL = fileIn(directory, userId);
                if ((fAvatarURL.exists()) && (fAvatarURL.toString().equals(aURL.getString("avatar")))) {
                    // Only refresh the date of the cached URL.
                    fAvatarURL.setLastModified(new Date().getTime());
                } else {
                    FileWriter fl = new FileWriter(fAvatarURL);
                    fl.write(aURL.getString("avatar"));
                    fl.flush();
                    fl.close();
                }

                // The record's fields are separated by ';' with the type first. For "google",
                // field 1 is the image URL. Otherwise fields 1 to 3 are a directory name, a file
                // name and a media path, so "t;d;a.png;p/a.png" reads d/a.png or downloads
                // DataHolder.dixeIO + "/dixes-media/p/a.png".
                String[] elts = aURL.getString("avatar").split(";");
                Log.d("FollowsActivity", "avatar : " + aURL.getString("avatar"));
                String avatarType = elts[0];
                result.put("avatarType", avatarType);
                if (avatarType.equals("google")) {
                    URL avatarGoogle = null;
                    String googleURL = elts[1];
                    directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                    File fAvatar = fileIn(directory, userId);
                    // The stream is closed in the finally block even when compress throws. The new
                    // file's modification time is today, which lets loadFollows' first check
                    // succeed on later renders that day.
                    avatarGoogle = new URL(googleURL);
                    InputStream content = (InputStream) avatarGoogle.getContent();
                    Bitmap imgAcc = BitmapFactory.decodeStream(content);
                    content.close();
                    result.put("imgAcc", imgAcc);
                    FileOutputStream out = new FileOutputStream(fAvatar);
                    try {
                        imgAcc.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } else {
                    String userId2 = elts[1];
                    String filename = elts[2];
                    String url = elts[3];
                    directory = cw.getDir(userId2, Context.MODE_PRIVATE);
                    File orig = fileIn(directory, filename);
                    SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy");
                    Date date = new Date();
                    // Use the local avatar picture if present, otherwise download it
                    if ((orig.exists()) && (BitmapFactory.decodeFile(orig.toString()) != null)) {
                        result.put("imgAcc", BitmapFactory.decodeFile(orig.toString()));
                    } else {
                        URL avatarURL = null;
                        String oURL = DataHolder.dixeIO + "/dixes-media/" + url;
                        avatarURL = new URL(oURL);
                        InputStream content = (InputStream) avatarURL.getContent();
                        Bitmap imgAcc = BitmapFactory.decodeStream(content);
                        content.close();
                        result.put("imgAcc", imgAcc);
                        // Saving under the same directory and file name lets loadFollows find it
                        // through today's record next time.
                        FileOutputStream out = new FileOutputStream(orig);
                        try {
                            imgAcc.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }


            }
            catch (Exception e ) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(Hashtable result){
            try {

                ((ImageView) result.get("view")).setImageBitmap((Bitmap) result.get("imgAcc"));

                // Only "google" avatars get the badge. When the record was never read,
                // "avatarType" is absent and this call throws into the catch, so no badge is
                // added.
                if (!((String)result.get("avatarType")).equals("google"))
                    return;
                RelativeLayout iLayout = (RelativeLayout) result.get("iLayout");
                ImageView ivGoogle = new ImageView(FollowsActivity.this);
                // Same badge geometry as in loadFollows: 5% of the table width with a 3% right
                // margin.
                RelativeLayout.LayoutParams lpAvatar = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.05), (int) Math.round(tPlayers.getWidth() * 0.05));
                lpAvatar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lpAvatar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lpAvatar.setMargins(0, 0, (int) Math.round(tPlayers.getWidth() * 0.03), 0);
                ivGoogle.setLayoutParams(lpAvatar);
                ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ivGoogle.setImageResource(R.drawable.google);
                iLayout.addView(ivGoogle);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
