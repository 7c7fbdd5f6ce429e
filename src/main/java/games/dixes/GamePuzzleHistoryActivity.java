/*
 * Shows a table of past games fetched from the "/get-puzzle-versus-games" endpoint, first from a
 * one-line JSON cache file and then refreshed from the server. When the window gains focus, the
 * cache is parsed and rendered by loadGamePuzzleHistory. NetworkCallTask then fetches the list in
 * the background, rewrites the cache when the text differs, and re-renders through the same
 * method. Each rendered game looks for an avatar in day-stamped private cache files; if none is
 * usable and the app is connected, it starts an AvatarCallTask that fills that row's image later.
 * The fields network_msg and loaded are shared by lifecycle callbacks, task callbacks and click
 * listeners.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Screen built on ParentMenuActivity; the fonts, menu setup, reconnect, getJSONObjectFromURI,
 * getPage and goHistory calls used here without a local definition are inherited.
 */
public class GamePuzzleHistoryActivity extends ParentMenuActivity {

    /**
     * Last parsed history object; loadGamePuzzleHistory reads only this field, which is set from
     * the cache on focus and replaced on the UI thread when a refresh brings a changed list.
     */
    private JSONObject jGamePuzzleHistory = null;
    /**
     * One-line cache of the server's JSON text, read on focus and rewritten by NetworkCallTask
     * only when the fetched text differs or no cache exists.
     */
    private File fGamePuzzleHistory = null;
    /**
     * Private "jsons" directory holding the history cache file.
     */
    private File directory = null;
    private ImageView ivDisconnected = null;
    private ImageView ivInfo;
    private ProgressBar pbGlobal;
    private TextView tvWeek;
    private TableLayout tGames;
    private AlertDialog adDescription;
    /**
     * Latest refresh task; it is cancelled before a new one starts on each focus gain and when the
     * activity stops.
     */
    private AsyncTask networkCall = null;
    /**
     * Text for the failure icon's dialog; listeners read it at click time, so a later assignment
     * changes what an already-installed listener shows.
     */
    private String network_msg = null;
    /**
     * True once the cached list has been parsed and rendered. NetworkCallTask uses it to choose
     * between a blocking error dialog when nothing is on screen and only the failure icon when a
     * cached list is shown. Only the cache path sets it.
     */
    private Boolean loaded = false;

