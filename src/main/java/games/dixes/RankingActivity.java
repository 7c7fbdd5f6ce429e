/*
 * Shows a leaderboard of player accounts, drawn first from a one-line JSON cache in app-private
 * storage and then refreshed in the background, redrawing only when the server's answer differs
 * from that cache. onWindowFocusChanged reads the cache into jRank, calls loadRank and starts
 * NetworkCallTask; that task's onPostExecute replaces jRank and calls loadRank again when it
 * rewrote the cache. loadRank orders the accounts by level and rank, inserts a separator where the
 * shown positions jump, and fills each avatar either from disk or by starting ImageCallTask or
 * UserCallTask, which save their downloads where loadRank looks on the next build. The shared
 * fields network_msg, loaded and updated decide which dialog or icon appears and whether the
 * search button opens the next screen.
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
import android.view.LayoutInflater;
import android.view.View;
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
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Inherits the fonts, the page, background and option loaders, reconnect, simpleReconnect,
 * getJSONObjectFromURI, cancelTasks and onMenuCreate used below; every view field here is assigned
 * in onCreate before any callback reads it.
 */
public class RankingActivity extends ParentMenuActivity {
    /**
     * Rebuilt from scratch by each loadRank call; its measured width sizes every cell and row in
     * the list.
     */
    private TableLayout tPlayers;
    private ProgressBar pbGlobal;
    /**
     * tRank receives the current user's displayed position inside loadRank, which is the counted
     * position and not necessarily the server's rank value.
     */
    private TextView tRank, tRankTxt, tvSearch;
    private ImageView ivSearch, ivInfo;
    /**
     * Parsed list read by loadRank, which expects an "accounts" array; it is assigned only on the
     * UI thread, from the cache in onWindowFocusChanged or from NetworkCallTask.onPostExecute.
     */
    private JSONObject jRank = null;

    /**
     * Cache file "rank" in the private "jsons" directory, holding the last good server answer as
     * one line of JSON, which is why every reader takes only the first line.
     */
    private File fRank = null;
    private File directory = null;
    /**
     * Shown whenever the page runs without a confirmed connection; each failure path sets a new
     * click listener, and the dialog it opens reads network_msg at tap time.
     */
    private ImageView ivDisconnected = null;

    private AlertDialog adDescription;
    /**
     * Becomes true only after a successful NetworkCallTask and is never reset; until then the
     * search button shows a notice instead of opening SearchActivity, even with a cached list on
     * screen.
     */
    private Boolean updated = false;
    /**
     * The one list fetch this activity tracks; the lifecycle methods cancel it, and
     * onWindowFocusChanged starts a new one only when it is absent, cancelled or finished.
     */
    private AsyncTask networkCall = null;
    /**
     * Read lazily by the disconnected-icon dialogs when tapped, so the last assignment from any
     * path wins, regardless of which failure installed the listener.
     */
    private String network_msg = null;
    /**
     * True once the cache has been parsed and drawn in onWindowFocusChanged; on a failed fetch it
     * chooses between a blocking dialog (nothing shown yet) and just the failure icon (cached list
     * already visible).
     */
    private Boolean loaded = false;

