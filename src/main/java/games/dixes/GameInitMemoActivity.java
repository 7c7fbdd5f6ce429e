/*
 * Prepares a memo game before it starts. The screen shows the players and lets the user pick one
 * of them, or tick the checkbox that clears the choice. It also sets sound and sit or stand, and
 * can list the malus actions for the chosen difficulty. It then opens GameMemoActivity with all of
 * this as extras. The malus and skills JSON come from per-locale cache files, and NetworkCallTask
 * fetches fresh copies when the cache is missing, is not from today, or DataHolder.reloadJSON is
 * set, rewriting a file only when its content changed. loadGameInitMemo builds the player row,
 * starts one ImageCallTask per malus picture to fill the picture cache, and sets bLaunch, which
 * gates both the create button and the actions dialog.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

/**
 * Prepare to the game
 */
public class GameInitMemoActivity extends ParentActivity {

    /**
     * Frame around the player area; onModified shows and hides it together with clPlayers and
     * tvMaster.
     */
    private ImageView ivCadre;
    private ConstraintLayout clPlayers;

    private Context mContext;
    private boolean working = false;
    private ProgressBar pbGlobal;

    /**
     * Shows either the prompt asking who plays, or the tapped player's name followed by the
     * play-with-me text.
     */
    private TextView tvMaster;
    private RadioGroup radioTypeGroup;
    private RadioButton radioTypeSitButton;
    private CheckBox cbSound;
    /**
     * Ticking this box clears sMaster and hides the player area (see onModified), so the game
     * starts with no master extra.
     */
    private CheckBox cbMaster;
    private ImageView bEffects;
    private TextView tvEffects;
    private ImageView bCreate;
    private TextView tvCreate;

    /**
     * False until loadGameInitMemo finishes building the player row without an exception; while
     * false, taps on the create button and on the effects image or text do nothing.
     */
    private Boolean bLaunch = false;

    /**
     * Parsed malus and skills objects shown here and passed on as strings; set from the cache in
     * onWindowFocusChanged or from a changed download in NetworkCallTask.onPostExecute, both on
     * the UI thread.
     */
    private JSONObject jMalus = null;
    private JSONObject jSkills = null;
    /**
     * Cache files in the per-locale private directory; each holds the whole JSON on its first
     * line, since every reader calls readLine() once.
     */
    private File fMalus = null;
    private File fSkills = null;
    private File directory = null;

    /**
     * Made visible when the app is offline, when reconnect fails, or when a fetch fails after the
     * page was already shown from cache; each of these cases installs its own click listener.
     */
    private ImageView ivDisconnected = null;
    /**
     * Read by the disconnected icon's click listener at click time, so the dialog shows whichever
     * message was set last.
     */
    private String network_msg = null;
    /**
     * The running fetch, if any; a new fetch cancels it, and onPause and onStop cancel it too.
     */
    private AsyncTask networkCall = null;
    /**
     * True once the page was shown from cache; onPostExecute uses it to choose between a blocking
     * error dialog and the disconnected icon.
     */
    private Boolean loaded = false;

    /**
     * Account id of the tapped player, or empty once the checkbox is ticked; sent as the master
     * extra only while the checkbox is clear.
     */
    private String sMaster;
    /**
     * Ids from the players extra plus DataHolder.email; they key DataHolder.accountImg and
     * DataHolder.accountName2 in loadGameInitMemo.
     */
    private ArrayList<String> lPlayers;
    /**
     * Compared with easy, normal and hard in showActions to decide how many sections the actions
     * dialog shows, and passed on unchanged to GameMemoActivity.
     */
    private String sDifficulty;