    /**
     * Builds the static parts of the screen; the list itself is loaded in onWindowFocusChanged,
     * once the table has a measured width for its size calculations.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_puzzle_history);

        // getDir creates the private directory if needed; the cache file inside it may not exist
        // yet, which every reader checks for.
        directory = new ContextWrapper(this).getDir("jsons", Context.MODE_PRIVATE);
        fGamePuzzleHistory = new File(directory, "gamepuzzlehistory");

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        // Offline mode: the icon opens a dialog offering a restart through LoginActivity or a
        // plain dismiss.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(GamePuzzleHistoryActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Redémarrage de l'application
                                    Intent i = new Intent(GamePuzzleHistoryActivity.this, LoginActivity.class);
                                    startActivity(i);
                                } })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) { } })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            });
        }

        // Progress bar
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        TextView tvTitre = (TextView) findViewById(R.id.textView_title);
        tvTitre.setTypeface(font_grunge);
        // Semi-transparent ARGB colour plus a grey shadow of radius 10, offset 5 px right and 5 px
        // down.
        tvTitre.setTextColor(Color.parseColor("#99660000"));
        tvTitre.setShadowLayer(10, 5, 5, Color.GRAY);

        // Chargement de la liste des parties
        tGames = (TableLayout) findViewById(R.id.tableLayout_games);
        tvWeek = (TextView) findViewById(R.id.textView_week);

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        // Calendar.MONTH is zero-based, so 1 is added: March gives 2 + 1 = 3 in the label.
        int month = cal.get(Calendar.MONTH)+1;
        tvWeek.setText(DataHolder.res.getString(R.string.msg_info_month) + " " + String.valueOf(month));

        // Localisation de la boite de dialogue d'information
        AlertDialog.Builder bDescription = new AlertDialog.Builder(this);
        bDescription.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // The dialog is created once and reused on every info click; its view is attached after
        // creation but before it is first shown.
        adDescription = bDescription.create();

        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated with a null parent because the dialog owns the view; the image view is looked
        // up, but only the text view is styled here.
        View dialogView = factory.inflate(R.layout.dialog_help,null);
        ImageView image = (ImageView) dialogView.findViewById(R.id.dialog_imageview);
        TextView text = (TextView) dialogView.findViewById(R.id.dialog_txt);
        text.setTypeface(font_quicksand);
        text.setGravity(Gravity.START);
        text.setTextColor(Color.parseColor("#000000"));

        adDescription.setView(dialogView);

        ivInfo = (ImageView) findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDescription.show();
            }
        });

        // Load description
        String sPageId = "7000029";
        // The same page id goes to getPage and getBackground, which receive the title, the help
        // text view and the background image to fill.
        getPage(sPageId, tvTitre, text);

        ImageView background = (ImageView) findViewById(R.id.image_background);
        getBackground("page", sPageId, background, "");

        getOptions(background);

        // Only on a fresh start, not on recreation, is this screen pushed onto the shared history,
        // and only if it is not already on top, so returning here does not stack duplicate
        // entries.
        if (savedInstanceState == null) { // First run
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != getClass()) {
                Hashtable h = new Hashtable<>();
                h.put("activity", this.getClass());
                DataHolder.history.add(0, h);
            }
        }

        // Instanciation de la connexion
        if (DataHolder.connected && DataHolder.account == null) {
            // Connected mode without an account tries to reconnect now. An exception message of
            // "network" or "google" picks the matching with-cache text; any other message keeps
            // the generic one.
            try {
                reconnect();
            } catch (Exception e) {
                // Message d'erreur
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                // The icon switches to the failure image and its dialog shows network_msg; the
                // reload button only closes the dialog.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GamePuzzleHistoryActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { } })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }

    }

    /**
     * Runs on every focus gain, not just once: each time it rebuilds the menu, re-renders from the
     * cache and starts a fresh network refresh.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            super.onMenuCreate(this);

            try {

                BufferedReader buffreader = null;
                String readString = null;

                // Chargement de l'historique des parties depuis le cache
                if (fGamePuzzleHistory != null) {
                    if (fGamePuzzleHistory.exists()) {
                        buffreader = new BufferedReader(new FileReader(fGamePuzzleHistory));
                        // The cache is written as a single line of JSON text, so reading the first
                        // line reads the whole document.
                        readString = buffreader.readLine();
                        buffreader.close();

                        if (readString != null && !readString.equals("")) {
                            try {
                                // A parse failure leaves loaded false and resets readString, so
                                // the offline branch below treats the cache as absent.
                                jGamePuzzleHistory = new JSONObject(readString);
                                loadGamePuzzleHistory();
                                loaded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                readString = null;
                            }
                        }
                    }
                }


                if (DataHolder.connected) {
                    // A task from an earlier focus gain is cancelled first, so its result does not
                    // reach the screen after this one starts.
                    if (networkCall != null) {
                        networkCall.cancel(true);
                    }
                    // The thread-pool executor lets this refresh run alongside the avatar tasks
                    // instead of queuing behind them on the serial executor.
                    networkCall = new NetworkCallTask(GamePuzzleHistoryActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline with no usable cache, nothing can be shown, so the dialog's OK
                    // leaves through goHistory.
                    if (readString == null) {
                        // Affichage du message
                        new AlertDialog.Builder(GamePuzzleHistoryActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        goHistory(GamePuzzleHistoryActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();

                    }
                    // Offline, no task will hide the progress bar later, so it is hidden here;
                    // when connected, NetworkCallTask's onPostExecute hides it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stopping cancels the refresh; a cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so no dialog or table update happens while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (networkCall != null) {
            networkCall.cancel(true);
        }
    }

    /**
     * Repeats the onCreate reconnect attempt each time the activity resumes, with the same mapping
     * from exception message to the icon's dialog text.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Instanciation de la connexion
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                // Message d'erreur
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
                        new AlertDialog.Builder(GamePuzzleHistoryActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { } })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the whole table from jGamePuzzleHistory: a header row, then two rows per game,
     * newest first. Cell sizes are fractions of the table's current width, so this must run after
     * layout; both callers run after the window has focus or a task has finished. Any exception,
     * such as a missing key or an unparseable date, leads to an error dialog whose OK goes back
     * through goHistory.
     */
    private void loadGamePuzzleHistory() {
        try {

            // Clears the old rows so a re-render after a refresh does not append a second copy.
            tGames.removeAllViewsInLayout();

            TableRow.LayoutParams paramCol;
            TableRow.LayoutParams paramColSpan;
            ImageView profil;
            RelativeLayout.LayoutParams paramProfil;
            TableRow tableRow;
            RelativeLayout rl;

            // Ligne de titre
            TableRow trHead = new TableRow(this);

            // Colonnes de titre
            AppCompatTextView twPlayers = new AppCompatTextView(this);
            // Each header column is half the table width; a 1000 px table gives 500 px columns.
            paramCol = new TableRow.LayoutParams((int) Math.round(tGames.getWidth() * 0.5), TableRow.LayoutParams.WRAP_CONTENT);
            paramColSpan = new TableRow.LayoutParams((int) Math.round(tGames.getWidth() * 0.5), TableRow.LayoutParams.WRAP_CONTENT);
            // The name cell spans three columns, stretching across the row above the two-cell
            // avatar-and-date row.
            paramColSpan.span = 3;
            twPlayers.setLayoutParams(paramCol);
            twPlayers.setTypeface(null, Typeface.BOLD);
            twPlayers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            twPlayers.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            twPlayers.setText(DataHolder.res.getString(R.string.msg_list_player));
            twPlayers.setMaxLines(1);
            twPlayers.setTypeface(font_quicksand_bold);
            twPlayers.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // Text shrinks uniformly between 1 and 20 dp in 1 dp steps to fit its single line.
            twPlayers.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);


            AppCompatTextView twDate = new AppCompatTextView(this);
            twDate.setLayoutParams(paramCol);
            twDate.setTypeface(null, Typeface.BOLD);
            twDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            twDate.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            twDate.setText(DataHolder.res.getString(R.string.msg_list_date));
            twDate.setMaxLines(1);
            twDate.setTypeface(font_quicksand_bold);
            twDate.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            twDate.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);

