/*
 * Shows the weekly puzzle ranking: a table of players with rank, avatar, time and dixes count,
 * plus the signed-in user's own rank. Each time the window gains focus, the activity first renders
 * the JSON page cached in the private "jsons" directory. When connected, it then starts
 * NetworkCallTask to fetch the page, rewrite the cache if it changed and redraw.
 * loadGamePuzzleRank builds the table from jGamePuzzleRank and takes each avatar from same-day
 * files, or starts an AvatarCallTask that downloads it and fills the row later on the main thread.
 * The loaded flag, network_msg and the disconnected icon are shared by the page code and the tasks
 * to decide which error the user sees.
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
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Relies on members inherited through ParentMenuActivity (fonts, getPage, getBackground,
 * getOptions, reconnect, simpleReconnect, getJSONObjectFromURI) and on the shared static state in
 * DataHolder (connected, account, email, history, res, dixeIO).
 */
public class GamePuzzleRankActivity extends ParentMenuActivity {

    /**
     * Parsed ranking page. Its "accounts" array holds one object per player with string fields
     * rank, time, account, name and dixes, all read by loadGamePuzzleRank. It is replaced from the
     * cache on focus and from the rank entry of a NetworkCallTask result.
     */
    private JSONObject jGamePuzzleRank= null;
    private ProgressBar pbGlobal;
    /**
     * Cache file "gamepuzzlerank" in the private "jsons" directory. It holds the page as a single
     * line of JSON, because every reader takes only readLine().
     */
    private File fGamePuzzleRank= null;
    private File directory=null;

    private ImageView ivDisconnected=null;
    /**
     * The running NetworkCallTask, kept so it can be cancelled on pause, on stop, or before a
     * newer one starts.
     */
    private AsyncTask networkCall=null;
    /**
     * Text for the dialog opened from the disconnected icon. It is a field because the click
     * listener reads it later, after it has been chosen from the kind of failure.
     */
    private String network_msg=null;
    private AlertDialog adDescription;
    private ImageView ivInfo;

    private TextView tRank;
    private TextView tRankTxt;
    private TextView tvWeek;
    private TextView tvLastRank;
    private ImageView ivLastRank;
    /**
     * Becomes true once the cached page has been parsed and shown. NetworkCallTask.onPostExecute
     * uses it to choose between a blocking error dialog and the failure icon over the cached page.
     */
    private Boolean loaded=false;

    private static final String AVATAR_PATTERN1 = "^https:\\/\\/.*$";
    private static final String AVATAR_PATTERN2 = "^[^:]*:[^:]*:[^:]*$";

    private TableLayout tPlayers;

    /**
     * Resolves name under base and throws IOException unless the canonical result starts with
     * base's canonical path plus a separator. A name such as "../x", or one that resolves to a
     * sibling directory whose name merely begins with base's, is refused. A name that resolves to
     * base itself, such as ".", also fails, because its canonical path lacks the trailing
     * separator.
     */
    private static File childFile(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puzzle_rank);