    /**
     * Reads the extras, wires the views and listeners, and hides the create button; the data
     * itself is loaded in onWindowFocusChanged, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_init_memo);

        ContextWrapper cw = new ContextWrapper(this);
        // The directory name includes DataHolder.locale, so each locale keeps its own cache files,
        // matching the locale parameter of the fetch URLs.
        directory = cw.getDir("jsons-" + DataHolder.locale , Context.MODE_PRIVATE);
        fMalus = new File(directory, "gameinitmemo");
        fSkills = new File(directory, "memoskills");

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // When offline the icon shows at once; its dialog offers a restart through LoginActivity,
        // or OK, which leaves the page as it is.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);

            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new AlertDialog.Builder(GameInitMemoActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(GameInitMemoActivity.this, LoginActivity.class);
                                    startActivity(i);
                                }
                            })

                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
            });

        }

        mContext = this;

        // The starting intent must carry difficulty and a players list: with no extras b is null,
        // and with no players list the add below throws.
        Bundle b = getIntent().getExtras();
        sDifficulty = b.getString("difficulty");

        lPlayers = b.getStringArrayList("players");
        // Adds DataHolder.email to the list, so that account also gets a picture and name in the
        // player row and is sent on in the players extra.
        lPlayers.add(DataHolder.email);

        bCreate = (ImageView) findViewById(R.id.button_create);
        tvCreate = (TextView) findViewById(R.id.button_createTxt);
        tvCreate.setTypeface(font_grunge);
        tvCreate.setTextColor(Color.parseColor("#ffffff"));
        // The create button stays hidden until a player picture is tapped or the checkbox is
        // ticked; see onModified and the picture listeners in loadGameInitMemo.
        tvCreate.setVisibility(View.INVISIBLE);
        bCreate.setVisibility(View.INVISIBLE);

        bEffects = (ImageView) findViewById(R.id.button_effects);
        tvEffects = (TextView) findViewById(R.id.button_effects_txt);
        tvEffects.setTypeface(font_grunge);
        tvEffects.setTextColor(Color.parseColor("#99000000"));

        radioTypeGroup = (RadioGroup) findViewById(R.id.radioType);
        radioTypeSitButton = (RadioButton) findViewById(R.id.radioSit);

        cbMaster = (CheckBox) findViewById(R.id.checkbox_noone);
        cbSound = (CheckBox) findViewById(R.id.checkbox_sound);

        clPlayers = (ConstraintLayout) findViewById(R.id.cl_follows);

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        // The progress bar stays up until the cached page or the fetch result arrives;
        // onWindowFocusChanged and NetworkCallTask.onPostExecute hide it.
        pbGlobal.setVisibility(View.VISIBLE);


        TextView title = (TextView) findViewById(R.id.textView_title);
        title.setTypeface(font_grunge);
        title.setText("Préparation");
        title.setTextColor(Color.parseColor("#99660000"));
        title.setShadowLayer(10, 5, 5, Color.GRAY);

        tvMaster = (TextView) findViewById(R.id.textView_roller);

        ivCadre = (ImageView) findViewById(R.id.image_cadre_follows);

        ImageView imageBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000002", imageBackground, "");

        getOptions(imageBackground);

        // The effects text and image both open the same actions dialog, which does nothing until
        // bLaunch is true.
        tvEffects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActions();
            }
        });

        bEffects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActions();
            }
        });

        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until loadGameInitMemo has succeeded, because jMalus and the player row
                // are only filled after that.
                if (bLaunch) {
                    Intent i = new Intent(GameInitMemoActivity.this, GameMemoActivity.class);
                    i.putExtra("difficulty", sDifficulty);
                    // While the checkbox is ticked the master extra is left out entirely, rather
                    // than sending the empty sMaster.
                    if (!cbMaster.isChecked()) {
                        Log.d("GameInitMemoActivity","master : "+sMaster);
                        i.putExtra("master", sMaster);
                    }
                    // A ticked sound checkbox sends sound=false and a clear one sends true.
                    if (cbSound.isChecked())
                        i.putExtra("sound", "false");
                    else
                        i.putExtra("sound", "true");
                    // With no radio button checked the id is -1, findViewById returns null, and
                    // the comparison falls through to stand; only the sit button gives sit.
                    RadioButton rb = (RadioButton) findViewById(radioTypeGroup.getCheckedRadioButtonId());
                    if (rb == radioTypeSitButton) {
                        i.putExtra("position", "sit");
                    }
                    else {
                        i.putExtra("position", "stand");
                    }

                    i.putStringArrayListExtra("players", lPlayers);

                    // If jMalus is null the first put throws and the skills put is skipped too;
                    // the empty catch still lets the game start with the extras set so far.
                    try {
                        i.putExtra("malus", jMalus.toString());
                        i.putExtra("skills", jSkills.toString());
                    } catch (Exception e) {; }

                    startActivity(i);
                }
            }
        });

        // Only a connected app without an account tries reconnect; an exception message of network
        // or google picks a more specific text for the icon's dialog, anything else gives the
        // generic not-connected text.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameInitMemoActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // do nothing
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
     * Runs on every focus gain, so returning from a dialog or another activity reloads the cache
     * and may start a new fetch; loadGameInitMemo clears its rows first, so repeated calls do not
     * pile up views.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
                Date today = new Date();
                String last = null;
                String last2 = null;
                // The page is shown from cache only when both files exist and both first lines are
                // non-empty; otherwise loaded keeps its previous value.
                if (fMalus != null && fMalus.exists() && fSkills !=null && fSkills.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(fMalus));
                    last = br.readLine();
                    br.close();
                    BufferedReader br2 = new BufferedReader(new FileReader(fSkills));
                    last2 = br2.readLine();
                    br2.close();
                    if (last != null && !last.equals("") && last2 != null && !last2.equals("")) {
                        // A malformed cached line throws here, and the catch below only logs, so
                        // neither the page nor a fetch happens on this focus gain.
                        jMalus = new JSONObject(last);
                        jSkills = new JSONObject(last2);
                        // Display the page
                        loadGameInitMemo();
                        loaded = true;
                    }
                }
                // Fetches when connected and the page is not shown yet, or either file was last
                // modified on another day, or DataHolder.reloadJSON is set. With ddMMyyyy, a file
                // written at 23:50 yesterday formats to a different string than today, so it is
                // fetched again after midnight. When loaded is false the short-circuit skips the
                // lastModified checks on files that may not exist.
                if (DataHolder.connected && (!loaded || !df.format(fMalus.lastModified()).equals(df.format(today)) || !df.format(fSkills.lastModified()).equals(df.format(today)) || DataHolder.reloadJSON == true)) {
                    // Only one fetch runs at a time: an earlier task is cancelled before the new
                    // one starts on the thread pool.
                    if (networkCall != null)
                        networkCall.cancel(true);
                    networkCall = new NetworkCallTask(this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    // Reached when offline or when the cache is fresh; last or last2 stays null
                    // when a file is missing or empty, and then nothing can be shown, so the
                    // dialog leads back through goHistory.
                    if (last == null || last2 == null) {
                        // Unfortunately, there is no offline version
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInitMemoActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // Hidden here only when no fetch starts; otherwise
                    // NetworkCallTask.onPostExecute hides it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // cancel(true) also interrupts the worker thread, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so a stopped page gets no late dialog or rebuild.
        if (networkCall != null)
            networkCall.cancel(true);
        super.onStop();
    }

    @Override
    public void onPause() {
        if (networkCall != null)
            networkCall.cancel(true);

        super.onPause();
    }

    /**
     * Switches between two modes. Ticked hides the player area, clears sMaster and shows the
     * create button, so the game starts with no master. Clear shows the players and the prompt,
     * and hides the create button again until a picture is tapped.
     */
    public void onModified(View v) {
        if (cbMaster.isChecked()) {
            clPlayers.setVisibility(View.INVISIBLE);
            ivCadre.setVisibility(View.INVISIBLE);
            tvMaster.setVisibility(View.INVISIBLE);
            tvMaster.setVisibility(View.INVISIBLE);
            sMaster = "";
            tvCreate.setVisibility(View.VISIBLE);
            bCreate.setVisibility(View.VISIBLE);
        }
        else {
            clPlayers.setVisibility(View.VISIBLE);
            ivCadre.setVisibility(View.VISIBLE);
            tvMaster.setVisibility(View.VISIBLE);
            tvMaster.setText(DataHolder.res.getString(R.string.msg_games_whoPlayWithMe));
            tvCreate.setVisibility(View.INVISIBLE);
            bCreate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows a dialog listing malus actions grouped by difficulty, cumulative with the chosen
     * level: easy always, normal for normal or hard, hard only for hard. For sDifficulty normal,
     * for instance, the table holds the easy and the normal sections.
     */
    private void showActions() {
        try {
            if (bLaunch) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameInitMemoActivity.this);

                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dialog = builder.create();

                TextView header;
                ImageView logo;
                TableRow title;
                TableRow line;
                TableRow row;
                TableRow row2;
                TableRow.LayoutParams row2params;
                TableRow.LayoutParams row3params;
                ImageView content;

                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogLayout = inflater.inflate(R.layout.dialog_memodixe_actions, null);
                final TableLayout tl = (TableLayout) dialogLayout.findViewById(R.id.tableLayout_actions);
                tl.removeAllViews();


                View root = findViewById(R.id.rootContainer);
                // Title and text columns take 60% of the root width and the picture column 20%; a
                // 1080 px root gives 648 and 216 px.
                int widthLogo = (int) ((root.getWidth()) * 0.6);
                int widthScan = (int) ((root.getWidth()) * 0.2);

                // A failure while filling the table is only logged: the dialog is shown anyway
                try {
                    // Keys are the integer ids, so a later malus with the same id replaces an
                    // earlier one, and a non-numeric id throws, ending the table filling in the
                    // catch below.
                    Hashtable hActions = new Hashtable<Integer, JSONObject>();
                    for (int i = 0; i < jMalus.getJSONArray("malus").length(); i++) {
                        hActions.put(jMalus.getJSONArray("malus").getJSONObject(i).getInt("id"), jMalus.getJSONArray("malus").getJSONObject(i));
                    }
                    // Sorting the keys ascending fixes the display order by id, independent of the
                    // array order and of the Hashtable's own key order.
                    List<Integer> actionsIds = Collections.list(hActions.keys());
                    Collections.sort(actionsIds);

                    // ********* LEVEL EASY ********* //
                    title = new TableRow(this);
                    header = new TextView(this);

                    row2params = new TableRow.LayoutParams(widthLogo, TableRow.LayoutParams.WRAP_CONTENT);
                    row3params = new TableRow.LayoutParams(widthScan, TableRow.LayoutParams.WRAP_CONTENT);

                    header.setLayoutParams(row2params);
                    header.setText(DataHolder.res.getString(R.string.msg_games_difficultyEasy));
                    header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    header.setTypeface(font_grunge);
                    title.addView(header);

                    // Separator row: a faded frame image 10 px high, repeated after each section
                    // header and after each action.
                    line = new TableRow(mContext);
                    logo = new ImageView(mContext);
                    logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                    logo.setAdjustViewBounds(true);
                    logo.setScaleType(ImageView.ScaleType.FIT_XY);
                    TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(0, 10);
                    logo.setImageAlpha(100);
                    logo.setLayoutParams(layoutparams);
                    line.addView(logo);

                    tl.addView(title);
                    tl.addView(line);

                    // Each section walks the whole sorted list and keeps only actions whose
                    // difficulty string matches exactly, so an action with any other difficulty
                    // value appears in no section.
                    for (Integer actionId : actionsIds) {
                        JSONObject action = (JSONObject) hActions.get(actionId);
                        // getString throws when malus, title or difficulty is missing, so the
                        // table stops at that action, even when the action belongs to another
                        // section.
                        String actionMalus = action.getString("malus");
                        String actionTitle = action.getString("title");
                        if (action.getString("difficulty").equals("easy")) {
                            row = new TableRow(this);
                            row2 = new TableRow(this);
                            content = new ImageView(this);
                            content.setAdjustViewBounds(true);
                            content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            content.setLayoutParams(row3params);
                            ContextWrapper cw = new ContextWrapper(mContext);
                            // Pictures are read from the files ImageCallTask writes, named by the
                            // action id; when a download has not finished or produced no file, the
                            // row shows its text beside an empty image.
                            File directory = cw.getDir("memodixe_actions", Context.MODE_PRIVATE);
                            File f = new File(directory, action.getString("id"));
                            if (f.exists()) {
                                Bitmap bm = BitmapFactory.decodeFile(f.toString());
                                content.setImageBitmap(bm);
                            }
                            Log.d("GameInitMemoActivity","action : "+actionMalus+"; size : "+widthLogo);
                            header = new TextView(this);
                            header.setLayoutParams(row2params);
                            header.setText(actionTitle);
                            header.setTypeface(font_quicksand_bold);
                            row.addView(header);
                            TextView content1 = new TextView(this);
                            content1.setLayoutParams(row2params);
                            content1.setText(actionMalus);
                            content1.setTypeface(font_quicksand);
                            row2.addView(content1);
                            row2.addView(content);
                            // Add Table Row to your TableLayout
                            tl.addView(row);
                            tl.addView(row2);
                            line = new TableRow(mContext);
                            logo = new ImageView(mContext);
                            logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                            logo.setAdjustViewBounds(true);
                            logo.setScaleType(ImageView.ScaleType.FIT_XY);
                            layoutparams = new TableRow.LayoutParams(0, 10);
                            logo.setImageAlpha(100);
                            logo.setLayoutParams(layoutparams);
                            line.addView(logo);
                            tl.addView(line);
                        }
                    }

                    // ********* LEVEL NORMAL ********* //

                    if (sDifficulty.equals("normal") || sDifficulty.equals("hard")) {
                        title = new TableRow(this);
                        header = new TextView(this);
                        header.setLayoutParams(row2params);
                        header.setText(DataHolder.res.getString(R.string.msg_games_difficultyNormal));
                        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                        header.setTypeface(font_grunge);
                        title.addView(header);
                        tl.addView(title);

                        line = new TableRow(mContext);
                        logo = new ImageView(mContext);
                        logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                        logo.setAdjustViewBounds(true);
                        logo.setScaleType(ImageView.ScaleType.FIT_XY);
                        layoutparams = new TableRow.LayoutParams(0, 10);
                        logo.setImageAlpha(100);
                        logo.setLayoutParams(layoutparams);
                        line.addView(logo);
                        tl.addView(line);


                        for (Integer actionId : actionsIds) {
                            JSONObject action = (JSONObject) hActions.get(actionId);
                            String actionMalus = action.getString("malus");
                            String actionTitle = action.getString("title");
                            if (action.getString("difficulty").equals("normal")) {
                                row = new TableRow(this);
                                row2 = new TableRow(this);
                                content = new ImageView(this);
                                content.setAdjustViewBounds(true);
                                content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                content.setLayoutParams(row3params);
                                ContextWrapper cw = new ContextWrapper(mContext);
                                File directory = cw.getDir("memodixe_actions", Context.MODE_PRIVATE);
                                File f = new File(directory, action.getString("id"));
                                if (f.exists()) {
                                    Bitmap bm = BitmapFactory.decodeFile(f.toString());
                                    content.setImageBitmap(bm);
                                }
                                Log.d("GameInitMemoActivity","action : "+actionMalus+"; size : "+widthLogo);
                                header = new TextView(this);
                                header.setLayoutParams(row2params);
                                header.setText(actionTitle);
                                header.setTypeface(font_quicksand_bold);
                                row.addView(header);
                                TextView content1 = new TextView(this);
                                content1.setLayoutParams(row2params);
                                content1.setText(actionMalus);
                                content1.setTypeface(font_quicksand);
                                row2.addView(content1);
                                row2.addView(content);
                                // Add Table Row to your TableLayout
                                tl.addView(row);
                                tl.addView(row2);
                                line = new TableRow(mContext);
                                logo = new ImageView(mContext);
                                logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                                logo.setAdjustViewBounds(true);
                                logo.setScaleType(ImageView.ScaleType.FIT_XY);
                                layoutparams = new TableRow.LayoutParams(0, 10);
                                logo.setImageAlpha(100);
                                logo.setLayoutParams(layoutparams);
                                line.addView(logo);
                                tl.addView(line);
                            }
                        }
                    }

                    // ********* LEVEL HARD ********* //

                    if (sDifficulty.equals("hard")) {
                        title = new TableRow(this);
                        header = new TextView(this);
                        header.setLayoutParams(row2params);
                        header.setText(DataHolder.res.getString(R.string.msg_games_difficultyHard));
                        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                        header.setTypeface(font_grunge);
                        title.addView(header);
                        tl.addView(title);

                        line = new TableRow(mContext);
                        logo = new ImageView(mContext);
                        logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                        logo.setAdjustViewBounds(true);
                        logo.setScaleType(ImageView.ScaleType.FIT_XY);
                        layoutparams = new TableRow.LayoutParams(0, 10);
                        logo.setImageAlpha(100);
                        logo.setLayoutParams(layoutparams);
                        line.addView(logo);
                        tl.addView(line);

                        for (Integer actionId : actionsIds) {
                            JSONObject action = (JSONObject) hActions.get(actionId);
                            String actionMalus = action.getString("malus");
                            String actionTitle = action.getString("title");
                            if (action.getString("difficulty").equals("hard")) {
                                row = new TableRow(this);
                                row2 = new TableRow(this);
                                content = new ImageView(this);
                                content.setAdjustViewBounds(true);
                                content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                content.setLayoutParams(row3params);
                                ContextWrapper cw = new ContextWrapper(mContext);
                                File directory = cw.getDir("memodixe_actions", Context.MODE_PRIVATE);
                                File f = new File(directory, action.getString("id"));
                                if (f.exists()) {
                                    Bitmap bm = BitmapFactory.decodeFile(f.toString());
                                    content.setImageBitmap(bm);
                                }
                                header = new TextView(this);
                                header.setLayoutParams(row2params);
                                header.setText(actionTitle);
                                header.setTypeface(font_quicksand_bold);
                                row.addView(header);
                                TextView content1 = new TextView(this);
                                content1.setLayoutParams(row2params);
                                content1.setText(actionMalus);
                                content1.setTypeface(font_quicksand);
                                row2.addView(content1);
                                row2.addView(content);
                                // Add Table Row to your TableLayout
                                tl.addView(row);
                                tl.addView(row2);
                                line = new TableRow(mContext);
                                logo = new ImageView(mContext);
                                logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                                logo.setAdjustViewBounds(true);
                                logo.setScaleType(ImageView.ScaleType.FIT_XY);
                                layoutparams = new TableRow.LayoutParams(0, 10);
                                logo.setImageAlpha(100);
                                logo.setLayoutParams(layoutparams);
                                line.addView(logo);
                                tl.addView(line);
                            }
                        }

                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // The layout is attached after filling, so a partly filled table is still shown.
                dialog.setView(dialogLayout);
                dialog.show();


            }
        }
        catch (Exception e) {
            // Failures outside the table filling, such as inflating the layout or reading the root
            // view's width, show the unknown-action message instead of the dialog.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(GameInitMemoActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same reconnect check as in onCreate, run again each time the activity comes back to the
        // front.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameInitMemoActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // do nothing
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
     * Rebuilds the player row from lPlayers, starts the image downloads, and sets bLaunch last.
     * Any exception before that leaves both buttons inert and sends the user back through
     * goHistory after the error dialog.
     */
    private void loadGameInitMemo() {
        try {
            TableRow rowImages = (TableRow) findViewById(R.id.TableRow01);
            TableRow rowNames = (TableRow) findViewById(R.id.TableRow02);

            rowImages.removeAllViews();
            rowNames.removeAllViews();

            ImageView ivAccountImg = null;
            int width = 0;
            AutofitTextView auto = null;

            for (String accountId : lPlayers) {
                ivAccountImg = new ImageView(mContext);
                ivAccountImg.setAdjustViewBounds(true);
                ivAccountImg.setScaleType(ImageView.ScaleType.FIT_XY);
                // Each picture is 90% as wide as clPlayers is high: 200 px tall gives 180 px.
                // Before layout getHeight() is 0, which would make the pictures 0 px wide.
                width = (int) (clPlayers.getHeight() * 0.9);
                ivAccountImg.setLayoutParams(new android.widget.TableRow.LayoutParams(width,
                        android.widget.TableRow.LayoutParams.MATCH_PARENT));
                // Bitmap and display name come from DataHolder maps keyed by the account id in
                // lPlayers.
                ivAccountImg.setImageBitmap(DataHolder.accountImg.get(accountId));
                rowImages.addView(ivAccountImg);

                auto = new AutofitTextView(mContext);
                auto.setText(DataHolder.accountName2.get(accountId));
                auto.setLines(1);
                auto.setGravity(Gravity.CENTER);
                rowNames.addView(auto);

                ivAccountImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a picture records that account as master and reveals the create
                        // button; each listener keeps the accountId of its own iteration.
                        sMaster = accountId;
                        tvMaster.setText(DataHolder.accountName2.get(accountId) + DataHolder.res.getString(R.string.msg_games_playWithMe));
                        tvCreate.setVisibility(View.VISIBLE);
                        bCreate.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Starts one ImageCallTask per malus that has an image field; the task writes nothing
            // when the file is already cached, so repeated page loads do not download again.
            for (int i = 0; i < jMalus.getJSONArray("malus").length(); i++) {
                // fails on a malus whose id is not numeric
                jMalus.getJSONArray("malus").getJSONObject(i).getInt("id");
                Hashtable hParams = new Hashtable<String, String>();
                hParams.put("malusId", jMalus.getJSONArray("malus").getJSONObject(i).getString("id"));
                if (jMalus.getJSONArray("malus").getJSONObject(i).has("image")) {
                    hParams.put("image", jMalus.getJSONArray("malus").getJSONObject(i).getString("image"));
                    new ImageCallTask(mContext)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                }
            }

            // Set only after every view is built and every download is started.
            bLaunch = true;

        } catch (Exception e) {
            e.printStackTrace();
            try {
                new AlertDialog.Builder(GameInitMemoActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GameInitMemoActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                goHistory(GameInitMemoActivity.this);
            }
        }
    }

    /**
     * Fetches the malus and skills JSON off the UI thread and updates the cache files. It reports
     * through a Hashtable: result ok or ko, the malus and skills objects, reload when a file
     * changed, and network_failure holding an exception message.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            ;
        }

        @Override
        protected Hashtable doInBackground(String... params) {

            Hashtable hResult = new Hashtable<String, String>();

            try {
                // Locals, so an object from an earlier load cannot pass the "ok" check below, and
                // the fields the page and the create button read are only set on the UI thread.
                JSONObject jMalus = null;
                JSONObject jSkills = null;

                // Each fetch has its own try, so a malus failure still lets the skills fetch run;
                // a second failure overwrites the first network_failure message. isCancelled skips
                // a fetch once the task is cancelled.
                try {
                    if (! isCancelled())
                        jMalus = getJSONObjectFromURI("/get-memodixe-malus?locale="+DataHolder.locale);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    hResult.put("network_failure", e.getMessage());
                }

                try {
                    if (! isCancelled())
                        jSkills = getJSONObjectFromURI("/list-skills?id=4000001&locale="+DataHolder.locale);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    hResult.put("network_failure", e.getMessage());
                }

                // Both answers must carry result ok; a missing result key throws JSONException,
                // which the outer catch turns into result ko.
                if ( jMalus != null && jMalus.getString("result").equals("ok") &&
                     jSkills != null && jSkills.getString("result").equals("ok") )
                {
                    hResult.put("result", "ok");
                    hResult.put("malus", jMalus);
                    hResult.put("skills", jSkills);

                    // The cached first line is compared with the new JSON text; only a difference
                    // rewrites the file and sets reload.
                    Boolean change = false;

                    if (fMalus == null || !fMalus.exists())
                        change = true;
                    else {
                        BufferedReader br = new BufferedReader(new FileReader(fMalus));
                        String content = br.readLine();
                        br.close();

                        if (!jMalus.toString().equals(content))
                            change = true;
                    }
                    // When the text is equal only the modification time is set to now, so
                    // onWindowFocusChanged counts the cache as today's and does not fetch again
                    // until the date changes or reloadJSON is set.
                    if (change) {
                        // File has changed: we replace content by new one
                        FileWriter fw = new FileWriter(fMalus);
                        fw.write(jMalus.toString());
                        fw.flush();
                        fw.close();
                        // reload tells onPostExecute to copy the new objects into the fields and
                        // rebuild the page; without it the objects already shown stay.
                        hResult.put("reload", "true");
                    } else {
                        // File has not changed; we just update the last datetime
                        fMalus.setLastModified(new Date().getTime());
                    }

                    change = false;

                    if (fSkills == null || !fSkills.exists())
                        change = true;
                    else {
                        BufferedReader br = new BufferedReader(new FileReader(fSkills));
                        String content = br.readLine();
                        br.close();

                        if (!jSkills.toString().equals(content))
                            change = true;
                    }
                    if (change) {
                        // File has changed: we replace content by new one
                        FileWriter fw = new FileWriter(fSkills);
                        fw.write(jSkills.toString());
                        fw.flush();
                        fw.close();
                        hResult.put("reload", "true");
                    } else {
                        // File has not changed; we just update the last datetime
                        fSkills.setLastModified(new Date().getTime());
                    }
                }
                else {
                    if (jMalus != null && jMalus.getString("result").equals("ko"))
                        jMalus = null;
                    if (jSkills != null && jSkills.getString("result").equals("ko"))
                        jSkills = null;
                    // A ko result makes onPostExecute show an error, whose kind depends on whether
                    // the cache already filled the page.
                    hResult.put("result", "ko");
                    if (! isCancelled() ) {
                        if (fMalus != null && fMalus.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fMalus));
                            String content = br.readLine();
                            br.close();

                            if (content != null && ! content.equals(""))
                                jMalus = new JSONObject(content);
                        }
                    }
                    if (! isCancelled() ) {
                        if (fSkills != null && fSkills.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fSkills));
                            String content = br.readLine();
                            br.close();

                            if (content != null && ! content.equals(""))
                                jSkills = new JSONObject(content);
                        }
                    }
                }
            }

            catch (Exception e) {
                e.printStackTrace();
                // Any other failure, including a failed cache write after ok was stored, replaces
                // result with ko, so every path returns a result key.
                hResult.put("result", "ko");
            }

            return hResult;
        }

        protected void onProgressUpdate(String... strings) {
            ;
        }

        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                // A cancelled task leaves the page as it is.
                if (! isCancelled()) {
                    // If the cache never filled the page there is nothing to fall back on, so a
                    // blocking dialog leads back through goHistory; otherwise the page stays and
                    // the disconnected icon carries the message. A network_failure equal to
                    // network selects the network wording in both cases.
                    if (((String) hResult.get("result")).equals("ko")) {
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (hResult.containsKey("network_failure") && ((String)hResult.get("network_failure")).equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            new AlertDialog.Builder(GameInitMemoActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ParentActivity.goHistory(GameInitMemoActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (hResult.containsKey("network_failure") && ((String)hResult.get("network_failure")).equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                                    R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new AlertDialog.Builder(GameInitMemoActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // do nothing
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                        }
                    } else {

                        // A fetch that found both files unchanged skips the rebuild. When the page
                        // was not shown from cache, a file was missing or empty, so its content
                        // differed and reload is set.
                        if (hResult.containsKey("reload")) {
                            jMalus = (JSONObject) hResult.get("malus");
                            jSkills = (JSONObject) hResult.get("skills");
                            // reload page
                            loadGameInitMemo();
                        }
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                // An unexpected error while handling the result shows a generic message and leaves
                // through goHistory; if even that dialog fails, it leaves at once.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitMemoActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameInitMemoActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    ParentActivity.goHistory(GameInitMemoActivity.this);
                }

            }
        }
    }


    /**
     * Downloads one malus picture from DataHolder.dixeIO plus /dixes-media/ plus the image value.
     * It stores the picture as a PNG named by the malus id in the memodixe_actions directory,
     * which showActions reads.
     */
    private class ImageCallTask extends AsyncTask<Hashtable,Void,Hashtable> {

        private Context mContext;

        public ImageCallTask (Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            ;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {


            Hashtable lResults = new Hashtable<String, String>();
            Hashtable hParams = params[0];
            InputStream is = null;
            URL imageUrl = null;
            Bitmap bmpImage = null;

            try {
                // hParams holds the two string values put by loadGameInitMemo, malusId and image.
                String malusId = (String) hParams.get("malusId");
                String imageId = (String) hParams.get("image");

                Hashtable lHeaders = new Hashtable<String, String>();
                lHeaders.put("jwt-token", DataHolder.account.getIdToken());

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("memodixe_actions", Context.MODE_PRIVATE);

                File f = new File(directory, malusId);

                // An existing file is never downloaded again, so a picture changed on the server
                // under the same malus id keeps its cached copy.
                if (! f.exists()) {

                    String sUri = DataHolder.dixeIO + "/dixes-media/" + imageId;
                    imageUrl = new URL(sUri);
                    is = (InputStream) imageUrl.getContent();
                    try {
                        // The finally closes the stream whether or not decoding succeeds.
                        bmpImage = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                    // decodeStream returns null for data it cannot decode; then no file is
                    // written, and the next page load tries again.
                    if (bmpImage != null) {
                        FileOutputStream out = new FileOutputStream(f);
                        try {
                            // PNG is lossless, so the quality argument of 100 has no effect on the
                            // output.
                            bmpImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure returns null; onPostExecute does nothing with the result either way.
                lResults = null;
            }

            return lResults;
        }

        protected void onProgressUpdate(String... strings) {
            ;
        }

        @Override
        protected void onPostExecute(Hashtable hResult) {
        }
    }
}