            trHead.setGravity(Gravity.CENTER_VERTICAL);
            trHead.addView(twPlayers);
            trHead.addView(twDate);

            tGames.addView(trHead);

            AppCompatTextView twGame;
            // Date cells are half the width wide and a fifth of the width tall, and avatars are
            // square at a fifth of the width. A 1000 px table gives 500 x 200 date cells and 200 x
            // 200 avatars pinned to the bottom centre of their cell.
            TableRow.LayoutParams paramDate = new TableRow.LayoutParams((int) Math.round(tGames.getWidth() * 0.5), (int) Math.round(tGames.getWidth() * 0.2));
            paramProfil = new RelativeLayout.LayoutParams((int) Math.round(tGames.getWidth() * 0.2), (int) Math.round(tGames.getWidth() * 0.2));
            paramProfil.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramProfil.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Games are keyed by their date string, so two games with an identical timestamp
            // collapse to one, and the later one in the array wins.
            Hashtable<String, JSONObject> games = new Hashtable<>();

            for (int i = 0; i < jGamePuzzleHistory.getJSONArray("games").length(); i++) {
                games.put(jGamePuzzleHistory.getJSONArray("games").getJSONObject(i).getString("date"), jGamePuzzleHistory.getJSONArray("games").getJSONObject(i));
            }

            List<String> ret = Collections.list(games.keys());
            // Fixed-width year-month-day-time timestamps sort the same way as text and as time, so
            // reverse string order puts the newest game first.
            Collections.sort(ret,Collections.<String>reverseOrder());