    /**
     * Wires views and dialogs, records the page in history and tries to reconnect; no list is
     * drawn here, because drawing waits for window focus, when the table already has a measured
     * width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        // Cache
        ContextWrapper cw = new ContextWrapper(this);
        // getDir creates the directory when it is absent, so fRank always has a parent; the file
        // itself may still be missing, which every reader checks before opening it.
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);
        fRank = new File(directory,"rank");

        // dis icon
        ivDisconnected = this.findViewById(R.id.image_disconnected);
        // A false connection flag means offline mode: the icon is shown from the start, and its
        // dialog offers to restart through LoginActivity or to dismiss.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                        .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // LoginActivity is started on top of this page; this activity is
                                // not finished here.
                                Intent i = new Intent(RankingActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                        })
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                    .setIcon(android.R.drawable.ic_dialog_info);
                    ad.show();
                }
            });
        }

        // Base
        pbGlobal = (ProgressBar) this.findViewById(R.id.global_progressbar);
        TextView tvTitle = this.findViewById(R.id.textView_title);
        tvTitle.setTypeface(this.font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);
        tPlayers = this.findViewById(R.id.tableLayout_players);
        tRank = this.findViewById(R.id.textView_rank);
        tRankTxt = this.findViewById(R.id.textView_rankText);
        tRankTxt.setTypeface(this.font_grunge);
        tRankTxt.setTextColor(Color.parseColor("#000000"));
        ivSearch = (ImageView) this.findViewById(R.id.button_search);
        tvSearch = this.findViewById(R.id.button_searchTxt);
        tvSearch.setTypeface(this.font_grunge);
        tvSearch.setVisibility(View.VISIBLE);
        tvSearch.setTextColor(Color.parseColor("#ffffff"));

        // Actions
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is allowed only after a fresh fetch succeeded; a list drawn from the
                // cache alone still gets the notice dialog.
                if (updated) {
                    ivSearch.setImageResource(R.drawable.bouton_vert_clicked);
                    Intent intent = new Intent(RankingActivity.this, SearchActivity.class);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_info);
                    ad.show();
                }
            }
        });

        // Help
        AlertDialog.Builder builderInfo = new AlertDialog.Builder(this);
        // The help dialog is built once and reused for every tap on the info button; its text view
        // is handed to getPage below together with the title view.
        builderInfo.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adDescription = builderInfo.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_help, null);
        ImageView iv = view.findViewById(R.id.dialog_imageview);
        TextView tv = view.findViewById(R.id.dialog_txt);
        tv.setTypeface(this.font_quicksand);
        tv.setGravity(Gravity.START | Gravity.LEFT);
        tv.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(view);
        ivInfo = this.findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDescription.show();
            }
        });

        // Page
        this.getPage("7000020", tvTitle, tv);
        ImageView iv_bg = findViewById(R.id.image_background);
        this.getBackground("page", "7000020", iv_bg, "");
        this.getOptions(iv_bg);


        // History
        if (savedInstanceState == null) {

            // The newest history entry sits at index 0 and its class is compared by identity; when
            // this page is already on top nothing is added, otherwise a new entry is pushed to the
            // front.
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable<String, Object> item = new Hashtable<>();
                item.put("activity", this.getClass());
                DataHolder.history.add(0, item);
            }
        }


        // With the connection flag set but no account, reconnect is tried here; exception messages
        // "network" and "google" select specific texts, any other keeps the generic one, and the
        // icon switches to the failure image. onResume repeats this block, so on a fresh start it
        // runs twice unless DataHolder.account is set by then.
        if (DataHolder.connected) {
            if (DataHolder.account == null)  {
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
                        public void onClick(View v) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info);
                            ad.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on every focus gain, including returns from a dialog or another activity, so the list
     * is redrawn from the cache each time before any network result arrives.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // The inherited menu setup runs on every focus gain, not only the first.
            super.onMenuCreate(this);
            try {
                String rank = null;
                // rank stays null when the file is missing or its line is not valid JSON; that
                // null is what triggers the offline "page unavailable" dialog further down.
                if (fRank != null && fRank.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(fRank));
                    rank = br.readLine();
                    br.close();
                    // Only the first line is parsed. loadRank catches its own exceptions, so
                    // loaded becomes true whenever the JSON parses, even if drawing stops midway;
                    // a parse failure leaves loaded false and rank null, as if no cache existed.
                    if (rank != null && !rank.equals("")) {
                        try {
                            jRank = new JSONObject(rank);
                            this.loadRank();
                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            rank = null;
                        }
                    }
                }

                // Connexion
                if (DataHolder.connected) {
                    // Any earlier task is cancelled in onPause, so only the task started here
                    // updates the screen. One still running (focus back from a dialog) is kept.
                    if (networkCall == null || networkCall.isCancelled() || networkCall.getStatus() == AsyncTask.Status.FINISHED)
                        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline with no usable cache, the dialog's only button leaves through
                    // history; with a cache, the list drawn above stays. No task will run to hide
                    // the progress bar, so it is hidden here in both cases.
                    if (rank == null) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(RankingActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info);
                        ad.show();
                    }
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d("RankingActivity","onPause");
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        this.cancelTasks();
        super.onPause();
    }

    /**
     * Repeats the cancellation from onPause; calling cancel on a task that is already cancelled or
     * finished has no effect, so repeating it here and in onDestroy does no harm.
     */
    @Override
    protected void onStop() {
        Log.d("RankingActivity","onStop");
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        this.cancelTasks();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("RankingActivity","onDestroy");
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        this.cancelTasks();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DataHolder.connected) {
            if (DataHolder.account == null)  {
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
                        public void onClick(View v) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info);
                            ad.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Rebuilds the table from jRank: a header row, then for each account a name row, a stats row
     * (position, avatar, level) and a frame row, with separators where positions jump and a
     * closing dashed row. Any exception, from JSON access, number parsing, a short avatar
     * descriptor or file access, stops the build midway and shows an unknown-error dialog whose
     * button goes back through history.
     */
    private void loadRank() {
        int rank_size, lvl_size, name_size;
        double dSize;
        try {
            tRank.setTypeface(this.font_grunge);
            tRank.setTextColor(Color.parseColor("#000000"));
            // Clearing first lets repeated calls, the cache draw followed by the refreshed draw,
            // replace the list instead of appending to it.
            tPlayers.removeAllViewsInLayout();

            TableRow rowHeaderRank = new TableRow(this);
            AppCompatTextView headerName = new AppCompatTextView(this);

            // Every size is a fraction of the table's width: for 1000 px, the header cells are 330
            // wide, the stat cells 200 by 200, the avatar badge 50 with a 30 margin, and the frame
            // rows 900.
            dSize = tPlayers.getWidth() * 0.33;
            rank_size = (int) Math.round(dSize);
            TableRow.LayoutParams headerParams = new TableRow.LayoutParams(rank_size,
                    TableRow.LayoutParams.WRAP_CONTENT);


            dSize = tPlayers.getWidth() * 0.33;
            name_size = (int) Math.round(dSize);
            TableRow.LayoutParams nameParams = new TableRow.LayoutParams(name_size,
                    TableRow.LayoutParams.WRAP_CONTENT);
            // A span of 3 lets the player name, alone in its row, stretch over the three columns
            // used by the stats rows; the header's name cell uses headerParams instead.
            nameParams.span = 3;
            headerName.setLayoutParams(headerParams);
            headerName.setTypeface(null, Typeface.BOLD);
            headerName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            headerName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            headerName.setText(DataHolder.res.getString(R.string.msg_list_player));
            headerName.setMaxLines(1);
            headerName.setTypeface(this.font_quicksand_bold);
            headerName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // Uniform autosize between 1 and 20 dip fits each header label onto its single line.
            headerName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

            AppCompatTextView headerRank = new AppCompatTextView(this);
            headerRank.setLayoutParams(headerParams);
            headerRank.setTypeface(null, Typeface.BOLD);
            headerRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            headerRank.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            headerRank.setText(DataHolder.res.getString(R.string.msg_list_rank));
            headerRank.setMaxLines(1);
            headerRank.setTypeface(this.font_quicksand_bold);
            headerRank.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            headerRank.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);

            AppCompatTextView headerLvl = new AppCompatTextView(this);
            headerLvl.setLayoutParams(headerParams);
            headerLvl.setTypeface(null, Typeface.BOLD);
            headerLvl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            headerLvl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            headerLvl.setText(DataHolder.res.getString(R.string.msg_list_level));
            headerLvl.setMaxLines(1);
            headerLvl.setTypeface(this.font_quicksand_bold);
            headerLvl.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            headerLvl.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);

            rowHeaderRank.setGravity(Gravity.CENTER_VERTICAL);
            // The header order rank, player, level matches the stats row order below: position,
            // avatar, level.
            rowHeaderRank.addView(headerRank);
            rowHeaderRank.addView(headerName);
            rowHeaderRank.addView(headerLvl);
            tPlayers.addView(rowHeaderRank);

            dSize = tPlayers.getWidth() * 0.20;
            rank_size = (int) Math.round(dSize);
            dSize = tPlayers.getWidth() * 0.20;
            lvl_size = (int) Math.round(dSize);
            // The second constructor argument is the height, so every cell sharing statsParams
            // (position text, avatar container and level text) is a square 20 percent of the table
            // width.
            TableRow.LayoutParams statsParams = new TableRow.LayoutParams(rank_size,
                    lvl_size);

            dSize = tPlayers.getWidth() * 0.20;
            rank_size = (int) Math.round(dSize);
            dSize = tPlayers.getWidth() * 0.20;
            lvl_size = (int) Math.round(dSize);
            // The avatar image takes the same square size inside its container and is pinned
            // bottom-centre, leaving the corner free for the badge.
            RelativeLayout.LayoutParams paramsAvatar = new RelativeLayout.LayoutParams(rank_size, lvl_size);
            paramsAvatar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsAvatar.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Accounts keyed by level, then by rank
            Hashtable accounts = new Hashtable<>();
            // Position shown in each row: it counts the rows drawn and only jumps to the server's
            // rank at a gap, as the rule in the loop below decides.
            int opponentRank = 0;
            for (int i = 0; i < jRank.getJSONArray("accounts").length(); i++) {
                // rank and level arrive as strings and are parsed; a non-numeric value throws and
                // ends the build in the catch.
                int rank = Integer.parseInt(jRank.getJSONArray("accounts").getJSONObject(i).getString("rank"));
                // Key is level × 10000 − rank, so the descending sort puts higher levels first
                // and, within a level, smaller rank numbers first: level 5 rank 3 gives 49997,
                // level 5 rank 12 gives 49988, level 4 rank 1 gives 39999. Level decides only
                // while ranks stay below 10000, and of two accounts with the same key only the one
                // read last is kept.
                int accountRank = Integer.parseInt(jRank.getJSONArray("accounts").getJSONObject(i).getString("level")) * 10000 - rank;
                accounts.put(accountRank, jRank.getJSONArray("accounts").getJSONObject(i));
            }

            // Hashtable keys come back in no particular order; sorting the copied list in reverse
            // gives the display order.
            List keysSorted = Collections.list(accounts.keys());
            Collections.sort(keysSorted, Collections.<Integer>reverseOrder());

            Iterator<Integer> iter = keysSorted.iterator();
            while (iter.hasNext()) {
                Integer key = iter.next();
                int rank = Integer.valueOf(((JSONObject) accounts.get(key)).getString("rank"));
                String account_id = ((JSONObject) accounts.get(key)).getString("account");

                opponentRank++;
                // The counter is accepted when it lies within one of the server rank. Otherwise,
                // past the tenth row and for any account but the user's, it jumps to the server
                // rank after a dashed separator and frame row. Example: rows 1 to 10 shown, next
                // rank 42: counter 11 is not 41, 42 or 43 and is above 10, so the row shows 42
                // after a separator; a following rank 43 shows 43 with no separator.
                if (opponentRank != rank && opponentRank != rank - 1 && opponentRank != rank + 1) {
                    // Within the first ten rows, or on the user's own row, the counter is kept
                    // even when it is far from the server rank: a counter of 5 against rank 42
                    // still shows 5.
                    if (opponentRank > 10 && !account_id.equals(DataHolder.email)) {
                        opponentRank = rank;

                        TableRow rowLine = new TableRow(this);
                        ImageView ivTiret = new ImageView(this);
                        TableRow.LayoutParams paramsLine = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                        paramsLine.span = 3;

                        ivTiret.setImageAlpha(100);
                        ivTiret.setLayoutParams(paramsLine);
                        ivTiret.setImageResource(R.drawable.barre_tiret_orange);
                        rowLine.addView(ivTiret);

                        ImageView iv = new ImageView(this);
                        iv.setImageAlpha(100);
                        iv.setLayoutParams(paramsLine);
                        iv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

                        tPlayers.addView(rowLine);

                        TableRow row = new TableRow(this);
                        int width = tPlayers.getWidth() * 9 / 10;
                        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(width,
                                TableRow.LayoutParams.MATCH_PARENT);

                        row.setLayoutParams(rowParams);
                        row.addView(iv);

                        tPlayers.addView(row);
                    }
                }

                TableRow rowName = new TableRow(this);
                rowName.setGravity(Gravity.CENTER);
                // rowName carries the name across all three columns, while playerLine holds
                // position, avatar and level and is the row that reacts to taps.
                TableRow playerLine = new TableRow(this);

                final AppCompatTextView tvName = new AppCompatTextView(this);
                tvName.setLayoutParams(nameParams);
                tvName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                tvName.setGravity(Gravity.CENTER_HORIZONTAL);
                tvName.setText(((JSONObject) accounts.get(key)).getString("name"));

                final ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(paramsAvatar);

                AppCompatTextView tvRank = new AppCompatTextView(this);
                tvRank.setLayoutParams(statsParams);
                tvRank.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tvRank.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvRank.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                tvRank.setText(String.valueOf(opponentRank));

                AppCompatTextView tvLvl = new AppCompatTextView(this);
                tvLvl.setLayoutParams(statsParams);
                tvLvl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tvLvl.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvLvl.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                tvLvl.setText(((JSONObject) accounts.get(key)).getString("level"));

                RelativeLayout rvAvatar = new RelativeLayout(this);
                rvAvatar.setLayoutParams(statsParams);
                rvAvatar.addView(imageView);

                playerLine.addView(tvRank);
                rowName.addView(tvName);
                playerLine.addView(rvAvatar);
                playerLine.addView(tvLvl);

                // Copied into a final local so the click listener below can capture it.
                final String accountId = account_id;
                Log.d("RankingActivity", "accountId : " + accountId);
                Log.d("RankingActivity", "DataHolder.email : " + DataHolder.email);
                // The user's row is found by comparing the account field with DataHolder.email;
                // that row's displayed position goes into tRank, and tapping it opens
                // ProfileActivity instead of GamerActivity.
                if (accountId.equals(DataHolder.email)) {
                    tRank.setText(String.valueOf(opponentRank));

                    playerLine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The highlight stays when the user comes back, until the next focus
                            // gain rebuilds the row from the cache.
                            v.setBackgroundColor(Color.parseColor("#33660000"));
                            Intent i = new Intent(RankingActivity.this, ProfileActivity.class);
                            startActivity(i);
                        }
                    });
                } else {
                    playerLine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setBackgroundColor(Color.parseColor("#33660000"));
                            Intent i = new Intent(RankingActivity.this, GamerActivity.class);
                            // GamerActivity receives the tapped row's account id under the extra
                            // key "accountId".
                            i.putExtra("accountId", accountId);
                            startActivity(i);
                        }
                    });
                }

                ImageView iv = new ImageView(this);
                TableRow.LayoutParams paramsLine = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                paramsLine.span = 3;
                iv.setImageAlpha(100);
                iv.setLayoutParams(paramsLine);
                iv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

                TableRow row = new TableRow(this);
                int width = tPlayers.getWidth() * 9 / 10;
                TableRow.LayoutParams rowParams = new TableRow.LayoutParams(width,
                        TableRow.LayoutParams.MATCH_PARENT);

                row.setLayoutParams(rowParams);
                row.addView(iv);

                // Rows are added in the order name, stats, frame, so each player takes three table
                // rows.
                tPlayers.addView(rowName);
                tPlayers.addView(playerLine);
                tPlayers.addView(row);

                // Avatar
                String account_img = ((JSONObject) accounts.get(key)).getString("avatar");
                // The descriptor is split on ';'. When field 0 is "google", field 1 is an image
                // URL; otherwise field 1 names a private directory, field 2 a file in it and field
                // 3 the image name used for the download. A descriptor with fewer fields than an
                // index used below throws and ends the build in the catch.
                String[] ai = account_img.split(";");
                ContextWrapper cw = new ContextWrapper(this);
                // "avatarsURLs" holds one descriptor file per account, while "avatars" holds
                // downloaded images named by account id, the same files UserCallTask writes.
                File directory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                File directoryImg = cw.getDir("avatars", Context.MODE_PRIVATE);
                String avatar = ((JSONObject) accounts.get(key)).getString("account");
                // An account id that would resolve outside the directory makes fileInDirectory
                // throw IOException, which ends the build in the catch.
                File fAvatar = fileInDirectory(directory, avatar);

                // Dates are compared as ddMMyyyy text in the default time zone, so two timestamps
                // match only on the same calendar day.
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy");
                Date date = new Date();

                // The file is rewritten with the current descriptor unless it exists and its text
                // equals the descriptor; in that case only its timestamp is refreshed.
                if (fAvatar.exists() && ((JSONObject) accounts.get(key)).getString("avatar").equals(readFirstLine(fAvatar))) {
                    fAvatar.setLastModified(new Date().getTime());
                } else {
                    // FileWriter truncates the file, so a changed descriptor fully replaces the
                    // old text.
                    FileWriter fw = new FileWriter(fAvatar);
                    fw.write(((JSONObject) accounts.get(key)).getString("avatar"));
                    fw.flush();
                    fw.close();
                }

                // Set when no usable local image was found for this row, meaning a download is
                // needed.
                Boolean restore_img = false;
                if (ai[0].equals("google")) {
                    /* Google */
                    avatar = ((JSONObject) accounts.get(key)).getString("account");
                    File fAvatarG = fileInDirectory(directoryImg, avatar);

                    // Cached avatar is only used on the day it was saved
                    if (fAvatarG.exists() && BitmapFactory.decodeFile(fAvatarG.toString()) != null &&
                            formatter.format(fAvatarG.lastModified()).equals(formatter.format(date))) {
                        // A file that exists but fails to decode, or one saved on an earlier day,
                        // falls through to the download branch; the bitmap is decoded once for the
                        // check and again for display.
                        imageView.setImageBitmap(BitmapFactory.decodeFile(fAvatarG.toString()));

                        // Badge in the bottom-right corner of the avatar cell for this descriptor
                        // type; it is 5 percent of the table width square, with a right margin of
                        // 3 percent.
                        ImageView ivG = new ImageView(this);
                        int iv_size = (int) Math.round(tPlayers.getWidth() * 0.05);
                        int iv_size_h = (int) Math.round(tPlayers.getWidth() * 0.05);
                        RelativeLayout.LayoutParams paramsRL = new RelativeLayout.LayoutParams(iv_size, iv_size_h);
                        paramsRL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        paramsRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        int iv_margin = (int) Math.round(tPlayers.getWidth() * 0.03);
                        paramsRL.setMargins(0, 0, iv_margin, 0);
                        ivG.setLayoutParams(paramsRL);
                        ivG.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ivG.setImageResource(R.drawable.google);
                        rvAvatar.addView(ivG);
                    } else {
                        restore_img = true;
                    }
                } else {
                    /* Dixes */
                    File directoryFigure = cw.getDir(ai[1], Context.MODE_PRIVATE);
                    File fFigure = fileInDirectory(directoryFigure, ai[2]);

                    if (fFigure.exists() && BitmapFactory.decodeFile(fFigure.toString()) != null) {
                        imageView.setImageBitmap(BitmapFactory.decodeFile(fFigure.toString()));
                    } else {
                        restore_img = true;
                    }
                }

                // Downloads start only while connected; offline, a row without a local image keeps
                // an empty avatar, and a "google" row then gets no badge either.
                if (restore_img && DataHolder.connected) { // Save to file/cache
                    if (ai[0].equals("google")) {
                        /* Google */
                        ImageView ivG = new ImageView(this);
                        int iv_size = (int) Math.round(tPlayers.getWidth() * 0.05);
                        int iv_size_h = (int) Math.round(tPlayers.getWidth() * 0.05);
                        RelativeLayout.LayoutParams paramsRL = new RelativeLayout.LayoutParams(iv_size, iv_size_h);
                        paramsRL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        paramsRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        ivG.setLayoutParams(paramsRL);
                        ivG.setAdjustViewBounds(true);
                        ivG.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ivG.setImageResource(R.drawable.google);
                        rvAvatar.addView(ivG);

                        String avatarUrl = ai[1];
                        Hashtable<String, Object> args = new Hashtable<>();
                        args.put("accountId", ((JSONObject) accounts.get(key)).getString("account"));
                        args.put("avatar", avatarUrl);
                        args.put("imageView", imageView);
                        // One UserCallTask per row, run on the thread pool so the downloads
                        // proceed in parallel; the task holds this row's ImageView and sets the
                        // bitmap on it when done.
                        new UserCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    } else {
                        /* Dixes */
                        String file_type = ai[1];
                        String file_id = ai[2];
                        String file_name = ai[3];
                        Hashtable<String, Object> args = new Hashtable<>();
                        args.put("figureImage", file_name);
                        args.put("figureType", file_type);
                        args.put("figureId", file_id);
                        args.put("imageView", imageView);
                        // ImageCallTask saves the download under directory field 1 and file field
                        // 2, exactly where the lookup above reads, so the next build finds it on
                        // disk.
                        new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                }
            }

            // A dashed row closes the list after the last player.
            TableRow rowLine = new TableRow(this);
            ImageView ivTiret = new ImageView(this);
            TableRow.LayoutParams paramsLine = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
            paramsLine.span = 3;

            ivTiret.setImageAlpha(100);
            ivTiret.setLayoutParams(paramsLine);
            ivTiret.setImageResource(R.drawable.barre_tiret_orange);
            rowLine.addView(ivTiret);

            ImageView iv = new ImageView(this);
            iv.setImageAlpha(100);
            iv.setLayoutParams(paramsLine);
            iv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

            tPlayers.addView(rowLine);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ParentActivity.goHistory(RankingActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info);
                ad.show();
            } catch (Exception e1) {
                e1.printStackTrace();
                ParentActivity.goHistory(RankingActivity.this);
            }
        }

    }

    /**
     * Resolves name inside directory and refuses any result that, after canonicalisation, is not
     * strictly below it: "avatar" passes, "a/b" passes because it stays inside, while "../rank"
     * resolves to the parent and throws IOException. getCanonicalPath can itself throw
     * IOException. Every file name taken from account data goes through here before any read or
     * write.
     */
    private static File fileInDirectory(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String base = directory.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**************************************************************************************
     * AsyncTask
     **************************************************************************************/

    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public NetworkCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread and reports through a Hashtable: "result" is "ok" or "ko",
         * "network_failure" carries an exception message, "reload" marks a rewritten cache and
         * "rank" holds the JSON to show. It touches no view; besides DataHolder state it reads and
         * writes only fRank.
         */
        protected Hashtable doInBackground(String... params) {
            Hashtable<String, Object> result = new Hashtable<>();
            Hashtable<String, String> arguments = new Hashtable<>();
            // This task's own copy, null so a failed request is detectable below, and the cache can
            // be reread into it; onPostExecute hands it to jRank on the UI thread.
            JSONObject jResult = null;

            try {
                // Starts as "ok" so a failed token refresh can downgrade it; the fetch below sets
                // the final value, so a refresh failure can still end in "ok" if an account is
                // present.
                result.put("result", "ok");

                // Refresh token
                try {
                    if (!isCancelled()) {
                        if (DataHolder.connected) {
                            if (DataHolder.account == null) {
                                reconnect();
                            }
                        }
                    }
                } catch (Exception e) {
                    // onPostExecute distinguishes the messages "network" and "google". Hashtable
                    // rejects null values, so an exception without a message throws
                    // NullPointerException here, which the outer catch turns into "ko".
                    result.put("network_failure",e.getMessage());
                    result.put("result", "ko");
                }

                if (!isCancelled()) {
                    if (DataHolder.connected) {
                        if (DataHolder.account != null) {
                            arguments.put("jwt-token", DataHolder.account.getIdToken());
                            // Rank
                            try {
                                jResult = getJSONObjectFromURI("/get-rank", arguments);
                                if (!isCancelled()) {
                                    // A "token_timeout" answer triggers simpleReconnect and a
                                    // single retry with the new token; a second timeout is not
                                    // retried and ends in the failure branch, because its result
                                    // is not "ok".
                                    if (jResult.optString("result").equals("token_timeout")) {
                                        Log.d("MainActivity", "disconnected");
                                        simpleReconnect();

                                        arguments.put("jwt-token", DataHolder.account.getIdToken());
                                        jResult = getJSONObjectFromURI("/get-rank", arguments);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                result.put("network_failure",e.getMessage());
                            }
                            Boolean reload = false;
                            // Success means the server's "result" field equals "ok"; a missing
                            // field throws into the outer catch. The answer is compared as
                            // one-line text with the cache's first line and written only when they
                            // differ or no cache exists: an identical answer sets no "reload", so
                            // the list drawn from the cache stays.
                            if (jResult != null && jResult.getString("result").equals("ok")) {
                                result.put("result", "ok");
                                if (fRank != null && fRank.exists()) {
                                    BufferedReader br = new BufferedReader(new FileReader(fRank));
                                    String rank = br.readLine();
                                    br.close();
                                    if (!jResult.toString().equals(rank)) {
                                        reload = true;
                                    }
                                } else {
                                    reload = true;
                                }

                                if (reload) {
                                    // Cache
                                    FileWriter fw = new FileWriter(fRank);
                                    fw.write(jResult.toString());
                                    fw.flush();
                                    fw.close();
                                    result.put("reload", "true");
                                }
                            } else {
                                result.put("result", "ko");
                                if (!isCancelled()) {
                                    // On failure jResult is restored from the cache, so the already
                                    // drawn list and later rebuilds still have data.
                                    if (fRank != null && fRank.exists()) {
                                        // Cache
                                        BufferedReader br = new BufferedReader(new FileReader(fRank));
                                        String rank = br.readLine();
                                        br.close();
                                        if (rank != null && !rank.equals("")) {
                                            jResult = new JSONObject(rank);
                                        }
                                    }
                                }
                            }
                        } else {
                            result.put("result", "ko");
                        }
                    } else {
                        result.put("result", "ko");
                    }
                } else {
                    result.put("result", "ko");
                }
            } catch (Exception e){
                e.printStackTrace();
                result.put("result", "ko");
            }
            // When there was neither an answer nor a cache, "rank" is left out, since Hashtable
            // cannot hold null, and the previous jRank remains.
            if (jResult != null) {
                result.put("rank", jResult);
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread and does nothing once cancelled. jRank is replaced whenever JSON
         * came back, even on "ko" when it is the cache copy, but the table is redrawn only on
         * success with "reload".
         */
        protected void onPostExecute(Hashtable result) {
            try {
                if (!isCancelled()) {
                    if (result.containsKey("rank")) {
                        jRank = (JSONObject) result.get("rank");
                    }
                    // DISCONNECTED
                    if (result.get("result").equals("ko")) {
                        // With no cached list on screen the failure blocks the page: a dialog
                        // whose button goes back. With one, only the icon changes, and its dialog
                        // uses the WithCache texts.
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ParentActivity.goHistory(RankingActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info);
                            ad.show();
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
                                    AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_info);
                                    ad.show();
                                }
                            });
                        }
                    } else {
                        // loadRank is skipped when the answer matched the cache, because
                        // onWindowFocusChanged already drew that same data.
                        if (result.containsKey("reload")){
                            loadRank();
                        }

                        ivDisconnected.setVisibility(View.INVISIBLE);
                        updated = true;
                    }
                    // The progress bar is hidden on both outcomes, but only for a task that was
                    // not cancelled.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(RankingActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info);
                    ad.show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    ParentActivity.goHistory(RankingActivity.this);
                }
            }
        }
    }

    /**************************************************************************************
     * AsyncTask
     **************************************************************************************/

    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        /**
         * Downloads one figure image from the media path under DataHolder.dixeIO, saves a
         * decodable result as PNG under the figure type directory and id, and returns it along
         * with the target view. Only IOException counts as a network failure; a stream that does
         * not decode leaves myBitmap null, and putting that null into the Hashtable throws into
         * the catch below, so "img" is absent and onPostExecute sets a null bitmap.
         */
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable<String, Object> result = new Hashtable<>();
            Hashtable<String, Object> args = params[0];
            try {
                /* params */
                String figureImage = (String) args.get("figureImage");
                String figureType = (String) args.get("figureType");
                String figureId = (String) args.get("figureId");
                // The view is stored first, so onPostExecute still has it when a later step fails.
                result.put("imageView", (ImageView) args.get("imageView"));

                /* sauvegarde du dessin dans un fichier (cache) */
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir(figureType, Context.MODE_PRIVATE);
                // The save path uses the same directory and id that loadRank's lookup reads.
                File fImage = fileInDirectory(directory, figureId);
                Bitmap myBitmap = null;

                String imageUri = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                try {
                    InputStream img = (InputStream) new URL(imageUri).getContent();
                    try {
                        myBitmap = BitmapFactory.decodeStream(img);
                    } finally {
                        // Closing in finally releases the stream even when decoding throws.
                        img.close();
                    }

                    if (myBitmap != null) {
                        FileOutputStream out = new FileOutputStream(fImage);
                        // PNG is lossless, so the quality argument of 100 has no effect here.
                        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result.put("network_failure","true");
                }

                result.put("img", myBitmap);
                result.put("figureId", figureId);
            } catch (Exception e){
                e.printStackTrace();
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable result) {
            try {
                // Any other failure, caught in the outer catch, falls through to set the image
                // from whatever "img" holds. A failed download happens with the list already
                // shown, so, as for the list's own failure then, the row keeps its empty avatar
                // and only the disconnected icon appears.
                if (result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(RankingActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info);
                            ad.show();
                        }
                    });
                } else {
                    ImageView iv = (ImageView) result.get("imageView");
                    iv.setImageBitmap((Bitmap) result.get("img"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private class UserCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public UserCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        /**
         * Downloads the image at the descriptor URL, keeps it in DataHolder.accountImg under the
         * account id and writes it as PNG to "avatars", the file loadRank accepts only on the day
         * it was written. Any failure, including a null decode result rejected by Hashtable.put,
         * skips the remaining steps; onPostExecute then sets a null bitmap, and unlike
         * ImageCallTask no failure icon is shown.
         */
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable<String, Object> result = new Hashtable<>();
            Hashtable<String, Object> args = params[0];
            try {
                // Stored first so the view is returned even when the download fails.
                result.put("view", args.get("imageView"));

                String account_id = (String) args.get("accountId");
                String account_img = (String) args.get("avatar");
                InputStream img = (InputStream) new URL(account_img).getContent();

                Bitmap accountImg;
                try {
                    accountImg =  BitmapFactory.decodeStream(img);
                } finally {
                    img.close();
                }
                result.put("accountImg", accountImg);
                DataHolder.accountImg.put(account_id, accountImg);

                /* sauvegarde du dessin dans un fichier (cache) */
                ContextWrapper cw = new ContextWrapper(RankingActivity.this);
                File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                File fAccountImg = fileInDirectory(directory, account_id);

                // Writing the file sets its modification time to now, which is exactly what
                // loadRank's same-day test compares.
                FileOutputStream out = new FileOutputStream(fAccountImg);
                accountImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e){
                e.printStackTrace();
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Sets the downloaded bitmap, or null after a failure, on the row's avatar view; if the
         * table was rebuilt meanwhile, that view is no longer in it and nothing visible changes.
         */
        protected void onPostExecute(Hashtable result) {
            try {
                ImageView iv = (ImageView) result.get("view");
                iv.setImageBitmap((Bitmap) result.get("accountImg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