        //Chargement de fGamePuzzleRank
        ContextWrapper cw = new ContextWrapper(this);
        // getDir creates the directory when needed, but the cache file may not exist yet; both
        // onWindowFocusChanged and NetworkCallTask check for it before reading.
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);
        fGamePuzzleRank = new File(directory, "gamepuzzlerank");


        ivDisconnected = findViewById(R.id.image_disconnected);
        // When offline at creation, the icon opens a dialog whose negative button restarts from
        // LoginActivity; the positive button only closes it.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GamePuzzleRankActivity.this);
                    builder.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(GamePuzzleRankActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            }).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                }
            });
        }

        pbGlobal = findViewById(R.id.global_progressbar);

        TextView title = findViewById(R.id.textView_title);
        title.setTypeface(font_grunge);
        title.setTextColor(Color.parseColor("#99660000"));
        title.setShadowLayer(10, 5, 5, Color.GRAY);

        // Label and button leading to the previous ranking, GamePuzzleLastRankActivity.
        tvLastRank = findViewById(R.id.button_lastTxt);
        tvLastRank.setTypeface(font_grunge);
        tvLastRank.setTextColor(Color.parseColor("#ffffff"));
        tvLastRank.setText(DataHolder.res.getString(R.string.msg_info_previous));

        ivLastRank= findViewById(R.id.button_last);
        ivLastRank.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GamePuzzleRankActivity.this, GamePuzzleLastRankActivity.class);
                startActivity(intent);
            }
        });

        // Table that loadGamePuzzleRank fills; all of its cell sizes are fractions of this view's
        // width.
        tPlayers = findViewById(R.id.tableLayout_players);

        tRank = findViewById(R.id.textView_rank);
        tRankTxt = findViewById(R.id.textView_rankText);
        tvWeek = findViewById(R.id.textView_week);
        // The week number follows the default locale's calendar rules for the current date, so the
        // first day of the week and which week counts as week 1 can differ between devices.
        GregorianCalendar gcal = new GregorianCalendar();
        Date currenDate = new Date();
        gcal.setTime(currenDate);
        tvWeek.setText(DataHolder.res.getString(R.string.msg_info_week) + " " + gcal.get(gcal.WEEK_OF_YEAR));

        // The help dialog is built once here and reused by the info button. Its body is the
        // dialog_help layout, whose text view is handed to getPage below.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        adDescription = builder.create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_help, null);
        final ImageView imView = view.findViewById(R.id.dialog_imageview);
        final TextView dialogTxt = view.findViewById(R.id.dialog_txt);
        // Only the text view's font, alignment and colour are set here; its content is left to
        // getPage.
        dialogTxt.setTypeface(font_quicksand);
        dialogTxt.setGravity(Gravity.START);
        dialogTxt.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(view);

        ivInfo = findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // description + ok
                adDescription.show();
            }
        });

        // The page id "7000026" is passed to the inherited getPage together with the title and
        // help text views; the same id is used for the background call below.
        getPage("7000026", title, dialogTxt);

        tRankTxt.setTypeface(font_grunge);
        tRankTxt.setTextColor(Color.parseColor("#000000"));

        ImageView imageback = findViewById(R.id.image_background);
        getBackground("page", "7000026", imageback,"");
        getOptions(imageback);

        // The page is pushed onto the navigation history only on a fresh creation, not on
        // recreation from saved state. The class check on entry 0 keeps a refresh of this same
        // page from stacking a duplicate at the top.
        if (savedInstanceState == null) {
            //Si history vide ou si la dernière page de l'history est différente de la page ouverte (refresh), alors ajout à l'history
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable activity = new Hashtable();
                activity.put("activity", this.getClass());
                DataHolder.history.add(0, activity);
            }
        }

        // Connected but with no account loaded: reconnect is tried at once. An exception message
        // of "network" or "google" selects a more specific text; any other message keeps the
        // generic not-connected one.
        if (DataHolder.connected && DataHolder.account == null) {   //Si déjà connecté et compte pas enregistré, alors reconnect
            try {
                reconnect();
            } catch (Exception e) {
                network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())) network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if("google".equals(e.getMessage())) network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                // The failure icon replaces the offline icon's listener. Its reload button only
                // closes the dialog and starts no new loading.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(GamePuzzleRankActivity.this);
                        builder.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
    }

    /**
     * Runs every time the window gains focus, not only after creation, so the cache is rendered
     * again and a fresh fetch starts on each return to this screen. The inherited menu is built
     * first through onMenuCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            super.onMenuCreate(this);
            String jsonString=null;
            try {
                //Chargement de fGamePuzzleRank
                if (fGamePuzzleRank != null && fGamePuzzleRank.exists()) {
                    FileReader file = new FileReader(fGamePuzzleRank);
                    BufferedReader buff = new BufferedReader(file);
                    jsonString = buff.readLine();
                    buff.close();
                    if (jsonString != null && !jsonString.equals("")) {
                        try {
                            jGamePuzzleRank = new JSONObject(jsonString);
                            //Chargement de jGamePuzzleRank dans la page
                            loadGamePuzzleRank();
                            // Set only after loadGamePuzzleRank returns. That method catches its
                            // own exceptions, so a page whose build stopped partway still counts
                            // as loaded.
                            loaded=true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            jsonString = null;
                        }
                    }
                }

                if(DataHolder.connected) {
                    // Any earlier task is cancelled first so that only the newest fetch updates
                    // the page. The thread-pool executor lets the fetch run alongside avatar tasks
                    // instead of queueing behind them, as it would on AsyncTask's default serial
                    // executor.
                    if(networkCall!=null) networkCall.cancel(true);
                    networkCall= new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline without a usable cache: the dialog's OK goes back through the
                    // navigation history. With a cache, the cached page simply stays visible.
                    if(jsonString==null)
                        new AlertDialog.Builder(this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ParentActivity.goHistory(GamePuzzleRankActivity.this);
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                    // The progress bar is hidden here only in the offline case; when connected,
                    // NetworkCallTask.onPostExecute hides it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // Errors while reading the cache file are only logged; the network step above is
                // skipped when they occur before it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeats the reconnect attempt and failure display from onCreate each time the activity
     * resumes, using the same message choice and icon.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (DataHolder.connected && DataHolder.account == null) {   //Si déjà connecté et compte pas enregistré, alors reconnect
            try {
                reconnect();
            } catch (Exception e) {
                network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())) network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if("google".equals(e.getMessage())) network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(GamePuzzleRankActivity.this);
                        builder.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
    }

    /**
     * Cancelling before super.onStop means a fetch that finishes later gets onCancelled instead of
     * onPostExecute, so it does not redraw the page. Passing true also interrupts the worker
     * thread.
     */
    @Override
    protected void onStop() {
        if(networkCall!=null) networkCall.cancel(true);
        super.onStop();
    }

    /**
     * Cancels on pause as well, so the fetch stops as soon as the screen leaves the foreground;
     * onWindowFocusChanged starts a new one on return.
     */
    @Override
    public void onPause() {
        if(networkCall!=null) networkCall.cancel(true);
        super.onPause();
    }

    /**
     * Rebuilds the whole players table from jGamePuzzleRank: a header row, the players in sorted
     * order with separators where the displayed numbering jumps, and a closing dashed bar. Every
     * size is a fraction of tPlayers.getWidth(), which is 0 until the table has been laid out, so
     * calling this before layout gives zero-size cells. Any exception stops the build with a
     * logged stack trace and leaves the rows added so far.
     */
    private void loadGamePuzzleRank() {
        try {
            tRank.setTypeface(font_grunge);
            tRank.setTextColor(Color.parseColor("#000000"));

            // Clears the previous rows so that a reload after a network fetch does not append a
            // second copy of the table.
            tPlayers.removeAllViewsInLayout();
            
            final TableRow row5 = new TableRow(this);
            AppCompatTextView textPlayer = new AppCompatTextView(this);
            double maxWidth = tPlayers.getWidth();
            // Each header cell is a quarter of the table width; for a 1000 px table that is 250
            // px.
            TableRow.LayoutParams layoutParams5 = new TableRow.LayoutParams((int) Math.round(maxWidth * .25), ViewGroup.LayoutParams.WRAP_CONTENT);
            double maxWidth51 = tPlayers.getWidth();
            TableRow.LayoutParams layoutParams51 = new TableRow.LayoutParams((int) Math.round(maxWidth51 * .25), ViewGroup.LayoutParams.WRAP_CONTENT);
            // layoutParams51 is for the player's name, which spans three columns in its own row
            // above that player's rank, avatar, time and dixes cells.
            layoutParams51.span = 3;
            textPlayer.setLayoutParams(layoutParams5);
            textPlayer.setTypeface(null, Typeface.BOLD);
            textPlayer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textPlayer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            textPlayer.setText(DataHolder.res.getString(R.string.msg_list_player));
            textPlayer.setMaxLines(1);
            textPlayer.setTypeface(font_quicksand_bold);
            // Text shrinks uniformly between 1 and 20 dip, in steps of 1 dip, to fit on one line
            // in the cell.
            textPlayer.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            textPlayer.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

            AppCompatTextView textRank = new AppCompatTextView(this);
            textRank.setLayoutParams(layoutParams5);
            textRank.setTypeface(null, Typeface.BOLD);
            textRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textRank.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            textRank.setText(DataHolder.res.getString(R.string.msg_list_rank));
            textRank.setMaxLines(1);
            textRank.setTypeface(font_quicksand_bold);
            textRank.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            textRank.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

            AppCompatTextView textTime = new AppCompatTextView(this);
            textTime.setLayoutParams(layoutParams5);
            textTime.setTypeface(null, Typeface.BOLD);
            textTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textTime.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            textTime.setText(DataHolder.res.getString(R.string.msg_list_time));
            textTime.setMaxLines(1);
            textTime.setTypeface(font_quicksand_bold);
            textTime.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            textTime.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

            AppCompatTextView textDixes = new AppCompatTextView(this);
            textDixes.setLayoutParams(layoutParams5);
            textDixes.setTypeface(null, Typeface.BOLD);
            textDixes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textDixes.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            textDixes.setText(DataHolder.res.getString(R.string.msg_list_nbDixes));
            textDixes.setMaxLines(1);
            textDixes.setTypeface(font_quicksand_bold);
            // For this cell the autosize configuration is set before the default autosize type,
            // the reverse of the other header cells.
            textDixes.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            textDixes.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);

            // The header order rank, player, time, dixes matches the cell order of each player's
            // second row, where the avatar sits under the player heading.
            row5.setGravity(Gravity.CENTER_VERTICAL);
            row5.addView(textRank);
            row5.addView(textPlayer);
            row5.addView(textTime);
            row5.addView(textDixes);
            // attach the tableRow in the table
            tPlayers.addView(row5);

            // size of the cells of a player row
            double maxWidthCellSize = tPlayers.getWidth();
            // Player cells are square, with the height also taken from the table width: 20% on
            // each side, so 200 × 200 px for a 1000 px table.
            double maxWidthCell = maxWidthCellSize * .20;
            double maxHeightCellSize = tPlayers.getWidth();
            double maxHeightCell = maxHeightCellSize * .20;
            TableRow.LayoutParams layoutParamsCell = new TableRow.LayoutParams((int) Math.round(maxWidthCell), (int) Math.round(maxHeightCell));

            // initialisation of the avatar size
            double maxWidthPresent5ImageSize = tPlayers.getWidth();
            double maxWidthPresent5Image = maxWidthPresent5ImageSize * .20;
            double maxWidthPresent6ImageSize = tPlayers.getWidth();
            double maxWidthPresent6Image = maxWidthPresent6ImageSize * .20;
            // The avatar is the same 20% square, pinned to the bottom centre of its RelativeLayout
            // so that a badge can sit over its bottom-right corner.
            RelativeLayout.LayoutParams avatarSize = new RelativeLayout.LayoutParams((int) Math.round(maxWidthPresent5Image), (int) Math.round(maxWidthPresent6Image));
            avatarSize.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            avatarSize.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Each key combines time, server rank and array position as ((time*10000 + rank) * n)
            // + i, where n is the number of accounts. Adding i keeps keys distinct when two
            // players share a time and rank, so no entry is overwritten. With n = 3: time 90, rank
            // 2 at i = 0 gives 900002*3 = 2700006; time 75, rank 1 at i = 1 gives 750001*3+1 =
            // 2250004.
            Hashtable rankedAccounts = new Hashtable();
            int i=0;
            // rank and time arrive as strings and are parsed as integers; a non-numeric value
            // throws and ends the whole table build.
            while(i<jGamePuzzleRank.getJSONArray("accounts").length()) {
                int intRank= Integer.parseInt(jGamePuzzleRank.getJSONArray("accounts").getJSONObject(i).getString("rank"));
                int intTime= Integer.parseInt(jGamePuzzleRank.getJSONArray("accounts").getJSONObject(i).getString("time"));
                rankedAccounts.put((long) (intTime*10000 + intRank) * jGamePuzzleRank.getJSONArray("accounts").length() + i, jGamePuzzleRank.getJSONArray("accounts").getJSONObject(i));
                i++;
            }

            List<Long> listRanks= Collections.list(rankedAccounts.keys());

            // Descending order lists the largest key first, so in the example above the time 90
            // entry comes before the time 75 one. As long as rank stays below 10000, equal times
            // fall back to the larger rank, then to the larger array position.
            Collections.sort(listRanks, Collections.reverseOrder());
            int index=0;
            // Size of the highlighted top group: 10% of the player count, rounded up. 25 players
            // give ceil(2.5) = 3, and a single player gives 1.
            int oRank=(int) Math.ceil((float) listRanks.size()*0.10f);

            // Frames below each player span all four columns and are 50 px high.
            TableRow.LayoutParams layoutParamsSeparation = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
            layoutParamsSeparation.span = 4;

            for(long sortKey: listRanks) {
                int rank = Integer.valueOf(((JSONObject) rankedAccounts.get(sortKey)).getString("rank"));
                String account=((JSONObject) rankedAccounts.get(sortKey)).getString("account");

                // index is the displayed position, counted along the sorted list rather than read
                // from the server rank.
                index++;

                Log.d("GamePuzzleRank", "player : " + account + "; index : " + String.valueOf(index) + "; rank : " + String.valueOf(rank));

                // A gap separator is drawn when the running position differs from the server rank
                // by more than one, past the first ten rows, for anyone but the signed-in user.
                // Numbering then jumps to the server rank: a 12th row with rank 40 gets a dashed
                // bar and a frame, shows 40, and the next row continues from 41.
                if (index != rank && index != rank - 1 && index != rank + 1 && index>10 && !account.equals(DataHolder.email)) {
                    final TableRow row30 = new TableRow(this);
                    final ImageView image30 = new ImageView(this);
                    TableRow.LayoutParams layoutParamsImage30 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                    layoutParamsImage30.span = 4;
                    image30.setImageAlpha(100);
                    image30.setLayoutParams(layoutParamsImage30);
                    image30.setImageResource(R.drawable.barre_tiret_orange);
                    row30.addView(image30);
                    // frame
                    ImageView frameSeparation = new ImageView(this);

                    frameSeparation.setImageAlpha(100);
                    frameSeparation.setLayoutParams(layoutParamsImage30);
                    frameSeparation.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                    TableRow frameSeparationTR = new TableRow(this);
                    // define the size of the frame
                    int frameSepSize = tPlayers.getWidth() * 9 / 10;
                    TableRow.LayoutParams frameSepParams = new TableRow.LayoutParams(frameSepSize, TableRow.LayoutParams.MATCH_PARENT);
                    frameSeparationTR.setLayoutParams(frameSepParams);
                    frameSeparationTR.addView(frameSeparation);
                    tPlayers.addView(row30);
                    tPlayers.addView(frameSeparationTR);
                    // after a gap, the numbering resumes at the player's rank
                    index = rank;
                }
                // Row for name
                final TableRow row1 = new TableRow(this);
                row1.setGravity(Gravity.CENTER);
                // tableRow for everything else than name
                final TableRow row2 = new TableRow(this);
                // For the first 10%, the background differs
                final Boolean firsts = index <= oRank;
                if (firsts) {
                    row1.setBackgroundColor(Color.parseColor("#99349934"));
                    row2.setBackgroundColor(Color.parseColor("#99349934"));
                }
                // define text parameters
                AppCompatTextView textName = new AppCompatTextView(this);
                textName.setLayoutParams(layoutParams51);
                textName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                textName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                textName.setGravity(Gravity.CENTER_HORIZONTAL);
                textName.setText(((JSONObject) rankedAccounts.get(sortKey)).getString("name"));

                final ImageView imageAvatar = new ImageView(this);
                imageAvatar.setLayoutParams(avatarSize);

                // text for the rank
                AppCompatTextView textRank2 = new AppCompatTextView(this);
                textRank2.setLayoutParams(layoutParamsCell);
                textRank2.setGravity(Gravity.CENTER);
                textRank2.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                // Detail cells may grow up to 30 dip, larger than the header's 20, because their
                // cells are taller.
                textRank2.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                textRank2.setText(String.valueOf(index));

                final AppCompatTextView textTime2 = new AppCompatTextView(this);
                textTime2.setLayoutParams(layoutParamsCell);
                textTime2.setGravity(Gravity.CENTER);
                textTime2.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                textTime2.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                int intTime= Integer.parseInt(((JSONObject) rankedAccounts.get(sortKey)).getString("time"));

                // The time is shown as its quotient and remainder by 60, each padded to two
                // digits: 125 gives "02:05" and 3600 gives "60:00". String.format uses the default
                // locale for the digits.
                textTime2.setText(String.format("%02d", intTime/60) + ":" + String.format("%02d", intTime%60));

                final AppCompatTextView textNbDixes = new AppCompatTextView(this);
                textNbDixes.setLayoutParams(layoutParamsCell);
                textNbDixes.setGravity(Gravity.CENTER);
                textNbDixes.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                textNbDixes.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                textNbDixes.setText(((JSONObject) rankedAccounts.get(sortKey)).getString("dixes"));
                // relative layout for the avatar and the social media logo
                RelativeLayout iLayout = new RelativeLayout(this);
                iLayout.setLayoutParams(layoutParamsCell);
                // add the imageview to the relativelayout

                iLayout.addView(imageAvatar);

                // show the imageview, the text in the main layout

                row2.addView(textRank2);
                row1.addView(textName);
                row2.addView(iLayout);
                row2.addView(textTime2);
                row2.addView(textNbDixes);
                // The signed-in user's row also puts its displayed position into the large rank
                // label and opens ProfileActivity. Other rows open GamerActivity with the account
                // passed as "accountId". If the user is absent from the list, the label keeps its
                // previous text.
                if (account.equals(DataHolder.email)) {
                    tRank.setText(String.valueOf(index));
                    row2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(GamePuzzleRankActivity.this, ProfileActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    row2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(GamePuzzleRankActivity.this, GamerActivity.class);
                            intent.putExtra("accountId", account);
                            startActivity(intent);
                        }
                    });
                }

                // frame
                ImageView frameS = new ImageView(this);
                frameS.setImageAlpha(100);
                frameS.setLayoutParams(layoutParamsSeparation);
                frameS.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                TableRow frameRow = new TableRow(this);
                // define the size of the frame
                int frameS2Size = tPlayers.getWidth() * 9 / 10;
                TableRow.LayoutParams frameSep2Params = new TableRow.LayoutParams(frameS2Size, TableRow.LayoutParams.MATCH_PARENT);
                frameRow.setLayoutParams(frameSep2Params);
                frameRow.addView(frameS);

                // Each player adds three rows, in this order: name, details, frame.
                tPlayers.addView(row1);
                tPlayers.addView(row2);
                tPlayers.addView(frameRow);

                // l'avatar en cache n'est utilisé que s'il date du jour, sinon il est récupéré en ligne

                ContextWrapper cw = new ContextWrapper(GamePuzzleRankActivity.this);
                // Two per-account files are used: avatarsURLs/<account> holds the avatar
                // descriptor text written by AvatarCallTask, and avatars/<account> holds the
                // downloaded image. Both are named with the raw account string.
                File directory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                File fAvatar = new File(directory, ((JSONObject) rankedAccounts.get(sortKey)).getString("account"));


                ContextWrapper cw3 = new ContextWrapper(this);
                File directory3 = cw3.getDir("avatars", Context.MODE_PRIVATE);
                final File fAvatarImage = new File(directory3, ((JSONObject) rankedAccounts.get(sortKey)).getString("account"));

                // The same-day test compares the day, month and year of a file's modification time
                // with today's in local time, so a file written at 23:59 is stale one minute
                // later.
                String networkPhotoDate = "ddMMyyyy";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(networkPhotoDate);
                Date date = new Date();
                String formattedDate = simpleDateFormat.format(date);

                boolean loadedAvatar=false;
                // Fast path: an image that decodes and was modified today is shown directly with
                // the Google badge. The file is decoded twice, once to test it and once to display
                // it.
                if((fAvatarImage.exists())&&(BitmapFactory.decodeFile(fAvatarImage.toString())!=null)&&(simpleDateFormat.format(fAvatarImage.lastModified()).equals(formattedDate))) {
                    imageAvatar.setImageBitmap(BitmapFactory.decodeFile(fAvatarImage.toString()));
                    loadedAvatar=true;

                    // badge google sur l'avatar
                    ImageView google = new ImageView(this);
                    // The badge is a square 5% of the table width (50 px for 1000 px), at the
                    // bottom right with a right margin of 3% (30 px).
                    double maxWidthGoogleSize = tPlayers.getWidth();
                    double maxWidthGoogle = maxWidthGoogleSize * .05;
                    double maxWidthHeightGoogleSize = tPlayers.getWidth();
                    double maxWidthHeightGoogle = maxWidthHeightGoogleSize * .05;
                    RelativeLayout.LayoutParams googleSize = new RelativeLayout.LayoutParams((int) Math.round(maxWidthGoogle), (int) Math.round(maxWidthHeightGoogle));
                    googleSize.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    googleSize.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    double maxWidthGoogleMarginSize = tPlayers.getWidth();
                    double maxWidthGoogleMargin = maxWidthGoogleMarginSize * .03;
                    googleSize.setMargins(0, 0, (int) Math.round(maxWidthGoogleMargin), 0);
                    google.setLayoutParams(googleSize);
                    google.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    google.setImageResource(R.drawable.google);

                    iLayout.addView(google);

                } else {
                    // Otherwise, a same-day descriptor decides the source. Its first ";"-separated
                    // field is the type; for types other than "google", the second and third
                    // fields name a private directory and a file inside it.
                    if ((fAvatar.exists())&&(simpleDateFormat.format(fAvatar.lastModified()).equals(formattedDate))) {
                        FileReader file = new FileReader(fAvatar);
                        BufferedReader buff = new BufferedReader(file);
                        String readString = buff.readLine().toString();
                        buff.close();
                        String[] splitString = readString.split(";");
                        if (splitString[0].equals("google")) {
                            if((fAvatarImage.exists())&&(BitmapFactory.decodeFile(fAvatarImage.toString())!=null)&&(simpleDateFormat.format(fAvatarImage.lastModified()).equals(formattedDate))) {
                                imageAvatar.setImageBitmap(BitmapFactory.decodeFile(fAvatarImage.toString()));
                                loadedAvatar=true;

                                // badge google sur l'avatar
                                ImageView google = new ImageView(this);
                                double maxWidthGoogleSize = tPlayers.getWidth();
                                double maxWidthGoogle = maxWidthGoogleSize * .05;
                                double maxWidthHeightGoogleSize = tPlayers.getWidth();
                                double maxWidthHeightGoogle = maxWidthHeightGoogleSize * .05;
                                RelativeLayout.LayoutParams googleSize = new RelativeLayout.LayoutParams((int) Math.round(maxWidthGoogle), (int) Math.round(maxWidthHeightGoogle));
                                googleSize.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                googleSize.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                double maxWidthGoogleMarginSize = tPlayers.getWidth();
                                double maxWidthGoogleMargin = maxWidthGoogleMarginSize * .03;
                                googleSize.setMargins(0, 0, (int) Math.round(maxWidthGoogleMargin), 0);
                                google.setLayoutParams(googleSize);
                                google.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                google.setImageResource(R.drawable.google);

                                iLayout.addView(google);
                            }
                        } else {
                            String contentFolder=splitString[1];
                            String contentFile=splitString[2];
                            ContextWrapper contextWrapper = new ContextWrapper(GamePuzzleRankActivity.this);
                            File screensDirectory = contextWrapper.getDir(contentFolder, Context.MODE_PRIVATE);
                            File screenFile;

                            screenFile = new File(screensDirectory, contentFile);
                            // A non-Google image is taken from the directory and file named in the
                            // descriptor with no date test of its own, because the descriptor has
                            // already passed the same-day test.
                            if (screenFile.exists() && BitmapFactory.decodeFile(screenFile.toString()) != null) {
                                imageAvatar.setImageBitmap(BitmapFactory.decodeFile(screenFile.toString()));
                                loadedAvatar=true;
                            }
                        }
                    }
                    // Anything not found locally is fetched in the background when online;
                    // offline, the avatar cell stays empty. The task receives this row's avatar
                    // view and layout so it can fill the right cell after the download.
                    if(!loadedAvatar&&DataHolder.connected) {
                        Hashtable args = new Hashtable();
                        args.put("userId", ((JSONObject) rankedAccounts.get(sortKey)).getString("account"));
                        args.put("iLayout", iLayout);
                        args.put("view", imageAvatar);
                        // Each missing avatar starts its own task on the thread pool, so the
                        // downloads run in parallel and finish in any order.
                        new AvatarCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                }
            }

            // A final dashed bar, spanning all four columns, closes the list.
            final TableRow row = new TableRow(this);
            ImageView image = new ImageView(this);

            TableRow.LayoutParams layoutParamsImage = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
            layoutParamsImage.span = 4;
            image.setImageAlpha(100);
            image.setLayoutParams(layoutParamsImage);
            image.setImageResource(R.drawable.barre_tiret_orange);
            row.addView(image);
            // frame
            ImageView frameSep = new ImageView(this);

            frameSep.setImageAlpha(100);
            frameSep.setLayoutParams(layoutParamsImage);
            frameSep.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            tPlayers.addView(row);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches one player's avatar descriptor and image off the main thread. The single Hashtable
     * argument carries userId, the target view and its RelativeLayout. The result Hashtable
     * carries the view and layout back together with the bitmap (imgAcc) and the avatar type, so
     * onPostExecute updates the right row.
     */
    private class AvatarCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public AvatarCallTask(Context context) {
            mContext=context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... args) {
            // Hashtable refuses null keys and values, so an entry is only ever present with a real
            // value; a missing entry reads back as null in onPostExecute.
            Hashtable jReturn=new Hashtable();

            // Only the first argument is used; each task handles a single account.
            Hashtable args2=args[0];
            try {
                String userId = (String) args2.get("userId");
                jReturn.put("view", args2.get("view"));
                jReturn.put("iLayout", args2.get("iLayout"));
                JSONObject j = null;

                try {
                    Log.d("WelcomeActivity","getJSON : "+DataHolder.dixeIO);
                    // On failure, j stays null and the steps below throw into the outer catch. The
                    // result then keeps only the view and layout, and onPostExecute gets no
                    // avatarType.
                    j = getJSONObjectFromURI("/get-avatar?account=" + userId);
                } catch (Exception e) {
                    e.printStackTrace();
                    jReturn.put("network_failure", "true");
                }
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                // childFile keeps the userId taken from the ranking reply from resolving outside
                // avatarsURLs; a refused name throws into the outer catch.
                File fAvatar = childFile(directory, userId);
                // When this check holds, only the modification time is bumped to now, which is
                // enough for the same-day test in loadGamePuzzleRank. Otherwise the descriptor is
                // rewritten, which also dates it today.
                if ((fAvatar.exists())&&(fAvatar.toString().equals(j.getString("avatar")))) {
                    fAvatar.setLastModified(new Date().getTime());
                } else {
                    FileWriter writer = new FileWriter(fAvatar);
                    writer.write(j.getString("avatar"));
                    writer.flush();
                    writer.close();
                }

                // Descriptor format as split here: fields separated by ";", the first being the
                // type. "google" is followed by an image URL; other types are followed by a local
                // directory, a local file name and a server file name.
                String[] splitString = j.getString("avatar").split(";");

                Log.d("FollowsActivity", "avatar : " + j.getString("avatar"));

                String avatarType = splitString[0];

                jReturn.put("avatarType", avatarType);

                // Google avatars are always downloaded again and saved as PNG over
                // avatars/<userId>, so the next render can use the same-day fast path. PNG is
                // lossless, so the quality value 100 has no effect.
                if (avatarType.equals("google")) {
                    // google
                    String url = splitString[1];
                    // Download / update
                    ContextWrapper cw2 = new ContextWrapper(mContext);
                    File directory2 = cw2.getDir("avatars", Context.MODE_PRIVATE);
                    File fAvatarImage = childFile(directory2, userId);

                    URL location = new URL(url);
                    InputStream in = (InputStream) location.getContent();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    jReturn.put("imgAcc", bmp);

                    FileOutputStream out = new FileOutputStream(fAvatarImage);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } else {
                    // For other types, a local file that decodes is reused as it is. Only when the
                    // file is absent or does not decode is it downloaded from the media path under
                    // DataHolder.dixeIO and saved as PNG under the same name, in the directory
                    // named by the descriptor.
                    String contentFolder=splitString[1];
                    String contentFile=splitString[2];
                    String serveurFile=splitString[3];
                    ContextWrapper contextWrapper = new ContextWrapper(mContext);
                    File screensDirectory = contextWrapper.getDir(contentFolder, Context.MODE_PRIVATE);
                    File screenFile;

                    // Both the directory name and the file name come from the descriptor;
                    // childFile keeps the file inside that directory.
                    screenFile = childFile(screensDirectory, contentFile);

                    String networkPhotoDate = "ddMMyyyy";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(networkPhotoDate);
                    Date date = new Date();

                    if (screenFile.exists() && BitmapFactory.decodeFile(screenFile.toString()) != null) {
                        jReturn.put("imgAcc", BitmapFactory.decodeFile(screenFile.toString()));
                    } else {
                        String url = DataHolder.dixeIO + "/dixes-media/" + serveurFile;

                        URL location = new URL(url);
                        InputStream in = (InputStream) location.getContent();
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        jReturn.put("imgAcc", bmp);
                        FileOutputStream out = new FileOutputStream(screenFile);
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    }
                }

            } catch (Exception e) {
                // Any failure is logged and the partial Hashtable is still returned. With no
                // bitmap, the view is cleared, and the missing type ends onPostExecute in its
                // catch before any badge is added.
                e.printStackTrace();
            }
            return jReturn;
        }

        /**
         * Runs on the main thread. It sets the bitmap on the row's avatar view and, for Google
         * avatars, adds the badge to that row's layout, sized from the table width at that moment.
         */
        @Override
        protected void onPostExecute(Hashtable jReturn) {
            // récupère l'avatar, puis le service
            try {
                ((ImageView) jReturn.get("view")).setImageBitmap((Bitmap) jReturn.get("imgAcc"));

                String avatarType = (String) jReturn.get("avatarType");
                if (avatarType.equals("google")) {

                    RelativeLayout relativeLayout = (RelativeLayout) jReturn.get("iLayout");

                    ImageView google = new ImageView(GamePuzzleRankActivity.this);

                    // Define the button size for the social network
                    double maxWidthGoogleSize = tPlayers.getWidth();
                    double maxWidthGoogle = maxWidthGoogleSize * .05;
                    double maxWidthHeightGoogleSize = tPlayers.getWidth();
                    double maxWidthHeightGoogle = maxWidthHeightGoogleSize * .05;
                    RelativeLayout.LayoutParams googleSize = new RelativeLayout.LayoutParams((int) Math.round(maxWidthGoogle), (int) Math.round(maxWidthHeightGoogle));

                    // Google badge aligned at the bottom right of the avatar layout
                    googleSize.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    googleSize.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    double maxWidthGoogleMarginSize = tPlayers.getWidth();
                    double maxWidthGoogleMargin = maxWidthGoogleMarginSize * .03;
                    googleSize.setMargins(0, 0, (int) Math.round(maxWidthGoogleMargin), 0);
                    google.setLayoutParams(googleSize);
                    google.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    google.setImageResource(R.drawable.google);

                    //Add the google badge to the relative layout
                    relativeLayout.addView(google);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the ranking page, keeps the cache file in step with it, and tells the main thread
     * whether to redraw. The result Hashtable holds "result" (ok or ko), an optional
     * "network_failure" text, and, when the page changed, "reload" together with the new
     * JSONObject under "rank".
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
            Hashtable jReturn=new Hashtable();
            Hashtable args = new Hashtable();
            try {
                // Starts as ok; every failure path overwrites it with ko.
                jReturn.put("result", "ok");

                // This local variable shadows the activity field, so a fetched page reaches the
                // screen only through the rank entry of the result.
                JSONObject jGamePuzzleRank=null;

                //Si connected et account = null alors on reconnect
                try {
                    // isCancelled is checked between steps, so a task cancelled from onPause or
                    // onStop makes no further network calls.
                    if(!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    // The exception message is passed on; onPostExecute maps "network" and
                    // "google" to specific texts.
                    jReturn.put("network_failure", e.getMessage());
                    jReturn.put("result", "ko");
                }

                //On download la page si connected et account non null
                if(!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    // The account's current ID token is sent with the request under the jwt-token
                    // key.
                    args.put("jwt-token",DataHolder.account.getIdToken());

                    try {
                        jGamePuzzleRank = getJSONObjectFromURI("/get-puzzle-game-rank", args);
                        //Si token perimé, redemande un token, refait un récup
                        if (jGamePuzzleRank.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            //On récupère le nouveau token afin de renvoyer au serveur
                            args.put("jwt-token", DataHolder.account.getIdToken());
                            //On retape le serveur
                            jGamePuzzleRank = getJSONObjectFromURI("/get-puzzle-game-rank", args);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception from the request or the refresh leaves jGamePuzzleRank null
                        // or still holding the timeout reply, so the check below reports ko.
                        jReturn.put("network_failure", e.getMessage());
                    }
                    Boolean reload=false;

                    //Si jGamePuzzleRank non null et result = ok
                    if ((jGamePuzzleRank != null) && (jGamePuzzleRank.getString("result").equals("ok"))) {
                        jReturn.put("result", "ok");

                        //Si fGamePuzzleRank null ou n'existe pas (pas de page en cache) alors reload la page
                        if(fGamePuzzleRank==null||!fGamePuzzleRank.exists()) {
                            reload=true;
                        } else {
                            //Si elle existe, on compare la page en cache avec la nouvelle page
                            FileReader file = new FileReader(fGamePuzzleRank);
                            BufferedReader buff = new BufferedReader(file);
                            String jsonString = buff.readLine();
                            buff.close();
                            if(!jGamePuzzleRank.toString().equals(jsonString)) {
                                reload=true;
                            }
                        }

                        //Si reload, alors le cache n'existe pas, est null ou est différent de jGamePuzzleRank
                        if (reload) {
                            //On enregistre jGamePuzzleRank dans le cache
                            FileWriter writer = new FileWriter(fGamePuzzleRank);
                            // The page is written as one line, which is what the readLine readers
                            // expect.
                            writer.write(jGamePuzzleRank.toString());
                            writer.flush();
                            writer.close();

                            //On recharge la page
                            jReturn.put("reload", "true");
                            jReturn.put("rank", jGamePuzzleRank);
                        }
                    } else {
                        // A failed reply is reported as ko with no reload entry, so the page
                        // already on screen stays as it is.
                        jReturn.put("result", "ko");
                        //Si le fichier de cache existe, alors on reprend la page du cache
                        if((fGamePuzzleRank!=null)&&(fGamePuzzleRank.exists())) {
                            FileReader file = new FileReader(fGamePuzzleRank);
                            BufferedReader buff = new BufferedReader(file);
                            String jsonString = buff.readLine();
                            buff.close();
                            if ((jsonString != null) && (!jsonString.equals(""))) {
                                jGamePuzzleRank = new JSONObject(jsonString);
                            }
                        }
                    }
                } else {
                    // Not connected, or reconnect left no account: ko, with any network_failure
                    // message recorded above.
                    jReturn.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                jReturn.put("result", "ko");
            }
            return jReturn;
        }

        protected void onProgressUpdate(String... values) {
        }


        /**
         * Runs on the main thread with the worker's result. It only touches views while the task
         * has not been cancelled.
         */
        @Override
        protected void onPostExecute(Hashtable jReturn) {
            try {
                //Si annulation, ne rien afficher
                if(!isCancelled()) {
                    //Si pas dans cache et erreur réseau, proposer de revenir en arrière.
                    if (jReturn.get("result").equals("ko")) {
                        //S'il n'y a pas de data dans le fichier de cache, alors erreur KO.
                        if (loaded == false) {
                            // Without a rendered cache the failure blocks the page, and the
                            // dialog's OK leaves through the navigation history.
                            network_msg=DataHolder.res.getString(R.string.msg_error_pageKO);
                            if((jReturn.containsKey("network_failure"))&&(jReturn.get("network_failure").equals("network"))) network_msg=DataHolder.res.getString(R.string.msg_error_networkKO);
                            if((jReturn.containsKey("network_failure"))&&(jReturn.get("network_failure").equals("google"))) network_msg=DataHolder.res.getString(R.string.msg_error_googleKO);
                            new AlertDialog.Builder(GamePuzzleRankActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ParentActivity.goHistory(GamePuzzleRankActivity.this);
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                        } else {
                            //S'il y a un cache et que l'on est disconnected, alors afficher l'image network_failure
                            network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if((jReturn.containsKey("network_failure"))&&(jReturn.get("network_failure").equals("network"))) network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            if((jReturn.containsKey("network_failure"))&&(jReturn.get("network_failure").equals("google"))) network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            // With a cache already shown, the page stays, and the network-failure
                            // icon gives the explanation on click. Its reload button only closes
                            // the dialog.
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(GamePuzzleRankActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }
                    } else {
                        // Si la page a changé, on la recharge
                        if (jReturn.containsKey("reload")) {
                            // The field must be assigned first, because loadGamePuzzleRank takes
                            // no argument and reads jGamePuzzleRank.
                            jGamePuzzleRank = (JSONObject) jReturn.get("rank");
                            loadGamePuzzleRank();
                        }
                        // Le réseau a fonctionné
                        ivDisconnected.setVisibility(View.INVISIBLE);

                    }

                    //fermeture progressbar
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // If showing the result fails, a generic error dialog offers a way back. If even
                // that dialog cannot be built, the activity goes back in the history at once.
                e.printStackTrace();
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GamePuzzleRankActivity.this);
                    builder.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ParentActivity.goHistory(GamePuzzleRankActivity.this);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception e2) {
                    //Si erreur system on retourne au menu
                    e2.printStackTrace();
                    ParentActivity.goHistory(GamePuzzleRankActivity.this);
                }
            }
        }

    }
}