            for (String key : ret) {

                // Each game gets two rows sharing one background colour: the name row, then a
                // clickable row holding the avatar and the date.
                tableRow = new TableRow(this);
                tableRow.setGravity(Gravity.LEFT);

                TableRow tableRowP = new TableRow(this);

                // Nom
                AppCompatTextView tvName = new AppCompatTextView(this);
                tvName.setLayoutParams(paramColSpan);
                tvName.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvName.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                tvName.setGravity(Gravity.LEFT);

                tvName.setText(games.get(key).getString("name"));

                // Profile Icon
                profil = new ImageView(this);
                profil.setLayoutParams(paramProfil);

                // Date
                String date;
                // Only the exact value "lost" selects the loss colour; any other result gets the
                // other colour, and a missing result key throws and aborts the table.
                if (games.get(key).getString("result").equals("lost")) {
                    tableRow.setBackgroundColor(Color.parseColor("#99d43f0b"));
                    tableRowP.setBackgroundColor(Color.parseColor("#99d43f0b"));
                } else {
                    tableRow.setBackgroundColor(Color.parseColor("#99428226"));
                    tableRowP.setBackgroundColor(Color.parseColor("#99428226"));
                }

                twGame = new AppCompatTextView(this);
                twGame.setLayoutParams(paramDate);
                twGame.setGravity(Gravity.CENTER);
                twGame.setLines(1);
                twGame.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                twGame.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
                // The quoted 'Z' is matched as a literal character, and the timestamp is read as
                // UTC. It is shown as abbreviated day name, day of
                // month and 24-hour time in French. A date that does not match the input pattern
                // throws a ParseException, which aborts the whole table into the error dialog.
                SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The output formatter has no zone set, so it uses the device's default zone and
                // shows the UTC instant in local time.
                date = new SimpleDateFormat("E d HH:mm", Locale.FRANCE).format(sdfIn.parse(games.get(key).getString("date")));

                // Ajout au layout secondaire
                twGame.setText(date);
                // The avatar sits in a RelativeLayout so a small badge can be layered later at its
                // bottom-right corner.
                rl = new RelativeLayout(this);
                rl.setLayoutParams(paramDate);
                rl.addView(profil);

                tableRow.addView(tvName);
                tableRowP.addView(rl);
                tableRowP.addView(twGame);

                // Final copy for the click listener and the cache file names; getString throws if
                // the game has no account, which ends the table build.
                final String accountId = games.get(key).getString("account");

                // Clicking the avatar-and-date row opens GamerActivity for that game's account;
                // the name row has no listener.
                tableRowP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(GamePuzzleHistoryActivity.this, GamerActivity.class);
                        i.putExtra("accountId", accountId);
                        startActivity(i);
                    }
                });

                // Rows are attached before the avatar lookup, so each row appears while its avatar
                // may still be loading asynchronously.
                tGames.addView(tableRow);
                tGames.addView(tableRowP);

                // Gestion de l'avatar : cache du jour si disponible
                Boolean avatarLoaded = false;
                ContextWrapper cwAvatar = new ContextWrapper(GamePuzzleHistoryActivity.this);
                // Each account has two caches, both named by account id: avatarsURLs holds the
                // avatar descriptor text and avatars holds a downloaded image.
                File directoryAvatarURL = cwAvatar.getDir("avatarsURLs", Context.MODE_PRIVATE);
                File fAvatarURL = new File(directoryAvatarURL, accountId);
                File directoryAvatar = cwAvatar.getDir("avatars", Context.MODE_PRIVATE);
                File fAvatar = new File(directoryAvatar, accountId);
                // Day stamp for comparing file modification times with today; a file counts as
                // fresh only if modified on the same calendar day, so 23:59 the day before is
                // stale at 00:01.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                Date today = new Date();

                // First choice is an image in avatars for this account that decodes and was
                // modified today; isInDirectory rejects an account id whose path resolves outside
                // the directory. The Google branch of AvatarCallTask writes this file, so the
                // Google badge is added.
                if (isInDirectory(directoryAvatar, fAvatar) && fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null && sdf.format(fAvatar.lastModified()).equals(sdf.format(today))) {
                    profil.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));
                    avatarLoaded = true;
                    ImageView ivGoogle = new ImageView(GamePuzzleHistoryActivity.this);

                    // The badge is a square 5% of the table width, with a right margin of 3%: for
                    // 1000 px that is 50 x 50 px, 30 px from the right edge.
                    RelativeLayout.LayoutParams paramGoogle = new RelativeLayout.LayoutParams((int) Math.round(tGames.getWidth() * 0.05), (int) Math.round(tGames.getWidth() * 0.05));
                    paramGoogle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramGoogle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramGoogle.setMargins(0, 0, (int) Math.round(tGames.getWidth() * 0.03), 0);

                    ivGoogle.setLayoutParams(paramGoogle);
                    ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivGoogle.setImageResource(R.drawable.google);

                    rl.addView(ivGoogle);
                } else {
                    // Second choice is today's descriptor, with fields separated by ";". For a
                    // non-Google source, fields 1 and 2 name a private folder and file that are
                    // checked but not age-tested; for Google, the avatars image is checked again
                    // with the freshness test.
                    if (isInDirectory(directoryAvatarURL, fAvatarURL) && fAvatarURL.exists() && sdf.format(fAvatarURL.lastModified()).equals(sdf.format(today))) {
                        BufferedReader buffreader = new BufferedReader(new FileReader(fAvatarURL));
                        String readString = buffreader.readLine();
                        buffreader.close();
                        // readLine returns null on an empty file, and a descriptor with too few
                        // fields throws; either case aborts the whole table build into the error
                        // dialog.
                        String[] avatar = readString.split(";");

                        if (!avatar[0].equals("google")) {
                            String folder = avatar[1];
                            String sNameFile = avatar[2];

                            // getDir creates the folder named by the descriptor if it does not
                            // exist; the containment check keeps the file name inside it.
                            directoryAvatar = cwAvatar.getDir(folder, Context.MODE_PRIVATE);
                            fAvatar = new File(directoryAvatar, sNameFile);
                            if (isInDirectory(directoryAvatar, fAvatar) && fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null) {
                                profil.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));
                                avatarLoaded = true;
                            }
                        } else {
                            if (fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null && sdf.format(fAvatar.lastModified()).equals(sdf.format(today))) {
                                profil.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));
                                avatarLoaded = true;
                                ImageView ivGoogle = new ImageView(GamePuzzleHistoryActivity.this);

                                RelativeLayout.LayoutParams paramGoogle = new RelativeLayout.LayoutParams((int) Math.round(tGames.getWidth() * 0.05), (int) Math.round(tGames.getWidth() * 0.05));
                                paramGoogle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                paramGoogle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                paramGoogle.setMargins(0, 0, (int) Math.round(tGames.getWidth() * 0.03), 0);

                                ivGoogle.setLayoutParams(paramGoogle);
                                ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivGoogle.setImageResource(R.drawable.google);

                                rl.addView(ivGoogle);
                            }
                        }
                    }
                }

                // With nothing usable in the cache, the avatar is fetched only when connected;
                // offline, the image view stays empty.
                if (!avatarLoaded) {
                    // Chargement de l'avatar
                    if (DataHolder.connected) {
                        // The task gets the account id plus the row's layout and image view, and
                        // passes both views back to onPostExecute to fill that row.
                        Hashtable<String, Object> loadParameters = new Hashtable<>();
                        loadParameters.put("userId", accountId);
                        loadParameters.put("iLayout", rl);
                        loadParameters.put("view", profil);

                        // One task starts for each row without a fresh avatar, and these run in
                        // parallel on the thread pool.
                        new AvatarCallTask(GamePuzzleHistoryActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadParameters);

                    }
                }
            }


        } catch (Exception e) {

            e.printStackTrace();

            // If even the dialog fails to show, the screen is left through goHistory directly.
            try {
                // Affichage du message
                new AlertDialog.Builder(GamePuzzleHistoryActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goHistory(GamePuzzleHistoryActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            } catch (Exception e2) {
                e2.printStackTrace();
                goHistory(GamePuzzleHistoryActivity.this);
            }
        }
    }


    /**
     * Resolves both paths canonically, following ".." and symbolic links, and checks that the file
     * lies under the directory. The trailing separator stops a sibling such as avatars2 from
     * matching avatars. An id such as "../x" resolves outside and gives false, as does an
     * IOException.
     */
    private static boolean isInDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Background refresh that reconnects if needed, fetches the history and updates the cache file
     * when it changed. It reports through a Hashtable with key result ("ok" or "ko") plus optional
     * network_failure, reload and history entries.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context){
            mContext = context;
        }

        protected void onPreExecute(){

        }

        protected Hashtable doInBackground(String... arg0) {

            Hashtable<String,Object> ret = new Hashtable<>();
            Hashtable<String,Object> requestParameters = new Hashtable<>();
            // Set when the fetched text differs from the cache or no cache exists; only then is
            // the table re-rendered.
            Boolean change = false;

            try {

                ret.put("result","ok");
                // A local, so this thread never changes the field the table is built from; a new
                // list reaches the field through "history" in onPostExecute.
                JSONObject jGamePuzzleHistory = null;

                try {
                    // Instanciation de la connexion
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        // A reconnect failure stores the exception message and marks ko; if no
                        // account was set, the else branch below keeps it ko.
                        reconnect();
                    }
                } catch (Exception e) {
                    ret.put("network_failure", e.getMessage());
                    ret.put("result", "ko");
                }


                // Consultation du l'historique des parties
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    // Requests authenticate with the account's ID token in the jwt-token
                    // parameter.
                    requestParameters.put("jwt-token", DataHolder.account.getIdToken());

                    try {
                        jGamePuzzleHistory = getJSONObjectFromURI("/get-puzzle-versus-games", requestParameters);
                        // A token_timeout reply triggers one simpleReconnect and one retry with a
                        // new token; a second timeout is handled like any other non-ok reply.
                        if (jGamePuzzleHistory.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            requestParameters.put("jwt-token", DataHolder.account.getIdToken());
                            jGamePuzzleHistory = getJSONObjectFromURI("/get-puzzle-versus-games", requestParameters);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The failure message is kept for onPostExecute; jGamePuzzleHistory keeps
                        // its previous value, null or the first reply, so the check below routes
                        // to ko.
                        ret.put("network_failure", e.getMessage());
                    }

                    // Controle des données reçues
                    if (jGamePuzzleHistory != null && jGamePuzzleHistory.getString("result").equals("ok")) {
                        // Overrides a ko left by a failed reconnect, since fresh data arrived.
                        ret.put("result","ok");
                        if (fGamePuzzleHistory != null && fGamePuzzleHistory.exists()) {
                            BufferedReader buffreader = new BufferedReader(new FileReader(fGamePuzzleHistory));
                            String readString = buffreader.readLine();
                            buffreader.close();
                            // A list whose serialized text equals the cached line triggers no
                            // rewrite and no re-render.
                            if (!jGamePuzzleHistory.toString().equals(readString)) {
                                change = true;
                            }
                        } else {
                            change = true;
                        }

                        if (change) {
                            FileWriter fw = new FileWriter(fGamePuzzleHistory);
                            fw.write(jGamePuzzleHistory.toString());
                            fw.flush();
                            fw.close();
                            // The parsed object returns to the UI thread in the result; the field
                            // is assigned only in onPostExecute.
                            ret.put("reload", "true");
                            ret.put("history", jGamePuzzleHistory);
                        }
                    } else {
                        // On a server-side failure the cached history is read back locally,
                        // but the result stays "ko", so onPostExecute shows the failure state.
                        ret.put("result","ko");
                        // On charge l'historique des parties depuis le cache
                        if (fGamePuzzleHistory != null) {
                            if (fGamePuzzleHistory.exists()) {
                                BufferedReader buffreader = new BufferedReader(new FileReader(fGamePuzzleHistory));
                                String readString = buffreader.readLine();
                                buffreader.close();
                                if (readString != null && !readString.equals("")) {
                                    jGamePuzzleHistory = new JSONObject(readString);
                                }
                            }
                        }
                    }

                } else {
                    // Reached when the app is not connected or no account exists after the
                    // reconnect attempt.
                    ret.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure, such as a file error or a reply without a result key, ends as
                // ko.
                ret.put("result", "ko");
            }

            return ret;
        }

        protected void onProgressUpdate(String... progress) {

        }

        /**
         * Runs on the UI thread. With ko and nothing rendered yet, a dialog explains the failure
         * and its OK leaves through goHistory. With ko but a cached table shown, only the failure
         * icon appears, with a with-cache message. With ok, the table is rebuilt when reload is
         * present and the icon is hidden.
         */
        @Override
        protected void onPostExecute(Hashtable result) {

            try {
                if (!isCancelled()) {
                    if (result.get("result").equals("ko")) {
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            // A failure message of "network" or "google" picks the matching text;
                            // anything else keeps the generic page message.
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }

                            // Affichage du message
                            new AlertDialog.Builder(GamePuzzleHistoryActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            goHistory(GamePuzzleHistoryActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        } else {
                            // Message d'erreur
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
                                public void onClick(View view) {
                                    new AlertDialog.Builder(GamePuzzleHistoryActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) { } })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }
                    } else {
                        // ok
                        if (result.containsKey("reload")) {
                            // Only here is the field replaced by refreshed data, on the UI thread,
                            // right before the table is rebuilt from it.
                            jGamePuzzleHistory = (JSONObject) result.get("history");
                            loadGamePuzzleHistory();
                        }
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    // The progress bar is hidden on every path that is neither cancelled nor
                    // throwing.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GamePuzzleHistoryActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(GamePuzzleHistoryActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception e2) {
                    // Fallback for when the error dialog itself cannot be shown.
                    e2.printStackTrace();
                    goHistory(GamePuzzleHistoryActivity.this);
                }
            }
        }
    }

    /**
     * Loads one row's avatar: it fetches the account's avatar descriptor and caches it, then loads
     * the image from a private cache or downloads and caches it. The row's view and layout travel
     * through the result so onPostExecute updates the right row.
     */
    private class AvatarCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public AvatarCallTask (Context context){
            mContext = context;
        }

        protected void onPreExecute(){

        }

        protected Hashtable doInBackground(Hashtable... arg0) {

            Bitmap imgAcc = null;
            Hashtable<String,Object> ret = new Hashtable<>();

            try {

                // The view and iLayout are copied into the result first, so onPostExecute can
                // still reach them when a later step fails.
                String userId = (String) arg0[0].get("userId");
                ret.put("view", arg0[0].get("view"));
                ret.put("iLayout", arg0[0].get("iLayout"));
                JSONObject jAvatar = null;

                try {
                    try {
                        Log.d("WelcomeActivity", "getJSON : " + DataHolder.dixeIO);
                        jAvatar = getJSONObjectFromURI("/get-avatar?account=" + userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a failed lookup jAvatar stays null, so the descriptor steps below
                        // throw into the inner catch and the result holds no image or avatarType.
                        ret.put("network_failure", "true");
                    }

                    // Cache
                    ContextWrapper cwWrapper = new ContextWrapper(mContext);
                    File directory = cwWrapper.getDir("avatarsURLs", Context.MODE_PRIVATE);
                    File fAvatarURL = new File(directory, userId);
                    // Account ids that resolve outside avatarsURLs are refused before any file is
                    // read or written.
                    if (!isInDirectory(directory, fAvatarURL)) {
                        throw new IOException("Invalid account id: " + userId);
                    }

                    String readString = null;
                    if (fAvatarURL.exists()) {
                        BufferedReader buffreader = new BufferedReader(new FileReader(fAvatarURL));
                        readString = buffreader.readLine();
                        buffreader.close();
                    }
                    // An unchanged descriptor only has its modification time set to now, which
                    // keeps the same-day check in loadGamePuzzleHistory passing; a changed or
                    // absent one is rewritten, which also stamps it with today.
                    if (jAvatar.getString("avatar").equals(readString)) {
                        fAvatarURL.setLastModified(new Date().getTime());
                    } else {
                        FileWriter fw = new FileWriter(fAvatarURL);
                        fw.write(jAvatar.getString("avatar"));
                        fw.flush();
                        fw.close();
                    }

                    // Encodage de l'avatar
                    String[] avatar = jAvatar.getString("avatar").split(";");
                    Log.d("FollowsActivity", "avatar : " + jAvatar.getString("avatar"));

                    // Field 0 is the source: "google" carries an image URL in field 1, and other
                    // sources carry folder, cached file name and server file name in fields 1 to
                    // 3.
                    String sSource = avatar[0];
                    ret.put("avatarType", sSource);

                    if (sSource.equals("google")) {
                        String url = avatar[1];
                        File directoryAvatar = cwWrapper.getDir("avatars", Context.MODE_PRIVATE);
                        File fAvatar = new File(directoryAvatar, userId);
                        if (!isInDirectory(directoryAvatar, fAvatar)) {
                            throw new IOException("Invalid account id: " + userId);
                        }

                        // Google avatars are downloaded on every run of this task, then saved as
                        // PNG under avatars with the account id as name; the quality value 100 has
                        // no effect on lossless PNG.
                        InputStream in = (InputStream) new URL(url).getContent();
                        imgAcc = BitmapFactory.decodeStream(in);
                        in.close();
                        ret.put("imgAcc", imgAcc);

                        // Cache
                        FileOutputStream out = new FileOutputStream(fAvatar);
                        imgAcc.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();

                    } else {
                        String folder = avatar[1];
                        String sNameFile = avatar[2];
                        String sRealNameFile = avatar[3];
                        File fAvatar;
                        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                        Date today = new Date();

                        // Récupération de l'avatar dans le cache si possible
                        directory = cwWrapper.getDir(folder, Context.MODE_PRIVATE);
                        // The cached file in the descriptor's folder is reused whatever its age;
                        // it is downloaded only if it is missing or does not decode.
                        fAvatar = new File(directory, sNameFile);
                        if (!isInDirectory(directory, fAvatar)) {
                            throw new IOException("Invalid avatar file name: " + sNameFile);
                        }
                        if (fAvatar.exists() && BitmapFactory.decodeFile(fAvatar.toString()) != null) {
                            imgAcc = BitmapFactory.decodeFile(fAvatar.toString());
                            ret.put("imgAcc", imgAcc);

                        } else {
                            // Server files are fetched from the dixeIO base under /dixes-media/
                            // using field 3, then cached under the field 2 name.
                            String url = DataHolder.dixeIO + "/dixes-media/" + sRealNameFile;
                            InputStream in = (InputStream) new URL(url).getContent();
                            imgAcc = BitmapFactory.decodeStream(in);
                            in.close();
                            ret.put("imgAcc", imgAcc);

                            // Cache
                            FileOutputStream out = new FileOutputStream(fAvatar);
                            imgAcc.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        protected void onProgressUpdate(String... progress) {

        }

        /**
         * Sets the row's image to the result bitmap, then adds the bottom-right Google badge,
         * sized as in loadGamePuzzleHistory, when the source was google. A result without
         * avatarType makes the badge step throw, which the catch absorbs after the image has been
         * set from a missing bitmap.
         */
        @Override
        protected void onPostExecute(Hashtable result) {

            try {
                ((ImageView) result.get("view")).setImageBitmap((Bitmap) result.get("imgAcc"));

                if ((result.get("avatarType")).equals("google")) {
                    RelativeLayout.LayoutParams paramGoogle;
                    RelativeLayout rLayout = (RelativeLayout) result.get("iLayout");

                    ImageView ivGoogle = new ImageView(GamePuzzleHistoryActivity.this);
                    paramGoogle = new RelativeLayout.LayoutParams((int) Math.round(tGames.getWidth() * 0.05), (int) Math.round(tGames.getWidth() * 0.05));
                    paramGoogle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramGoogle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramGoogle.setMargins(0, 0, (int) Math.round(tGames.getWidth() * 0.03), 0);

                    ivGoogle.setLayoutParams(paramGoogle);
                    ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivGoogle.setImageResource(R.drawable.google);

                    rLayout.addView(ivGoogle);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
