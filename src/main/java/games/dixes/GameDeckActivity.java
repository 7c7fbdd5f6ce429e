/*
 * Lets the player pick a deck for the game named by the "gameId" extra, then either starts play
 * directly or waits for a server-side step to finish. onCreate reads the extras and wires the
 * handlers, choosing one of two paths by comparing gameId with "4000009". The first window focus
 * draws the deck list cached in a private file and starts NetworkCallTask, whose result refreshes
 * jDecks, the cache and the list through loadDecks. On the other path, onResume starts
 * GameDeckService and listens for its local "DECK_REQUEST_PROCESSED" broadcasts: "finished" runs
 * PrepareCallTask, which calls the server and opens the next activity, and "closed" leaves the
 * screen. onPause and onStop undo that registration and cancel the stored tasks.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fonts, getPage, getBackground, getOptions, reconnect, simpleReconnect, getJSONObjectFromURI
 * and goHistory used here all come from ParentActivity. Most server calls in this class follow one
 * pattern: reconnect when the app is connected but has no account, send the account id token in a
 * "jwt-token" header, and on a "token_timeout" answer call simpleReconnect, refresh the header and
 * repeat the request once.
 */
public class GameDeckActivity extends ParentActivity {
    /**
     * Shared by several tasks: ToggleCallTask and DeleteCallTask show it in onPreExecute, and a
     * PopupCallTask shows it only when it claims popupWorking. Each of these, plus NetworkCallTask
     * and the offline branch of onWindowFocusChanged, hides it again when it is done.
     */
    private ProgressBar pbGlobal;
    /**
     * Its measured width and height size the two starter symbols in onWindowFocusChanged and the
     * pictures in the popup dialogs, so it is only read once layout has run.
     */
    private ConstraintLayout rootContainer;

    /**
     * loadDecks empties this container and refills it with one column per available deck, each
     * followed by a 10-pixel black separator; its height fixes the size of every column and every
     * figure picture.
     */
    private LinearLayout llDecks;
    private ImageView ivToggle;
    private TextView tvToggle;
    /**
     * Shows the chosen deck's display name. For games other than "4000009" its text gates the
     * ready toggle and is the deck name that PrepareCallTask sends to the server, so an empty text
     * means no deck has been picked.
     */
    private TextView tvDeckname;
    private TextView tvDescription;

    /**
     * Frame and background drawn behind the on-screen description; the deck selection handlers
     * make them visible together with tvDescription.
     */
    private ImageView ivDescriptionCadre;
    private ImageView ivDescriptionBackground;

    /**
     * Holds this activity so anonymous listeners and the broadcast receiver can hand it to the
     * tasks and to goHistory.
     */
    private Context mContext;
    /**
     * Deck list drawn by loadDecks, read as an object with a "decks" array whose entries carry
     * "name", "description", a "dixes" array of objects with "dixeId" and "figureId", and an
     * optional "notOwned" string. It is set from the cache on the UI thread and replaced from the
     * server inside NetworkCallTask's background thread.
     */
    private JSONObject jDecks = null;
    /**
     * Cache file named "decks_" plus gameId inside the private "jsons" directory, so each game
     * keeps its own list; it holds the JSON on a single line, and only the first line is ever read
     * back.
     */
    private File fDecks = null;
    private File directory = null;

    private AlertDialog adDescription;
    private ImageView ivInfo;

    /**
     * Rebuilt in every onResume for games other than "4000009" and reused by onPause, onStop and
     * the receiver to stop that same service; on the "4000009" path it stays null and no code on
     * that path reads it.
     */
    private Intent myIntent;

    /**
     * Copied from the launching intent in onCreate: gameId is compared with fixed strings
     * throughout to pick behaviour, gameKey names the game in the server requests, and creator is
     * compared with the string "true".
     */
    private String gameKey;
    private String gameId;
    private String creator;

    /**
     * Set to true once the cached deck list has been parsed and drawn on the first focus.
     */
    private Boolean loaded = false;
    /**
     * onWindowFocusChanged fires again each time the window regains focus, for example after a
     * dialog closes, so this flag limits the cache load, the starter symbols and the first
     * NetworkCallTask to the first gain of focus.
     */
    private boolean bFocusDone = false;
    /**
     * Ready state sent by the toggle: each tap on a non-empty deck name flips it, and the new
     * value picks both the button look and the "isChecked" or "isNotChecked" argument passed to
     * ToggleCallTask.
     */
    private boolean bValidated = false;
    /**
     * These two flags are static, so every instance of this activity in the process shares them.
     * onCreate resets both to false. The receiver then sets each one once, so a repeated
     * "finished" status starts PrepareCallTask only once while it runs or after it completes, and
     * a repeated "closed" status calls goHistory only once, for the life of the instance. onPause
     * and onStop reset working when they cancel a PrepareCallTask that has not finished.
     */
    static boolean working = false;
    static boolean closing = false;
    /**
     * Claimed by at most one PopupCallTask at a time; the comments inside PopupCallTask give the
     * rules for setting and clearing it.
     */
    private boolean popupWorking = false;
    /**
     * Text for the error dialogs and for the disconnected icon's dialog; several code paths
     * overwrite it, so the icon's dialog shows whichever message was stored last.
     */
    private String network_msg = null;
    private ImageView ivDisconnected = null;
    private ImageView bDelete;
    private TextView tvDelete;

    /**
     * Deck identifier picked on the "4000009" path, either a fixed starter id from the symbols or
     * a deck name from loadDecks, and sent as the "deckname" extra to GameOnCardActivity.
     */
    private String chosedDeck = null;
    /**
     * Game options read from the extras only when gameId is "4000009" and handed unchanged to
     * GameOnCardActivity; on the other path they stay 0, which is also what getInt returns for any
     * key the caller left out.
     */
    private int iMode = 0;
    private int iHelp = 0;
    private int iWithDiXes = 0;
    private int iDifficulty = 0;
    private int iRandom = 0;

    /**
     * Makes the info button append the extra paragraph to the help text only once; later taps show
     * the dialog with the text unchanged.
     */
    private Boolean bDescriptionAdded = false;


    private Drawable[] symboles = null;
    /**
     * Three separate arrays of the same ten symbol drawables, rebuilt in each onCreate, give each
     * figure row of the roll popup its own Drawable instances instead of the shared
     * DataHolder.symboles.
     */
    private Drawable[] coloredSymboles1 = null;
    private Drawable[] coloredSymboles2 = null;
    private Drawable[] coloredSymboles3 = null;
	
	private GameDeckService appService = null;

    /**
     * Broadcast Receiver managing communication with sync service
     */
    BroadcastReceiver receiver;

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Object
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GameDeckActivity", "onCreate");
        // super.onCreate has to come first, and setContentView must run before any findViewById
        // below, which would otherwise find no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_deck);

        // A previous instance may have left these static flags true, which would make this
        // instance's receiver ignore its first "finished" or "closed" status.
        working = false;
        closing = false;


        rootContainer = findViewById(R.id.rootContainer);
        pbGlobal = findViewById(R.id.global_progressbar);
        ivDisconnected = findViewById(R.id.image_disconnected);

        llDecks = findViewById(R.id.linearLayout_decks);
        tvToggle = findViewById(R.id.button_toggle_txt);
        tvToggle.setTypeface(font_grunge);
        tvToggle.setTextColor(Color.parseColor("#ffffff"));
        ivToggle = findViewById(R.id.button_toggle);
        tvDeckname = findViewById(R.id.textView_deckname);
        tvDeckname.setTypeface(font_grunge);

        tvDescription = findViewById(R.id.textView_description);
        tvDescription.setTypeface(font_quicksand);

        ivDescriptionCadre = findViewById(R.id.imageView_description_cadre);
        ivDescriptionBackground = findViewById(R.id.imageView_description_background);

        mContext = this;

