/*
 * Shows last week's puzzle-game ranking as a table of players. The data is a JSON object cached on
 * one line in a private file and refreshed from the server. onCreate wires the fixed views.
 * onWindowFocusChanged draws the cached copy and then starts NetworkCallTask, whose onPostExecute
 * redraws only when the server copy differs from the file. loadGamePuzzleLastRank turns the JSON
 * into table rows and fills each avatar from private files, or starts an AvatarCallTask that
 * downloads and caches it. The ranking task is cancelled in onPause and onStop and before each new
 * one starts.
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
import android.support.v4.widget.TextViewCompat;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

// Activity du classement de la semaine précédente du jeu puzzle
public class GamePuzzleLastRankActivity extends ParentMenuActivity {

    /**
     * Parsed ranking. It has a "rank" string for the top label and an "accounts" array whose items
     * carry "rank", "name", "time" (seconds), "dixes" and "account". It is set from the cache file
     * on focus and replaced on the UI thread when the server copy differs.
     */
    private JSONObject jGamePuzzleLastRank = null;
    /**
     * Cache file "gamepuzzlelastrank" in the private "jsons" folder. It holds the whole JSON, and
     * every reader in this class reads only its first line.
     */
    private File fGamePuzzleLastRank = null;

    private File directory = null;

    private ImageView ivDisconnected = null;
    private ProgressBar pbGlobal;
    /**
     * Handle of the running NetworkCallTask, kept so that a new focus gain, onPause or onStop can
     * cancel it.
     */
    private AsyncTask networkCall = null;
    private ImageView ivLastRank;
    /**
     * Text shown by the failure icon's dialog. The listener reads it at click time, so whichever
     * of onCreate, onResume or onPostExecute wrote it last decides the message.
     */
    private String network_msg = null;
    private AlertDialog adDescription;
    private ImageView ivInfo;
    /**
     * True once the cached file was parsed and drawn. onPostExecute uses it to choose between a
     * dialog that leaves the page and a tappable failure icon that keeps the cached table.
     */
    private Boolean loaded = false;
    private TextView tvLastRank;
    private TextView tRank;
    private TableLayout tPlayers;
    private TextView tRankTxt;
    private TextView tvWeek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puzzle_rank);

        // Path des fichiers
        directory = new ContextWrapper(this).getDir("jsons",
                Context.MODE_PRIVATE);
        // getDir returns the private "jsons" folder, creating it if absent. This same File is read
        // on focus and rewritten by NetworkCallTask.
        fGamePuzzleLastRank = new File(directory, "gamepuzzlelastrank");

        // Image de déconnexion
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // When offline, the icon opens a dialog: its negative button starts LoginActivity and its
        // positive button has an empty handler, so it only closes the dialog.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(GamePuzzleLastRankActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(GamePuzzleLastRankActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }


        // Global progressbar
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        // TextView title
        final TextView textViewTitle = (TextView) findViewById(R.id.textView_title);

        textViewTitle.setTypeface(font_grunge);
        textViewTitle.setTextColor(Color.parseColor("#99660000"));
        textViewTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        // Text classement courant
        tvLastRank = (TextView) findViewById(R.id.button_lastTxt);
        tvLastRank.setTypeface(font_grunge);
        tvLastRank.setTextColor(Color.parseColor("#ffffff"));
        tvLastRank.setText(DataHolder.res.getString(R.string.msg_info_current));

        // Image de classement courant
        ivLastRank = (ImageView) findViewById(R.id.button_last);
        // Opens GamePuzzleRankActivity on top of this one; this activity is not finished, so back
        // returns here.
        ivLastRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Une fleche pour avoir le classement courant
                Intent intent = new Intent(GamePuzzleLastRankActivity.this, GamePuzzleRankActivity.class);
                startActivity(intent);
            }
        });

        tPlayers = (TableLayout) findViewById(R.id.tableLayout_players);
        tRank = (TextView) findViewById(R.id.textView_rank);
        tRankTxt = (TextView) findViewById(R.id.textView_rankText);
        tvWeek = (TextView) findViewById(R.id.textView_week);

        tvWeek.setText(DataHolder.res.getString(R.string.msg_info_previousWeek));

        // Popup de description
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        // The help dialog is built once and reused by every tap on ivInfo. Its title and text
        // views are passed to getPage below.
        adDescription = adb.create();

        // Le layout de l'alert dialog
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_help, null);

        // Image du layout
        ImageView ivHelp = (ImageView) dialogView.findViewById(R.id.dialog_imageview);

        // Set the view
        TextView helpTxt = (TextView) dialogView.findViewById(R.id.dialog_txt);
        helpTxt.setTypeface(font_quicksand);
        helpTxt.setGravity(Gravity.START);
        helpTxt.setTextColor(Color.parseColor("#000000"));
        // Setting the inflated layout before the first show makes it the body of every later show.
        adDescription.setView(dialogView);

        // Image d'help
        ivInfo = (ImageView) findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Afficher la description
                adDescription.show();
            }
        });

        // The same page id goes to getPage for the title and help text and to getBackground for
        // the background image.
        getPage("7000026", textViewTitle, helpTxt);

        tRankTxt.setTypeface(font_grunge);
        tRankTxt.setTextColor(Color.parseColor("#000000"));

        // ImageView background
        final ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000026", ivBackground, "");

        getOptions(ivBackground);

        // Network call to reconnect the user if connected
        if (DataHolder.connected && DataHolder.account == null) {
            // Runs only when the connected flag is set but no account object exists. The exception
            // message selects the text: "network" and "google" each have their own, anything else
            // gets the generic not-connected text.
            try {
                reconnect();
            } catch (Exception e) {

                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                // The failure icon replaces the offline icon and its listener. The Reload button's
                // handler is empty, so tapping it only dismisses the dialog.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(GamePuzzleLastRankActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs on every focus gain, not just the first: returning from another activity or closing
        // a dialog redraws from cache and sends a new request. By this point tPlayers has been
        // laid out, so the width-based column sizes are not zero.
        if (hasFocus) {

            // Toolbar
            super.onMenuCreate(this);

            String readLastRank = null;

            // Chargement des information du fichier local
            try {
                if (fGamePuzzleLastRank != null && fGamePuzzleLastRank.exists()) {
                    BufferedReader readLocalGame = new BufferedReader(new FileReader(fGamePuzzleLastRank));
                    // Only the first line is read. An empty file leaves readLastRank as "", which
                    // is neither parsed nor treated as missing, so no offline dialog follows.
                    readLastRank = readLocalGame.readLine();
                    readLocalGame.close();
                    if ((readLastRank != null) && (!readLastRank.equals(""))) {
                        try {
                            jGamePuzzleLastRank = new JSONObject(readLastRank);
                            loadGamePuzzleLastRank();
                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse or drawing failure resets readLastRank to null so that, when
                            // offline, the dialog below still shows; loaded stays false.
                            readLastRank = null;
                        }
                    }
                }

                // Call to the network
                if (DataHolder.connected) {
                    // A task still running is cancelled, so its onPostExecute is skipped and only
                    // the new task can redraw.
                    if (networkCall != null)
                        networkCall.cancel(true);
                    networkCall = new NetworkCallTask(GamePuzzleLastRankActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    // Petite alerte et retour
                    if (readLastRank == null) {
                        // Offline with nothing usable cached: the OK button leaves through
                        // goHistory.
                        new AlertDialog.Builder(GamePuzzleLastRankActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GamePuzzleLastRankActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // No task runs when offline, so the progress bar is hidden here instead of in
                    // onPostExecute.
                    pbGlobal.setVisibility(View.INVISIBLE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Network call to reconnect the user if connected
        if (DataHolder.connected && DataHolder.account == null) {
            // Same reconnect attempt as in onCreate, repeated on each resume. The condition is
            // checked again, so it only runs while DataHolder.account is still null.
            try {
                reconnect();
            } catch (Exception e) {

                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(GamePuzzleLastRankActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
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

    @Override
    protected void onStop() {

        // Cancelling before stopping keeps a late result from touching views of a stopped
        // activity; AvatarCallTasks are not tracked here.
        if (networkCall != null)
            networkCall.cancel(true);

        super.onStop();

    }

    @Override
    public void onPause() {

        // Same cancellation on pause. The next focus gain starts a fresh task anyway.
        if (networkCall != null)
            networkCall.cancel(true);

        super.onPause();

    }

    /**
     * Rebuilds tPlayers from jGamePuzzleLastRank: a header row, then for each account a name row,
     * a data row and a divider row, then a closing bar. It must run on the UI thread after layout,
     * because every width is a fraction of tPlayers.getWidth(). Any JSON or number error stops the
     * build partway and shows the unknown-error dialog.
     */
    private void loadGamePuzzleLastRank() {

        try {
            // The top-level "rank" is shown as is; a missing key jumps to the catch. The table is
            // then cleared, so repeated calls on focus or on update replace the rows rather than
            // append them.
            tRank.setText(jGamePuzzleLastRank.getString("rank"));
            tRank.setTypeface(font_grunge);
            tRank.setTextColor(Color.parseColor("#000000"));

            // Supprimer toutes les vues s'il y a
            tPlayers.removeAllViewsInLayout();

            // Column title
            TableRow dataTitle = new TableRow(GamePuzzleLastRankActivity.this);
            AppCompatTextView tvName = new AppCompatTextView(GamePuzzleLastRankActivity.this);
            // Each header cell is a quarter of the table width; a 1000px table gives 250px cells.
            // paramName has the same width but spans 3 columns and is used later for the player
            // name rows, not for this header.
            TableRow.LayoutParams param = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.25), TableRow.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams paramName = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.25), TableRow.LayoutParams.WRAP_CONTENT);
            paramName.span = 3;
            tvName.setLayoutParams(param);
            tvName.setTypeface(null, Typeface.BOLD);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvName.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tvName.setText(DataHolder.res.getString(R.string.msg_list_player));

            tvName.setMaxLines(1);
            tvName.setTypeface(font_quicksand_bold);
            tvName.setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // Uniform autosize from 1 to 20 dip in 1 dip steps with a single line, so long labels
            // shrink instead of wrapping.
            tvName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

            AppCompatTextView tvRank = new AppCompatTextView(GamePuzzleLastRankActivity.this);
            param = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.25), TableRow.LayoutParams.WRAP_CONTENT);
            tvRank.setLayoutParams(param);
            tvRank.setTypeface(null, Typeface.BOLD);
            tvRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvRank.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tvRank.setText(DataHolder.res.getString(R.string.msg_list_rank));
            tvRank.setMaxLines(1);
            tvRank.setTypeface(font_quicksand_bold);
            tvRank.setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            tvRank.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

            AppCompatTextView tvTime = new AppCompatTextView(GamePuzzleLastRankActivity.this);
            param = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.25), TableRow.LayoutParams.WRAP_CONTENT);
            tvTime.setLayoutParams(param);
            tvTime.setTypeface(null, Typeface.BOLD);
            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvTime.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tvTime.setText(DataHolder.res.getString(R.string.msg_list_time));
            tvTime.setMaxLines(1);
            tvTime.setTypeface(font_quicksand_bold);
            tvTime.setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            tvTime.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

            AppCompatTextView tvDixes = new AppCompatTextView(GamePuzzleLastRankActivity.this);
            param = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.25), TableRow.LayoutParams.WRAP_CONTENT);
            tvDixes.setLayoutParams(param);
            tvDixes.setTypeface(null, Typeface.BOLD);
            tvDixes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tvDixes.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tvDixes.setText(DataHolder.res.getString(R.string.msg_list_nbDixes));
            tvDixes.setMaxLines(1);
            tvDixes.setTypeface(font_quicksand_bold);
            tvDixes.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            tvDixes.setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

            // Header order is rank, player, time, dixes. Data rows use rank, avatar, time, dixes,
            // with the name on its own row above them.
            dataTitle.setGravity(Gravity.CENTER_VERTICAL);
            dataTitle.addView(tvRank);
            dataTitle.addView(tvName);
            dataTitle.addView(tvTime);
            dataTitle.addView(tvDixes);
            tPlayers.addView(dataTitle);

            AppCompatTextView tvProfile;
            AppCompatTextView tvRanking;
            AppCompatTextView tvScore;
            AppCompatTextView tvNbDixes;
            TableRow dataLine;
            TableRow nameLine;
            // Data cells and the avatar box are square, a fifth of the table width per side; a
            // 1000px table gives 200x200.
            param = new TableRow.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.2), (int) Math.round(tPlayers.getWidth() * 0.2));
            RelativeLayout.LayoutParams paramTxtAvInis;
            // The avatar image fills that square at the bottom centre of its RelativeLayout. This
            // one params object is shared by every row's image.
            paramTxtAvInis = new RelativeLayout.LayoutParams((int) Math.round(tPlayers.getWidth() * 0.2), (int) Math.round(tPlayers.getWidth() * 0.2));
            paramTxtAvInis.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramTxtAvInis.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Accounts are keyed by their integer rank, so two accounts with the same rank
            // collapse to the last one read. A non-numeric rank throws NumberFormatException and
            // ends the build.
            Hashtable<Integer, JSONObject> accounts = new Hashtable<Integer, JSONObject>();
            for (int i = 0; i < jGamePuzzleLastRank.getJSONArray("accounts").length(); i++) {
                accounts.put(Integer.parseInt(jGamePuzzleLastRank.getJSONArray("accounts").getJSONObject(i).getString("rank")), jGamePuzzleLastRank.getJSONArray("accounts").getJSONObject(i));
            }
            // Hashtable keys come out in no set order, so they are sorted ascending to list the
            // lowest rank first.
            List<Integer> sortedRanks = Collections.list(accounts.keys());
            Collections.sort(sortedRanks);

            // Highlight threshold is ten percent of the distinct ranks, rounded up. For example,
            // 25 ranks gives ceil(2.5) = 3, 1 rank gives 1, and 0 ranks gives 0, so nothing is
            // highlighted.
            int nbPlayers = (int) Math.ceil(sortedRanks.size() * 0.1f);
            int realLevel = 0;
            int currentLevel = 0;

            // Barre de séparation entre les joueurs
            TableRow.LayoutParams paramLines = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
            paramLines.span = 4;

            for (Iterator<Integer> iter = sortedRanks.iterator(); iter.hasNext(); ) {

                Boolean avatarSet = false;

                // Add empty row to show we are changing level
                currentLevel = iter.next();

                // realLevel holds the rank expected next. On the first row it is primed to
                // currentLevel - 1, so the increment matches and no bar is drawn; after that, a
                // gap in ranks adds a separator. For example, with ranks 1, 2, 5: after 2,
                // realLevel becomes 3, which differs from 5, so bars are added and realLevel jumps
                // to 5.
                if (realLevel == 0) realLevel = currentLevel - 1;
                realLevel++;

                if (realLevel != currentLevel) {
                    // Barre de séparation
                    TableRow barre = new TableRow(GamePuzzleLastRankActivity.this);
                    ImageView ivTiret = new ImageView(GamePuzzleLastRankActivity.this);
                    // The bar spans all 4 columns at a fixed 50px height; ivLine below reuses
                    // these params.
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
                    layoutParams.span = 4;
                    ivTiret.setImageAlpha(100);
                    ivTiret.setLayoutParams(layoutParams);
                    ivTiret.setImageResource(R.drawable.barre_tiret_orange);
                    barre.addView(ivTiret);

                    // Ligne de séparation
                    ImageView ivLine = new ImageView(GamePuzzleLastRankActivity.this);
                    ivLine.setImageAlpha(100);
                    ivLine.setLayoutParams(layoutParams);
                    ivLine.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

                    // TableRow qui va contenir la ligne pour la centrer
                    TableRow lineRow = new TableRow(GamePuzzleLastRankActivity.this);
                    // The row holding the frame line is nine tenths of the table width; a 1000px
                    // table gives 900px.
                    lineRow.setLayoutParams(new TableRow.LayoutParams(tPlayers.getWidth() * 9 / 10, TableRow.LayoutParams.MATCH_PARENT));
                    lineRow.addView(ivLine);

                    // Placer tous dans la Table
                    tPlayers.addView(barre);
                    tPlayers.addView(lineRow);

                    // Resynchronises, so the next consecutive rank does not add another bar.
                    realLevel = currentLevel;
                }

                // TableRow pour mettre les differentes valeurs du row sur la meme ligne
                nameLine = new TableRow(GamePuzzleLastRankActivity.this);
                nameLine.setGravity(Gravity.CENTER);
                dataLine = new TableRow(GamePuzzleLastRankActivity.this);

                //set color of rows
                if (realLevel <= nbPlayers) {
                    nameLine.setBackgroundColor(Color.parseColor("#99349934"));
                    dataLine.setBackgroundColor(Color.parseColor("#99349934"));
                }

                // Set nickname value
                tvProfile = new AppCompatTextView(GamePuzzleLastRankActivity.this);
                // paramName's span of 3 lets the name stretch across the data columns under it.
                tvProfile.setLayoutParams(paramName);
                tvProfile.setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvProfile.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                tvProfile.setGravity(Gravity.CENTER_HORIZONTAL);
                tvProfile.setText(accounts.get(currentLevel).getString("name"));

                // Set image value
                ImageView imgAvatar = new ImageView(GamePuzzleLastRankActivity.this);
                imgAvatar.setLayoutParams(paramTxtAvInis);

                // Set ranking value
                tvRanking = new AppCompatTextView(GamePuzzleLastRankActivity.this);
                tvRanking.setLayoutParams(param);
                tvRanking.setGravity(Gravity.CENTER);
                tvRanking.setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvRanking.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                tvRanking.setText(accounts.get(currentLevel).getString("rank"));

                // Set time value
                tvScore = new AppCompatTextView(GamePuzzleLastRankActivity.this);
                tvScore.setLayoutParams(param);
                tvScore.setGravity(Gravity.CENTER);
                tvScore.setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvScore.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                // Time is stored as whole seconds in a string and shown as MM:SS, with minutes not
                // capped: 125 gives "02:05" and 3700 gives "61:40". A non-integer value throws and
                // ends the whole table.
                int seconds = Integer.parseInt(accounts.get(currentLevel).getString("time"));
                String strSeconds = String.format("%02d", seconds % 60);
                String strMinutes = String.format("%02d", seconds / 60);
                tvScore.setText(strMinutes + ":" + strSeconds);

                // Set dixes value
                tvNbDixes = new AppCompatTextView(GamePuzzleLastRankActivity.this);
                tvNbDixes.setLayoutParams(param);
                tvNbDixes.setGravity(Gravity.CENTER);
                tvNbDixes.setAutoSizeTextTypeWithDefaults(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvNbDixes.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                tvNbDixes.setText(accounts.get(currentLevel).getString("dixes"));

                // Add the avatar layout to the currents data
                RelativeLayout avatar = new RelativeLayout(GamePuzzleLastRankActivity.this);
                avatar.setLayoutParams(param);
                avatar.addView(imgAvatar);

                // Place all in board
                dataLine.addView(tvRanking);
                nameLine.addView(tvProfile);
                dataLine.addView(avatar);
                dataLine.addView(tvScore);
                dataLine.addView(tvNbDixes);

                // Affichage des données du joueur
                final String accountId = accounts.get(currentLevel).getString("account");
                if (accountId.equals(DataHolder.email)) {
                    dataLine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Appeler l'activité profile si l'utilisateur et le joueur
                            Intent intent = new Intent(GamePuzzleLastRankActivity.this, ProfileActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    dataLine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Appeler l'activité du joueur
                            Intent intent = new Intent(GamePuzzleLastRankActivity.this, GamerActivity.class);
                            intent.putExtra("accountId", accountId);
                            startActivity(intent);
                        }
                    });
                }
                // Symbole
                ImageView iv = new ImageView(GamePuzzleLastRankActivity.this);
                // The divider under each player is frame_003 in a row nine tenths of the table
                // wide, sized like the bars.
                iv.setImageAlpha(100);
                iv.setLayoutParams(paramLines);
                iv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

                // TableRow qui va contenir le symbole pour le centrer
                TableRow symbolLine = new TableRow(GamePuzzleLastRankActivity.this);
                TableRow.LayoutParams pLine = new TableRow.LayoutParams(tPlayers.getWidth() * 9 / 10, TableRow.LayoutParams.MATCH_PARENT);
                symbolLine.setLayoutParams(pLine);
                symbolLine.addView(iv);

                // Place all in board
                tPlayers.addView(nameLine);
                tPlayers.addView(dataLine);
                tPlayers.addView(symbolLine);

                // Recuperer l'avatar de l'utilisateur
                ContextWrapper cwAvatars = new ContextWrapper(this);
                // Two per-account caches, both named by the account string: "avatarsURLs" holds
                // the avatar descriptor text and "avatars" holds a saved bitmap.
                File directoryAvatars = cwAvatars.getDir("avatarsURLs", Context.MODE_PRIVATE);
                File fAvatarURL = new File(directoryAvatars, accounts.get(currentLevel).getString("account"));

                File directoryAvatar = cwAvatars.getDir("avatars", Context.MODE_PRIVATE);
                File fAvatar = new File(directoryAvatar, accounts.get(currentLevel).getString("account"));

                // A cached file counts only if its last-modified day, formatted as day, month and
                // year, equals today's. A file from yesterday is not used, so the avatar is
                // fetched again even if unchanged.
                DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
                Date dateNow = new Date();

                // Avatar Account
                if (!avatarSet && fAvatar.exists() && (BitmapFactory.decodeFile(fAvatar.toString()) != null) && dateFormat.format(fAvatar.lastModified()).equals(dateFormat.format(dateNow))) {

                    // Put bitmap cache
                    Bitmap imgAcc = BitmapFactory.decodeFile(fAvatar.toString());
                    // In this class only AvatarCallTask's google branch writes into "avatars", so
                    // a fresh file there is shown with the google badge. The file is decoded
                    // twice: once for the null test and once to show it.
                    imgAvatar.setImageBitmap(imgAcc);

                    // On va verifier dans la liste que l'utilisateur c'etait connécté avec google pour lui mettre son logo
                    ImageView viewGoogle = new ImageView(GamePuzzleLastRankActivity.this);
                    // The badge is a square 5% of the table width, at the bottom right of the
                    // avatar box with a 3% right margin; a 1000px table gives 50px with a 30px
                    // margin.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (Math.round(tPlayers.getWidth() * 0.05)), (int) (Math.round(tPlayers.getWidth() * 0.05)));
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.setMargins(0, 0, (int) (Math.round(tPlayers.getWidth() * 0.03)), 0);
                    viewGoogle.setLayoutParams(params);
                    viewGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    viewGoogle.setImageResource(R.drawable.google);

                    avatar.addView(viewGoogle);
                    avatarSet = true;

                } else if (fAvatarURL.exists() && (dateFormat.format(fAvatarURL.lastModified()).equals(dateFormat.format(dateNow)))) {

                    BufferedReader readAvatarURL = new BufferedReader(new FileReader(fAvatarURL));
                    String stringURL = readAvatarURL.readLine();
                    readAvatarURL.close();
                    String[] strTypeAvatar = stringURL.split(";");

                    if (strTypeAvatar[0].equals("google")) {

                        // Avatar google
                        if ((fAvatar.exists()) && (BitmapFactory.decodeFile(fAvatar.toString()) != null) && dateFormat.format(fAvatar.lastModified()).equals(dateFormat.format(dateNow))) {

                            // Put bitmap cache
                            Bitmap imgAcc = BitmapFactory.decodeFile(fAvatar.toString());
                            imgAvatar.setImageBitmap(imgAcc);

                            // On va verifier dans la liste que l'utilisateur c'etait connécté avec google pour lui mettre son logo
                            ImageView viewGoogle = new ImageView(GamePuzzleLastRankActivity.this);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (Math.round(tPlayers.getWidth() * 0.05)), (int) (Math.round(tPlayers.getWidth() * 0.05)));
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.setMargins(0, 0, (int) (Math.round(tPlayers.getWidth() * 0.03)), 0);
                            viewGoogle.setLayoutParams(params);
                            viewGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            viewGoogle.setImageResource(R.drawable.google);

                            avatar.addView(viewGoogle);
                            avatarSet = true;

                        }

                    } else {
                        // Avatar dixes

                        // Recuperer le nom du dossier
                        String strFolder = strTypeAvatar[1];
                        // For the non-google form, the image is read from the getDir folder named
                        // by the descriptor. The image file itself has no date check; only the
                        // descriptor had to be fresh.
                        String strAvatar = strTypeAvatar[2];

                        File directoryFolder = cwAvatars.getDir(strFolder, Context.MODE_PRIVATE);
                        File fAvatarRemote = new File(directoryFolder, strAvatar);
                        if ((fAvatarRemote.exists()) && (BitmapFactory.decodeFile(fAvatarRemote.toString()) != null)) {

                            Bitmap imgAcc = BitmapFactory.decodeFile(fAvatarRemote.toString());
                            imgAvatar.setImageBitmap(imgAcc);

                            avatarSet = true;

                        }
                    }
                }

                // Network call to get avatars if doesn't exists
                if (!avatarSet && DataHolder.connected) {

                    // Each row with no usable cache starts its own AvatarCallTask on the thread
                    // pool. The map carries the account id plus the avatar box and image view to
                    // update, so results can arrive in any order.
                    Hashtable<String, Object> iAvatar = new Hashtable<String, Object>();
                    iAvatar.put("userId", accounts.get(currentLevel).getString("account"));
                    iAvatar.put("iLayout", avatar);
                    iAvatar.put("view", imgAvatar);
                    new AvatarCallTask(GamePuzzleLastRankActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iAvatar);
                }
            }

            // Terminer par un trait orange
            // Barre de séparation
            TableRow barre = new TableRow(GamePuzzleLastRankActivity.this);
            // The closing bar under the last player is built like the separators between rank
            // gaps.
            ImageView ivTiret = new ImageView(GamePuzzleLastRankActivity.this);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
            layoutParams.span = 4;
            ivTiret.setImageAlpha(100);
            ivTiret.setLayoutParams(layoutParams);
            ivTiret.setImageResource(R.drawable.barre_tiret_orange);
            barre.addView(ivTiret);

            // Ligne de séparation
            ImageView ivLine = new ImageView(GamePuzzleLastRankActivity.this);
            ivLine.setImageAlpha(100);
            ivLine.setLayoutParams(layoutParams);
            ivLine.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

            // Placer tous dans la Table
            tPlayers.addView(barre);

        } catch (Exception e) {

            // A failure while building leaves a partly built table and shows the unknown-error
            // dialog, whose OK calls goHistory. If the dialog itself throws, goHistory is called
            // directly.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(GamePuzzleLastRankActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GamePuzzleLastRankActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception e1) {
                e1.printStackTrace();
                goHistory(GamePuzzleLastRankActivity.this);
            }

        }

        return;

    }

    // Classe asynchrone pour les appels reseaux
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Returns a map with "result" ("ok" or "ko"), "network_failure" holding the error message
         * when a call failed, and "reload" with the new data in "rank" when the server data
         * differs from the file. The field jGamePuzzleLastRank is only set on the UI thread.
         */
        @Override
        protected Hashtable doInBackground(String... params) {

            Hashtable<String, Object> result = new Hashtable<String, Object>();
            Hashtable<String, String> headersRequest = new Hashtable<String, String>();

            try {

                // Starts as "ok". A reconnect failure below sets "ko", but a later successful
                // fetch sets "ok" again, so a reconnect error message can come with an ok result.
                result.put("result", "ok");

                // Récupere le classement
                JSONObject jGamePuzzleLastRank = null;

                // Network call to reconnect the user if connected
                try {
                    // isCancelled is checked before each network step, so a cancelled task skips
                    // that work.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null)
                        reconnect();
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }

                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    // The ranking request sends the account's ID token in a "jwt-token" header.
                    headersRequest.put("jwt-token", DataHolder.account.getIdToken());

                    try {
                        jGamePuzzleLastRank = getJSONObjectFromURI("/get-puzzle-game-last-rank", headersRequest);

                        // On a "token_timeout" reply, the session is renewed with simpleReconnect
                        // and the request is retried once with the new token. A second non-ok
                        // reply falls to the "ko" branch below.
                        if (jGamePuzzleLastRank.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headersRequest.put("jwt-token", DataHolder.account.getIdToken());
                            jGamePuzzleLastRank = getJSONObjectFromURI("/get-puzzle-game-last-rank", headersRequest);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception message is kept so onPostExecute can tell "network" and
                        // "google" failures apart.
                        result.put("network_failure", e.getMessage());
                    }

                    Boolean reloadGame = false;
                    // A reply without a "result" key throws here; the outer catch turns it into
                    // "ko".
                    if ((jGamePuzzleLastRank != null) && jGamePuzzleLastRank.getString("result").equals("ok")) {

                        // set result ok
                        result.put("result", "ok");

                        // Lire le fichier s'il existe et detecter ce qui a changé
                        if ((fGamePuzzleLastRank != null) && fGamePuzzleLastRank.exists()) {

                            BufferedReader readLocalGameLastRank = new BufferedReader(new FileReader(fGamePuzzleLastRank));
                            String txtColler = readLocalGameLastRank.readLine();
                            readLocalGameLastRank.close();
                            // Change detection is a plain compare of the serialised JSON with the
                            // file's first line. A missing file also counts as a change.
                            if (!jGamePuzzleLastRank.toString().equals(txtColler)) {
                                reloadGame = true;
                            }
                        } else {
                            reloadGame = true;
                        }

                        if (reloadGame) {
                            // The file is rewritten before the result reaches the UI. So even if
                            // this task's result is dropped by cancellation, the next focus gain
                            // draws the new copy from cache.
                            FileWriter fwLocalGameLastRank = new FileWriter(fGamePuzzleLastRank);
                            fwLocalGameLastRank.write(jGamePuzzleLastRank.toString());
                            fwLocalGameLastRank.flush();
                            fwLocalGameLastRank.close();
                            // "rank" here carries the whole parsed object, not the top-level rank
                            // string.
                            result.put("reload", "true");
                            result.put("rank", jGamePuzzleLastRank);
                        }
                    } else {
                        // Problème avec le network ou autre
                        result.put("result", "ko");

                        // Reads the cache back locally; the table keeps what it shows.
                        if (!isCancelled() && (fGamePuzzleLastRank != null) && fGamePuzzleLastRank.exists()) {
                            BufferedReader readCachedLastRank = new BufferedReader(new FileReader(fGamePuzzleLastRank));
                            String strLastRank = readCachedLastRank.readLine();
                            readCachedLastRank.close();
                            if ((strLastRank != null) && (!strLastRank.equals(""))) {
                                jGamePuzzleLastRank = new JSONObject(strLastRank);
                            }
                        }
                    }
                } else {
                    // Not connected, or no account: "ko" without "network_failure", which maps to
                    // the generic page-error text.
                    result.put("result", "ko");
                }


            } catch (Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }

            return result;

        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Hashtable result) {

            try {

                if (!isCancelled()) {

                    // How a failure is shown depends on whether a cached table is already on
                    // screen.
                    if (result.get("result").equals("ko")) {

                        if(!loaded) {

                            // No cached table: a dialog whose OK leaves through goHistory.
                            // "network" and "google" failures get their own texts.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if( result.containsKey("network_failure") && result.get("network_failure").equals("network") )
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            if( result.containsKey("network_failure") && result.get("network_failure").equals("google") )
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                            new AlertDialog.Builder(GamePuzzleLastRankActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(GamePuzzleLastRankActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                        else
                        {
                            // A cached table is showing: it stays, and the failure icon offers the
                            // WithCache texts when tapped.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if( result.containsKey("network_failure") && result.get("network_failure").equals("network") )
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            if( result.containsKey("network_failure") && result.get("network_failure").equals("google") )
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(GamePuzzleLastRankActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });

                        }

                    } else {

                        // Only a changed ranking is redrawn. An unchanged one leaves the table
                        // drawn from cache in onWindowFocusChanged.
                        if (result.containsKey("reload")) {
                            jGamePuzzleLastRank = (JSONObject) result.get("rank");
                            // Load classement
                            loadGamePuzzleLastRank();
                        }
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }

                    // The progress bar is hidden for both outcomes once a result arrives.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                // Any error here, such as a result without a "result" key, shows the unknown-error
                // dialog, and falls back to goHistory if the dialog cannot show.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GamePuzzleLastRankActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleLastRankActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    goHistory(GamePuzzleLastRankActivity.this);
                }
            }

        }

    }

    // Fichier d'un dossier, le nom ne doit pas sortir du dossier
    private static File childFile(File base, String name) throws IOException {
        // Resolves name inside base and returns it only if its canonical path lies strictly below
        // base's. "../x", or a name that resolves to base itself, throws IOException. The added
        // separator also rejects a sibling folder whose path merely starts with base's text, such
        // as "avatars2" next to "avatars".
        File file = new File(base, name);
        if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
            throw new IOException("Invalid file name: " + name);
        return file;
    }

    // Classe asynchrone pour les appels reseaux pour les avatars
    private class AvatarCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public AvatarCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable<String, Object> result = new Hashtable<String, Object>();

            try {

                // The map holds "userId", "iLayout" and "view". The view and layout are copied
                // into the result first, so onPostExecute can reach them whatever fails later.
                Hashtable<String, Object> iAvatar = (Hashtable<String, Object>) params[0];

                String userId = (String) iAvatar.get("userId");

                result.put("view", iAvatar.get("view"));
                result.put("iLayout", iAvatar.get("iLayout"));

                JSONObject jGetAvatar = null;
                try {

                    Log.d("WelcomeActivity", "getJSON : " + DataHolder.dixeIO);
                    // Unlike the ranking request, this call sends no token header.
                    jGetAvatar = getJSONObjectFromURI("/get-avatar?account=" + userId);

                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure jGetAvatar stays null, so its first use below throws and the
                    // outer catch returns a result holding only the view and layout.
                    result.put("network_failure", "true");
                }

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("avatarsURLs",
                        Context.MODE_PRIVATE);

                // childFile keeps the account id from resolving outside the avatarsURLs folder.
                File fAvatarURL = childFile(directory, userId);
                // The descriptor is rewritten when missing or changed. Otherwise only its
                // timestamp is set to now, so the same-day freshness check in
                // loadGamePuzzleLastRank treats it as current today.
                if (!(fAvatarURL.exists() && jGetAvatar.getString("avatar").equals(readFirstLine(fAvatarURL)))) {
                    FileWriter fwAvatar = new FileWriter(fAvatarURL);
                    fwAvatar.write(jGetAvatar.getString("avatar"));
                    fwAvatar.flush();
                    fwAvatar.close();
                } else
                    fAvatarURL.setLastModified((new Date()).getTime());


                // Same descriptor format read in loadGamePuzzleLastRank: the type first, then
                // either a URL or a folder, file and media name.
                String[] strTypeAvatar = jGetAvatar.getString("avatar").split(";");
                Log.d("FollowsActivity", "avatar : " + jGetAvatar.getString("avatar"));
                String strSource = strTypeAvatar[0];
                result.put("avatarType", strSource);

                // For google avatars, the image at the URL is downloaded and saved as PNG in
                // avatars/<userId>, which loadGamePuzzleLastRank later shows with the badge; the
                // quality value has no effect for PNG.
                if (strSource.equals("google")) {

                    String strURLAvatar = strTypeAvatar[1];

                    File directoryAvatar = cw.getDir("avatars", Context.MODE_PRIVATE);
                    File fAvatar = childFile(directoryAvatar, userId);

                    URL url = new URL(strURLAvatar);
                    InputStream in = (InputStream) url.getContent();
                    // decodeStream gives null for data it cannot decode. Hashtable rejects null
                    // values, so the put below then throws and the catch returns without "imgAcc".
                    Bitmap imgAcc = BitmapFactory.decodeStream(in);
                    in.close();

                    result.put("imgAcc", imgAcc);

                    FileOutputStream fosAvatar = new FileOutputStream(fAvatar);
                    imgAcc.compress(Bitmap.CompressFormat.PNG, 100, fosAvatar);
                    fosAvatar.flush();
                    fosAvatar.close();

                } else {

                    // Get the file name
                    String strFolder = strTypeAvatar[1];
                    String strAvatar = strTypeAvatar[2];
                    String strMedia = strTypeAvatar[3];

                    File directoryFolder = cw.getDir(strFolder, Context.MODE_PRIVATE);
                    // Folder and file from the descriptor go through getDir and childFile, so the
                    // file stays inside that folder. An existing decodable file is used without a
                    // download.
                    File fAvatarRemote = childFile(directoryFolder, strAvatar);

                    DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
                    Date dateNow = new Date();

                    if ((fAvatarRemote.exists()) && (BitmapFactory.decodeFile(fAvatarRemote.toString()) != null)) {
                        Bitmap imgAcc = BitmapFactory.decodeFile(fAvatarRemote.toString());
                        result.put("imgAcc", imgAcc);
                    } else {

                        // Otherwise the image is fetched from the media path on DataHolder.dixeIO
                        // and saved under that folder, so later rows and visits find it locally.
                        String strURLAvatar = DataHolder.dixeIO + "/dixes-media/" + strMedia;

                        URL url = new URL(strURLAvatar);
                        InputStream in = (InputStream) url.getContent();
                        Bitmap imgAcc = BitmapFactory.decodeStream(in);
                        in.close();

                        result.put("imgAcc", imgAcc);

                        FileOutputStream fosAvatar = new FileOutputStream(fAvatarRemote);
                        imgAcc.compress(Bitmap.CompressFormat.PNG, 100, fosAvatar);
                        fosAvatar.flush();
                        fosAvatar.close();
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(Hashtable result) {

            try {

                // Mettre à jour l'avatar
                ((ImageView) result.get("view")).setImageBitmap((Bitmap) result.get("imgAcc"));

                // On va verifier dans la liste que l'utilisateur c'etait connécté avec google pour lui mettre son logo
                if (((String) result.get("avatarType")).equals("google")) {

                    RelativeLayout avatar = (RelativeLayout) result.get("iLayout");

                    ImageView viewGoogle = new ImageView(GamePuzzleLastRankActivity.this);
                    // The badge has the same size, corner and margin as the one added in
                    // loadGamePuzzleLastRank, measured from the table width when the result
                    // arrives.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (Math.round(tPlayers.getWidth() * 0.05)), (int) (Math.round(tPlayers.getWidth() * 0.05)));
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.setMargins(0, 0, (int) (Math.round(tPlayers.getWidth() * 0.03)), 0);
                    viewGoogle.setLayoutParams(params);
                    viewGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    viewGoogle.setImageResource(R.drawable.google);

                    avatar.addView(viewGoogle);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