        // DataHolder.symboles is built only while it is still null, so one set of ten drawables is
        // shared by every later instance in the process. Index 0 holds symb1_transparency up to
        // index 8 for symb9_transparency, and index 9 holds symbole_personnage; the popups
        // subtract 1 from each "symbN" value, so symb1 = 10 selects that last entry.
        if (DataHolder.symboles == null) {
            DataHolder.symboles = new Drawable[]{ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage) };
        }

        coloredSymboles1 = new Drawable[]{ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage) };
        coloredSymboles2 = new Drawable[]{ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage) };
        coloredSymboles3 = new Drawable[]{ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage) };


        // retrieve data from other activity
        Bundle extras = getIntent().getExtras();
        // getExtras must not be null, gameId must be present, and creator must be present when
        // gameId is not "4000009", since equals is called on them; a missing one throws
        // NullPointerException during onCreate.
        gameKey = extras.getString("gameKey");
        gameId = extras.getString("gameId");
        creator = extras.getString("creator");

        if (gameId.equals("4000009")) {
            iMode = extras.getInt("mode");
            iDifficulty = extras.getInt("difficulty");
            iRandom = extras.getInt("random");
            iHelp = extras.getInt("help");
            iWithDiXes = extras.getInt("withDiXes");
        }

        // The help dialog is built once here and reused by every tap on the info button; its OK
        // button has an empty handler, so pressing it just closes the dialog.
        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adDescription = db.create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialog = inflater.inflate(R.layout.dialog_help, null);
        ImageView imageView = dialog.findViewById(R.id.dialog_imageview);
        // This local shadows the tvDescription field: it is the text inside the help dialog,
        // handed to getPage along with the title, while the field is the deck description shown on
        // the screen.
        final TextView tvDescription = dialog.findViewById(R.id.dialog_txt);
        tvDescription.setTypeface(font_quicksand);
        tvDescription.setGravity(Gravity.START);
        tvDescription.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(dialog);
        ivInfo = findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: if the dialog text holds "A", the first tap on the "4000009" path turns
                // it into "A", two newlines, then the msg_description_family string;
                // bDescriptionAdded then blocks any further append on later taps.
                if (gameId.equals("4000009") && !bDescriptionAdded) {
                    bDescriptionAdded = true;
                    tvDescription.setText(tvDescription.getText() + "\n\n" + DataHolder.res.getString(R.string.msg_description_family));
                }
                adDescription.show();
            }
        });

        ContextWrapper cw = new ContextWrapper(this);
        // getDir creates the private directory when it does not exist yet, so fDecks can later be
        // written without creating folders first.
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);
        fDecks = new File(directory, "decks_" + gameId);
        bDelete = findViewById(R.id.button_delete);

        TextView tvTitle = findViewById(R.id.textView_title);
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        // The same page identifier goes to getPage and getBackground, and getOptions receives the
        // background view that getBackground was given.
        getPage("7000039", tvTitle, tvDescription);
        ImageView back = findViewById(R.id.image_background);
        getBackground("page", "7000039", back, "");
        getOptions(back);

        Log.d("GameDeckActivity", "gameId : " + gameId);
        // Only games other than "4000009" use the service and its broadcasts, the creator's delete
        // button and a ready toggle that talks to the server; the "4000009" path turns the toggle
        // into a direct launch of GameOnCardActivity.
        if (!gameId.equals("4000009")) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("GameDeckActivity", "msg receive");
                    // The service sends its status as a plain string under "DECK_STATUS"; only the
                    // values "finished" and "closed" trigger anything, and a missing extra is only
                    // logged.
                    String json = intent.getStringExtra("DECK_STATUS");
                    Log.d("GameDeckActivity", "json : " + json);
                    if (json != null) {
                        Log.d("GameDeckActivity", "status not null - working : " + working + " - closing : " + closing);
                        // working is reset in onCreate, and in onPause and onStop when they cancel
                        // an unfinished PrepareCallTask. Otherwise later "finished" messages are
                        // ignored for this instance, even once PrepareCallTask has completed.
                        if (json.equals("finished") && !working) {
                            working = true;
                            Log.d("GameDeckActivity", "stopService");

                            Log.d("GameDeckActivity", "launch PrepareCallTask");
                            // The handle is kept so onPause and onStop can cancel the task. The
                            // deck sent is the current text of tvDeckname, so whichever deck is
                            // displayed when the status arrives is the one that gets prepared.
                            prepareCall = new GameDeckActivity.PrepareCallTask(mContext)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tvDeckname.getText().toString());
                            // The task is already queued on the thread pool, so stopping the
                            // service here does not cut off the prepare request. myIntent is the
                            // same intent onResume used to start the service.
                            stopService(myIntent);
                        }
                        if (json.equals("closed") && !closing) {
                            closing = true;
                            Log.d("GameDeckActivity", "closing : goHistory");
                            ParentActivity.goHistory(mContext);
                        }

                    } else {
                        Log.d("GameDeckActivity", "status is null !!!!");
                    }
                }
            };

            tvDelete = findViewById(R.id.button_deleteTxt);
            tvDelete.setTypeface(font_grunge);
            tvDelete.setTextColor(Color.parseColor("#ffffff"));

            // The button and its label are shown only when creator is "true"; the click listener
            // below is attached either way.
            if (creator.equals("true")) {
                bDelete.setVisibility(View.VISIBLE);
                tvDelete.setVisibility(View.VISIBLE);
            }
            bDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The pressed image stays until DeleteCallTask.onPostExecute puts back the
                    // normal red button.
                    bDelete.setImageResource(R.drawable.bouton_rouge_clicked);
                    // delete the game
                    new DeleteCallTask(mContext).execute(gameKey);
                }
            });

            ivToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Taps are ignored while no deck name is shown. Example: the first tap on a
                    // chosen deck sets bValidated to true, shows the green button with "Prêt !"
                    // and sends "isChecked"; the next tap reverses all three and sends
                    // "isNotChecked".
                    if (!tvDeckname.getText().toString().equals("")) {
                        bValidated = !bValidated;
                        String state;
                        if (bValidated) {
                            ivToggle.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bouton_vert));
                            tvToggle.setText("Prêt !");
                            state = "isChecked";
                        } else {
                            ivToggle.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bouton_orange));
                            tvToggle.setText("Prêt ?");
                            state = "isNotChecked";
                        }
                        // toggleCall keeps only the latest task, which is the one onPause and
                        // onStop cancel; the button look has already switched before the request
                        // is sent.
                        toggleCall = new ToggleCallTask(mContext).execute(state);
                    }
                }
            });
        }
        else {
            ivToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("GameDeck", "play with dixes : " + iWithDiXes);
                    // On this path the toggle launches GameOnCardActivity with the chosen deck and
                    // the options from the extras, with no server call; the pressed orange image
                    // is set just before the launch.
                    ivToggle.setImageResource(R.drawable.bouton_orange_clicked);
                    Intent intent = new Intent(GameDeckActivity.this, GameOnCardActivity.class);
                    intent.putExtra("deckname", chosedDeck);
                    intent.putExtra("mode", iMode);
                    intent.putExtra("difficulty", iDifficulty);
                    intent.putExtra("random", iRandom);
                    intent.putExtra("withDiXes", iWithDiXes);
                    intent.putExtra("help", iHelp);
                    // "firstlogin" is always sent as 0 from this screen.
                    intent.putExtra("firstlogin", 0);
                    startActivity(intent);
                }
            });
        }

        // Reconnect now if the app believes it is online but has no account. When reconnect
        // throws, the default not-connected text is replaced when the exception message is exactly
        // "network" or "google", and the disconnected icon becomes visible; tapping it shows that
        // text in a dialog whose button handler is empty.
        if (DataHolder.connected && DataHolder.account == null) {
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
                    public void onClick(View v) {
                        new AlertDialog.Builder(GameDeckActivity.this)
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

    /**
     * Calls when the current window gains or loses focus. This is the best indicator of whether this window is visible to
     * the user.
     *
     * @param hasFocus is a boolean value
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("GameDecksActivity", "onWindowFocusChanged");
        // Runs only on the first focus gain: by then the views have been laid out, and loadDecks
        // and the starter symbols size themselves from llDecks and rootContainer, whose dimensions
        // are still 0 during onCreate.
        if (hasFocus && !bFocusDone) {
            bFocusDone = true;
            String json = null;
            try {
                if (fDecks != null && fDecks.exists()) {
                    // NetworkCallTask writes the cache as one line, so readLine returns the whole
                    // document; an empty file gives null and nothing is drawn.
                    BufferedReader reader = new BufferedReader(new FileReader(fDecks));
                    json = reader.readLine();
                    reader.close();
                    // Drawing the cached list now lets the screen show decks before the network
                    // answers. If parsing throws, json is reset to null so that, when offline, the
                    // missing-page dialog appears just as if there were no cache at all.
                    if (json != null && !json.equals("")) {
                        try {
                            jDecks = new JSONObject(json);
                            loadDecks();
                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            json = null;
                        }
                    }
                }

                if (gameId.equals("4000009")) {
                    // The two starter symbols are squares 8% of the container height, placed at
                    // 20% and 62% of its width and 30% of its height. Example: a 1080 x 1920
                    // container gives 153-pixel squares at x 216 and 669.6, both at y 576.
                    int iSize = (int) (rootContainer.getHeight() * 0.08f);
                    ImageView ivSymbole = new ImageView(this);
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(iSize, iSize);
                    ivSymbole.setLayoutParams(params);
                    ivSymbole.setScaleType(ImageView.ScaleType.FIT_START);
                    ivSymbole.setImageResource(R.drawable.symbole_wakantanka);
                    ivSymbole.setAdjustViewBounds(true);
                    ivSymbole.setX((float)rootContainer.getWidth()* 0.2f);
                    ivSymbole.setY((float)rootContainer.getHeight() * 0.30f);
                    rootContainer.addView(ivSymbole);
                    ivSymbole.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The starter id goes to chosedDeck and is what GameOnCardActivity
                            // receives, while tvDeckname only shows a readable title; selecting
                            // also reveals the play button and the description panel.
                            chosedDeck = "000start_wakan";
                            tvToggle.setVisibility(View.VISIBLE);
                            ivToggle.setVisibility(View.VISIBLE);
                            tvDeckname.setText("Starter Wakan Tanka");

                            tvDescription.setVisibility(View.VISIBLE);

                            ivDescriptionCadre.setVisibility(View.VISIBLE);
                            ivDescriptionBackground.setVisibility(View.VISIBLE);

                            tvDescription.setText("Teste On'Card avec les DiXes et les cartes par défaut du starter Wakan Tanka !");
                        }
                    });

                    // The second symbol reuses the first one's layout params, so both have the
                    // same size and differ only in position and picture.
                    ivSymbole = new ImageView(this);
                    ivSymbole.setLayoutParams(params);
                    ivSymbole.setScaleType(ImageView.ScaleType.FIT_START);
                    ivSymbole.setImageResource(R.drawable.symbole_hortuserbarius);
                    ivSymbole.setAdjustViewBounds(true);
                    ivSymbole.setX((float)rootContainer.getWidth()* 0.62f);
                    ivSymbole.setY((float)rootContainer.getHeight() * 0.30f);
                    rootContainer.addView(ivSymbole);
                    ivSymbole.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            chosedDeck = "000start_hortus";
                            tvToggle.setVisibility(View.VISIBLE);
                            ivToggle.setVisibility(View.VISIBLE);
                            tvDeckname.setText("Starter Hortus Erbarius");

                            tvDescription.setVisibility(View.VISIBLE);

                            ivDescriptionCadre.setVisibility(View.VISIBLE);
                            ivDescriptionBackground.setVisibility(View.VISIBLE);

                            tvDescription.setText("Teste On'Card avec les DiXes et les cartes par défaut du starter Hortus Erbarius !");
                        }
                    });
                }

                // Online, NetworkCallTask fetches fresh data and redraws the list in its
                // onPostExecute. Offline, the cached list, if any, is all the screen gets; with no
                // usable cache a dialog says so and its OK button leaves through goHistory.
                if (DataHolder.connected) {
                    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    if (json == null) {
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameDeckActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }

                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                // A file-reading error lands here and is only printed; every step after the
                // failing one, including the network task, is skipped.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called when the activity comes to the foreground; reconnects the account if needed.
     */
    @Override
    protected void onResume() {
        Log.d("GameDeckActivity", "onResume");
        super.onResume();
        // A new service intent is built on every resume. The receiver is registered before
        // startService so it is already listening when the service begins sending statuses.
        if (!gameId.equals("4000009")) {
            myIntent = new Intent(GameDeckActivity.this, GameDeckService.class);
            myIntent.putExtra("gameKey", gameKey);
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    receiver, new IntentFilter("DECK_REQUEST_PROCESSED")
            );
            startService(myIntent);
        }
        // Rerun the deck request after onPause or onStop cancelled it, but only while online;
        // before the first focus networkCall is still null, so nothing starts here.
        if (networkCall != null && networkCall.isCancelled() && DataHolder.connected) {
            networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The same reconnect and disconnected-icon handling as in onCreate, repeated on every
        // resume so a lost account is noticed when the player returns.
        if (DataHolder.connected && DataHolder.account == null) {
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
                    public void onClick(View v) {
                        new AlertDialog.Builder(GameDeckActivity.this)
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

    /**
     * Called when the activity is becoming visible to the user. It will be followed by onResume if the activity
     * comes to the foreground or by onStop if it becomes hidden.
     */
    @Override
    protected void onStart() {
        Log.d("GameDeckActivity", "onStart");
	
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been resumed and is covering
     * this one. This may happen because a new activity is being started, an existing one is being brought in front of this
     * one, or this one is being destroyed.
     * <p>
     * Note: The system may simply call onPause() and not onStop() if the activity has to continue running but a quick
     * resolution of the issue is expected.
     * <p>
     * Called on the main thread.
     */
    @Override
    protected void onStop() {

        // The same teardown as onPause, run again here; both end with the receiver unregistered,
        // the service stopped and every stored task cancelled. DeleteCallTask and ImageCallTask
        // handles are not stored, so those tasks keep running.
        if (!gameId.equals("4000009")) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            stopService(myIntent);
        }
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        if (toggleCall != null) {
            toggleCall.cancel(true);
        }
        // Clearing working only for an unfinished task lets a later "finished" status start a
        // fresh PrepareCallTask after resuming; when the task had finished, working stays true so
        // the next activity is not launched a second time.
        if (prepareCall != null) {
            if (prepareCall.getStatus() != AsyncTask.Status.FINISHED) {
                working = false;
            }
            prepareCall.cancel(true);
        }
        if (popupCall != null) {
            popupCall.cancel(true);
        }
        super.onStop();
    }

    /**
     * Called when the activity goes to the background; stops the service and the running tasks.
     */
    @Override
    public void onPause() {

        // Undoes what onResume does: since onResume registers the receiver and starts the service
        // again on each return, unregistering and stopping here keeps the pairs balanced across
        // every pause and resume.
        if (!gameId.equals("4000009")) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            stopService(myIntent);
        }

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled task
        // changes no views; only PopupCallTask overrides onCancelled, to hide the progress bar and
        // release popupWorking. cancel(true) also interrupts the background thread.
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        if (toggleCall != null) {
            toggleCall.cancel(true);
        }
        if (prepareCall != null) {
            if (prepareCall.getStatus() != AsyncTask.Status.FINISHED) {
                working = false;
            }
            prepareCall.cancel(true);
        }
        if (popupCall != null) {
            popupCall.cancel(true);
        }
        super.onPause();
    }

    /**
     * Handles of the last task started of each kind, kept only so the lifecycle methods can cancel
     * them; starting a newer task replaces the handle without cancelling the older one.
     */
    private AsyncTask networkCall = null;
    private AsyncTask toggleCall = null;
    private AsyncTask prepareCall = null;
    private AsyncTask popupCall = null;

    /**
     * Class called in order to get data from APIs
     */
    private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        /**
         * The result map starts with "result" set to "ok" and may gain "network_failure" (an
         * exception message), "jDecks" and "reload". onPostExecute shows an error only when
         * "result" is "ko" and "network_failure" is present; otherwise it redraws from the jDecks
         * field.
         */
        protected HashMap doInBackground(Void... unused) {
            HashMap<String, Object> hmResult = new HashMap<String, Object>();
            Log.d("NetworkCall", "doInBackground");
            try {
                Hashtable<String, String> headers = new Hashtable<String, String>();
                hmResult.put("result", "ok");

                try {
                    if (!isCancelled()) {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    }
                } catch (Exception e) {
                    hmResult.put("network_failure", e.getMessage());
                    hmResult.put("result", "ko");
                }

                // Cancelled, offline or still without an account gives "ko" with no failure
                // message unless reconnect threw, so onPostExecute then quietly redraws whatever
                // jDecks already holds, such as the list loaded from the cache.
                if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                    hmResult.put("result", "ko");
                } else {
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    if (gameId.equals("4000009")) {
                        try {
                            // The "4000009" path fetches the full deck list for this game and, on
                            // "token_timeout", repeats it once with a fresh token; the answer
                            // replaces the jDecks field directly, which loadDecks later reads on
                            // the UI thread.
                            jDecks = getJSONObjectFromURI("/get-decks?id=" + gameId + "&locale=" + DataHolder.locale, headers);
                            if (jDecks.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jDecks = getJSONObjectFromURI("/get-decks?id=" + gameId + "&locale=" + DataHolder.locale, headers);
                            }
                            hmResult.put("jDecks", jDecks);
                        } catch (Exception e) {
                            e.printStackTrace();
                            hmResult.put("network_failure", e.getMessage());
                        }

                        // The cache is rewritten only when the file is missing or its single line
                        // differs from jDecks.toString(). Example: when the server text matches
                        // the file exactly, bWriteCache stays false, the file is left alone and no
                        // "reload" entry is added.
                        try {
                            Boolean bWriteCache = false;
                            // getString throws when the answer has no "result" key; the catch
                            // below then skips the cache step, leaving the file as it was.
                            if (jDecks != null && jDecks.getString("result").equals("ok")) {
                                hmResult.put("result", "ok");

                                if (fDecks == null || !fDecks.exists()) {
                                    bWriteCache = true;
                                } else {
                                    BufferedReader reader = new BufferedReader(new FileReader(fDecks));
                                    String json = reader.readLine();
                                    reader.close();
                                    if (!jDecks.toString().equals(json)) {
                                        bWriteCache = true;
                                    }
                                }

                                // write JSON in caches
                                if (bWriteCache) {
                                    FileWriter writer = new FileWriter(fDecks);
                                    writer.write(jDecks.toString());
                                    writer.flush();
                                    writer.close();

                                    // send instruction to reload page
                                    hmResult.put("reload", "true");
                                }

                            } else {
                                // A non-ok answer marks "ko" and puts the cached list back into
                                // jDecks, so, without a failure message, onPostExecute redraws the
                                // cache instead of showing an error.
                                hmResult.put("result", "ko");

                                if (fDecks != null && fDecks.exists()) {
                                    BufferedReader reader = new BufferedReader(new FileReader(fDecks));
                                    String json = reader.readLine();
                                    reader.close();
                                    if (json != null && !json.equals("")) {
                                        jDecks = new JSONObject(json);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Player side - first call : game-status
                        JSONObject jStatus = null;
                        try {
                            // The game status supplies "nbDixes", which selects the deck sizes the
                            // server offers. Example: nbDixes "5" asks for "/get-sized-decks?id="
                            // plus gameId plus "&nbDixes=5&locale=...". If the status request
                            // throws, jStatus stays null and the second request is skipped.
                            jStatus = getJSONObjectFromURI("/game-status?gameKey=" + gameKey + "&locale=" + DataHolder.locale, headers);
                            if (jStatus.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jStatus = getJSONObjectFromURI("/game-status?gameKey=" + gameKey + "&locale=" + DataHolder.locale, headers);
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }

                        try {
                            if (jStatus != null) {
                                String nbDixes = jStatus.getString("nbDixes");
                                JSONObject jDeckInfos = getJSONObjectFromURI("/get-sized-decks?id=" + gameId + "&nbDixes=" + nbDixes + "&locale=" + DataHolder.locale, headers);
                                if (jDeckInfos.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    headers.put("jwt-token", DataHolder.account.getIdToken());
                                    jDeckInfos = getJSONObjectFromURI("/get-sized-decks?id=" + gameId + "&nbDixes=" + nbDixes + "&locale=" + DataHolder.locale, headers);
                                }
                                // Unlike the "4000009" path, this answer goes straight into jDecks
                                // and the result and is never written to fDecks.
                                jDecks = jDeckInfos;
                                hmResult.put("jDecks", jDeckInfos);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (hmResult);
        }

        @Override
        protected void onPostExecute(HashMap results) {
            try {
                if (!isCancelled()) {
                    Log.d("GameDeckActivity", "onPostExecute - result : " + results.get("result") + "; contain failure : " + results.containsKey("network_failure"));
                    pbGlobal.setVisibility(View.INVISIBLE);
                    // The error dialog needs both "ko" and a failure message; its text defaults to
                    // the generic page error and switches when the message is exactly "network" or
                    // "google", and its OK button leaves through goHistory.
                    if (results.get("result").equals("ko") && results.containsKey("network_failure")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (results.containsKey("network_failure") && results.get("network_failure").equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        }
                        if (results.containsKey("network_failure") && results.get("network_failure").equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                        new AlertDialog.Builder(GameDeckActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameDeckActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        loadDecks();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If showing the error dialog or redrawing throws, a generic error dialog is
                // tried, and if even that fails the screen is left at once.
                try {
                    new AlertDialog.Builder(GameDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameDeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                    // I can't do anything else !
                    ParentActivity.goHistory(GameDeckActivity.this);
                }
            }
        }

        protected void onProgressUpdate(String... values) {
        }
    }

    /**
     * load in a LinearLayout how much decks are available on the server (with dixes picture)
     */
    void loadDecks() {
        try {
            // A null jDecks throws here, and the catch at the end of this method turns that into
            // the unknown-error dialog whose OK button calls goHistory.
            Log.d("GameDeckActivity", "loadDecks - jDecks : " + jDecks.toString());

            // Each deck column is this many figure squares wide, i.e. three.
            int width = 3;
            // Clearing first makes each call replace the list rather than add to it, which matters
            // because loadDecks runs once for the cache and again for the network answer.
            llDecks.removeAllViewsInLayout();

            LinearLayout separator = new LinearLayout(this);
            separator.setBackgroundColor(Color.BLACK);
            llDecks.addView(separator, new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT));
            for (int iDeck = 0; iDeck < jDecks.getJSONArray("decks").length(); iDeck++) {
                final JSONArray jDixes = jDecks.getJSONArray("decks").getJSONObject(iDeck).getJSONArray("dixes");
                // "notOwned" is split on plain commas with no trimming and matched exactly against
                // each "dixeId". Example: "12,15" hides a deck that holds dixe "15", but "12, 15"
                // yields " 15", which does not match it.
                final String notOwned = jDecks.getJSONArray("decks").getJSONObject(iDeck).has("notOwned") ? jDecks.getJSONArray("decks").getJSONObject(iDeck).getString("notOwned"):null;
                String[] notOwnedIds = null;
                if(notOwned!=null){
                    notOwnedIds = notOwned.split(",");
                }
                // a deck is available only if every dixe of it is owned
                Boolean deckAvailable = true;
                for (int iDixe = 0; iDixe < jDixes.length(); iDixe++) {
                    String dixeId = jDixes.getJSONObject(iDixe).getString("dixeId");
                    if (notOwnedIds!=null && Arrays.asList(notOwnedIds).contains(dixeId)) {
                        deckAvailable = false;
                    }
                }

                if (deckAvailable) {
                    // Set width and height for deck layout
                    int iWidth = llDecks.getHeight() / 3;
                    final LinearLayout llDeck = new LinearLayout(mContext);
                    LinearLayout.LayoutParams deckParams = new LinearLayout.LayoutParams(iWidth * width, LinearLayout.LayoutParams.MATCH_PARENT);
                    llDeck.setOrientation(LinearLayout.VERTICAL);
                    llDeck.setLayoutParams(deckParams);

                    // Create Deckname
                    final AppCompatTextView tvDeckname = new AppCompatTextView(mContext);
                    // Uniform auto-size picks a text size from 1 to 200 pixels, in 1-pixel steps,
                    // that fits the name into its area of at most two lines.
                    tvDeckname.setAutoSizeTextTypeUniformWithConfiguration(1, 200, 1, TypedValue.COMPLEX_UNIT_PX);
                    tvDeckname.setTypeface(font_quicksand_bold);
                    tvDeckname.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvDeckname.setMaxLines(2);
                    final String deckname = jDecks.getJSONArray("decks").getJSONObject(iDeck).getString("name");
                    final String description = jDecks.getJSONArray("decks").getJSONObject(iDeck).getString("description");
                    tvDeckname.setText(jDecks.getJSONArray("decks").getJSONObject(iDeck).getString("name"));
                    // The local AppCompatTextView shadows the tvDeckname field, which is why this
                    // handler writes through GameDeckActivity.this.tvDeckname. Tapping a deck name
                    // makes it chosedDeck and the on-screen title, and reveals the ready toggle
                    // and the description panel.
                    tvDeckname.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                chosedDeck = deckname;
                                tvToggle.setVisibility(View.VISIBLE);
                                ivToggle.setVisibility(View.VISIBLE);
                                GameDeckActivity.this.tvDeckname.setText(deckname);
                                tvDescription.setVisibility(View.VISIBLE);
                                ivDescriptionCadre.setVisibility(View.VISIBLE);
                                ivDescriptionBackground.setVisibility(View.VISIBLE);
                                tvDescription.setText(description);
                        }
                    });

                    RelativeLayout.LayoutParams figureParams = new RelativeLayout.LayoutParams(iWidth, iWidth);
                    tvDeckname.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, iWidth));
                    llDeck.addView(tvDeckname);

                    // Separator
                    TableRow mSeparator = new TableRow(mContext);
                    mSeparator.setBackgroundColor(Color.BLACK);
                    mSeparator.addView(new View(mContext), new TableRow.LayoutParams(1, 10));
                    llDeck.addView(mSeparator);

                    TableLayout tlDeck = new TableLayout(mContext);
                    TableRow tr1 = new TableRow(mContext);
                    TableRow tr2 = new TableRow(mContext);

                    // Dixes alternate between two rows, even indices on top. Example: five dixes
                    // put indices 0, 2 and 4 on the first row and 1 and 3 on the second.
                    for (int iDixe = 0; iDixe < jDixes.length(); iDixe++) {
                        RelativeLayout fakeLayout = new RelativeLayout(mContext);
                        final String dixeId = jDixes.getJSONObject(iDixe).getString("dixeId");
                        final String figureId = jDixes.getJSONObject(iDixe).getString("figureId");

                        final ImageView figure = new ImageView(mContext);
                        figure.setAdjustViewBounds(true);
                        figure.setScaleType(ImageView.ScaleType.FIT_XY);
                        figure.setLayoutParams(figureParams);
                        // This drawable is only a placeholder until a cached or downloaded skill
                        // picture replaces it.
                        figure.setImageResource(R.drawable.common_google_signin_btn_text_dark);
                        fakeLayout.addView(figure);
                        if (iDixe % 2 == 0) {
                            tr1.addView(fakeLayout);
                        } else {
                            tr2.addView(fakeLayout);
                        }

                        // Dixes skills
                        ContextWrapper cw = new ContextWrapper(this);
                        // Skill pictures are cached under the figureId in the private
                        // "figures_skill" directory; a file that fails to decode counts as
                        // missing.
                        File directory = cw.getDir("figures_skill", Context.MODE_PRIVATE);
                        File defaultBullets = new File(directory, figureId);
                        Boolean bOk = false;
                        if (defaultBullets.exists()) {
                            Bitmap bullets = BitmapFactory.decodeFile(defaultBullets.toString());
                            if (bullets != null) {
                                bOk = true;
                                figure.setImageBitmap(bullets);
                            }
                        }

                        // Each figure without a usable cached picture starts its own ImageCallTask
                        // when online, and that task fills this same ImageView when it completes;
                        // offline, the placeholder stays.
                        if (!bOk && DataHolder.connected) {
                            Hashtable hImageResult = new Hashtable<>();
                            hImageResult.put("dixeId", dixeId);
                            hImageResult.put("figureId", figureId);
                            hImageResult.put("imageView", figure);
                            hImageResult.put("deckname", deckname);
                            hImageResult.put("description", description);
                            new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hImageResult);
                        }


                        // PopupCallTask writes its results into the table it is given, so this one
                        // table, captured by the listener below, keeps the keys from every popup
                        // run for this figure.
                        final Hashtable hDixe = new Hashtable<>();
                        hDixe.put("dixeId", dixeId);
                        hDixe.put("figureId", figureId);

                        // Each tap stores a new handle in popupCall; PopupCallTask's popupWorking
                        // check lets only one of them at a time fetch data and show a dialog.
                        figure.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                popupCall = new GameDeckActivity.PopupCallTask(GameDeckActivity.this)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDixe);
                            }
                        });
                    }

                    tlDeck.addView(tr1);
                    tlDeck.addView(tr2);
                    llDeck.addView(tlDeck);

                    // A column is added only for an available deck and is followed by its own
                    // separator, so with at least one available deck the list begins and ends with
                    // a separator.
                    llDecks.addView(llDeck);
                    LinearLayout separatorB = new LinearLayout(mContext);
                    separatorB.setBackgroundColor(Color.BLACK);
                    llDecks.addView(separatorB, new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }
        } catch (Exception e) {
            // Any parse or layout error stops the redraw, possibly leaving the columns built so
            // far, and then offers the unknown-error dialog whose OK button leaves through
            // goHistory.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ParentActivity.goHistory(GameDeckActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ee) {
                ee.printStackTrace();
                // I can't do anything else !
                ParentActivity.goHistory(this);
            }
        }
    }

    /**
     * Class called once the service reports that the deck step is finished: updates the game status, prepares the
     * chosen deck and launches the next activity.
     */
    private class PrepareCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public PrepareCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        /**
         * params[0] is the deck name taken from tvDeckname when the service reported "finished".
         * The table starts as "ok", and any failing request sets "ko" with its exception message.
         */
        protected Hashtable doInBackground(String... params) {
            JSONObject jGame = null;
            Hashtable<String, Object> hmResult = new Hashtable<String, Object>();
            try {
                Hashtable<String, String> headers = new Hashtable<String, String>();
                hmResult.put("result", "ok");

                try {
                    if (!isCancelled()) {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    }
                } catch (Exception e) {
                    hmResult.put("network_failure", e.getMessage());
                    hmResult.put("result", "ko");
                }

                if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                    hmResult.put("result", "ko");
                } else {
                    headers.put("jwt-token", DataHolder.account.getIdToken());

                    Log.d("==GameDeckActivity", "avant game-dixe-prepare");
                    // For "4000005" the game status is first set to "preparing", then the deck is
                    // submitted URL-encoded as UTF-8. Example: a deck named "Mon deck" is sent as
                    // "Mon+deck". The second request runs even when the first one failed.
                    if (gameId.equals("4000005")) {
                        // Launch status preparing
                        try {
                            if (!isCancelled()) {
                                jGame = getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=preparing&locale=" + DataHolder.locale, headers);
                                if (jGame.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    headers.put("jwt-token", DataHolder.account.getIdToken());
                                    jGame = getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=preparing&locale=" + DataHolder.locale, headers);
                                }
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }

                        try {
                            if (!isCancelled()) {
                                // On "token_timeout" the prepare request is sent again with a
                                // fresh token.
                                JSONObject jPrepare = getJSONObjectFromURI("/player-game-dixe-prepare?gameKey=" + gameKey + "&deck=" + URLEncoder.encode(params[0], "UTF-8") + "&locale=" + DataHolder.locale, headers);
                                if (jPrepare.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    headers.put("jwt-token", DataHolder.account.getIdToken());
                                    getJSONObjectFromURI("/player-game-dixe-prepare?gameKey=" + gameKey + "&deck=" + URLEncoder.encode(params[0], "UTF-8") + "&locale=" + DataHolder.locale, headers);
                                }
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }
                        Log.d("==GameDeckActivity", "après game-dixe-prepare");
                    } else if (gameId.equals("4000003")) {
                        // Player side for PUXE - set status playing, then prepare the deck
                        try {
                            if (!isCancelled()) {
                                // The same two steps for "4000003": the status is set to "playing"
                                // and the deck goes to the puxe prepare request.
                                jGame = getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=playing&locale=" + DataHolder.locale, headers);
                                if (jGame.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    headers.put("jwt-token", DataHolder.account.getIdToken());
                                    jGame = getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=playing&locale=" + DataHolder.locale, headers);
                                }
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }

                        try {
                            if (!isCancelled()) {
                                JSONObject jPrepare = getJSONObjectFromURI("/player-game-puxe-prepare?gameKey=" + gameKey + "&deck=" + URLEncoder.encode(params[0], "UTF-8") + "&locale=" + DataHolder.locale, headers);
                                if (jPrepare.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    headers.put("jwt-token", DataHolder.account.getIdToken());
                                    getJSONObjectFromURI("/player-game-puxe-prepare?gameKey=" + gameKey + "&deck=" + URLEncoder.encode(params[0], "UTF-8") + "&locale=" + DataHolder.locale, headers);
                                }
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }
                        Log.d("==GameDeckActivity", "après game-puxe-prepare");
                    }

                    // For a gameId matching neither branch no request is sent and "result" stays
                    // "ok", so onPostExecute opens GameDixePrepareActivity straight away.
                    hmResult.put("jGame", jGame);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return (hmResult);
        }

        @Override
        protected void onPostExecute(Hashtable results) {
            try {
                if (!isCancelled()) {
                    Log.d("==GameDeckActivity", "lancement GameDixePrepareActivity");
                    // On failure the dialog's OK leaves through goHistory. On success "4000003"
                    // opens GamePuxeActivity and every other game opens GameDixePrepareActivity,
                    // each given gameKey.
                    if (results.get("result").equals("ko") && results.containsKey("network_failure")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (results.containsKey("network_failure") && results.get("network_failure").equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        }
                        if (results.containsKey("network_failure") && results.get("network_failure").equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                        new AlertDialog.Builder(GameDeckActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameDeckActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        if (gameId.equals("4000003")) {
                            Intent puxeIntent = new Intent(GameDeckActivity.this, GamePuxeActivity.class);
                            puxeIntent.putExtra("gameKey", gameKey);
                            startActivity(puxeIntent);
                        } else {
                            Intent dixePrepare = new Intent(GameDeckActivity.this, GameDixePrepareActivity.class);
                            dixePrepare.putExtra("gameKey", gameKey);
                            startActivity(dixePrepare);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // This fallback dialog's OK button only closes it, leaving the player on this
                // screen.
                try {
                    new AlertDialog.Builder(GameDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... values) {
        }
    }

    /**
     * Class called when ready button is activated
     */
    private class ToggleCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public ToggleCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            pbGlobal.setVisibility(View.VISIBLE);
        }

        protected Hashtable doInBackground(String... params) {
            // This local shadows the activity's jDecks field, so lock answers never touch the deck
            // list.
            JSONObject jDecks = null;
            Hashtable<String, Object> hmResult = new Hashtable<String, Object>();
            try {
                Hashtable<String, String> headers = new Hashtable<String, String>();
                hmResult.put("result", "ok");

                try {
                    if (!isCancelled()) {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    }
                } catch (Exception e) {
                    hmResult.put("network_failure", e.getMessage());
                    hmResult.put("result", "ko");
                }

                if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                    hmResult.put("result", "ko");
                } else {
                    headers.put("jwt-token", DataHolder.account.getIdToken());

                    // "isChecked" locks the player's deck on the server and any other value
                    // unlocks it; the two requests differ only in their status parameter, and each
                    // is retried once on "token_timeout".
                    if (params[0].equals("isChecked")) {
                        // Case button is checked - lock = the player is ready to go
                        try {
                            jDecks = getJSONObjectFromURI("/player-lock-deck?gameKey=" + gameKey + "&status=lock&locale=" + DataHolder.locale, headers);
                            if (jDecks.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jDecks = getJSONObjectFromURI("/player-lock-deck?gameKey=" + gameKey + "&status=lock&locale=" + DataHolder.locale, headers);
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }
                    } else {
                        // Case button is not checked - unlock = the player is not ready
                        try {
                            jDecks = getJSONObjectFromURI("/player-lock-deck?gameKey=" + gameKey + "&status=unlock&locale=" + DataHolder.locale, headers);
                            if (jDecks.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jDecks = getJSONObjectFromURI("/player-lock-deck?gameKey=" + gameKey + "&status=unlock&locale=" + DataHolder.locale, headers);
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }
                    }
                    hmResult.put("jDecks", jDecks);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return (hmResult);
        }

        @Override
        protected void onPostExecute(Hashtable results) {
            try {
                if (!isCancelled()) {
                    // Success changes nothing more, since the button look was switched before the
                    // request; a failure with a message shows the error dialog and leaves through
                    // goHistory without switching the button back.
                    pbGlobal.setVisibility(View.INVISIBLE);
                    if (results.get("result").equals("ko") && results.containsKey("network_failure")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (results.containsKey("network_failure") && results.get("network_failure").equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        }
                        if (results.containsKey("network_failure") && results.get("network_failure").equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                        new AlertDialog.Builder(GameDeckActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameDeckActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... values) {
        }
    }

    /**
     * Class called to delete the game (delete button or back key of the creator)
     */
    private class DeleteCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public DeleteCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            pbGlobal.setVisibility(View.VISIBLE);
        }

        /**
         * Unlike the other tasks it checks no cancellation flag, and its handle is not stored, so
         * onPause and onStop never cancel it.
         */
        protected Hashtable doInBackground(String... params) {
            Hashtable<String, Object> hmResult = new Hashtable<String, Object>();
            String key = params[0];
            try {
                Hashtable<String, String> headers = new Hashtable<String, String>();
                hmResult.put("result", "ok");

                try {
                    if (DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    hmResult.put("network_failure", e.getMessage());
                    hmResult.put("result", "ko");
                }

                if (!DataHolder.connected || DataHolder.account == null) {
                    hmResult.put("result", "ko");
                } else {
                    headers.put("jwt-token", DataHolder.account.getIdToken());

                    try {
                        // The game is deleted by the key passed to execute, which both callers
                        // take from gameKey.
                        JSONObject jDelete = getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, headers);
                        if (jDelete.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jDelete = getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, headers);
                        }
                    } catch (Exception e) {
                        hmResult.put("network_failure", e.getMessage());
                        hmResult.put("result", "ko");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (hmResult);
        }

        @Override
        protected void onPostExecute(Hashtable results) {
            try {
                if (results.get("result").equals("ko") && results.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (results.containsKey("network_failure") && results.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (results.containsKey("network_failure") && results.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new AlertDialog.Builder(GameDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameDeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                // The button and progress bar are reset whether or not the delete failed. After a
                // failure, goHistory waits for the error dialog's button.
                bDelete.setImageResource(R.drawable.bouton_rouge);
                pbGlobal.setVisibility(View.INVISIBLE);
                // Only success, or a "ko" without a failure message, leaves the screen from here.
                if (!(results.get("result").equals("ko") && results.containsKey("network_failure"))) {
                    ParentActivity.goHistory(mContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... values) {
        }
    }

    /**
     * Class called in order to download and cache the skill picture of a figure of a deck
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable<String, Object> hmResult = new Hashtable<String, Object>();
            // The table from loadDecks carries the target ImageView and the ids; four of its
            // entries are copied into the result so onPostExecute knows which view to fill.
            Hashtable<String, Object> hValues = params[0];
            try {
                ImageView f = (ImageView) hValues.get("imageView");
                String dixeId = (String) hValues.get("dixeId");
                String figureId = (String) hValues.get("figureId");
                String deckname = (String) hValues.get("deckname");
                String description = (String) hValues.get("description");

                hmResult.put("imageView", f);
                hmResult.put("deckname", deckname);
                hmResult.put("description", description);
                hmResult.put("dixeId", dixeId);

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("figures_skill", Context.MODE_PRIVATE);
                File bullets = new File(directory, figureId);

                Hashtable<String, String> headers = new Hashtable<String, String>();
                // DataHolder.account must not be null here; otherwise getIdToken throws, the outer
                // catch returns a result with no "img", and the placeholder stays.
                headers.put("jwt-token", DataHolder.account.getIdToken());
                try {
                    JSONObject jDixe = getJSONObjectFromURI("/dixe?id=" + dixeId + "&locale=" + DataHolder.locale);
                    hmResult.put("jDixe", jDixe);

                    // The dixe's "perso_skills" field names the picture under the "/dixes-media/"
                    // path of DataHolder.dixeIO.
                    String url_s = DataHolder.dixeIO + "/dixes-media/" + jDixe.getString("perso_skills");
                    URL url = new URL(url_s);
                    InputStream in = (InputStream) url.getContent();
                    Bitmap bitmap;
                    try {
                        // decodeStream returns null for data it cannot decode; compress below then
                        // throws, the catch records it as "network_failure", and nothing is
                        // cached.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // The picture is saved as PNG under the figureId, where the next loadDecks
                    // finds it; the quality value 100 is ignored for PNG, which is lossless.
                    FileOutputStream outStream = new FileOutputStream(bullets);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                    hmResult.put("img", bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    hmResult.put("network_failure", e.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (hmResult);
        }

        @Override
        protected void onPostExecute(Hashtable results) {
            try {
                ImageView f = (ImageView) results.get("imageView");
                Bitmap figure = (Bitmap) results.get("img");

                String deckname = (String) results.get("deckname");
                String description = (String) results.get("description");

                // Only a downloaded bitmap is set; on failure the placeholder stays and no dialog
                // is shown.
                if (figure != null) {
                    f.setImageBitmap(figure);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(String... values) {
        }
    }

    /**
     * Class called in order to show the details of a dixe in a popup
     */
    private class PopupCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        /**
         * True only for the task that claimed popupWorking in onPreExecute; it decides which task
         * fetches data and which task may release the flag.
         */
        private boolean bOwner = false;

        public PopupCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            // Claiming here, before doInBackground starts, means a second tap made while the first
            // popup loads finds the flag already set and gets no ownership.
            if (!popupWorking) {
                popupWorking = true;
                bOwner = true;
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled(Hashtable results) {
            // onCancelled runs instead of onPostExecute after cancel, so releasing here keeps a
            // cancelled owner from leaving popupWorking set and blocking every later popup.
            if (bOwner) {
                pbGlobal.setVisibility(View.INVISIBLE);
                popupWorking = false;
            }
        }

        protected Hashtable doInBackground(Hashtable... params) {
            // params[0] is the figure's own table from loadDecks; results are written into it and
            // the same table is returned.
            Hashtable<String, Object> hmResult = params[0];
            String figureId = (String) hmResult.get("figureId");
            String dixeId = (String) hmResult.get("dixeId");

            try {
                // popupWorking is set in onPreExecute and cleared in onPostExecute or onCancelled, all
                // on the UI thread, by the task that set it. While it is set, another popup
                // request returns "working". onPostExecute shows no dialog for that result.
                if (bOwner) {
                    Hashtable<String, String> headers = new Hashtable<String, String>();

                    try {
                        if (!isCancelled()) {
                            if (DataHolder.connected && DataHolder.account == null) {
                                reconnect();
                            }
                        }
                    } catch (Exception e) {
                        hmResult.put("network_failure", e.getMessage());
                        hmResult.put("result", "ko");
                    }

                    if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        Log.d("GameDeckActivity", "figureId : " + figureId + " - gameId : " + gameId);
                        JSONObject jFigure = null;
                        try {
                            if (!isCancelled()) {
                                // "/game-figure" is asked for this figure and game to get
                                // "skillLabel", then "/dixe" gives the dixe's label, level and
                                // five symbol numbers used by the dialog; these two requests take
                                // no header table.
                                jFigure = getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=" + gameId + "&locale=" + DataHolder.locale);
                                hmResult.put("skill", jFigure.getString("skillLabel"));
                                hmResult.put("result", "ok");
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }

                        JSONObject jDixe = null;
                        try {
                            if (!isCancelled()) {
                                jDixe = getJSONObjectFromURI("/dixe?id=" + dixeId + "&locale=" + DataHolder.locale);
                            }
                        } catch (Exception e) {
                            hmResult.put("network_failure", e.getMessage());
                            hmResult.put("result", "ko");
                        }
                        hmResult.put("jDixe", jDixe);


                        // Only "4000009" loads the skill picture and the roll data. The picture
                        // comes from the private "figures_skills" directory when it decodes, and
                        // is otherwise downloaded from the figure's "perso_skills" and saved there
                        // as PNG.
                        if (gameId.equals("4000009") && jFigure != null) {
                            hmResult.put("skill", jFigure.getString("skillLabel"));

                            ContextWrapper cw = new ContextWrapper(GameDeckActivity.this);
                            File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                            File bullets = new File(directory, figureId);
                            Bitmap figureSkill = null;
                            Bitmap bullets_bmap = null;
                            if (bullets.exists()) {
                                bullets_bmap = BitmapFactory.decodeFile(bullets.toString());
                            }
                            if (bullets_bmap != null) {
                                figureSkill = bullets_bmap;
                            } else {
                                // not cached yet: download and cache it
                                String url_s = DataHolder.dixeIO + "/dixes-media/" + jFigure.getString("perso_skills");
                                try {
                                    URL url = new URL(url_s);
                                    InputStream in = (InputStream) url.getContent();
                                    try {
                                        figureSkill = BitmapFactory.decodeStream(in);
                                    } finally {
                                        in.close();
                                    }

                                    FileOutputStream outStream = new FileOutputStream(bullets);
                                    try {
                                        figureSkill.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                        outStream.flush();
                                    } finally {
                                        outStream.close();
                                    }
                                } catch (IOException e) {
                                    // Only IOException is caught around the download; any other
                                    // exception reaches the outer catch and ends doInBackground
                                    // early.
                                    e.printStackTrace();
                                }
                            }
                            hmResult.put("img_skill", figureSkill);

                            JSONObject jRollDixe = null;
                            try {
                                if (!isCancelled()) {
                                    // The roll data, sent with the token header and retried once
                                    // on "token_timeout", holds the level, the event and the
                                    // symbol numbers of three figures.
                                    jRollDixe = getJSONObjectFromURI("/rolldixe-id?id=" + dixeId + "&locale=" + DataHolder.locale, headers);
                                    if (jRollDixe.optString("result").equals("token_timeout")) {
                                        simpleReconnect();
                                        headers.put("jwt-token", DataHolder.account.getIdToken());
                                        jRollDixe = getJSONObjectFromURI("/rolldixe-id?id=" + dixeId + "&locale=" + DataHolder.locale, headers);
                                    }
                                    hmResult.put("jRollDixe", jRollDixe);
                                    hmResult.put("result", "ok");
                                }
                            } catch (Exception e) {
                                hmResult.put("network_failure", e.getMessage());
                                hmResult.put("result", "ko");
                            }
                        }
                    } else {
                        hmResult.put("result", "ko");
                    }
                } else {
                    hmResult.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (hmResult);
        }

        @Override
        protected void onPostExecute(Hashtable results) {
            try {
                if (!isCancelled()) {
                    // A "working" result matches neither branch, so a popup that found
                    // popupWorking already claimed shows nothing.
                    if (results.get("result").equals("ko") && results.containsKey("network_failure")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (results.containsKey("network_failure") && results.get("network_failure").equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        }
                        if (results.containsKey("network_failure") && results.get("network_failure").equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                        new AlertDialog.Builder(GameDeckActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameDeckActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else if (results.get("result").equals("ok")) {
                        Bitmap f = (Bitmap) results.get("img_skill");
                        String label = ((JSONObject) results.get("jDixe")).getString("Label");
                        String figureSkill = (String) results.get("skill");
                        String dixeId = (String) results.get("dixeId");
                        // The "symbN" values are 1-based; subtracting 1 gives the index into
                        // DataHolder.symboles, so each must be 1 to 10. Example: symb3 = 4 shows
                        // index 3, symb4_transparency.
                        int iSymb1 = ((JSONObject) results.get("jDixe")).getInt("symb1") - 1;
                        int iSymb2 = ((JSONObject) results.get("jDixe")).getInt("symb2") - 1;
                        int iSymb3 = ((JSONObject) results.get("jDixe")).getInt("symb3") - 1;
                        int iSymb4 = ((JSONObject) results.get("jDixe")).getInt("symb4") - 1;
                        int iSymb5 = ((JSONObject) results.get("jDixe")).getInt("symb5") - 1;

                        AlertDialog.Builder db = new AlertDialog.Builder(GameDeckActivity.this);
                        db.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog ad = db.create();

                        LayoutInflater inflater = LayoutInflater.from(GameDeckActivity.this);
                        // Each gameId inflates its own layout; a gameId matching none of the three
                        // branches shows the dialog with only its OK button.
                        if (gameId.equals("4000003")) {
                            String figureLvl = ((JSONObject) results.get("jDixe")).getString("level");
                            final View dialog = inflater.inflate(R.layout.dialog_deck_dixe, null);
                            ImageView imageView = dialog.findViewById(R.id.dialog_imageview);

                            int iWidth = 0;
                            // The picture is a square one third of the container's smaller side.
                            // Example: a 1080 x 1920 container gives 360 pixels.
                            if (rootContainer.getWidth() < rootContainer.getHeight()) {
                                iWidth = rootContainer.getWidth() / 3;
                            } else {
                                iWidth = rootContainer.getHeight() / 3;
                            }
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iWidth, iWidth);
                            imageView.setLayoutParams(params);

                            imageView.setImageBitmap(f);

                            TextView tvName = dialog.findViewById(R.id.dialog_figure_name);
                            tvName.setText(label);
                            tvName.setTypeface(font_grunge);
                            tvName.setTextColor(Color.parseColor("#99660000"));

                            TextView tvLvl = dialog.findViewById(R.id.dialog_lvl);
                            tvLvl.setText("lvl " + figureLvl);
                            tvLvl.setTypeface(font_quicksand_bold);

                            TextView tvSkill = dialog.findViewById(R.id.dialog_figure_skill);
                            tvSkill.setText(figureSkill);
                            tvSkill.setTypeface(font_quicksand);

                            ImageView symb1 = dialog.findViewById(R.id.dialog_symb1);
                            symb1.setImageDrawable(DataHolder.symboles[iSymb1]);
                            ImageView symb2 = dialog.findViewById(R.id.dialog_symb2);
                            symb2.setImageDrawable(DataHolder.symboles[iSymb2]);
                            ImageView symb3 = dialog.findViewById(R.id.dialog_symb3);
                            symb3.setImageDrawable(DataHolder.symboles[iSymb3]);
                            ImageView symb4 = dialog.findViewById(R.id.dialog_symb4);
                            symb4.setImageDrawable(DataHolder.symboles[iSymb4]);
                            ImageView symb5 = dialog.findViewById(R.id.dialog_symb5);
                            symb5.setImageDrawable(DataHolder.symboles[iSymb5]);

                            // avatar of the player
                            CircleImageView symb = dialog.findViewById(R.id.dialog_symb);
                            ContextWrapper cw = new ContextWrapper(GameDeckActivity.this);
                            File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                            // The avatar is read from the private "avatars" directory under the
                            // account's email; decodeFile returns null when no such file exists,
                            // leaving the circle empty.
                            String email = DataHolder.account.getEmail();
                            File Perso_picture_file = new File(directory, email);
                            Bitmap bitmap = BitmapFactory.decodeFile(Perso_picture_file.toString());
                            symb.setImageBitmap(bitmap);

                            symb.setBorderWidth(8);
                            symb.setBorderColor(Color.BLACK);

                            ad.setView(dialog);
                        } else if (gameId.equals("4000005")) {
                            final View dialog = inflater.inflate(R.layout.dialog_game_clash, null);
                            String figureLvl = ((JSONObject) results.get("jDixe")).getString("level");
                            String HPs = (String) results.get("HPs");
                            String Hits = (String) results.get("Hits");
                            String ATK = (String) results.get("ATK");
                            String DEF = (String) results.get("DEF");

                            ImageView imageView = dialog.findViewById(R.id.dialog_imageview);

                            int iWidth = 0;
                            if (rootContainer.getWidth() < rootContainer.getHeight()) {
                                iWidth = rootContainer.getWidth() / 3;
                            } else {
                                iWidth = rootContainer.getHeight() / 3;
                            }
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iWidth, iWidth);
                            imageView.setLayoutParams(params);

                            imageView.setImageBitmap(f);

                            TextView tvName = dialog.findViewById(R.id.dialog_figure_name);
                            tvName.setText(label);
                            tvName.setTypeface(font_grunge);
                            tvName.setTextColor(Color.parseColor("#99660000"));

                            TextView tvLvl = dialog.findViewById(R.id.dialog_lvl);
                            tvLvl.setText("lvl " + figureLvl);
                            tvLvl.setTypeface(font_quicksand_bold);

                            TextView tvHPs = dialog.findViewById(R.id.dialog_hps);
                            tvHPs.setText(HPs);
                            tvHPs.setTypeface(font_quicksand);

                            TextView tvHits = dialog.findViewById(R.id.dialog_hits);
                            tvHits.setText(Hits);
                            tvHits.setTypeface(font_quicksand);

                            TextView tvATK = dialog.findViewById(R.id.dialog_atk);
                            tvATK.setText(ATK);
                            tvATK.setTypeface(font_quicksand);

                            TextView tvDEF = dialog.findViewById(R.id.dialog_def);
                            tvDEF.setText(DEF);
                            tvDEF.setTypeface(font_quicksand);

                            ImageView symb1 = dialog.findViewById(R.id.dialog_symb1);
                            symb1.setImageDrawable(DataHolder.symboles[iSymb1]);
                            ImageView symb2 = dialog.findViewById(R.id.dialog_symb2);
                            symb2.setImageDrawable(DataHolder.symboles[iSymb2]);
                            ImageView symb3 = dialog.findViewById(R.id.dialog_symb3);
                            symb3.setImageDrawable(DataHolder.symboles[iSymb3]);
                            ImageView symb4 = dialog.findViewById(R.id.dialog_symb4);
                            symb4.setImageDrawable(DataHolder.symboles[iSymb4]);
                            ImageView symb5 = dialog.findViewById(R.id.dialog_symb5);
                            symb5.setImageDrawable(DataHolder.symboles[iSymb5]);

                            ad.setView(dialog);
                        } else if (gameId.equals("4000009")) {
                            if (results.containsKey("row")) {
                                ((TableRow) results.get("row")).setBackgroundResource(0);
                            }

                            int padding = 0;
                            int paddingM = 0;
                            int spacePXM = 0;
                            int spacePXS = 0;
                            int width = 0;
                            int textSize = 0;
                            if (results.get("result").equals("ok")) {

                                //Create the variables
                                JSONObject jRollDixe = (JSONObject) results.get("jRollDixe");
                                String figureId_lang = (String) results.get("figureId");
                                String lvl = jRollDixe.getString("level");

                                // The roll data lists three figures with three, four and five
                                // symbol numbers; each is 1-based and indexes the matching
                                // coloredSymboles array, so values must be 1 to 10. Example: f2s4
                                // = 2 shows index 1.
                                int f1s1 = jRollDixe.getJSONObject("figures").getJSONObject("f1").getInt("s1");
                                int f1s2 = jRollDixe.getJSONObject("figures").getJSONObject("f1").getInt("s2");
                                int f1s3 = jRollDixe.getJSONObject("figures").getJSONObject("f1").getInt("s3");
                                int f2s1 = jRollDixe.getJSONObject("figures").getJSONObject("f2").getInt("s1");
                                int f2s2 = jRollDixe.getJSONObject("figures").getJSONObject("f2").getInt("s2");
                                int f2s4 = jRollDixe.getJSONObject("figures").getJSONObject("f2").getInt("s4");
                                int f2s3 = jRollDixe.getJSONObject("figures").getJSONObject("f2").getInt("s3");
                                int f3s1 = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s1");
                                int f3s2 = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s2");
                                int f3s3 = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s3");
                                int f3s4 = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s4");
                                int f3s5 = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s5");

                                View dialog = inflater.inflate(R.layout.dialog_rolldixe5, null);
                                ImageView imageView = dialog.findViewById(R.id.dialog_imageview);

                                int iWidth = 0;
                                // All sizes follow the container's smaller side S: paddingM is 7%
                                // of S, padding 10%, textSize 25%, the picture S/4, and the
                                // spacing squares S/12 and S/16. Example: S = 1080 gives 75, 108,
                                // 270, 270, 90 and 67 pixels.
                                if (rootContainer.getWidth() < rootContainer.getHeight()) {
                                    iWidth = rootContainer.getWidth();
                                    paddingM = (int)Math.floor(iWidth*0.07);
                                    padding = (int)Math.floor(iWidth*0.1);
                                    textSize = (int)Math.floor(iWidth*0.25);
                                    width = rootContainer.getWidth()/4;

                                    spacePXM = rootContainer.getWidth()/12;
                                    spacePXS = rootContainer.getWidth()/16;
                                } else {
                                    iWidth = rootContainer.getHeight();
                                    paddingM = (int)Math.floor(iWidth*0.07);
                                    padding = (int)Math.floor(iWidth*0.1);
                                    textSize = (int)Math.floor(iWidth*0.25);
                                    width = rootContainer.getHeight()/4;

                                    spacePXM = rootContainer.getHeight()/12;
                                    spacePXS = rootContainer.getHeight()/16;
                                }
                                LinearLayout.LayoutParams paddingML = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingM);
                                LinearLayout.LayoutParams paddingL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding);
                                LinearLayout.LayoutParams total = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, textSize);
                                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(width, width);
                                LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(spacePXM, spacePXM);
                                LinearLayout.LayoutParams spacingM = new LinearLayout.LayoutParams(spacePXS, spacePXS);

                                imageView.setLayoutParams(par);
                                imageView.setImageBitmap(f);

                                LinearLayout llbot = dialog.findViewById(R.id.linearLayout_skill);
                                llbot.setLayoutParams(total);

                                ImageView event = (ImageView) dialog.findViewById(R.id.imageView_event);
                                // Any eventType other than "Turn" shows the throwing picture.
                                if(jRollDixe.getString("eventType").equals("Turn")) {event.setImageResource(R.drawable.dixeoncard_event_turn);} else {event.setImageResource(R.drawable.dixeoncard_event_throwing);}

                                jRollDixe.getString("eventId");

                                TextView eventTxt = dialog.findViewById(R.id.textView_event);

                                eventTxt.setText(jRollDixe.getString("eventTxt"));
                                eventTxt.setTypeface(font_quicksand);

                                TextView tvName = dialog.findViewById(R.id.dialog_figure_name);
                                tvName.setText(label);
                                tvName.setTypeface(font_grunge);
                                tvName.setTextColor(Color.parseColor("#99660000"));

                                TextView tvLvl = dialog.findViewById(R.id.dialog_lvl);
                                tvLvl.setText("lvl"+lvl);
                                tvLvl.setTypeface(font_quicksand_bold);

                                TextView tvSkill = dialog.findViewById(R.id.dialog_skill);
                                tvSkill.setText(figureSkill);
                                tvSkill.setTypeface(font_quicksand);

                                ImageView symb1 = dialog.findViewById(R.id.dialog_symb1);
                                symb1.setImageDrawable(DataHolder.symboles[iSymb1]);
                                ImageView symb2 = dialog.findViewById(R.id.dialog_symb2);
                                symb2.setImageDrawable(DataHolder.symboles[iSymb2]);
                                ImageView symb3 = dialog.findViewById(R.id.dialog_symb3);
                                symb3.setImageDrawable(DataHolder.symboles[iSymb3]);
                                ImageView symb4 = dialog.findViewById(R.id.dialog_symb4);
                                symb4.setImageDrawable(DataHolder.symboles[iSymb4]);
                                ImageView symb5 = dialog.findViewById(R.id.dialog_symb5);
                                symb5.setImageDrawable(DataHolder.symboles[iSymb5]);

                                CircleImageView symb = dialog.findViewById(R.id.dialog_symb);
                                // This path shows the anonymous picture instead of a player's
                                // avatar.
                                symb.setImageResource(R.drawable.anonymous);
                                symb.setBorderWidth(8);
                                symb.setBorderColor(Color.BLACK);

                                // Figure one fills three symbol slots; its fourth and fifth slots
                                // only get the spacing size and keep whatever the layout gives
                                // them.
                                ImageView f1symb1 = (ImageView)dialog.findViewById(R.id.dialog_figure1_symb1);
                                f1symb1.setImageDrawable(coloredSymboles1[f1s1-1]);
                                f1symb1.setLayoutParams(spacing);
                                // Each row gets one opaque tint applied with SRC_ATOP, which
                                // recolours the symbol's visible pixels and keeps its transparent
                                // ones; the three rows use three different colours.
                                f1symb1.setColorFilter(0xFF019C5E, PorterDuff.Mode.SRC_ATOP);
                                ImageView f1symb2 = (ImageView)dialog.findViewById(R.id.dialog_figure1_symb2);
                                f1symb2.setImageDrawable(coloredSymboles1[f1s2-1]);
                                f1symb2.setLayoutParams(spacing);
                                f1symb2.setColorFilter(0xFF019C5E, PorterDuff.Mode.SRC_ATOP);
                                ImageView f1symb3 = (ImageView)dialog.findViewById(R.id.dialog_figure1_symb3);
                                f1symb3.setImageDrawable(coloredSymboles1[f1s3-1]);
                                f1symb3.setLayoutParams(spacing);
                                f1symb3.setColorFilter(0xFF019C5E, PorterDuff.Mode.SRC_ATOP);
                                ImageView f1symb4 = (ImageView)dialog.findViewById(R.id.dialog_figure1_symb4);
                                f1symb4.setLayoutParams(spacing);
                                ImageView f1symb5 = (ImageView)dialog.findViewById(R.id.dialog_figure1_symb5);
                                f1symb5.setLayoutParams(spacing);

                                // Figure two fills four slots and leaves the fifth with only a
                                // size.
                                ImageView f2symb1 = (ImageView)dialog.findViewById(R.id.dialog_figure2_symb1);
                                f2symb1.setImageDrawable(coloredSymboles2[f2s1-1]);
                                f2symb1.setLayoutParams(spacing);
                                f2symb1.setColorFilter(0xFF783BB3, PorterDuff.Mode.SRC_ATOP);
                                ImageView f2symb2 = (ImageView)dialog.findViewById(R.id.dialog_figure2_symb2);
                                f2symb2.setImageDrawable(coloredSymboles2[f2s2-1]);
                                f2symb2.setLayoutParams(spacing);
                                f2symb2.setColorFilter(0xFF783BB3, PorterDuff.Mode.SRC_ATOP);
                                ImageView f2symb3 = (ImageView)dialog.findViewById(R.id.dialog_figure2_symb3);
                                f2symb3.setImageDrawable(coloredSymboles2[f2s3-1]);
                                f2symb3.setLayoutParams(spacing);
                                f2symb3.setColorFilter(0xFF783BB3, PorterDuff.Mode.SRC_ATOP);
                                ImageView f2symb4 = (ImageView)dialog.findViewById(R.id.dialog_figure2_symb4);
                                f2symb4.setImageDrawable(coloredSymboles2[f2s4-1]);
                                f2symb4.setLayoutParams(spacing);
                                f2symb4.setColorFilter(0xFF783BB3, PorterDuff.Mode.SRC_ATOP);
                                ImageView f2symb5 = (ImageView)dialog.findViewById(R.id.dialog_figure2_symb5);
                                f2symb5.setLayoutParams(spacing);

                                // Figure three fills all five slots.
                                ImageView f3symb1 = (ImageView)dialog.findViewById(R.id.dialog_figure3_symb1);
                                f3symb1.setImageDrawable(coloredSymboles3[f3s1-1]);
                                f3symb1.setLayoutParams(spacing);
                                f3symb1.setColorFilter(0xFFBC4040, PorterDuff.Mode.SRC_ATOP);
                                ImageView f3symb2 = (ImageView)dialog.findViewById(R.id.dialog_figure3_symb2);
                                f3symb2.setImageDrawable(coloredSymboles3[f3s2-1]);
                                f3symb2.setLayoutParams(spacing);
                                f3symb2.setColorFilter(0xFFBC4040, PorterDuff.Mode.SRC_ATOP);
                                ImageView f3symb3 = (ImageView)dialog.findViewById(R.id.dialog_figure3_symb3);
                                f3symb3.setImageDrawable(coloredSymboles3[f3s3-1]);
                                f3symb3.setLayoutParams(spacing);
                                f3symb3.setColorFilter(0xFFBC4040, PorterDuff.Mode.SRC_ATOP);
                                ImageView f3symb4 = (ImageView)dialog.findViewById(R.id.dialog_figure3_symb4);
                                f3symb4.setImageDrawable(coloredSymboles3[f3s4-1]);
                                f3symb4.setLayoutParams(spacing);
                                f3symb4.setColorFilter(0xFFBC4040, PorterDuff.Mode.SRC_ATOP);
                                ImageView f3symb5 = (ImageView)dialog.findViewById(R.id.dialog_figure3_symb5);
                                f3symb5.setImageDrawable(coloredSymboles3[f3s5-1]);
                                f3symb5.setLayoutParams(spacing);
                                f3symb5.setColorFilter(0xFFBC4040, PorterDuff.Mode.SRC_ATOP);

                                ad.setView(dialog);
                            }
                        }

                        ad.show();
                    }
                    // The progress bar is hidden after every completed popup, but only the owner
                    // releases popupWorking, so a "working" result never frees the flag held by
                    // the popup still loading.
                    pbGlobal.setVisibility(View.INVISIBLE);
                    if (bOwner) {
                        popupWorking = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any missing key or bad index above lands here and shows a generic error whose OK
                // button only closes it.
                try {
                    new AlertDialog.Builder(GameDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... values) {
        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never simply closes this screen: "4000009"
        // goes through goHistory, a creator deletes the game first and leaves once DeleteCallTask
        // succeeds, and any other player stays where they are.
        if (gameId.equals("4000009")) {
            goHistory(this);
        } else {
            if (creator.equals("true")) {
                new GameDeckActivity.DeleteCallTask(mContext).execute(gameKey);
            }
        }
    }
}
