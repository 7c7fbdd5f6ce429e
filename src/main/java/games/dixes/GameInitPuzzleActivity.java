/*
 * Runs the puzzle setup screen, where a radio group picks one of four modes (discover, challenge,
 * versus, training) and onModeModified shows only the widgets of that mode while recording the
 * choice in type and DataHolder.puzzleGame. Level data comes from one-line JSON cache files read
 * in onWindowFocusChanged and from NetworkCallTask; LoadCallTask caches images, OptionsCallTask
 * reads the sound option and GamesCallTask fills the player list. The network tasks' onPostExecute
 * methods store their JSON in fields and redraw through loadGameInitPuzzle or loadGames.
 * Challenge, join, create, refuse, dismiss and visibility calls share the working flag, and
 * challenge traffic arrives as local broadcasts handled by the receiver registered in onStart. The
 * loaded and updated flags gate taps until media and data are in, and the spinner hides once
 * loaded, visibleLoaded, optionsLoaded and gamesLoaded are all true.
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
import android.graphics.Typeface;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Setup screen for a puzzle. It covers training, public and private versus games, and incoming
 * challenges delivered through a broadcast receiver. It reads the game id from the launching
 * Intent.
 *
 * Puzzle lobby screen: it shows challenges sent and received, reacting to status broadcasts from
 * GameInitPuzzleService, and opens the versus game once a match is playing.
 *
 * Screen for one puzzle game. It shows a grid of level tiles, built by levelIcon, and a table of
 * players, built by loadGames. The Boolean fields are boxed, so reading one that was never
 * assigned throws a NullPointerException when unboxed.
 *
 * Screen showing puzzle mode, visibility, bonuses, skills and the level grid, all built from the
 * JSON held in jPuzzleInfo and jPuzzleEffects.
 *
 * Puzzle setup screen. Background calls share the working flag, so only one server call runs at a
 * time.
 */
public class GameInitPuzzleActivity extends ParentMenuActivity {

    /**
     * Mode code written by onModeModified: 0 discover, 1 challenge, 2 versus, 3 training.
     * CreateCallTask reads it once in doInBackground to build the create-game type and again in
     * onPostExecute to pick the screen to open, so each read sees the mode checked at that moment.
     */
    private int type = 0;
    /**
     * Set when a refused or playing broadcast is handled, so duplicates of those statuses are
     * ignored.
     *
     * Shared by RefuseCallTask and DismissCallTask, so at most one of them sends its server calls
     * at a time; a task that finds it set returns "working" and sends nothing.
     *
     * Set in doInBackground on a worker thread and cleared in onPostExecute on the main thread.
     */
    private boolean working = false;

    /**
     * Intent for GameInitPuzzleService, built and started in onStart. onPause and onDestroy stop
     * the service through it and onResume restarts it after a pause. onStop nulls it after
     * stopping, so the next onStart builds a fresh one.
     */
    private Intent myIntent;
    /**
     * These flags are boxed Booleans. Without their false initializers they would start as null,
     * and unboxing them in a condition would throw NullPointerException.
     *
     * Shared across levelIcon calls. It must be false before the first tile is built, and tiles
     * must be built in ascending level order. Only the first unreached level after that point
     * turns green and becomes clickable.
     */
    private Boolean nextLevelFound = false;
    /**
     * levelIcon only reads it, to choose between the challenge prompt and the "already challenged"
     * message.
     *
     * True while a sent challenge awaits an answer. It is set by ChallengeCallTask and cleared by
     * DeleteCallTask.
     */
    private Boolean waitChallenge = false;
    /**
     * Puzzle id taken from the launching Intent's "gameId" extra. It is sent with every create,
     * join and challenge request and passed on to each game screen this one opens.
     */
    private String gameId;
    /**
     * Set when the launching Intent carries a "notification" extra. loadGameInitPuzzle then checks
     * the versus radio whatever mode DataHolder.puzzleGame remembers.
     */
    private Boolean startFromNotif = false;

    //? Widgets
    private TableLayout tlGames;
    /**
     * Grid of level tiles. Its width is the unit for every tile, icon and star size in
     * loadGameInitPuzzle and for the row height of both player tables, so those methods need it
     * laid out; a width of 0 makes every computed size 0.
     */
    private TableLayout tlLevels;
    /**
     * Skill bar filled in loadGameInitPuzzle. Primary progress is skillElite and secondary
     * progress is skillElite plus skillRare, so the rare share is drawn stacked after the elite
     * share.
     */
    private ProgressBar firstBar = null;
    /**
     * Screen-wide spinner. Most tasks show it in onPreExecute only while working is false, and the
     * load tasks hide it once loaded, visibleLoaded, optionsLoaded and gamesLoaded are all true.
     */
    private ProgressBar pbGlobal;
    /**
     * Help dialog built once in onCreate around the dialog_help view. The info icon only calls
     * show(); its text is filled by the PageCallTask started in onCreate.
     */
    private AlertDialog adDescription;
    /**
     * Key field for joining a private versus game. bJoin sends its text exactly as typed, so an
     * empty field goes out as an empty key.
     */
    private EditText etKey;

    // Skills
    private TextView tvSkillTxt;
    private TextView tvSkillRareTxt;
    private TextView tvSkillRare;
    private TextView tvSkillEliteTxt;
    private TextView tvSkillElite;
    /**
     * Rare-skill percentage. loadGameInitPuzzle resets it to 20 on every call and then adds 2 per
     * matching bonus flag plus both rank bonuses, so repeated loads never stack bonuses.
     */
    private int skillRare = 20;
    /**
     * Elite-skill percentage, reset to 10 on every loadGameInitPuzzle call and raised by the same
     * steps as skillRare, except that discover_elite replaces discover_rare.
     */
    private int skillElite = 10;

    // Global Elements
    private ImageView bCreate;
    private ImageView bJoin;
    /**
     * Green play button; bPlayGrey sits in the same spot. In challenge and training modes the mode
     * code shows one of the pair, the green one only once the data has been refreshed and, for
     * challenge, the app is connected.
     */
    private ImageView bPlay;
    /**
     * Grey play button. Its click only explains in a dialog why play is not possible yet, and it
     * restores its own image when that dialog is closed or cancelled.
     */
    private ImageView bPlayGrey;
    private TextView tvCreate;
    private TextView tvJoin;
    private TextView tvMode;
    /**
     * Mode selector. Every change of the checked button runs onModeModified, including changes
     * made by rgMode.check in loadGameInitPuzzle.
     */
    private RadioGroup rgMode;

    /**
     * Alert line; RefreshCallTask clears it before redrawing the player list.
     */
    private TextView tvAlert;
    /**
     * Sound option box. OptionsCallTask sets it from the puzzle_music option, and onModified sends
     * its state back as "1" or "0".
     */
    private CheckBox cbSound;

    /**
     * Container of the level grid; onModeModified shows it only in discover mode.
     */
    private ConstraintLayout clLevels;
    /**
     * Container of the player list, shown in versus mode only while the public radio is checked.
     */
    private ConstraintLayout clGames;
    /**
     * Set by LoadCallTask.onPostExecute whatever that task's result. Until then, level taps,
     * create, join and player taps show a please-wait dialog instead of acting.
     */
    private Boolean loaded = false;

    // Skill levels
    private CheckBox cbBonusChallenge;
    /**
     * These bonus boxes only display state: loadGameInitPuzzle checks or unchecks them from the
     * bonus flags and rank bonuses each time it runs.
     */
    private CheckBox cbBonusVersus;
    private CheckBox cbMasterChallenge;
    private CheckBox cbMasterVersus;
    private CheckBox cbDiscoverElite;
    private CheckBox cbDiscoverRare;

    // Mode Options
    private RadioGroup rgVisible;
    /**
     * Private/public choice for versus mode. Its listener swaps the key field and the create and
     * join buttons (private) for the player list and visibility radios (public), and bCreate and
     * JoinCallTask read it at the time they run.
     */
    private RadioGroup rgShared;
    private RadioButton rbInvisible;
    private RadioButton rbVisible;

    /**
     * History and rank buttons. onModeModified shows history only in versus and rank in challenge
     * and versus, replacing the rank listener each time so it opens the ranking of the mode chosen
     * last.
     */
    private ImageView ivHistory;
    private TextView tvHistory;
    private ImageView ivRank;
    private TextView tvRank;
    /**
     * Refresh icon for the public player list. It runs RefreshCallTask only when connected and
     * updated; otherwise it explains that a connection is needed.
     */
    private ImageView ivRefresh;

    /**
     * Receiver for the service's "REQUEST_PROCESSED" broadcasts. onStart assigns a new instance
     * and registers it, onPause and onStop unregister it and onStop nulls it, so onResume
     * re-registers only after a pause that was not followed by a stop.
     */
    BroadcastReceiver receiver;

    // JSON data
    private JSONObject jPuzzleInfo = null;
    /**
     * Options answer last stored by OptionsCallTask.onPostExecute; only its puzzle_music value is
     * read in this class.
     */
    private JSONObject jOptions = null;
    /**
     * Effects JSON whose "skills" array maps a skill id to an image, a title and a label.
     * loadGameInitPuzzle looks up the skill of each challenge and versus tile in it, and
     * LoadCallTask caches each listed image.
     */
    private JSONObject jPuzzleEffects = null;
    /**
     * Player list last stored by GamesCallTask.onPostExecute; loadGames draws from its "players"
     * array. RefreshCallTask draws from its own answer and leaves this field unchanged.
     */
    private JSONObject jPuzzleGames = null;

    // Files
    private File fPuzzleInfo = null;
    /**
     * Each cache file holds one JSON object on a single line, written with toString(), so readers
     * take only the first line. onCreate opens puzzle info, effects and profile in the locale
     * directory and options in the shared one.
     */
    private File fPuzzleEffects = null;
    private File fOptions = null;
    private File fProfile = null;

    private TextView tvTraining;
    private TextView tvPlay;
    private TextView tvChallengeAccept;
    private TextView tvChallengeRefuse;
    private TextView tvChallengeDismiss;
    /**
     * Accept, refuse and dismiss buttons for challenges. The receiver and ChallengeCallTask
     * install their listeners per event, so each listener carries the game key of the latest
     * challenge it was built for.
     */
    private ImageView ivChallengeAccept;
    private ImageView ivChallengeRefuse;
    private ImageView ivChallengeDismiss;
    // tv et iv pour challenge (affichage message envoi d'un défi)
    private AppCompatTextView tvChallengeMsg;
    private ImageView ivInfo;
    /**
     * Disconnected icon. Each failure path shows it with the network_failure image and a click
     * listener that opens a dialog with network_msg as it stands at click time, not at the time of
     * the failure.
     */
    private ImageView ivDisconnected;

    /**
     * App directory named "jsons-" plus the locale, so each locale keeps its own cached puzzle
     * info, effects and profile; directory2 ("jsons") holds locale-free files such as the options.
     */
    private File directory1 = null;
    private File directory2 = null;

    /**
     * Boxed like the other flags, so it must keep its false initializer or it can be null.
     *
     * updated and loading are boxed Booleans. Every unboxing read of them needs a non-null value.
     */
    private Boolean updated = false;

    /**
     * Handles of the three network tasks started in onWindowFocusChanged. onPause and onStop
     * cancel them, and onResume starts fresh copies of the ones that had been started.
     */
    private AsyncTask networkCall = null;
    private AsyncTask optionsCall = null;
    private AsyncTask gamesCall = null;

    /**
     * Three separate flags, so each load can be tracked on its own; all start false.
     *
     * Boxed flags. The progress bar hides only when all four are true.
     */
    private Boolean gamesLoaded = false;
    private Boolean optionsLoaded = false;
    private Boolean visibleLoaded = false;

    private Boolean canPlay = true;
    /**
     * Kept in a field because the disconnected icon's click listener reads it later.
     *
     * Shared by NetworkCallTask and GamesCallTask. The disconnected icon's listener reads it when
     * clicked, so the dialog shows whichever task set it last.
     */
    private String network_msg = null;
    /**
     * Guards the load sequence in onWindowFocusChanged. It is set once and never cleared in this
     * class, so the sequence runs on the first focus gain only, even when that run throws.
     */
    private Boolean loading = false;
    /**
     * Set by onPause and cleared by onStart and onResume. onResume re-registers the receiver,
     * restarts the service and reruns the network tasks only when it is set.
     */
    private boolean paused = false;

    //variables globales
    // current context
    private Context mContext;

    public GameInitPuzzleActivity() {
        // Initial state is set by the field initializers
    }

    /**
     * Builds the screen: inflates the layout, retries the login if needed, sets the cache file
     * paths, reads the launch extras, looks up and styles every widget, installs the listeners,
     * starts the page and options loaders, records this screen in DataHolder.history and creates a
     * receiver. Nothing is drawn from puzzle data here; that starts in onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_init_puzzle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("GameInitPuzzle","onCreate");

        // A connected flag without an account means the session must be rebuilt. If reconnect
        // throws, its message picks the text: "network" and "google" map to their with-cache
        // messages and anything else to the generic not-connected one.
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                // The field is assigned only further down in onCreate, so this branch looks the
                // icon up itself.
                ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    // The reload button's listener is empty, so it only closes the
                                    // dialog.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }

        ContextWrapper contextWrapper = new ContextWrapper(this);
        // getDir creates each directory when it does not exist yet, so later writes into it need
        // no mkdir step.
        directory1 = contextWrapper.getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);
        directory2 = contextWrapper.getDir("jsons", Context.MODE_PRIVATE);

        // Only the paths are set here; no file is read or created until onWindowFocusChanged and
        // the load tasks run.
        fOptions = new File(directory2, "options");
        fPuzzleInfo = new File(directory1, "puzzleinfo");
        fPuzzleEffects = new File(directory1, "puzzleeffects");
        fProfile = new File(directory1, "profile");

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // Started offline: the icon stays visible, and its dialog offers a restart through
        // LoginActivity next to a plain OK.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(GameInitPuzzleActivity.this, LoginActivity.class);
                                    startActivity(intent);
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

        // Raised while this screen exists; onStop and onDestroy clear it again.
        DataHolder.puzzleInGame3 = true;

        mContext = this;

        // getExtras() returns null for an Intent without extras, so this screen must be launched
        // with at least the "gameId" extra or the next call throws.
        Bundle extras = getIntent().getExtras();
        gameId = extras.getString("gameId");
        // Coming back from a notification ?
        if(extras.containsKey("notification")) {
            startFromNotif = true;
        }

        // rootContainer is an inherited field; it is assigned here because the layout has just
        // been inflated.
        rootContainer = (ConstraintLayout) findViewById(R.id.rootContainer);

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        rbVisible = (RadioButton) findViewById(R.id.visible);
        rbInvisible = (RadioButton) findViewById(R.id.invisible);

        clLevels = (ConstraintLayout) findViewById(R.id.constraintLayout_puzzle_levels);
        tlLevels = (TableLayout) findViewById(R.id.tableLayout_puzzle_levels);

        cbSound = (CheckBox) findViewById(R.id.checkbox_sound);

        tvChallengeMsg = (AppCompatTextView) findViewById(R.id.textView_challenge_msg);
        // font_quicksand, font_grunge and font_quicksand_bold are inherited typefaces; every text
        // view gets one of them as soon as it is found.
        tvChallengeMsg.setTypeface(font_quicksand);
        tvTraining = (TextView) findViewById(R.id.textView_trainingTxt);
        tvTraining.setTypeface(font_quicksand);
        ivChallengeAccept = (ImageView) findViewById(R.id.button_challenge_accept);
        tvChallengeAccept = (TextView) findViewById(R.id.button_challenge_acceptTxt);
        tvChallengeAccept.setTypeface(font_grunge);
        tvChallengeAccept.setTextColor(Color.parseColor("#ffffff"));
        ivChallengeRefuse = (ImageView) findViewById(R.id.button_challenge_refuse);
        tvChallengeRefuse = (TextView) findViewById(R.id.button_challenge_refuseTxt);
        tvChallengeRefuse.setTypeface(font_grunge);
        tvChallengeRefuse.setTextColor(Color.parseColor("#ffffff"));
        ivChallengeDismiss = (ImageView) findViewById(R.id.button_challenge_dismiss);
        tvChallengeDismiss = (TextView) findViewById(R.id.button_challenge_dismissTxt);
        tvChallengeDismiss.setTypeface(font_grunge);
        tvChallengeDismiss.setTextColor(Color.parseColor("#ffffff"));

        clGames = (ConstraintLayout) findViewById(R.id.constraintLayout_puzzle_games);
        tlGames = (TableLayout) findViewById(R.id.tableLayout_puzzle_games);


        ivRefresh = (ImageView) findViewById(R.id.imageView_refresh);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DataHolder.connected && updated) {
                    // Runs on the thread pool, so a refresh is not queued behind tasks started
                    // with execute(), which all share one serial executor.
                    new GameInitPuzzleActivity.RefreshCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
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

        rgShared = (RadioGroup) findViewById(R.id.radioShared);
        rgVisible = (RadioGroup) findViewById(R.id.radioVisible);
        // A RadioGroup calls this only when the checked button actually changes, and that includes
        // rgVisible.check in loadGameInitPuzzle. Drawing puzzle info whose visibility differs from
        // the radio therefore also sends that visibility to the server when connected.
        rgVisible.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.d("GameInitPuzzle", "rgVisible onCheckedChanged");
                if(DataHolder.connected) {
                    if(i==R.id.visible) {
                        Log.d("GameInitPuzzle", "rgVisible onCheckedChanged : visible; working : "+working);
                            // VisibleCallTask runs through execute(), so visibility calls run one
                            // after another; the task itself returns "working" without calling the
                            // server if another action holds the flag.
                            Hashtable params = new Hashtable();
                            params.put("visible","true");
                            new GameInitPuzzleActivity.VisibleCallTask(mContext).execute(params);
                    } else if(i==R.id.invisible) {
                        Log.d("GameInitPuzzle", "rgVisible onCheckedChanged : invisible; working : "+working);
                            Hashtable params = new Hashtable();
                            params.put("visible","false");
                            new GameInitPuzzleActivity.VisibleCallTask(mContext).execute(params);
                    }
                }
            }
        });
        rgShared.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // findViewById of the checked id needs one radio checked: with none, the id is
                    // -1 and findViewById returns null, so the layout must check a default.
                    if (findViewById(rgShared.getCheckedRadioButtonId()).getId() == R.id.radio_private) {
                        // Private: the player list and refresh icon give way to the key field and
                        // the create and join buttons, and the visibility radios are hidden as
                        // well.
                        clGames.setVisibility(View.INVISIBLE);
                        ivRefresh.setVisibility(View.INVISIBLE);
                        bJoin.setVisibility(View.VISIBLE);
                        tvJoin.setVisibility(View.VISIBLE);
                        bCreate.setVisibility(View.VISIBLE);
                        tvCreate.setVisibility(View.VISIBLE);
                        etKey.setVisibility(View.VISIBLE);
                        rgVisible.setVisibility(View.INVISIBLE);
                    } else {
                        // Public: the exact reverse of the private layout.
                        clGames.setVisibility(View.VISIBLE);
                        ivRefresh.setVisibility(View.VISIBLE);
                        bJoin.setVisibility(View.INVISIBLE);
                        tvJoin.setVisibility(View.INVISIBLE);
                        bCreate.setVisibility(View.INVISIBLE);
                        tvCreate.setVisibility(View.INVISIBLE);
                        etKey.setVisibility(View.INVISIBLE);
                        rgVisible.setVisibility(View.VISIBLE);
                    }
            }
        });

        rgMode = (RadioGroup) findViewById(R.id.radioMode);
        rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The view argument of onModeModified is unused, so null is passed.
                onModeModified(null);
            }
        });

        // Only styling here; PageCallTask receives this view under "title".
        TextView tvTitle = (TextView) findViewById(R.id.textView_title);
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10f, 5f, 5f, Color.GRAY);

        tvSkillRare = (TextView) findViewById(R.id.textView_skillRare);
        tvSkillRare.setTypeface(font_quicksand);
        tvSkillRareTxt = (TextView) findViewById(R.id.textView_skillRareTxt);
        tvSkillRareTxt.setTypeface(font_quicksand);
        tvSkillTxt = (TextView) findViewById(R.id.textView_skillTxt);
        tvSkillTxt.setTypeface(font_quicksand);
        tvSkillElite = (TextView) findViewById(R.id.textView_skillElite);
        tvSkillElite.setTypeface(font_quicksand);
        tvSkillEliteTxt = (TextView) findViewById(R.id.textView_skillEliteTxt);
        tvSkillEliteTxt.setTypeface(font_quicksand);
        cbDiscoverRare = (CheckBox) findViewById(R.id.checkbox_discover_rare);
        cbDiscoverElite = (CheckBox) findViewById(R.id.checkbox_discover_elite);
        cbMasterChallenge = (CheckBox) findViewById(R.id.checkbox_master_challenge);
        cbMasterVersus = (CheckBox) findViewById(R.id.checkbox_master_versus);
        cbBonusChallenge = (CheckBox) findViewById(R.id.checkbox_challenge_rank);
        cbBonusVersus = (CheckBox) findViewById(R.id.checkbox_versus_rank);

        firstBar = (ProgressBar) findViewById(R.id.firstBar);

        bPlay = (ImageView) findViewById(R.id.button_play);
        bPlayGrey = (ImageView) findViewById(R.id.button_play_grey);
        tvPlay = (TextView) findViewById(R.id.button_playTxt);
        tvPlay.setTypeface(font_grunge);
        tvPlay.setTextColor(Color.parseColor("#ffffff"));

        bCreate = (ImageView) findViewById(R.id.button_create);
        bJoin = (ImageView) findViewById(R.id.button_join);

        tvCreate = (TextView) findViewById(R.id.button_createTxt);
        tvCreate.setTypeface(font_grunge);
        tvCreate.setTextColor(Color.parseColor("#ffffff"));
        tvJoin = (TextView) findViewById(R.id.button_joinTxt);
        tvJoin.setTypeface(font_grunge);
        tvJoin.setTextColor(Color.parseColor("#ffffff"));

        tvAlert = (TextView) findViewById(R.id.textView_Alert);
        tvAlert.setTypeface(font_quicksand);
        tvMode = (TextView) findViewById(R.id.textView_modeTxt);
        tvMode.setTypeface(font_quicksand);

        ivRank = (ImageView) findViewById(R.id.button_rank);
        tvRank = (TextView) findViewById(R.id.button_rankTxt);
        tvRank.setTypeface(font_grunge);
        tvRank.setTextColor(Color.parseColor("#ffffff"));
        ivHistory = (ImageView) findViewById(R.id.button_history);
        tvHistory = (TextView) findViewById(R.id.button_historyTxt);
        tvHistory.setTypeface(font_grunge);
        tvHistory.setTextColor(Color.parseColor("#ffffff"));

        TextView tvLabel1 = (TextView) findViewById(R.id.textView_Label1);
        tvLabel1.setTypeface(font_quicksand_bold);
        TextView tvLabel2 = (TextView) findViewById(R.id.textView_Label2);
        tvLabel2.setTypeface(font_quicksand_bold);

        // The help dialog gets only a neutral OK button; its body is the dialog_help view set
        // below.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        adDescription = builder.create();

        LayoutInflater li = LayoutInflater.from(this);
        // dialog_help supplies the image and text views; tvDialog is handed to PageCallTask as
        // "description", so the loaded page text lands inside this dialog.
        View view = li.inflate(R.layout.dialog_help, null);
        ImageView ivDialog = (ImageView) view.findViewById(R.id.dialog_imageview);
        TextView tvDialog = (TextView) view.findViewById(R.id.dialog_txt);
        tvDialog.setTypeface(font_quicksand);
        tvDialog.setGravity(Gravity.START);
        tvDialog.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(view);

        ivInfo = (ImageView) findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adDescription.show();
            }
        });

        Hashtable params = new Hashtable();
        params.put("page", "7000028");
        params.put("description", tvDialog);
        params.put("title", tvTitle);

        // PageCallTask gets the page id and the two text views in one Hashtable and runs on the
        // thread pool; the same page id is passed to getBackground below.
        PageCallTask task = new ParentActivity.PageCallTask(GameInitPuzzleActivity.this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000028", ivBackground, "");

        getOptions(ivBackground);

        ivHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the pressed image, then opens GamePuzzleHistoryActivity.
                ivHistory.setImageResource(R.drawable.bouton_orange_clicked);
                Intent intent = new Intent(GameInitPuzzleActivity.this, GamePuzzleHistoryActivity.class);
                startActivity(intent);
            }
        });

        // Explains why the grey button cannot start a game. For challenge (puzzleGame 2), loaded
        // but not refreshed, and loaded and refreshed while offline, both ask for a connection,
        // while nothing loaded yet asks to wait for the media. For training (4) it always asks to
        // wait. Every dialog restores the grey image on OK and on cancel.
        bPlayGrey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("GameInitPuzzle", "bPlay clicked");
                bPlayGrey.setImageResource(R.drawable.bouton_gris_clicked);
                Log.d("GameInitPuzzle", "puzzleGame : " + String.valueOf(DataHolder.puzzleGame));
                // puzzleGame values come from onModeModified: 1 discover, 2 challenge, 3 versus, 4
                // training. onModeModified hides the grey button in discover and versus, so those
                // modes need no branch.
                if (DataHolder.puzzleGame == 2) {
                    Log.d("GameInitPuzzle", "bPlay puzzle Game 1");
                    if (loaded && !updated) {
                        new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        bPlayGrey.setImageResource(R.drawable.bouton_gris);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                         @Override
                                                         public void onCancel(DialogInterface dialogInterface) {
                                                             bPlayGrey.setImageResource(R.drawable.bouton_gris);
                                                         }
                                                     }
                                )
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else if (!loaded) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        bPlayGrey.setImageResource(R.drawable.bouton_gris);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                         @Override
                                                         public void onCancel(DialogInterface dialogInterface) {
                                                             bPlayGrey.setImageResource(R.drawable.bouton_gris);
                                                         }
                                                     }
                                )
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        bPlayGrey.setImageResource(R.drawable.bouton_gris);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                         @Override
                                                         public void onCancel(DialogInterface dialogInterface) {
                                                             bPlayGrey.setImageResource(R.drawable.bouton_gris);
                                                         }
                                                     }
                                )
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }


                } else if (DataHolder.puzzleGame == 4) {
                    Log.d("GameInitPuzzle", "bPlay puzzle Game 4");
                    new AlertDialog.Builder(mContext)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    bPlayGrey.setImageResource(R.drawable.bouton_gris);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                     @Override
                                                     public void onCancel(DialogInterface dialogInterface) {
                                                         bPlayGrey.setImageResource(R.drawable.bouton_gris);
                                                     }
                                                 }
                            )
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        });


        // Green play button. Challenge mode creates a game through CreateCallTask, which takes the
        // game type from the type field; training opens GamePuzzleTrainingActivity directly, with
        // no server call. It tests neither loaded nor updated itself; the mode code decides when
        // it is visible.
        bPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("GameInitPuzzle", "bPlay clicked");
                bPlay.setImageResource(R.drawable.bouton_vert_clicked);
                Log.d("GameInitPuzzle", "puzzleGame : " + String.valueOf(DataHolder.puzzleGame));
                if (DataHolder.puzzleGame == 2) {
                    Log.d("GameInitPuzzle", "bPlay puzzle Game 1 updated loaded");
                    Hashtable params = new Hashtable();
                    params.put("gameId", gameId);
                    CreateCallTask task = new CreateCallTask(mContext);
                    // execute() uses the serial executor, so this waits behind any other task
                    // started the same way.
                    task.execute(params);
                } else if (DataHolder.puzzleGame == 4) {
                    Log.d("GameInitPuzzle", "bPlay puzzle Game 4");
                    Intent intent = new Intent(GameInitPuzzleActivity.this, GamePuzzleTrainingActivity.class);
                    intent.putExtra("gameId", gameId);
                    startActivity(intent);
                }
            }
        });
        // Creates a versus game. It needs a connection, loaded media and refreshed data, checked
        // in that order with a dialog for each missing step; "shared" tells CreateCallTask whether
        // to use the private or the public game type.
        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DataHolder.connected) {
                    if (loaded) {
                        if (updated) {
                            Hashtable params = new Hashtable();
                            params.put("gameId", gameId);
                            if (findViewById(rgShared.getCheckedRadioButtonId()).getId() == R.id.radio_private) {
                                params.put("shared", "private");
                            } else {
                                params.put("shared", "public");
                            }
                            GameInitPuzzleActivity.CreateCallTask task = new GameInitPuzzleActivity.CreateCallTask(mContext);
                            task.execute(params);
                        } else {
                            new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    } else {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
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
        etKey = (EditText) findViewById(R.id.editText_key);
        // Joins a private game by key, behind the same connected, loaded and updated checks as
        // bCreate.
        bJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DataHolder.connected) {
                    if (loaded) {
                        if (updated) {
                            Hashtable params = new Hashtable();
                            params.put("gameId", gameId);
                            // The key goes out as typed, with no trimming or empty check.
                            params.put("key", etKey.getText().toString());
                            GameInitPuzzleActivity.JoinCallTask task = new GameInitPuzzleActivity.JoinCallTask(mContext);
                            task.execute(params);
                        }  else{
                            new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    } else {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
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

        // Record this screen at the head of the navigation history
        if(DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != getClass()) {
            // The entry stores the class plus a map holding gameId, the one extra this screen
            // reads, and goes in at index 0. The test above compares Class objects by identity, so
            // coming back to this screen does not push a second entry on top of an existing one.
            Hashtable hActivity = new Hashtable();
            hActivity.put("activity",getClass());
            Hashtable extra = new Hashtable();
            extra.put("gameId",gameId);
            hActivity.put("extra",extra);
            DataHolder.history.add(0,hActivity);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String _message = intent.getStringExtra("MSG");
                    JSONObject message = new JSONObject(_message);
                    String status = intent.getStringExtra("STATUS");
                    Log.d("GameInitPuzzleA", "status : " + status);
                    if (status.equals("deleted")) {
                        if (waitChallenge) {
                            waitChallenge = false;
                            tvChallengeMsg.setVisibility(View.INVISIBLE);
                            ivChallengeAccept.setVisibility(View.INVISIBLE);
                            tvChallengeAccept.setVisibility(View.INVISIBLE);
                            ivChallengeRefuse.setVisibility(View.INVISIBLE);
                            tvChallengeRefuse.setVisibility(View.INVISIBLE);
                            ivChallengeDismiss.setVisibility(View.INVISIBLE);
                            tvChallengeDismiss.setVisibility(View.INVISIBLE);
                            new AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_challengeCanceled))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    } else if (status.equals("waiting")) {
                        String gameKey = message.getString("gameKey");
                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Nothing
                            }
                        });
                        tvChallengeMsg.setText(DataHolder.res.getString(R.string.msg_info_challengeSent));
                        tvChallengeMsg.setVisibility(View.VISIBLE);

                        tvChallengeDismiss.setVisibility(View.INVISIBLE);
                        // Hide the dismiss button, then enable it after one minute
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                Runnable task2 = new Runnable() {
                                    @Override
                                    public void run() {
                                        tvChallengeDismiss.setVisibility(View.VISIBLE);
                                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ivChallengeDismiss.setImageResource(R.drawable.bouton_rouge_clicked);
                                                Hashtable params = new Hashtable();
                                                params.put("key", gameKey);
                                                new GameInitPuzzleActivity.DismissCallTask(mContext).execute(params);
                                            }
                                        });
                                    }
                                };
                                ivChallengeDismiss.animate().alpha(1f).setDuration(60000).withEndAction(task2).start();
                            }
                        };
                        ivChallengeDismiss.setVisibility(View.VISIBLE);
                        ivChallengeDismiss.animate().alpha(0f).setDuration(1).withEndAction(task).start();
                    } else if (status.equals("refused")) {
                        Log.d("GameInitPuzzle", "status refused; working : " + working);
                        if (!working) {
                            String gameKey = message.getString("gameKey");
                            Log.d("GameInitPuzzle", "working true 2");
                            working = true;
                            Hashtable params = new Hashtable();
                            params.put("key", gameKey);
                            new GameInitPuzzleActivity.DeleteCallTask(mContext).execute(params);
                        }
                    } else if (status.equals("playing")) {
                        if (!working) {
                            String gameKey = message.getString("gameKey");
                            Log.d("GameInitPuzzle", "working true 3");
                            working = true;
                            Intent intent1 = new Intent(GameInitPuzzleActivity.this, GamePuzzleVersusActivity.class);
                            intent1.putExtra("gameKey", gameKey);
                            intent1.putExtra("gameId", gameId);
                            startActivity(intent1);
                        }
                    } else if (status.equals("creating_public")) {
                        String gameKey = message.getString("gameKey");
                        tvChallengeMsg.setText(message.getString("player") + " (" + message.getString("nbDixes") + " - " + message.getString("wins") + "/" + message.getString("loose") + " - " + message.getString("rank") + ") " + DataHolder.res.getString(R.string.msg_info_challengedYou));
                        tvChallengeMsg.setVisibility(View.VISIBLE);
                        ivChallengeAccept.setVisibility(View.VISIBLE);
                        tvChallengeAccept.setVisibility(View.VISIBLE);
                        ivChallengeRefuse.setVisibility(View.VISIBLE);
                        tvChallengeRefuse.setVisibility(View.VISIBLE);
                        ivChallengeAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ivChallengeAccept.setImageResource(R.drawable.bouton_vert_clicked);
                                Hashtable params = new Hashtable();
                                params.put("gameId", gameId);
                                params.put("key", gameKey);
                                new GameInitPuzzleActivity.JoinCallTask(mContext).execute(params);
                            }
                        });
                        ivChallengeRefuse.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ivChallengeRefuse.setImageResource(R.drawable.bouton_rouge_clicked);
                                Hashtable params = new Hashtable();
                                params.put("gameId", gameId);
                                params.put("key", gameKey);
                                Log.d("GameInitPuzzle", "ivChallengeRefuse; working : " + working);
                                new GameInitPuzzleActivity.RefuseCallTask(mContext).execute(params);
                            }
                        });
                    } else if (status.equals("no_game")) {
                        Log.d("GameInitPuzzleA", "status no_game");
                        ivChallengeDismiss.animate().cancel();
                        ivChallengeDismiss.setVisibility(View.INVISIBLE);
                        tvChallengeMsg.setVisibility(View.INVISIBLE);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ;


    }

    /**
     * Sends the sound box's state as the puzzle_music option, "1" when checked and "0" when not,
     * through UpdateOptionCallTask on the thread pool.
     */
    public void onModified(View v) {
        String sound = (cbSound.isChecked()) ? "1" : "0";

        Hashtable<String, String> param = new Hashtable<>();
        param.put("sound", sound);

        UpdateOptionCallTask updateOptionCallTask = new UpdateOptionCallTask(this);
        updateOptionCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    /**
     * Applies the checked mode: stores its code in DataHolder.puzzleGame and type, clears
     * DataHolder.puzzleStatus and sets the visibility of the mode-dependent widgets. Each branch
     * sets nearly every widget, so the result depends little on the previous mode; versus leaves
     * the challenge message and buttons as they were, so a challenge on screen stays there. The
     * view argument is unused.
     */
    public void onModeModified(View v) {
        DataHolder.puzzleStatus = "";

        // Discover: only the level grid is shown; every button, skill widget and challenge control
        // is hidden.
        if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.discover) {
            DataHolder.puzzleGame = 1;
            tvTraining.setVisibility(View.INVISIBLE);
            tvSkillElite.setVisibility(View.INVISIBLE);
            tvSkillRare.setVisibility(View.INVISIBLE);
            tvSkillEliteTxt.setVisibility(View.INVISIBLE);
            tvSkillRareTxt.setVisibility(View.INVISIBLE);
            tvSkillTxt.setVisibility(View.INVISIBLE);
            cbDiscoverRare.setVisibility(View.INVISIBLE);
            cbDiscoverElite.setVisibility(View.INVISIBLE);
            cbMasterChallenge.setVisibility(View.INVISIBLE);
            cbMasterVersus.setVisibility(View.INVISIBLE);
            cbBonusChallenge.setVisibility(View.INVISIBLE);
            cbBonusVersus.setVisibility(View.INVISIBLE);
            firstBar.setVisibility(View.INVISIBLE);
            rgShared.setVisibility(View.INVISIBLE);
            ivRank.setVisibility(View.INVISIBLE);
            tvRank.setVisibility(View.INVISIBLE);
            ivHistory.setVisibility(View.INVISIBLE);
            tvHistory.setVisibility(View.INVISIBLE);
            bCreate.setVisibility(View.INVISIBLE);
            tvCreate.setVisibility(View.INVISIBLE);
            bPlay.setVisibility(View.INVISIBLE);
            bPlayGrey.setVisibility(View.INVISIBLE);
            tvPlay.setVisibility(View.INVISIBLE);
            bJoin.setVisibility(View.INVISIBLE);
            etKey.setVisibility(View.INVISIBLE);
            tvJoin.setVisibility(View.INVISIBLE);
            clLevels.setVisibility(View.VISIBLE);
            clGames.setVisibility(View.INVISIBLE);
            ivRefresh.setVisibility(View.INVISIBLE);
            rgVisible.setVisibility(View.INVISIBLE);
            tvChallengeMsg.setVisibility(View.INVISIBLE);
            ivChallengeAccept.setVisibility(View.INVISIBLE);
            tvChallengeAccept.setVisibility(View.INVISIBLE);
            ivChallengeRefuse.setVisibility(View.INVISIBLE);
            tvChallengeRefuse.setVisibility(View.INVISIBLE);
            ivChallengeDismiss.setVisibility(View.INVISIBLE);
            tvChallengeDismiss.setVisibility(View.INVISIBLE);
            // type 0 makes CreateCallTask send the level of the tapped tile.
            type = 0;
        } else if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
            DataHolder.puzzleGame = 2;
            tvTraining.setVisibility(View.INVISIBLE);
            tvSkillElite.setVisibility(View.VISIBLE);
            tvSkillRare.setVisibility(View.VISIBLE);
            tvSkillEliteTxt.setVisibility(View.VISIBLE);
            tvSkillRareTxt.setVisibility(View.VISIBLE);
            tvSkillTxt.setVisibility(View.VISIBLE);
            cbDiscoverRare.setVisibility(View.VISIBLE);
            cbDiscoverElite.setVisibility(View.VISIBLE);
            cbMasterChallenge.setVisibility(View.VISIBLE);
            cbMasterVersus.setVisibility(View.VISIBLE);
            cbBonusChallenge.setVisibility(View.VISIBLE);
            cbBonusVersus.setVisibility(View.VISIBLE);
            firstBar.setVisibility(View.VISIBLE);
            rgShared.setVisibility(View.INVISIBLE);
            ivRank.setVisibility(View.VISIBLE);
            tvRank.setVisibility(View.VISIBLE);
            ivHistory.setVisibility(View.INVISIBLE);
            tvHistory.setVisibility(View.INVISIBLE);
            // The green button needs both a connection and refreshed data; otherwise the grey one
            // is shown to explain what is missing.
            if ((DataHolder.connected) && (updated)) {
                bPlay.setVisibility(View.VISIBLE);
                bPlayGrey.setVisibility(View.INVISIBLE);
            } else {
                bPlay.setVisibility(View.INVISIBLE);
                bPlayGrey.setVisibility(View.VISIBLE);
            }
            tvPlay.setVisibility(View.VISIBLE);
            bCreate.setVisibility(View.INVISIBLE);
            tvCreate.setVisibility(View.INVISIBLE);
            bJoin.setVisibility(View.INVISIBLE);
            etKey.setVisibility(View.INVISIBLE);
            tvJoin.setVisibility(View.INVISIBLE);
            clLevels.setVisibility(View.INVISIBLE);
            clGames.setVisibility(View.INVISIBLE);
            ivRefresh.setVisibility(View.INVISIBLE);
            rgVisible.setVisibility(View.INVISIBLE);
            tvChallengeMsg.setVisibility(View.INVISIBLE);
            ivChallengeAccept.setVisibility(View.INVISIBLE);
            tvChallengeAccept.setVisibility(View.INVISIBLE);
            ivChallengeRefuse.setVisibility(View.INVISIBLE);
            tvChallengeRefuse.setVisibility(View.INVISIBLE);
            ivChallengeDismiss.setVisibility(View.INVISIBLE);
            tvChallengeDismiss.setVisibility(View.INVISIBLE);
            // Each challenge selection installs a listener that opens GamePuzzleRankActivity,
            // replacing the one the versus branch installs.
            ivRank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivRank.setImageResource(R.drawable.bouton_orange_clicked);
                    Intent intention = new Intent(GameInitPuzzleActivity.this, GamePuzzleRankActivity.class);
                    startActivity(intention);
                }
            });
            // type 1 makes CreateCallTask create with type 1 and level 0 and then open
            // GamePuzzleActivity.
            type = 1;
        } else if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.versus) {
            DataHolder.puzzleGame = 3;
            tvTraining.setVisibility(View.INVISIBLE);
            tvSkillElite.setVisibility(View.INVISIBLE);
            tvSkillRare.setVisibility(View.INVISIBLE);
            tvSkillEliteTxt.setVisibility(View.INVISIBLE);
            tvSkillRareTxt.setVisibility(View.INVISIBLE);
            tvSkillTxt.setVisibility(View.INVISIBLE);
            cbDiscoverRare.setVisibility(View.INVISIBLE);
            cbDiscoverElite.setVisibility(View.INVISIBLE);
            cbMasterChallenge.setVisibility(View.INVISIBLE);
            cbMasterVersus.setVisibility(View.INVISIBLE);
            cbBonusChallenge.setVisibility(View.INVISIBLE);
            cbBonusVersus.setVisibility(View.INVISIBLE);
            firstBar.setVisibility(View.INVISIBLE);
            rgShared.setVisibility(View.VISIBLE);
            ivRank.setVisibility(View.VISIBLE);
            tvRank.setVisibility(View.VISIBLE);
            ivHistory.setVisibility(View.VISIBLE);
            tvHistory.setVisibility(View.VISIBLE);
            bPlayGrey.setVisibility(View.INVISIBLE);
            bPlay.setVisibility(View.INVISIBLE);
            tvPlay.setVisibility(View.INVISIBLE);
            // The versus ranking listener replaces the challenge one.
            ivRank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivRank.setImageResource(R.drawable.bouton_orange_clicked);
                    Intent intention = new Intent(GameInitPuzzleActivity.this, GamePuzzleVersusRankActivity.class);
                    startActivity(intention);
                }
            });
            // Same private/public split as the rgShared listener, applied here because that
            // listener fires only on changes.
            if (findViewById(rgShared.getCheckedRadioButtonId()).getId() == R.id.radio_private) {
                clGames.setVisibility(View.INVISIBLE);
                ivRefresh.setVisibility(View.INVISIBLE);
                bJoin.setVisibility(View.VISIBLE);
                etKey.setVisibility(View.VISIBLE);
                tvJoin.setVisibility(View.VISIBLE);
                bCreate.setVisibility(View.VISIBLE);
                tvCreate.setVisibility(View.VISIBLE);
                rgVisible.setVisibility(View.INVISIBLE);
            } else {
                clGames.setVisibility(View.VISIBLE);
                ivRefresh.setVisibility(View.VISIBLE);
                bJoin.setVisibility(View.INVISIBLE);
                etKey.setVisibility(View.INVISIBLE);
                tvJoin.setVisibility(View.INVISIBLE);
                bCreate.setVisibility(View.INVISIBLE);
                tvCreate.setVisibility(View.INVISIBLE);
                rgVisible.setVisibility(View.VISIBLE);
            }
            clLevels.setVisibility(View.INVISIBLE);
            // type 2 makes CreateCallTask use type 3 for a private game and 4 for a public one.
            type = 2;
        } else if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.training) {
            DataHolder.puzzleGame = 4;
            tvTraining.setVisibility(View.VISIBLE);
            tvSkillElite.setVisibility(View.INVISIBLE);
            tvSkillRare.setVisibility(View.INVISIBLE);
            tvSkillEliteTxt.setVisibility(View.INVISIBLE);
            tvSkillRareTxt.setVisibility(View.INVISIBLE);
            tvSkillTxt.setVisibility(View.INVISIBLE);
            cbDiscoverRare.setVisibility(View.INVISIBLE);
            cbDiscoverElite.setVisibility(View.INVISIBLE);
            cbMasterChallenge.setVisibility(View.INVISIBLE);
            cbMasterVersus.setVisibility(View.INVISIBLE);
            cbBonusChallenge.setVisibility(View.INVISIBLE);
            cbBonusVersus.setVisibility(View.INVISIBLE);
            firstBar.setVisibility(View.INVISIBLE);
            rgShared.setVisibility(View.INVISIBLE);
            ivRank.setVisibility(View.INVISIBLE);
            tvRank.setVisibility(View.INVISIBLE);
            ivHistory.setVisibility(View.INVISIBLE);
            tvHistory.setVisibility(View.INVISIBLE);
            bCreate.setVisibility(View.INVISIBLE);
            tvCreate.setVisibility(View.INVISIBLE);
            if (updated) {
                bPlay.setVisibility(View.VISIBLE);
                bPlayGrey.setVisibility(View.INVISIBLE);
            } else {
                bPlay.setVisibility(View.INVISIBLE);
                bPlayGrey.setVisibility(View.VISIBLE);
            }
            tvPlay.setVisibility(View.VISIBLE);
            bJoin.setVisibility(View.INVISIBLE);
            etKey.setVisibility(View.INVISIBLE);
            tvJoin.setVisibility(View.INVISIBLE);
            clLevels.setVisibility(View.INVISIBLE);
            clGames.setVisibility(View.INVISIBLE);
            ivRefresh.setVisibility(View.INVISIBLE);
            rgVisible.setVisibility(View.INVISIBLE);
            tvChallengeMsg.setVisibility(View.INVISIBLE);
            ivChallengeAccept.setVisibility(View.INVISIBLE);
            tvChallengeAccept.setVisibility(View.INVISIBLE);
            ivChallengeRefuse.setVisibility(View.INVISIBLE);
            tvChallengeRefuse.setVisibility(View.INVISIBLE);
            ivChallengeDismiss.setVisibility(View.INVISIBLE);
            tvChallengeDismiss.setVisibility(View.INVISIBLE);
            tvSkillElite.setVisibility(View.INVISIBLE);
            tvSkillRare.setVisibility(View.INVISIBLE);
            tvSkillEliteTxt.setVisibility(View.INVISIBLE);
            tvSkillRareTxt.setVisibility(View.INVISIBLE);
            tvSkillTxt.setVisibility(View.INVISIBLE);
            cbDiscoverRare.setVisibility(View.INVISIBLE);
            cbDiscoverElite.setVisibility(View.INVISIBLE);
            cbMasterChallenge.setVisibility(View.INVISIBLE);
            cbMasterVersus.setVisibility(View.INVISIBLE);
            cbBonusChallenge.setVisibility(View.INVISIBLE);
            cbBonusVersus.setVisibility(View.INVISIBLE);
            firstBar.setVisibility(View.INVISIBLE);
            // The training play button opens its screen directly, so CreateCallTask is never
            // started while type is 3.
            type = 3;
        }
    }

    /**
     * Runs on every focus change. Each focus gain rebuilds the menu through onMenuCreate, while
     * the load sequence below runs once, guarded by loading.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            super.onMenuCreate(this);
            try {
                if (!loading) {
                    loading = true;
                    // LoadCallTask caches the figure and skill images and the effects file in
                    // parallel with what follows; its onPostExecute sets loaded and, on success,
                    // updated.
                    LoadCallTask loadCallTask = new LoadCallTask(mContext);
                    loadCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                    Date date = new Date();

                    // When both cache files exist the grid is drawn straight from them before any
                    // network answer; without both, the grid waits for NetworkCallTask.
                    if ((fPuzzleInfo != null) && (fPuzzleInfo.exists()) && (fPuzzleEffects != null) && (fPuzzleEffects.exists())) {
                        Log.d("GameInitPuzzleActivity", "loadGameInitPuzzle 1");
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleInfo));
                        // Each cache is one line of JSON, so the first line is the whole object; a
                        // missing or empty line skips the cached draw.
                        String sPuzzleInfo = br.readLine();
                        br.close();
                        BufferedReader br2 = new BufferedReader(new FileReader(fPuzzleEffects));
                        String sPuzzleEffects = br2.readLine();
                        br2.close();

                        if ((sPuzzleInfo != null) && (!sPuzzleInfo.equals("")) && (sPuzzleEffects != null) && (!sPuzzleEffects.equals(""))) {
                            jPuzzleInfo = new JSONObject(sPuzzleInfo);
                            jPuzzleEffects = new JSONObject(sPuzzleEffects);
                            Log.d("GameInitPuzzleActivity", "loadGameInitPuzzle 2");
                            // loadGameInitPuzzle may check an rgMode radio, which runs
                            // onModeModified, so the mode-dependent views are in place before the
                            // play-button checks below.
                            loadGameInitPuzzle();
                            Log.d("GameInitPuzzleActivity", "loadGameInitPuzzle 3");
                            // These repeat the play-button rule of onModeModified, since updated
                            // may have changed since the mode was last applied.
                            if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
                                if ((DataHolder.connected) && (updated)) {
                                    bPlay.setVisibility(View.VISIBLE);
                                    bPlayGrey.setVisibility(View.INVISIBLE);
                                } else {
                                    bPlay.setVisibility(View.INVISIBLE);
                                    bPlayGrey.setVisibility(View.VISIBLE);
                                }
                            }
                            if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.training) {
                                if (updated) {
                                    bPlay.setVisibility(View.VISIBLE);
                                    bPlayGrey.setVisibility(View.INVISIBLE);
                                } else {
                                    bPlay.setVisibility(View.INVISIBLE);
                                    bPlayGrey.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    if (DataHolder.connected) {
                        // All three run in parallel on the thread pool; keeping the handles lets
                        // onPause and onStop cancel them and onResume restart them.
                        optionsCall = new OptionsCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        gamesCall = new GamesCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // NetworkCallTask receives the game id as params[0] and returns it under
                        // "gameId".
                        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameId);
                    } else {
                        // Here DataHolder.connected is false, so the condition below always picks
                        // the grey button for challenge.
                        if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
                            if ((DataHolder.connected) && (updated)) {
                                bPlay.setVisibility(View.VISIBLE);
                                bPlayGrey.setVisibility(View.INVISIBLE);
                            } else {
                                bPlay.setVisibility(View.INVISIBLE);
                                bPlayGrey.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading or parsing the cache is only logged, and because
                // loading stays true the sequence is not retried on a later focus gain.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts GameInitPuzzleService and registers a fresh receiver for its "REQUEST_PROCESSED"
     * local broadcasts. Each broadcast carries a STATUS string and a MSG string holding JSON, and
     * the receiver updates the challenge controls according to the status.
     */
    @Override
    protected void onStart(){
        Log.d("GameInitActivity","onStart");

        super.onStart();

        myIntent = new Intent(this, GameInitPuzzleService.class);
        startService(myIntent);
        paused = false;

        // LocalBroadcastManager delivers on the main thread, so the handler can change views
        // directly.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                try {
                    final String msg = intent.getStringExtra("MSG");
                    // MSG must parse as JSON even for statuses that read nothing from it; a bad or
                    // missing MSG, or a missing STATUS, throws and the broadcast is only logged.
                    final JSONObject msgJson = new JSONObject(msg);

                    final String status = intent.getStringExtra("STATUS");
                    Log.d("GameInitPuzzleA", "status : " + status);

                    // One of our games was deleted. It is acted on only while waitChallenge says
                    // our own challenge is pending: the controls are hidden and a canceled dialog
                    // is shown.
                    if (status.equals("deleted")) {
                        if (waitChallenge) {
                            waitChallenge = false;

                            tvChallengeMsg.setVisibility(View.INVISIBLE);

                            ivChallengeAccept.setVisibility(View.INVISIBLE);
                            tvChallengeAccept.setVisibility(View.INVISIBLE);
                            ivChallengeRefuse.setVisibility(View.INVISIBLE);
                            tvChallengeRefuse.setVisibility(View.INVISIBLE);

                            ivChallengeDismiss.setVisibility(View.INVISIBLE);
                            tvChallengeDismiss.setVisibility(View.INVISIBLE);

                            new AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_challengeCanceled))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface
                                                                            dialog, int which) {
                                                }
                                            }).setIcon(android.R
                                    .drawable.ic_dialog_info)
                                    .show();

                        }
                    } else if (status.equals("waiting")) {

                        // Key of our pending game, captured by the dismiss listener installed a
                        // minute later.
                        final String gameKey = msgJson.getString("gameKey");

                        // Replaces any earlier dismiss listener, so taps do nothing until the
                        // minute has passed.
                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // dummy listener
                            }
                        });

                        // afficher le message challenge envoyer
                        tvChallengeMsg.setText(DataHolder.res.getString(R.string.msg_info_challengeSent));
                        tvChallengeMsg.setVisibility(View.VISIBLE);

                        // masquer le texte dismiss tant que le bouton n'est pas actif
                        tvChallengeDismiss.setVisibility(View.INVISIBLE);

                        // rendre visible progressivement le bouton dismiss
                        Runnable actionDismiss = new Runnable() {
                            @Override
                            public void run() {
                                // Chained end actions: the 1 ms fade to transparent ends by
                                // starting a 60000 ms fade back to opaque, whose end shows the
                                // label and installs the real listener. The button is therefore
                                // present but clear at first and usable only after a full minute.
                                Runnable actionGameDismiss = new Runnable() {
                                    @Override
                                    public void run() {
                                        tvChallengeDismiss.setVisibility(View.VISIBLE);
                                        // enable dismiss button
                                        ivChallengeDismiss
                                                .setOnClickListener(new
                                                                            View.OnClickListener() {
                                                                                public void onClick(View v) {
                                                                                    // cancel
                                                                                    // dixes

                                                                                    Hashtable<String, String> requestParams = new Hashtable<String, String>();
                                                                                    requestParams.put("key", gameKey);

                                                                                    // DismissCallTask calls the dismiss and delete-game
                                                                                    // endpoints for this key and clears waitChallenge on
                                                                                    // success.
                                                                                    new DismissCallTask(mContext).execute(requestParams);

                                                                                }
                                                                            });

                                    }
                                };

                                // 60000 ms is the one-minute wait before dismissing is allowed.
                                ivChallengeDismiss.animate().alpha(1.0f).setDuration(60000)
                                        .withEndAction(actionGameDismiss).start();
                            }
                        };
                        // Made visible first so both fades are seen; during the wait alpha, not
                        // visibility, hides the button.
                        ivChallengeDismiss.setVisibility(View.VISIBLE);
                        ivChallengeDismiss.animate().alpha(0.0f).setDuration(1)
                                .withEndAction(actionDismiss).start();


                    } else if(status.equals("refused")){

                        // Our challenge was refused. The flag is raised here on the main thread
                        // before DeleteCallTask starts, because DeleteCallTask does not test it
                        // itself; its onPostExecute clears it.
                        Log.d("GameInitPuzzle","status refused; working : "+working);

                        if(!working){

                            final String gameKey = msgJson.getString("gameKey");

                            // quitter le jeu
                            Log.d("GameInitPuzzle","working true 2");
                            working = true;

                            Hashtable<String, String> requestParams = new Hashtable<String, String>();
                            requestParams.put("key", gameKey);

                            // Deletes our game for this key; on success that task clears
                            // waitChallenge and shows the denied dialog.
                            new DeleteCallTask(mContext).execute(requestParams);

                        }

                    } else if(status.equals("playing")){

                        // The opponent joined. The flag is raised and the versus game opens with
                        // the key and this screen's gameId; nothing in this branch clears the flag
                        // again.
                        if(!working){

                            final String gameKey = msgJson.getString("gameKey");

                            // lancer le jeu
                            Log.d("GameInitPuzzle","working true 3");
                            working = true;
                            Intent intent2 = new Intent(GameInitPuzzleActivity.this, GamePuzzleVersusActivity.class);
                            intent2.putExtra("gameKey", gameKey);
                            intent2.putExtra("gameId", gameId);
                            startActivity(intent2);

                        }

                    } else if (status.equals("creating_public")) {

                        // Someone challenged us. The text shows the player, then nbDixes,
                        // wins/loose and rank in brackets: a player P with 12, 3, 4 and 7 reads "P
                        // (12 - 3/4 - 7) " followed by the challenged-you text.
                        final String gameKey = msgJson.getString("gameKey");

                        // afficher msg invite
                        tvChallengeMsg.setText(msgJson.getString("player") + " ("
                                + msgJson.getString
                                ("nbDixes") + " - " + msgJson.getString("wins")
                                + "/" + msgJson
                                .getString
                                        ("loose") + " - " + msgJson.getString
                                ("rank") + ") "
                                + DataHolder.res.getString(R.string.msg_info_challengedYou));
                        tvChallengeMsg.setVisibility(View.VISIBLE);

                        // afficher accept button
                        ivChallengeAccept.setVisibility(View.VISIBLE);
                        tvChallengeAccept.setVisibility(View.VISIBLE);

                        ivChallengeRefuse.setVisibility(View.VISIBLE);
                        tvChallengeRefuse.setVisibility(View.VISIBLE);

                        // add listener on yes button
                        ivChallengeAccept
                                .setOnClickListener(new
                                                            View.OnClickListener() {
                                                                public void onClick(View v) {

                                                                    ivChallengeAccept
                                                                            .setImageResource(R
                                                                                    .drawable.bouton_vert_clicked);

                                                                    // accept
                                                                    Hashtable<String, String> requestParams = new Hashtable<String, String>();
                                                                    // Accepting joins the challenger's game through
                                                                    // JoinCallTask, keyed by this broadcast's gameKey.
                                                                    requestParams.put("gameId", gameId);
                                                                    requestParams.put("key", gameKey);

                                                                    new JoinCallTask(mContext).execute(requestParams);

                                                                }
                                                            });

                        // add listener on no button
                        ivChallengeRefuse
                                .setOnClickListener(new
                                                            View.OnClickListener() {
                                                                public void onClick(View v) {

                                                                    ivChallengeRefuse
                                                                            .setImageResource(R
                                                                                    .drawable.bouton_rouge_clicked);

                                                                    // Refuse
                                                                    Hashtable<String, String> requestParams = new Hashtable<String, String>();
                                                                    // Refusing sends status refused for that key through
                                                                    // RefuseCallTask, which hides the controls when it
                                                                    // succeeds.
                                                                    requestParams.put("gameId", gameId);
                                                                    requestParams.put("key", gameKey);

                                                                    Log.d("GameInitPuzzle","ivChallengeRefuse; working : "+working);

                                                                    new RefuseCallTask(mContext).execute(requestParams);

                                                                }
                                                            });

                    } else if(status.equals("no_game")){

                        // No game remains for us. A ViewPropertyAnimator does not run
                        // withEndAction actions when cancelled, so cancelling here stops the
                        // dismiss chain before the real listener is installed.
                        Log.d("GameInitPuzzleA", "status no_game");

                        ivChallengeDismiss.animate().cancel();
                        ivChallengeDismiss.setVisibility(View.INVISIBLE);
                        tvChallengeMsg.setVisibility(View.INVISIBLE);

                    }

                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        // Registered for this one action string; the same receiver object is unregistered in
        // onPause and onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter("REQUEST_PROCESSED")
        );

        // Cleared on every start, so no status from an earlier visit is left over.
        DataHolder.puzzleStatus = "";
    }

    /**
     * Stops listening and stops the service while the screen is not in front, and cancels the
     * network tasks. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so their
     * load flags stay as they were.
     */
    @Override
    protected void onPause(){
        Log.d("GameInitPuzzleActivity", "onPause");
        paused = true;

        if(receiver !=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        if(myIntent!=null) {
            stopService(myIntent);
        }

        // cancel(true) also interrupts the worker thread when a request is in flight. The handle
        // stays non-null, which is how onResume knows to start a new copy.
        if(networkCall != null){
            networkCall.cancel(true);
        }
        if(optionsCall != null){
            optionsCall.cancel(true);
        }
        if(gamesCall != null){
            gamesCall.cancel(true);
        }

        super.onPause();
    }

    /**
     * Repeats onPause's cleanup, then drops the receiver and the service Intent so onStart
     * rebuilds both, and clears puzzleInGame3.
     */
    @Override
    protected void onStop(){
        Log.d("GameInitPuzzleActivity", "onStop");

        if(receiver !=null) {
            Log.d("GameInitPuzzleActivity","receiver not null");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        if(myIntent!=null) {
            Log.d("GameInitPuzzleActivity","myIntent not null");
            stopService(myIntent);
        }
        receiver = null;
        myIntent = null;
        DataHolder.puzzleInGame3 = false;

        if(networkCall != null){
            networkCall.cancel(true);
        }
        if(optionsCall != null){
            optionsCall.cancel(true);
        }
        if(gamesCall != null){
            gamesCall.cancel(true);
        }

        super.onStop();
    }

    /**
     * After onStop both references are null and only the flag reset has an effect; the checks
     * cover a destroy that was not preceded by a stop.
     */
    @Override
    protected void onDestroy(){
        Log.d("GameInitPuzzleActivity","onDestroy");

        if(receiver !=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        if(myIntent!=null) {
            stopService(myIntent);
        }

        DataHolder.puzzleInGame3 = false;

        super.onDestroy();
    }

    /**
     * After a pause not followed by a stop, brings back the receiver and the service and reruns
     * the network tasks that had been started. It then repeats onCreate's reconnect attempt on
     * every resume.
     */
    @Override
    protected void onResume() {
        Log.d("GameInitActivity", "onResume");

        super.onResume();

        if (paused) {
            paused = false;
            if (receiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("REQUEST_PROCESSED"));
            }
            if (myIntent != null) {
                startService(myIntent);
            }
            if (DataHolder.connected) {
                // An AsyncTask instance can run only once, so each non-null handle is replaced by
                // a new task rather than restarted.
                if (optionsCall != null) {
                    optionsCall = new OptionsCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (gamesCall != null) {
                    gamesCall = new GamesCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (networkCall != null) {
                    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameId);
                }
            }
        }

        // si erreur de reseau . test si datahodler null ...

        if(DataHolder.connected && DataHolder.account == null){

            try {

                // Same message choice as in onCreate; by now ivDisconnected is assigned.
                reconnect();

            } catch(Exception e) {

                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())){
                    // msg google/network

                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if("google".equals(e.getMessage())){
                    // msg google/network

                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                // afficher icon deconnecte
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R
                        .drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);

                // listen to it
                ivDisconnected.setOnClickListener(new ImageView.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                .setTitle(DataHolder.res.getString(R
                                        .string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R
                                        .string.msg_popupButton_reload), new
                                        DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {


                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });

            }
        }
    }

    // creer une ligne de trois etoiles
    private LinearLayout starsIcon(int nbStar, final TableRow.LayoutParams params, final
    LinearLayout
            .LayoutParams paramsStar) {

        // Builds a row of three images for a level's result: the first nbStar are stars and the
        // rest separators, so 2 gives star, star, separator. A count outside 0 to 3 matches no
        // branch and leaves all three images empty. The row takes params and all three images
        // share paramsStar for size and margins.
        LinearLayout iconLayout = new LinearLayout(mContext);

        try {

            iconLayout.setLayoutParams(params);

            ImageView ivIcon1 = new ImageView(this);
            ImageView ivIcon2 = new ImageView(this);
            ImageView ivIcon3 = new ImageView(this);

            if (nbStar == 0) {
                ivIcon1.setImageResource(R.drawable.ic_separator);
                ivIcon2.setImageResource(R.drawable.ic_separator);
                ivIcon3.setImageResource(R.drawable.ic_separator);
            }
            if (nbStar == 1) {
                ivIcon1.setImageResource(R.drawable.game_star);
                ivIcon2.setImageResource(R.drawable.ic_separator);
                ivIcon3.setImageResource(R.drawable.ic_separator);
            }
            if (nbStar == 2) {
                ivIcon1.setImageResource(R.drawable.game_star);
                ivIcon2.setImageResource(R.drawable.game_star);
                ivIcon3.setImageResource(R.drawable.ic_separator);
            }
            if (nbStar == 3) {
                ivIcon1.setImageResource(R.drawable.game_star);
                ivIcon2.setImageResource(R.drawable.game_star);
                ivIcon3.setImageResource(R.drawable.game_star);
            }

            ivIcon1.setLayoutParams(paramsStar);
            ivIcon1.setAdjustViewBounds(true);
            ivIcon1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconLayout.addView(ivIcon1);

            ivIcon2.setLayoutParams(paramsStar);
            ivIcon2.setAdjustViewBounds(true);
            ivIcon2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconLayout.addView(ivIcon2);

            ivIcon3.setLayoutParams(paramsStar);
            ivIcon3.setAdjustViewBounds(true);
            ivIcon3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconLayout.addView(ivIcon3);

        } catch(Exception e) {

            // Any failure shows an error dialog whose OK leaves through goHistory; if even the
            // dialog fails, goHistory runs at once. The row is returned either way.
            e.printStackTrace();

            try {
                new AlertDialog.Builder(GameInitPuzzleActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new
                                DialogInterface
                                        .OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        goHistory(GameInitPuzzleActivity.this);
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();

            } catch (Exception e2) {
                e2.printStackTrace();
                goHistory(GameInitPuzzleActivity.this);
            }
        }

        return iconLayout;
    }

    /**
     * Builds one tile: an icon chosen by band and parity, the level's number within its band and,
     * for reached levels and the single next level, a click listener that opens the level's
     * details with a Start button. Tiles must be built in ascending order for the green marking to
     * land on the right level, and star1 to star3 are the objective texts shown in that dialog.
     */
    private RelativeLayout levelIcon(final String skillId,
            final String skillImage,
            final String skillTitle,
            final String skillDesc,
            final String description,
            final String star1,
            final String star2,
            final String star3,
            int level_max,
            final int level,
            TableRow.LayoutParams lp_row,
            RelativeLayout.LayoutParams lp_icon,
            RelativeLayout.LayoutParams lp_text) {

        // Number shown on the tile: the level minus its band start, so 7 stays 7, 107 shows 7 and
        // 213 shows 13; a level of 300 or more keeps 0.
        int rl = 0;

        RelativeLayout rlayout = new RelativeLayout(mContext);
        try{
            rlayout.setLayoutParams(lp_row);

            // ICON
            ImageView icon = new ImageView(this);
            if (level < 100) {
                rl = level;
            } else if (level >= 100 && level < 200) {
                rl = level - 100;
            } else if (level >= 200 && level < 300) {
                rl = level - 200;
            }

            // true when this icon is the first level after the reached ones
            Boolean lock = false;
            // Bands are levels below 100, 100 to 199 and 200 to 299, each with two icon sets
            // chosen by parity: first band even 02 and odd 05, second even 10 and odd 09, third
            // odd 04 and even 07. Reached levels (up to level_max) use full colour, the first
            // unreached tile overall uses green and later ones black and white. With level_max 7
            // and tiles built from 1 upward, 1 to 7 are coloured, 8 is green, and 9 onward, in
            // every band, are black and white.
            if (level < 100) {
                if (level % 2 == 0) {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_02);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_02_green);
                        nextLevelFound = true;
                        // lock marks the green tile so it gets a click listener even though it
                        // lies beyond level_max.
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_02_bw);
                    }
                } else {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_05);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_05_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_05_bw);
                    }
                }
            } else if (level < 200) {
                if (level % 2 == 0) {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_10);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_10_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_10_bw);
                    }
                } else {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_09);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_09_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_09_bw);
                    }
                }
            } else if (level < 300) {
                if (level % 2 == 1) {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_04);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_04_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_04_bw);
                    }
                } else {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_07);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_07_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_07_bw);
                    }
                }
            }
            // Every tile shares lp_icon, which centres a square icon in the tile.
            icon.setLayoutParams(lp_icon);
            icon.setAdjustViewBounds(true);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rlayout.addView(icon);

            // TEXT
            AppCompatTextView text = new AppCompatTextView(mContext);
            // Uniform autosize scales the number to the area given by lp_text, which fills the
            // tile over the icon.
            text.setText(String.valueOf(rl));
            text.setTypeface(null, Typeface.BOLD);
            text.setLayoutParams(lp_text);
            text.setGravity(Gravity.CENTER);
            text.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            text.setShadowLayer(20, 0, 0, Color.GRAY);
            text.setTextColor(Color.WHITE);
            rlayout.addView(text);


            // EVENT LISTENER
            if (level <= level_max || lock) {
                // Only reached tiles and the green next tile get a listener; taps on later tiles
                // do nothing.
                rlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connection, then media, then refreshed data: each missing step gets its
                        // own dialog, and only when all three hold does the details dialog open.
                        if (DataHolder.connected) {
                            if (loaded) {
                                if (updated) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GameInitPuzzleActivity.this);
                                    builder.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_start),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The level goes in as a boxed Integer.
                                                    // CreateCallTask unboxes it only when type is 0,
                                                    // which holds in discover mode, the only mode
                                                    // showing this grid.
                                                    Hashtable param = new Hashtable();
                                                    param.put("gameId", gameId);
                                                    param.put("level", level);
                                                    CreateCallTask createCallTask = new CreateCallTask(mContext);
                                                    createCallTask.execute(param);
                                                }
                                            });
                                    builder.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });

                                    AlertDialog alertDialog = builder.create();

                                    LayoutInflater factory = LayoutInflater.from(GameInitPuzzleActivity.this);
                                    final View view = factory.inflate(R.layout.dialog_puzzle_level, null);

                                    // First-band tiles are built with an empty skill id, so only
                                    // challenge and versus tiles load a skill image.
                                    if (!skillId.equals("")) {
                                        final ImageView bonusImageView = (ImageView) view.findViewById(R.id.imageView_bonus);
                                        // 200 by 200 pixels, replacing the layout's own size for
                                        // the bonus image.
                                        bonusImageView.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
                                        Hashtable param = new Hashtable();
                                        param.put("skillImage", skillImage);
                                        param.put("skillId", skillId);
                                        param.put("imageView", bonusImageView);
                                        final ImageCallTask imageCallTask = new ImageCallTask(mContext);
                                        // ImageCallTask reads the image from its cache or
                                        // downloads it and sets it on this view when done, which
                                        // may be after the dialog has opened.
                                        imageCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                                    }

                                    final TextView dialogTitle = (TextView) view.findViewById(R.id.textView_bonus_title);
                                    dialogTitle.setTypeface(font_quicksand_bold);
                                    dialogTitle.setGravity(Gravity.START);
                                    dialogTitle.setTextColor(Color.parseColor("#000000"));
                                    dialogTitle.setText(skillTitle);

                                    final TextView dialogBonus = (TextView) view.findViewById(R.id.textView_bonus);
                                    dialogBonus.setTypeface(font_quicksand);
                                    dialogBonus.setGravity(Gravity.START);
                                    dialogBonus.setTextColor(Color.parseColor("#000000"));
                                    dialogBonus.setText(skillDesc);

                                    final TextView dialogTextView = (TextView) view.findViewById(R.id.dialog_txt);
                                    dialogTextView.setTypeface(font_quicksand);
                                    dialogTextView.setGravity(Gravity.START);
                                    dialogTextView.setTextColor(Color.parseColor("#000000"));
                                    // The description is padded with a newline on each side.
                                    dialogTextView.setText("\n" + description + "\n");

                                    // org.json's getString turns a JSON null into the text "null",
                                    // so both "null" and "" count as no objectives, and the star
                                    // lines are then collapsed to 0 by 0 rather than left blank.
                                    // Only star1 decides; star2 and star3 are shown whenever star1
                                    // is.
                                    if (!(star1).equals("null") && !(star1).equals("")) {
                                        Log.d("GameInitPuzzleA", "star1 : " + star1);
                                        final TextView dialogObjective1 = (TextView) view.findViewById(R.id.textView_1star);
                                        dialogObjective1.setTypeface(font_quicksand);
                                        dialogObjective1.setGravity(Gravity.START);
                                        dialogObjective1.setTextColor(Color.parseColor("#000000"));
                                        dialogObjective1.setText(star1);

                                        final TextView dialogObjective2 = (TextView) view.findViewById(R.id.textView_2star);
                                        dialogObjective2.setTypeface(font_quicksand);
                                        dialogObjective2.setGravity(Gravity.START);
                                        dialogObjective2.setTextColor(Color.parseColor("#000000"));
                                        dialogObjective2.setText(star2);

                                        final TextView dialogObjective3 = (TextView) view.findViewById(R.id.textView_3star);
                                        dialogObjective3.setTypeface(font_quicksand);
                                        dialogObjective3.setGravity(Gravity.START);
                                        dialogObjective3.setTextColor(Color.parseColor("#000000"));
                                        dialogObjective3.setText(star3);
                                    } else {
                                        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_stars);
                                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                                    }

                                    alertDialog.setView(view);
                                    alertDialog.show();
                                } else {
                                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            } else {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        } else {
                            new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // A failure while building the tile shows the error dialog; the tile is still
            // returned, possibly without icon, text or listener.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInitPuzzleActivity.this);
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
                goHistory(this);
            }
        }
        return rlayout;
    }

    /**
     * Rebuilds the player table from jPuzzleGames: a header row, then one row per entry of
     * "players" with name, nb_dixes, wins / loose and rank. Tapping a name offers to challenge
     * that player. The name column takes two fifths of the table width and each other column one
     * fifth, so a 1000 px table gives 400, 200, 200 and 200.
     */
    private void loadGames() {

        try {
            // clean the table.
            tlGames.removeAllViews();

            // layout params
            TableRow.LayoutParams tplp_name  = new TableRow.LayoutParams(tlGames.getWidth() * 2/5, tlLevels.getWidth() / 10);
            // Row height is a tenth of the level table's width, not of this table's, so both
            // tables must be laid out for rows to have height.
            TableRow.LayoutParams tplp_other = new TableRow.LayoutParams(tlGames.getWidth() * 1/5, tlLevels.getWidth() / 10);

            // Name player
            TableRow row_head = new TableRow(this);
            TextView txt_head1 = new TextView(this);
            txt_head1.setText(DataHolder.res.getString(R.string.msg_list_player));
            txt_head1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txt_head1.setLayoutParams(tplp_name);
            txt_head1.setTypeface(font_quicksand_bold);
            // Nb Dixes
            TextView txt_head2 = new TextView(this);
            txt_head2.setText(DataHolder.res.getString(R.string.msg_list_nbDixes));
            txt_head2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txt_head2.setLines(1);
            txt_head2.setLayoutParams(tplp_other);
            txt_head2.setTypeface(font_quicksand_bold);
            // Games
            TextView txt_head3 = new TextView(this);
            txt_head3.setText(DataHolder.res.getString(R.string.msg_list_games));
            txt_head3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txt_head3.setLines(1);
            txt_head3.setLayoutParams(tplp_other);
            txt_head3.setTypeface(font_quicksand_bold);
            // Rank
            TextView txt_head4 = new TextView(this);
            txt_head4.setText(DataHolder.res.getString(R.string.msg_list_rank));
            txt_head4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txt_head4.setLines(1);
            txt_head4.setLayoutParams(tplp_other);
            txt_head4.setTypeface(font_quicksand_bold);
            // add into row
            row_head.addView(txt_head1);
            row_head.addView(txt_head2);
            row_head.addView(txt_head3);
            row_head.addView(txt_head4);
            // add row to table
            tlGames.addView(row_head);

            // Players
            for (int i = 0; i < jPuzzleGames.getJSONArray("players").length(); i++) {
                // row
                TableRow row = new TableRow(this);
                // Name
                TextView txt_name = new TextView(this);
                txt_name.setText(jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("name") );
                txt_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt_name.setLayoutParams(tplp_name);
                txt_name.setTypeface(font_quicksand);
                // Event On
                final String account = jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("account");
                // Captured per row so each listener challenges its own player. getString throws if
                // an entry lacks a field, ending the loop in the catch below with only the rows
                // built so far.
                final String name    = jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("name");
                final String sChallengeMessage = DataHolder.res.getString(R.string.msg_question_challenge)
                        + jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("name") + " ?";

                txt_name.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Media must be loaded and no challenge of ours may be pending;
                                // the second case only explains that a challenge was already sent.
                                if (loaded) {
                                    if (!waitChallenge) {
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                .setMessage(sChallengeMessage)
                                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Hashtable param = new Hashtable();
                                                                param.put("gameId", gameId);
                                                                param.put("account", account);
                                                                param.put("name", name);
                                                                ChallengeCallTask challengeCallTask = new ChallengeCallTask(mContext);
                                                                // ChallengeCallTask creates a game and sends the
                                                                // challenge; it reads gameId, account and name from
                                                                // this table.
                                                                challengeCallTask.execute(param);
                                                            }
                                                        })
                                                .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {}
                                                        })
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .show();
                                    } else {
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                .setMessage(DataHolder.res.getString(R.string.msg_info_youAlreadyChallenged))
                                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .show();
                                    }
                                } else {
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {}
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            }
                        }
                );
                // Nb dixes
                TextView txt_nbDixes = new TextView(this);
                txt_nbDixes.setText(jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("nb_dixes"));
                txt_nbDixes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt_nbDixes.setLayoutParams(tplp_other);
                txt_nbDixes.setTypeface(font_quicksand);
                // Games
                TextView txt_games = new TextView(this);
                // Shown as wins then losses, e.g. "3 / 4".
                txt_games.setText(jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("wins")
                        + " / "
                        + jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("loose"));
                txt_games.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt_games.setLayoutParams(tplp_other);
                txt_games.setTypeface(font_quicksand);
                // Rank
                TextView txt_rank = new TextView(this);
                txt_rank.setText(jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("rank"));
                txt_rank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt_rank.setLayoutParams(tplp_other);
                txt_rank.setTypeface(font_quicksand);
                // add into row
                row.addView(txt_name);
                row.addView(txt_nbDixes);
                row.addView(txt_games);
                row.addView(txt_rank);
                // add row to table
                tlGames.addView(row);
            }

        } catch (Exception e) {
            // A failure shows the error dialog, whose OK leaves through goHistory.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInitPuzzleActivity.this);
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
                goHistory(this);
            }
        }
    }

    // LOAD GameInitPuzzle
    private void loadGameInitPuzzle() {
        // Redraws everything that depends on jPuzzleInfo and jPuzzleEffects: the visibility and
        // mode radios, the bonus boxes and skill percentages, and the three bands of level tiles
        // with their star rows. Both fields must be set and the level table laid out. A missing
        // key or a bad number throws, and the catch shows an error dialog whose OK leaves the
        // screen.
        try {
            int maxLevels1, rows1, cols1, discoverCompute, bonusChallenge = 0, bonusVersus = 0;
            int maxLevels2, rows2, cols2;
            int maxLevels3, rows3, cols3;
            int playerLevel = 0;

            //charge skill de base
            skillRare = 20;
            skillElite = 10;

            // Cleared so this rebuild marks its own next level green; levelIcon sets it at the
            // first unreached tile. The visibility value "0" then checks invisible, any other
            // value visible.
            nextLevelFound = false;
            //charge visibilité
            if (jPuzzleInfo.getString("visible").equals("0")) {
                // visibilité invisible
                rgVisible.check(R.id.invisible);
            } else {
                // visibilité visible
                rgVisible.check(R.id.visible);
            }

            //charge mode jeu
            if (startFromNotif) {
                // rgMode.check runs onModeModified when the selection changes, which already sets
                // DataHolder.puzzleGame; the assignment after it covers a button that was already
                // checked, where no callback runs.
                rgMode.check(R.id.versus);
                DataHolder.puzzleGame = 3;
            } else {
                // charge depuis menu
                Log.d("GameInitPuzzle","puzzleGame : "+DataHolder.puzzleGame);
                // Any other value, such as 0, leaves the mode radios as they are.
                if (DataHolder.puzzleGame == 1) {
                    // mode puzzle discover
                    rgMode.check(R.id.discover);
                    DataHolder.puzzleGame = 1;
                } else if (DataHolder.puzzleGame == 2) {
                    // mode puzzle challenge
                    rgMode.check(R.id.challenge);
                    DataHolder.puzzleGame = 2;
                } else if (DataHolder.puzzleGame == 3) {
                    // mode puzzle versus
                    rgMode.check(R.id.versus);
                    DataHolder.puzzleGame = 3;
                } else if (DataHolder.puzzleGame == 4) {
                    // mode puzzle training
                    rgMode.check(R.id.training);
                    DataHolder.puzzleGame = 4;
                }
            }

            //charge les bonus
            int discoverRare=0,discoverElite=0,masterChallenge=0,masterVersus=0;
            // org.json's get throws for a missing key instead of returning null, so puzzle info
            // without "bonus" ends in the catch below. With the key present, only the presence of
            // each flag inside it counts, never its value.
            if (jPuzzleInfo.get("bonus")==null) {
                //no bonus
            } else {
                if (jPuzzleInfo.getJSONObject("bonus").has("discover_rare")) {
                    // discover rare
                    discoverRare = 1;
                    // Each flag adds 2 points: discover_rare to rare, discover_elite to elite and
                    // each master flag to both. All four give rare 20 + 2 + 2 + 2 = 26 and elite
                    // 10 + 2 + 2 + 2 = 26.
                    skillRare = skillRare + 2;
                }
                if (jPuzzleInfo.getJSONObject("bonus").has("discover_elite")) {
                    // discover elite
                    discoverElite = 1;
                    skillElite = skillElite + 2;
                }
                if (jPuzzleInfo.getJSONObject("bonus").has("challenge_master")) {
                    // challenge master
                    masterChallenge = 1;
                    skillRare = skillRare + 2;
                    skillElite = skillElite + 2;
                    Log.d("GameInitPuzzleA","challenge_master ");
                }
                if (jPuzzleInfo.getJSONObject("bonus").has("versus_master")) {
                    // versus master
                    masterVersus = 1;
                    skillRare = skillRare + 2;
                    skillElite = skillElite + 2;
                    Log.d("GameInitPuzzleA","versus_master ");
                }
            }

            //charge les checkbox bonus rare, elite, master challenge, master versus
            Log.d("GameInitPuzzleA","skillRare : "+skillRare);
            if (discoverRare != 0) {
                cbDiscoverRare.setChecked(true);
            } else {
                cbDiscoverRare.setChecked(false);
            }
            if (discoverElite != 0) {
                cbDiscoverElite.setChecked(true);
            } else {
                cbDiscoverElite.setChecked(false);
            }
            if (masterChallenge != 0) {
                cbMasterChallenge.setChecked(true);
            } else {
                cbMasterChallenge.setChecked(false);
            }
            if (masterVersus != 0) {
                cbMasterVersus.setChecked(true);
            } else {
                cbMasterVersus.setChecked(false);
            }

            //charge bonus challenge et versus
            int valChallengeRank = Integer.parseInt(jPuzzleInfo.getString("challenge_rank"));
            // Ranks and totals arrive as strings; parseInt throws on anything that is not a whole
            // number.
            int valVersusRank = Integer.parseInt(jPuzzleInfo.getString("versus_rank"));
            int valChallengeTotal = Integer.parseInt(jPuzzleInfo.getString("challenge_total"));
            int valVersusTotal = Integer.parseInt(jPuzzleInfo.getString("versus_total"));
            if ((valChallengeRank != 0) && (valChallengeTotal != 0)) {
                // Rank bonus from 5 at the top down toward 0, with integer division: for a total
                // of 50, rank 1 gives 5·50/50 = 5, rank 26 gives 5·25/50 = 2 and rank 50 gives
                // 5·1/50 = 0. A rank or total of 0 gives 0, and the test keeps the division away
                // from a zero total.
                bonusChallenge = 5 * (valChallengeTotal - valChallengeRank + 1) / valChallengeTotal;
            }
            Log.d("GameInitPuzzleA","bonnusChallenge : "+bonusChallenge);
            Log.d("GameInitPuzzleA",">versusRank : "+valVersusRank);
            if ((valVersusRank != 0) && (valVersusTotal != 0)) {
                bonusVersus = 5 * (valVersusTotal - valVersusRank + 1) / valVersusTotal;
            }
            Log.d("GameInitPuzzleA",">bonnusVersus : "+bonusVersus);
            if (bonusChallenge == 0) {
                cbBonusChallenge.setChecked(false);
            } else {
                cbBonusChallenge.setChecked(true);
                // The first call stores the layout's label in the tag and every call builds the
                // text from that tag, so repeated loads show "label : +5 %" once instead of
                // appending again.
                if (cbBonusChallenge.getTag() == null) {
                    cbBonusChallenge.setTag(cbBonusChallenge.getText());
                }
                String withPercentage=cbBonusChallenge.getTag()+" : +"+String.valueOf(bonusChallenge) + " %";
                cbBonusChallenge.setText(withPercentage);
            }
            if (bonusVersus == 0) {
                cbBonusVersus.setChecked(false);
            } else {
                cbBonusVersus.setChecked(true);
                if (cbBonusVersus.getTag() == null) {
                    cbBonusVersus.setTag(cbBonusVersus.getText());
                }
                String withPercentage=cbBonusVersus.getTag()+" : +"+String.valueOf(bonusVersus) + " %";
                cbBonusVersus.setText(withPercentage);
            }
            Log.d("GameInitPuzzleA","bonusChallenge : "+bonusChallenge);
            Log.d("GameInitPuzzleA","bonusVersus : "+bonusVersus);
            // Both percentages gain both rank bonuses. With only discover_rare, bonusChallenge 5
            // and bonusVersus 2: rare 20 + 2 + 5 + 2 = 29, elite 10 + 5 + 2 = 17.
            skillRare = skillRare + bonusChallenge + bonusVersus;
            skillElite = skillElite + bonusChallenge + bonusVersus;

            //met a jour skill
            tvSkillRare.setText(String.valueOf(skillRare) + "%");
            tvSkillElite.setText(String.valueOf(skillElite) + "%");
            // With those numbers the bar shows 17 as primary progress and 46 as secondary, so the
            // rare share follows the elite share.
            firstBar.setProgress(skillElite);
            firstBar.setSecondaryProgress(skillElite + skillRare);

            //defini parametres tableau
            // vide le tableau
            tlLevels.removeAllViews();
            // Every size derives from the table width W: tiles W/5 by W/6, icons W/12 square, star
            // rows W/5 by W/12, star images W/23 with side margins of W/160. With W = 1200: tiles
            // 240 by 200, icons 100, stars 52 with 7 px margins.
            TableRow.LayoutParams tablerowParams = new TableRow.LayoutParams(tlLevels.getWidth() / 5, tlLevels.getWidth() / 6);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout.LayoutParams relativeParamsImage1 = new RelativeLayout.LayoutParams(tlLevels.getWidth() / 12, tlLevels.getWidth() / 12);
            relativeParamsImage1.addRule(RelativeLayout.CENTER_IN_PARENT);
            TableRow.LayoutParams tablerowParamsLinear = new TableRow.LayoutParams(tlLevels.getWidth() / 5, tlLevels.getWidth() / 12);
            tablerowParamsLinear.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(tlLevels.getWidth() / 23, tlLevels.getWidth() / 23);
            paramsLinear.setMargins(tlLevels.getWidth() / 160, 0, tlLevels.getWidth() / 160, 0);

            //ajout le frame pour discover
            TableRow rowFrame = new TableRow(mContext);
            // Band header: a translucent frame image 15 px high stretched across the width with
            // the band title on white centred over it, followed by an empty row.
            TableRow.LayoutParams tablerowParamsFrame = new TableRow.LayoutParams(tlLevels.getWidth(), TableRow.LayoutParams.MATCH_PARENT);
            rowFrame.setLayoutParams(tablerowParamsFrame);
            FrameLayout frameDiscover = new FrameLayout(this);
            FrameLayout.LayoutParams FLParamsTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 15);
            FLParamsTitle.gravity = Gravity.CENTER;
            frameDiscover.setLayoutParams(tablerowParamsFrame);
            ImageView iv1 = new ImageView(mContext);
            iv1.setImageAlpha(100);
            iv1.setScaleType(ImageView.ScaleType.FIT_XY);
            iv1.setLayoutParams(FLParamsTitle);
            iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            frameDiscover.addView(iv1);
            // add tableau
            tlLevels.addView(frameDiscover);
            TextView tv1 = new TextView(this);
            FrameLayout.LayoutParams FLParamsText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            FLParamsText.gravity = Gravity.CENTER;
            tv1.setGravity(Gravity.CENTER);
            tv1.setBackgroundColor(Color.WHITE);
            tv1.setTypeface(font_quicksand_bold);
            tv1.setLayoutParams(FLParamsText);
            tv1.setText(DataHolder.res.getString(R.string.msg_games_puzzleDiscover1));
            frameDiscover.addView(tv1);
            // add tableau
            tlLevels.addView(rowFrame);

            // charge le niveau discover
            if (jPuzzleInfo.has("level")) {
                // Without "level" the player has reached nothing, so level 1 becomes the green
                // next tile.
                playerLevel = jPuzzleInfo.getInt("level");
            }
            Log.d("GameInitPuzzle","player level : "+playerLevel);

            // charge discover
            maxLevels1 = jPuzzleInfo.getInt("maxLevels1");
            // Five tiles per row: maxLevels1 / 5 + 1 rows, the last holding maxLevels1 % 5 tiles.
            // With 13 levels there are 3 rows, rows 1 and 2 full (1 to 10) and row 3 with 11 to
            // 13. With 10 levels the third row would hold 0 tiles and is skipped by the cols1
            // test.
            rows1 = (maxLevels1) / 5 + 1;
            cols1 = (maxLevels1) % 5;
            // etoiles : gardent la derniere valeur trouvee d'un niveau a l'autre
            int stars = 0;
            for (int i = 1; i <= rows1; i++) {
                // Every row but the last is full; the last is built only when the remainder is
                // non-zero.
                if (i != rows1) {
                    // charge
                    // tableau
                    TableRow row = new TableRow(this);
                    TableRow rowStar = new TableRow(this);
                    // ajout 5 colones
                    for (int j = 1; j <= 5; j++) {
                        // Level at row i, column j is (i - 1) · 5 + j, so row 2, column 3 is 8.
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        // Linear search of the descriptions for this level: with several matching
                        // entries the last wins, and a level with none keeps an empty description
                        // and no objectives.
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        // First-band tiles get an empty skill, image, title and label; the label
                        // is passed in the skillDesc position, so it becomes the dialog's bonus
                        // text.
                        row.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars
                        if (discoverCompute <= playerLevel) {
                            // Star cells are added only for reached levels, which form the start
                            // of each band because reached means at most playerLevel, so the
                            // shorter star row lines up under the first tiles.
                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }
                            rowStar.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                        }
                    }

                    // add tableau
                    tlLevels.addView(row);
                    // add tableau
                    tlLevels.addView(rowStar);
                } else if (cols1 != 0) {
                    // charge
                    // tableau
                    TableRow rowLast = new TableRow(this);
                    TableRow rowStarLast = new TableRow(this);
                    // ajout n columns last
                    for (int j = 1; j <= cols1; j++) {
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        rowLast.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars discover last
                        if (discoverCompute <= playerLevel) {

                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }

                            // add time or stars
                            if (discoverCompute == 13) {
                                // This level shows a time instead of stars: the stars value read
                                // as seconds and formatted mm:ss, so 125 gives "02:05". The test
                                // sits only in the partial last-row branch, so it applies when
                                // level 13 falls in that row, as with 13 or 14 levels.
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStarLast.addView(destroyPuzzle);
                            } else {
                                rowStarLast.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }
                    // add tableau
                    tlLevels.addView(rowLast);
                    // add tableau
                    tlLevels.addView(rowStarLast);
                }
            }

            //ajout le frame pour challenge
            rowFrame = new TableRow(mContext);
            // Second band header, reusing the first header's layout params.
            rowFrame.setLayoutParams(tablerowParamsFrame);
            frameDiscover = new FrameLayout(this);
            frameDiscover.setLayoutParams(tablerowParamsFrame);
            iv1 = new ImageView(mContext);
            iv1.setImageAlpha(100);
            iv1.setScaleType(ImageView.ScaleType.FIT_XY);
            iv1.setLayoutParams(FLParamsTitle);
            iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            frameDiscover.addView(iv1);
            // add tableau
            tlLevels.addView(frameDiscover);
            tv1 = new TextView(this);
            tv1.setGravity(Gravity.CENTER);
            tv1.setBackgroundColor(Color.WHITE);
            tv1.setTypeface(font_quicksand_bold);
            tv1.setLayoutParams(FLParamsText);
            tv1.setText(DataHolder.res.getString(R.string.msg_games_puzzleDiscover2));
            frameDiscover.addView(tv1);
            // add tableau
            tlLevels.addView(rowFrame);

            // charge challenge
            maxLevels2 = jPuzzleInfo.getInt("maxLevels2");
            // Same row arithmetic as the first band, offset by 100: row 2, column 3 is 108.
            rows2 = (maxLevels2) / 5 + 1;
            cols2 = (maxLevels2) % 5;
            for (int i = 1; i <= rows2; i++) {
                if (i != rows2) {
                    // charge
                    // tableau
                    TableRow row = new TableRow(this);
                    TableRow rowStar = new TableRow(this);
                    // ajout 5 colones
                    for (int j = 1; j <= 5; j++) {
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += 100;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                // The level's skill id is looked up in the effects' "skills" array
                                // for its image, title and label; without a skill id the lookup
                                // matches only an effect whose id is empty.
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("skill")) {
                                    skill = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("skill");
                                }
                                for (int c2 = 0; c2 < jPuzzleEffects.getJSONArray("skills").length(); c2++) {
                                    if (jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("id").equals(skill)) {
                                        image = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("image");
                                        title = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("title");
                                        form = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("label");
                                    }
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        row.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars challenge
                        if (discoverCompute <= playerLevel) {

                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }

                            // add time or stars
                            if ((discoverCompute == 108) || (discoverCompute == 115) || (discoverCompute == 123)) {
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStar.addView(destroyPuzzle);
                            } else {
                                rowStar.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }

                    // add tableau
                    tlLevels.addView(row);
                    // add tableau
                    tlLevels.addView(rowStar);
                } else if (cols2 != 0) {
                    // charge
                    // tableau
                    TableRow rowLast = new TableRow(this);
                    TableRow rowStarLast = new TableRow(this);
                    // ajout n columns last
                    for (int j = 1; j <= cols2; j++) {
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += 100;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("skill")) {
                                    skill = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("skill");
                                }
                                for (int c2 = 0; c2 < jPuzzleEffects.getJSONArray("skills").length(); c2++) {
                                    if (jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("id").equals(skill)) {
                                        image = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("image");
                                        title = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("title");
                                        form = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("label");
                                    }
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        rowLast.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars challenge last
                        if (discoverCompute <= playerLevel) {

                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }

                            // add time or stars
                            if ((discoverCompute == 108) || (discoverCompute == 115) || (discoverCompute == 123)) {
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStarLast.addView(destroyPuzzle);
                            } else {
                                rowStarLast.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }
                    // add tableau
                    tlLevels.addView(rowLast);
                    // add tableau
                    tlLevels.addView(rowStarLast);
                }
            }

            //ajout le frame pour versus
            rowFrame = new TableRow(mContext);
            rowFrame.setLayoutParams(tablerowParamsFrame);
            frameDiscover = new FrameLayout(this);
            frameDiscover.setLayoutParams(tablerowParamsFrame);
            iv1 = new ImageView(mContext);
            iv1.setImageAlpha(100);
            iv1.setScaleType(ImageView.ScaleType.FIT_XY);
            iv1.setLayoutParams(FLParamsTitle);
            iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            frameDiscover.addView(iv1);
            // add tableau
            tlLevels.addView(frameDiscover);
            tv1 = new TextView(this);
            tv1.setGravity(Gravity.CENTER);
            tv1.setBackgroundColor(Color.WHITE);
            tv1.setTypeface(font_quicksand_bold);
            tv1.setLayoutParams(FLParamsText);
            tv1.setText(DataHolder.res.getString(R.string.msg_games_puzzleDiscover3));
            frameDiscover.addView(tv1);
            // add tableau
            tlLevels.addView(rowFrame);

            // charge Versus
            maxLevels3 = jPuzzleInfo.getInt("maxLevels3");
            // Third band, offset by 200: row 2, column 1 is 206.
            rows3 = (maxLevels3) / 5 + 1;
            cols3 = (maxLevels3) % 5;
            for (int i = 1; i <= rows3; i++) {
                if (i != rows3) {
                    // charge
                    // tableau
                    TableRow row = new TableRow(this);
                    TableRow rowStar = new TableRow(this);
                    // ajout 5 colones
                    for (int j = 1; j <= 5; j++) {
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += 200;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("skill")) {
                                    skill = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("skill");
                                }
                                for (int c2 = 0; c2 < jPuzzleEffects.getJSONArray("skills").length(); c2++) {
                                    if (jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("id").equals(skill)) {
                                        image = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("image");
                                        title = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("title");
                                        form = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("label");
                                    }
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        row.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars versus
                        if (discoverCompute <= playerLevel) {
                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }
                            // add time or stars
                            if ((discoverCompute == 206) || (discoverCompute == 213) || (discoverCompute == 218)) {
                                // Levels 206, 213 and 218 show the time form.
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStar.addView(destroyPuzzle);
                            } else {
                                rowStar.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }
                    // add tableau
                    tlLevels.addView(row);
                    // add tableau
                    tlLevels.addView(rowStar);
                } else if (cols3 != 0) {
                    // charge
                    // tableau
                    TableRow rowLast = new TableRow(this);
                    TableRow rowStarLast = new TableRow(this);
                    // ajout n columns last
                    for (int j = 1; j <= cols3; j++) {
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += 200;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("skill")) {
                                    skill = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("skill");
                                }
                                for (int c2 = 0; c2 < jPuzzleEffects.getJSONArray("skills").length(); c2++) {
                                    if (jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("id").equals(skill)) {
                                        image = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("image");
                                        title = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("title");
                                        form = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("label");
                                    }
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        rowLast.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars versus last
                        if (discoverCompute <= playerLevel) {
                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }
                            // add time or stars
                            if ((discoverCompute == 206) || (discoverCompute == 213) || (discoverCompute == 218)) {
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStarLast.addView(destroyPuzzle);
                            } else {
                                rowStarLast.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }
                    // add tableau
                    tlLevels.addView(rowLast);
                    // add tableau
                    tlLevels.addView(rowStarLast);
                }
            }
        } catch (Exception e) {
            // Any failure leaves the grid partly built and shows an error dialog whose OK goes
            // back through goHistory.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception e2) {
                e2.printStackTrace();
                ParentActivity.goHistory(GameInitPuzzleActivity.this);
            }
        }
    }

    /**
     *
     * UpdateOptionCallTask is an async class used for updating the puzzle music option.
     * @see AsyncTask
     */
    private class UpdateOptionCallTask extends AsyncTask<Hashtable,Void,Hashtable>
    {
        private Context mContext;
        public UpdateOptionCallTask (Context context) {
            mContext = context;
        }

        /**
         * Shown unconditionally; this task does not use the working flag, so it can run beside the
         * other server calls.
         */
        protected void onPreExecute() {
            pbGlobal.setVisibility(View.VISIBLE);
        }

        /**
         * Sends puzzle_music with the given value after rebuilding the session if needed. A
         * token_timeout answer triggers simpleReconnect and one retry with the new token; the
         * answer is not read beyond that. Failures store the exception message under
         * network_failure with result "ko"; being offline gives "ko" without it.
         */
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable ret = new Hashtable();
            String sound = (String)params[0].get("sound");
            Hashtable h = new Hashtable();
            try {
                ret.put("result", "ok");
                try {
                    if (DataHolder.connected && DataHolder.account== null)
                        reconnect();
                } catch(Exception ex) {
                    ret.put("network_failure",ex.getMessage());
                    ret.put("result", "ko");
                }
                if (DataHolder.connected && DataHolder.account != null) {
                    h.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        JSONObject jg= getJSONObjectFromURI("/set-option?option=puzzle_music&value="+sound,h);
                        if (jg.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity","disconnected");
                            simpleReconnect();
                            h.put("jwt-token", DataHolder.account.getIdToken());
                            jg= getJSONObjectFromURI("/set-option?option=puzzle_music&value="+sound,h);
                        }
                    } catch(Exception ex) {
                        ret.put("network_failure",ex.getMessage());
                        ret.put("result", "ko");
                    }
                } else {
                    ret.put("result", "ko");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret= null;
            }
            return ret;
        }

        /**
         * A failure with a message shows a dialog whose OK leaves through goHistory; a null result
         * shows a generic dialog; a plain "ko" from being offline shows nothing. The spinner is
         * hidden whenever the try reaches its end.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                if (result != null && result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result == null) {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                pbGlobal.setVisibility(View.INVISIBLE);
            } catch(Exception ex) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch(Exception exx) {
                    exx.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     *
     * RefuseCallTask is an async class used for refusing a challenge (status refused).
     * @see AsyncTask
     */
    private class RefuseCallTask extends AsyncTask<Hashtable,Void,Hashtable>
    {
        /**
         * Writes the activity's mContext field, since this class declares none.
         */
        public RefuseCallTask (Context context) {
            mContext = context;
        }

        /**
         * Reads working on the main thread before doInBackground claims it; if another action
         * holds it, no spinner is shown.
         */
        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Claims working, rebuilds the session if needed and sends status refused for the game key
         * with the locale, retrying once on token_timeout. The server's "result" becomes this
         * task's result and its answer is kept under "jGame". Offline, the result stays "ok", so
         * the controls are hidden without a server call; if the flag is already held, the result
         * is "working".
         */
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable ret = new Hashtable();
            String key = (String)params[0].get("key");
            try {
                ret.put("result", "ok");
                if (!working) {
                    Log.d("GameInitPuzzle", "working true 9");
                    working = true;
                    Hashtable h = new Hashtable();
                    try {
                        if (DataHolder.connected && DataHolder.account== null)
                            reconnect();
                    } catch(Exception ex) {
                        ret.put("network_failure",ex.getMessage());
                        ret.put("result", "ko");
                    }
                    if (DataHolder.connected && DataHolder.account != null) {
                        h.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            JSONObject jg= getJSONObjectFromURI("/set-status-game?gameKey="+key+"&status=refused&locale="+DataHolder.locale, h);
                            if (jg.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity","disconnected");
                                simpleReconnect();
                                h.put("jwt-token", DataHolder.account.getIdToken());
                                jg= getJSONObjectFromURI("/set-status-game?gameKey="+key+"&status=refused&locale="+DataHolder.locale, h);
                            }
                            ret.put("jGame", jg);
                            ret.put("result",jg.getString("result"));
                        } catch(Exception ex) {
                            ret.put("network_failure",ex.getMessage());
                            ret.put("result", "ko");
                        }
                    } else {
                        ret.put("result", "ok");
                    }
                } else {
                    ret.put("result","working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret.put("result", "ko");
            }
            return ret;
        }

        /**
         * Restores the refuse image, then: a failure with a message shows it; a "ko" whose answer
         * has code 2 reports the challenge as missed and hides the controls; "ok" clears
         * puzzleStatus and hides them. The spinner and the flag are cleared last.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                ivChallengeRefuse.setImageResource(R.drawable.bouton_rouge);
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result.get("result").equals("ko")) {
                    JSONObject jGame = (JSONObject)result.get("jGame");
                    // Only code 2 is handled; other "ko" answers fall through to the final reset.
                    if (jGame.getInt("code")==2) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_challengeMissed))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                        tvChallengeMsg.setVisibility(View.INVISIBLE);
                        ivChallengeAccept.setVisibility(View.INVISIBLE);
                        tvChallengeAccept.setVisibility(View.INVISIBLE);
                        ivChallengeRefuse.setVisibility(View.INVISIBLE);
                        tvChallengeRefuse.setVisibility(View.INVISIBLE);
                    }
                } else if (result.get("result").equals("ok")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                    DataHolder.puzzleStatus="";
                    tvChallengeMsg.setVisibility(View.INVISIBLE);
                    ivChallengeAccept.setVisibility(View.INVISIBLE);
                    tvChallengeAccept.setVisibility(View.INVISIBLE);
                    ivChallengeRefuse.setVisibility(View.INVISIBLE);
                    tvChallengeRefuse.setVisibility(View.INVISIBLE);
                } else if (result.get("result").equals("working")) {

                }
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
            } catch(Exception ex) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch(Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     *
     * DismissCallTask is an async class used for dismissing a challenge and deleting its game.
     * @see AsyncTask
     */
    private class DismissCallTask extends AsyncTask<Hashtable,Void,Hashtable>
    {
        public DismissCallTask (Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Claims working and makes two calls for the key, puzzle-visible-dismiss and then
         * delete-game with the locale, each with one retry on token_timeout. A failed first call
         * does not stop the second. Offline gives "ko" without a message, so onPostExecute shows
         * nothing and only resets.
         */
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable ret = new Hashtable();
            String key = (String)params[0].get("key");
            try {
                ret.put("result", "ok");
                if (!working) {
                    Log.d("GameInitPuzzle", "working true 8");
                    working = true;
                    Hashtable h = new Hashtable();
                    try {
                        if (DataHolder.connected && DataHolder.account== null)
                            reconnect();
                    } catch(Exception ex) {
                        ret.put("network_failure",ex.getMessage());
                        ret.put("result", "ko");
                    }
                    if (DataHolder.connected && DataHolder.account != null) {
                        h.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            JSONObject jg= getJSONObjectFromURI("/puzzle-visible-dismiss?key="+key, h);
                            if (jg.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity","disconnected");
                                simpleReconnect();
                                h.put("jwt-token", DataHolder.account.getIdToken());
                                jg= getJSONObjectFromURI("/puzzle-visible-dismiss?key="+key, h);
                            }
                        } catch(Exception ex) {
                            ret.put("network_failure",ex.getMessage());
                            ret.put("result", "ko");
                        }
                        try {
                            JSONObject jg= getJSONObjectFromURI("/delete-game?key="+key+ "&locale="+DataHolder.locale, h);
                            if (jg.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity","disconnected");
                                simpleReconnect();
                                h.put("jwt-token", DataHolder.account.getIdToken());
                                jg= getJSONObjectFromURI("/delete-game?key="+key+ "&locale="+DataHolder.locale, h);
                            }
                            ret.put("jGame", jg);
                        } catch(Exception ex) {
                            ret.put("network_failure",ex.getMessage());
                            ret.put("result", "ko");
                        }
                    } else {
                        ret.put("result", "ko");
                    }
                } else {
                    ret.put("result","working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret.put("result", "ko");
            }
            return ret;
        }

        /**
         * Restores the dismiss image; on "ok" it clears waitChallenge and hides the sent message
         * and the dismiss controls, so another player can be challenged.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                ivChallengeDismiss.setImageResource(R.drawable.bouton_rouge);
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result.get("result").equals("ok")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                    waitChallenge= false;
                    tvChallengeMsg.setVisibility(View.INVISIBLE);
                    ivChallengeDismiss.setVisibility(View.INVISIBLE);
                    tvChallengeDismiss.setVisibility(View.INVISIBLE);
                } else if (result.get("result").equals("working")) {

                }
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
            } catch(Exception ex) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch(Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Deletes one game by key. It neither tests nor sets working: the refused broadcast raises the
     * flag before starting it and onPostExecute clears it. Offline it reports "ok" without calling
     * the server, so the screen still resets and shows the denied dialog.
     */
    private class DeleteCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        public DeleteCallTask(Context c) {
            mContext = c;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
            // Shown unconditionally, unlike the tasks that check working first.
            pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hd) {

            Hashtable ht = new Hashtable();

            Hashtable  hd1  = hd[0];
            String key  = (String) hd1.get("key");

            try {
                ht.put("result", "ok");
                JSONObject jGame;
                Hashtable data = new Hashtable();
                try {
                    if ( ( DataHolder.connected ) && ( DataHolder.account == null ) ) {
                        reconnect();
                    }
                }
                catch (Exception e) {
                    ht.put("network_failure", e.getMessage());
                    ht.put("result", "ko");
                } if ( (DataHolder.connected) && (DataHolder.account != null) ) {
                    Log.d("GameInitPuzzle", "delete-game called");
                    data.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        // One retry with a fresh token on token_timeout, as in the other tasks.
                        jGame = getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, data);
                        if ( jGame.optString("result").equals("token_timeout") ) {
                            simpleReconnect();
                            data.put("jwt-token", DataHolder.account.getIdToken());
                            jGame = getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, data);
                        }
                        ht.put("jGame", jGame);
                    }
                    catch (Exception e) {
                        ht.put("network_failure", e.getMessage());
                        ht.put("result", "ko");
                    }
                } else {
                    ht.put("result", "ok");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ht.put("result", "ko");
            }
            return ht;
        }

        @Override
        protected void onPostExecute(Hashtable ht) {
            try {
                if ((ht.get("result").equals("ko")) && (ht.containsKey("network_failure"))) {
                    network_msg  = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if ((ht.containsKey("network_failure")) && (ht.get("network_failure").equals("network"))) {
                        network_msg  = DataHolder.res.getString(R.string.msg_error_networkKO);
                    } else {
                        if ((ht.containsKey("network_failure")) && (ht.get("network_failure").equals("google"))) {
                            network_msg  = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                    }
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (ht.get("result").equals("ok")) {
                    // On "ok" our pending challenge is over: the sent message and dismiss controls
                    // go away and a dialog says it was denied.
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working  = false;
                    waitChallenge  = false;
                    tvChallengeMsg.setVisibility(View.INVISIBLE);
                    ivChallengeDismiss.setVisibility(View.INVISIBLE);
                    tvChallengeDismiss.setVisibility(View.INVISIBLE);
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_challengeDenied))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (ht.get("result").equals("working")) {
                }
                pbGlobal.setVisibility(View.INVISIBLE);
                working  = false;
            }
            catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Challenges one player. The steps run in order on one worker thread: create a game with type
     * 4, 0 players and 0 dixes; send puzzle-challenge with the player's account and the new key;
     * then on code 0 set our visibility to false, or on code 1 delete the game just created. Each
     * step retries once after token_timeout.
     */
    private class ChallengeCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ChallengeCallTask(Context c) {
            mContext = c;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
            if ( ! working ) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hd) {

            Hashtable ht = new Hashtable();

            Hashtable  hd1  = hd[0];
            String account  = (String) hd1.get("account");
            String name     = (String) hd1.get("name");

            // name and account ride along in the result for onPostExecute, and "problem" starts as
            // "false".
            ht.put("problem", "false");
            ht.put("name", name);
            ht.put("account", account);

            try {
                ht.put("result", "ok");
                if ( ! working ) {
                    Log.d("GameInitPuzzle", "working true 7");
                    working  = true;

                    JSONObject jGame = null;
                    Hashtable data = new Hashtable();

                    try {
                        if ( ( DataHolder.connected ) && ( DataHolder.account == null ) ){
                            reconnect();
                        }
                    }
                    catch (Exception e) {
                        ht.put("network_failure", e.getMessage());
                        ht.put("result", "ko");
                    } if ( (DataHolder.connected) && (DataHolder.account != null) ) {
                        data.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // Type 4 with no players or dixes is the same type CreateCallTask uses
                            // for a public versus game.
                            jGame = getJSONObjectFromURI("/create-game?id=" + gameId + "&type=4&nbPlayers=0&nbDixes=0&locale=" + DataHolder.locale, data);
                            if ( jGame.optString("result").equals("token_timeout") ) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                data.put("jwt-token", DataHolder.account.getIdToken());
                                jGame = getJSONObjectFromURI("/create-game?id=" + gameId + "&type=4&nbPlayers=0&nbDixes=0&locale=" + DataHolder.locale, data);
                            }
                        }
                        catch (Exception e) {
                            ht.put("network_failure", e.getMessage());
                            ht.put("result", "ko");
                        } if ( jGame != null ) {
                            ht.put("json", jGame);
                            // getString throws when the create answer has no key, which ends in
                            // the outer catch with result "ko" and no message.
                            String key = jGame.getString("key");
                            JSONObject jRet = null;
                            try {
                                jRet = getJSONObjectFromURI("/puzzle-challenge?player=" + account + "&gameKey=" + key, data);
                                if ( jRet.optString("result").equals("token_timeout") ) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    data.put("jwt-token", DataHolder.account.getIdToken());
                                    jRet = getJSONObjectFromURI("/puzzle-challenge?player=" + account + "&gameKey=" + key, data);
                                }
                            }
                            catch (Exception e) {
                                ht.put("network_failure", e.getMessage());
                                ht.put("result", "ko");
                            } if ( jRet != null ) {
                                ht.put("jChallenge", jRet);
                                // Code 0: the challenge went out and our visibility is set to
                                // false. Code 1: the player is no longer available and the created
                                // game is deleted.
                                if ( jRet.getInt("code") == 0 ) {
                                    try {
                                        // Changes the visibility on the server only; the rgVisible
                                        // radios keep their state.
                                        JSONObject jVisible = getJSONObjectFromURI("/puzzle-set-visible?visible=false", data);
                                        if ( jVisible.optString("result").equals("token_timeout") ) {
                                            Log.d("MainActivity", "disconnected");
                                            simpleReconnect();
                                            data.put("jwt-token", DataHolder.account.getIdToken());
                                            getJSONObjectFromURI("/puzzle-set-visible?visible=false", data);
                                        }
                                    }
                                    catch (Exception e) {
                                        ht.put("network_failure", e.getMessage());
                                        ht.put("result", "ko");
                                    }
                                } else if ( jRet.getInt("code") == 1 ) {
                                    // Challenger no more available
                                    try {
                                        JSONObject jGame2 = getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, data);
                                        if ( jGame2.optString("result").equals("token_timeout") ) {
                                            Log.d("MainActivity", "disconnected");
                                            simpleReconnect();
                                            data.put("jwt-token", DataHolder.account.getIdToken());
                                            getJSONObjectFromURI("/delete-game?key=" + key + "&locale=" + DataHolder.locale, data);
                                        }
                                    }
                                    catch (Exception e) {
                                        ht.put("network_failure", e.getMessage());
                                        ht.put("result", "ko");
                                    }
                                }
                            }
                        }
                    } else {
                        ht.put("result", "ko");
                    }
                } else {
                    ht.put("result", "working");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ht.put("result", "ko");
            }
            return ht;
        }

        /**
         * Code 0 raises waitChallenge, shows the sent text ending with the name and a full stop,
         * and starts the same minute-long dismiss fade as a waiting broadcast, with the dismiss
         * keyed to the game just created. Code 1 reports the player as unavailable. Other codes
         * show nothing.
         */
        @Override
        protected void onPostExecute(Hashtable ht) {
            try {
                if ((ht.get("result").equals("ko")) && (ht.containsKey("network_failure"))) {
                    network_msg  = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if ((ht.containsKey("network_failure")) && (ht.get("network_failure").equals("network"))) {
                        network_msg  = DataHolder.res.getString(R.string.msg_error_networkKO);
                    } else {
                        if ((ht.containsKey("network_failure")) && (ht.get("network_failure").equals("google"))) {
                            network_msg  = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                    }
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (ht.get("result").equals("ok")) {
                    JSONObject json = (JSONObject) ht.get("json");
                    JSONObject jChallenge = (JSONObject) ht.get("jChallenge");
                    if (jChallenge.getInt("code") == 0) {
                        final String name = (String) ht.get("name");
                        final String sCurGameKey = json.getString("key");
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                        // While it is set, tapping another player only shows the
                        // already-challenged dialog.
                        waitChallenge = true;
                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                            }
                        });
                        tvChallengeMsg.setText(DataHolder.res.getString(R.string.msg_info_challengeSent2) + name + ".");
                        tvChallengeMsg.setVisibility(View.VISIBLE);
                        tvChallengeDismiss.setVisibility(View.INVISIBLE);
                        // The dismiss button fades in over a minute and only becomes clickable afterwards
                        Runnable endAction = new Runnable() {
                            public void run() {
                                Runnable endAction2 = new Runnable() {
                                    public void run() {
                                        tvChallengeDismiss.setVisibility(View.VISIBLE);
                                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                Hashtable data = new Hashtable();
                                                data.put("key", sCurGameKey);
                                                new DismissCallTask(mContext).execute(data);
                                            }
                                        });
                                    }
                                };
                                // 60000 ms pass before dismissing is allowed.
                                ivChallengeDismiss.animate().alpha(1f).setDuration(60000).withEndAction(endAction2).start();
                            }
                        };
                        ivChallengeDismiss.setVisibility(View.VISIBLE);
                        ivChallengeDismiss.animate().alpha(0f).setDuration(1).withEndAction(endAction).start();
                    } else if (jChallenge.getInt("code") == 1) {
                        // Challenger no more available
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_challengerNoMoreAvailable))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ;
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                } else if (ht.get("result").equals("working")) {
                }
                pbGlobal.setVisibility(View.INVISIBLE);
                working  = false;
            }
            catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads one skill image for the level dialog: from the figures_skills directory under the
     * skill id when cached, otherwise from the media path under DataHolder.dixeIO, then saved
     * under that id for next time. onPostExecute sets whatever bitmap resulted, null included, on
     * the ImageView passed in.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context c) {
            mContext = c;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hd) {

            File image;
            ContextWrapper cw;
            Hashtable ht = new Hashtable();

            Hashtable  hd1  = hd[0];
            try {
                String skillImage  = String.valueOf(hd1.get("skillImage"));
                String skillId = String.valueOf(hd1.get("skillId"));
                ht.put("imageView", (ImageView) hd1.get("imageView"));
                cw = new ContextWrapper(mContext);
                final File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                image = new File(directory, skillId);
                Bitmap bitmap = null;
                // Download and cache the image unless it is already stored locally
                if (!image.exists()) {
                    // Download, decode and save share one try, so a failed download is only logged
                    // and the image stays unset.
                    try {
                        String url = DataHolder.dixeIO + "/dixes-media/" + skillImage;
                        InputStream in = (InputStream) new URL(url).getContent();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        FileOutputStream fos = new FileOutputStream(image);
                        try {
                            // PNG is lossless, so the quality argument 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(image.toString());
                }
                ht.put("img", bitmap);
                ht.put("figureId", skillId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ht;
        }

        @Override
        protected void onPostExecute(Hashtable ht) {
            try {
                ((ImageView) ht.get("imageView")).setImageBitmap((Bitmap) ht.get("img"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends our visibility, "true" or "false", after claiming working, with one retry on
     * token_timeout. onPostExecute marks visibleLoaded, which this class sets nowhere else, so the
     * spinner checks that include it wait for a visibility call to finish.
     */
    private class VisibleCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public VisibleCallTask(Context mContext) {
            this.mContext = mContext;
        }

        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable result = new Hashtable();

            String visible = (String) params[0].get("visible");

            result.put("result", "ok");
            result.put("problem","false");

            try {

                result.put("result","ok");

                if (!working) {

                    working = true;

                    Hashtable headerProperties = new Hashtable();

                    try {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        result.put("network_failure",e.getMessage());
                        result.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {

                        headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                        Log.d("GameInitPuzzle", "modify visible : " + visible);
                        JSONObject json;
                        try {
                            json = getJSONObjectFromURI("/puzzle-set-visible?visible=" + visible, headerProperties);
                            if (json.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                                json = getJSONObjectFromURI("/puzzle-set-visible?visible=" + visible, headerProperties);
                            }
                            result.put("json", json);
                        } catch (Exception e) {
                            result.put("network_failure",e.getMessage());
                            result.put("result", "ko");
                        }

                    } else {
                        result.put("result", "ko");
                    }
                } else {
                    result.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable result) {
            try {
                // Negation of "ko with a failure message": every other result takes this branch.
                // "ok" and a plain "ko" both mark visibleLoaded and release working; "working"
                // changes nothing.
                if (!result.get("result").equals("ko") || !result.containsKey("network_failure")) {

                    if (result.get("result").equals("ok")) {

                    	visibleLoaded=true;
                    	if (loaded && visibleLoaded && gamesLoaded && optionsLoaded)
	                        pbGlobal.setVisibility(View.INVISIBLE);

                        working = false;

                    } else if (!result.get("result").equals("working")) {
                    	visibleLoaded=true;
                    	if (loaded && visibleLoaded && gamesLoaded && optionsLoaded)
	                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    }

                } else {
                    // On failure the icon is shown with the with-cache texts, picked by the same
                    // "network" and "google" messages as elsewhere.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new AlertDialog.Builder(GameInitPuzzleActivity.this)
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

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch(Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins a game by key: join-game with the locale, then sets our visibility to false, each with
     * one retry on token_timeout. The join answer, the id and the key travel back in the result.
     */
    private class JoinCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public JoinCallTask(Context mContext) {
            this.mContext = mContext;
        }

        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable result = new Hashtable();

            Hashtable p = params[0];
            String gameId = (String) p.get("gameId");
            String gameKey = (String) p.get("key");

            result.put("problem","false");

            try {

                result.put("result","ok");

                if (!working) {

                    Log.d("GameInitPuzzle", "working true 6");
                    working = true;

                    Hashtable headerProperties = new Hashtable();

                    try {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        result.put("network_failure",e.getMessage());
                        result.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {

                        headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                        JSONObject json = null;

                        try {

                            json = getJSONObjectFromURI("/join-game?key=" + gameKey+"&locale="+DataHolder.locale, headerProperties);
                            if (json.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                                json=getJSONObjectFromURI("/join-game?key=" + gameKey+"&locale="+DataHolder.locale, headerProperties);
                            }
                        } catch (Exception e) {
                            result.put("network_failure",e.getMessage());
                            result.put("result", "ko");
                        }

                        try {

                            // Visibility is changed on the server only; the rgVisible radios keep
                            // their state.
                            JSONObject jVisible = getJSONObjectFromURI("/puzzle-set-visible?visible=false", headerProperties);
                            if (jVisible.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headerProperties.put("jwt-token", DataHolder.account.getIdToken());
                                getJSONObjectFromURI("/puzzle-set-visible?visible=false", headerProperties);
                            }

                            result.put("json", json);
                            result.put("gameId", gameId);
                            result.put("gameKey", gameKey);
                            result.put("problem","false");

                        } catch (Exception e) {
                            result.put("network_failure",e.getMessage());
                            result.put("result", "ko");
                        }

                    } else {
                        result.put("result", "ko");
                    }
                } else {
                    result.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable result) {
            try {

                // The challenge controls are hidden on every outcome, before the result is
                // examined.
                ivChallengeAccept.setImageResource(R.drawable.bouton_vert);
                DataHolder.puzzleStatus="";
                tvChallengeMsg.setVisibility(View.INVISIBLE);
                ivChallengeAccept.setVisibility(View.INVISIBLE);
                tvChallengeAccept.setVisibility(View.INVISIBLE);
                ivChallengeRefuse.setVisibility(View.INVISIBLE);
                tvChallengeRefuse.setVisibility(View.INVISIBLE);

                // Same negated test as VisibleCallTask: everything except "ko" with a failure
                // message takes this branch.
                if (!result.get("result").equals("ko") || !result.containsKey("network_failure")) {

                    if (result.get("result").equals("ok")) {

                        JSONObject json = (JSONObject) result.get("json");
                        if (result.get("problem").equals("false")) {

                            if (json.getString("result").equals("ok")) {

                                // Only a private join opens a screen here: GameInit2Activity for
                                // two players as non-creator. After a public accept nothing opens
                                // from this task; in this class the versus game opens from the
                                // receiver's "playing" branch.
                                int id = rgShared.getCheckedRadioButtonId();
                                View radioButton = findViewById(id);
                                if (radioButton.getId() == R.id.radio_private) {

                                    Intent intent = new Intent(GameInitPuzzleActivity.this, GameInit2Activity.class);
                                    intent.putExtra("gameId", gameId);
                                    intent.putExtra("nbPlayers", "2");
                                    intent.putExtra("gameKey", json.getString("key"));
                                    intent.putExtra("creator", "false");
                                    startActivity(intent);
                                }

                            } else {
                                // Code "1" shows the did-not-answer text, because the second
                                // setMessage replaces the first.
                                if (json.getString("code").equals("1")) {
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_challengeYouNotAnswer))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            }
                        }

                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;

                    }

                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;

                } else {

                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();

                }

            } catch(Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch(Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

	/**
	 * Creates a game whose kind follows the type field: discover (0) with the tile's level,
	 * challenge (1) with level 0, versus (2) as type 3 when private or 4 when public.
	 * onPostExecute opens the matching screen with the new key: GamePuzzleDiscoverActivity,
	 * GamePuzzleActivity, or GameInit2Activity as creator.
	 */
	private class CreateCallTask extends AsyncTask<Hashtable , Void, Hashtable> {
		private Context mContext;

		public CreateCallTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			if (!GameInitPuzzleActivity.this.working) {
				GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.VISIBLE);
			}
		}

		protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> mobj = new Hashtable<String, Object>();
			Hashtable myHashtable = params[0];
			JSONObject json;
			String shared = "private";
			String gameId = (String) (myHashtable.get("gameId"));
			// createType defaults to the mode code itself. For discover level 7 the request reads
			// /create-game?id=<gameId>&type=0&level=7&nbPlayers=0&nbDixes=0&locale=<locale>.
			int createType = GameInitPuzzleActivity.this.type;
			int level = 0;
			if (GameInitPuzzleActivity.this.type == 0) {
				// The level arrives as a boxed Integer from levelIcon; the cast unboxes it.
				level = (int) myHashtable.get("level");
			} else if (GameInitPuzzleActivity.this.type == 2) {
				// private games are created as type 3, public ones as type 4
				shared = (String) myHashtable.get("shared");
				createType = 3;
				if (!shared.equals("private")) {
					createType = 4;
				}
			}
			String urlstr = "/create-game?id=" + gameId + "&type=" + createType + "&level=" + level + "&nbPlayers=0&nbDixes=0&locale=" + DataHolder.locale;
			Log.d("GameInitPuzzle", "CreateCallTask");

			// The level goes back in the result so the discover screen can be opened with it.
			mobj.put("level", level);
			mobj.put("problem", "false");
			try {
				mobj.put("result", "ok");

				// If another action holds working the task reports "working" and sends nothing;
				// onPostExecute still runs its final reset.
				if (GameInitPuzzleActivity.this.working) {
					mobj.put("result", "working");
				} else {
					Log.d("GameInitPuzzle", "working true 5");
					GameInitPuzzleActivity.this.working = true;
					Hashtable headers = new Hashtable();
					try {
						if (DataHolder.connected && DataHolder.account == null) {
							GameInitPuzzleActivity.this.reconnect();
						}
					} catch (Exception e) {
						mobj.put("network_failure", e.getMessage());
						mobj.put("result", "ko");
					}
					if (DataHolder.connected && DataHolder.account != null) {
						headers.put("jwt-token", DataHolder.account.getIdToken());
						try {
							json = getJSONObjectFromURI(urlstr, headers);
							if (json.optString("result").equals("token_timeout")) {
								Log.d("MainActivity", "disconnected");
								GameInitPuzzleActivity.this.simpleReconnect();
								headers.put("jwt-token", DataHolder.account.getIdToken());
								json = getJSONObjectFromURI(urlstr, headers);
							}
							mobj.put("type", "discover");
							mobj.put("json", json);
							mobj.put("gameId", gameId);
							mobj.put("result", "ok");
						} catch (Exception e) {
							mobj.put("network_failure", e.getMessage());
							mobj.put("result", "ko");
						}
					} else {
						mobj.put("result", "ko");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mobj.put("result", "ko");
			}

			return mobj;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			try {
				// The play button's pressed image is restored whatever the outcome.
				GameInitPuzzleActivity.this.bPlay.setImageResource(R.drawable.bouton_vert);
				Log.d("GameInitPuzzle", "onPostExecute");
				if (((String) result.get("result")).equals("ko") && result.containsKey("network_failure")) {
					GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
					if (result.containsKey("network_failure")) {
						if (((String) (result.get("network_failure"))).equals("network")) {
							GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
						}
					}
					if (result.containsKey("network_failure")) {
						if (((String) (result.get("network_failure"))).equals("google")) {
							GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
						}
					}
					new AlertDialog.Builder(GameInitPuzzleActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(GameInitPuzzleActivity.this.network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
				} else if (((String) result.get("result")).equals("ok")) {
					Log.d("GameInitPuzzle", "result ok");
					if (((String) result.get("problem")).equals("false")) {
						Log.d("GameInitPuzzle", "problem false");
						JSONObject json = (JSONObject) result.get("json");
						Intent intent;
						Log.d("GameInitPuzzle", "type : " + String.valueOf(GameInitPuzzleActivity.this.type));
						// The screen follows type as it stands now, which matches the request as
						// long as the mode did not change while the call ran.
						if (GameInitPuzzleActivity.this.type == 0) {
							Log.d("GameInitPuzzle", "type = 0");
							intent = new Intent(GameInitPuzzleActivity.this, GamePuzzleDiscoverActivity.class);
							intent.putExtra("gameId", GameInitPuzzleActivity.this.gameId);
							intent.putExtra("gameKey", json.getString("key"));
							intent.putExtra("level", String.valueOf(result.get("level")));
							startActivity(intent);
						} else if (GameInitPuzzleActivity.this.type == 2) {
							Log.d("GameInitPuzzle", "type = 2");
							// A private or public versus game opens GameInit2Activity with
							// nbPlayers "2" and creator "true".
							intent = new Intent(GameInitPuzzleActivity.this, GameInit2Activity.class);
							intent.putExtra("gameId", GameInitPuzzleActivity.this.gameId);
							intent.putExtra("nbPlayers", "2");
							intent.putExtra("creator", "true");
							intent.putExtra("gameKey", json.getString("key"));
							startActivity(intent);
						} else if (GameInitPuzzleActivity.this.type == 1) {
							Log.d("GameInitPuzzle", "type = 1");
							intent = new Intent(GameInitPuzzleActivity.this, GamePuzzleActivity.class);
							intent.putExtra("gameId", GameInitPuzzleActivity.this.gameId);
							intent.putExtra("gameKey", json.getString("key"));
							startActivity(intent);
						}
					} else {
						if (((String) result.get("reason")).equals("nbPlayers")) {
							new AlertDialog.Builder(mContext)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(DataHolder.res.getString(R.string.msg_games_giveNbPlayers))
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
						} else if (((String) result.get("reason")).equals("nbPlayers2")) {
							new AlertDialog.Builder(mContext)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(DataHolder.res.getString(R.string.msg_games_need2Players))
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
						} else if (((String) result.get("reason")).equals("cant_play_puxe")) {
							new AlertDialog.Builder(mContext)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(DataHolder.res.getString(R.string.msg_games_gameNeedDeck2))
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).setIcon(android.R.drawable.ic_dialog_info).show();
						}
					}
					// After a successful create the challenge controls are hidden as well.
					GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.working = false;
					GameInitPuzzleActivity.this.tvChallengeMsg.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.ivChallengeAccept.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.tvChallengeAccept.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.ivChallengeRefuse.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.tvChallengeRefuse.setVisibility(View.INVISIBLE);
				} else {
					if (((String) result.get("result")).equals("working")) {
						// Nothing
					}
				}
				GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.INVISIBLE);
				GameInitPuzzleActivity.this.working = false;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					new AlertDialog.Builder(GameInitPuzzleActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reloads the public player list on demand. It guards with the global DataHolder.working, not
	 * this screen's working flag, so it neither blocks nor is blocked by the challenge and join
	 * tasks. The list is fetched without a token and drawn straight into tlGames, leaving
	 * jPuzzleGames as it was.
	 */
	private class RefreshCallTask extends AsyncTask<String , Void, Hashtable> {
		private Context mContext;

		public RefreshCallTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// Shown only while no other global work holds the flag.
			if (DataHolder.working == false) {
				GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.VISIBLE);
			}
		}

		protected Hashtable doInBackground(String... params) {
			Hashtable<String, Object> mobj = new Hashtable<String, Object>();
			Log.d("GameInitPuzzle", "RefreshCall");
			try {
				mobj.put("result", "ok");

				if (DataHolder.working == false) {
					// Set before the request and released once the reply has been handled.
					DataHolder.working = true;
					JSONObject json = null;
					try {
						// Requested without a jwt-token header, as in GamesCallTask.
						json = getJSONObjectFromURI("/list-puzzle-players?account="+ DataHolder.email +"&locale=" + DataHolder.locale);
					} catch (Exception e) {
						mobj.put("network_failure", e.getMessage());
						mobj.put("result", "ko");
					}
					mobj.put("games", json);
					mobj.put("result", "ok");
				} else {
					mobj.put("result", "working");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mobj;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			JSONObject json = (JSONObject) result.get("games");
			try {
				// A failure with a message releases the global flag and shows the matching dialog.
				if (((String)result.get("result")).equals("ko") && result.containsKey("network_failure"))
				{
					DataHolder.working = false;
					GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
					if (result.containsKey("network_failure"))
					{
						if (((String)(result.get("network_failure"))).equals("network"))
						{
							GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
						}
					}
					if (result.containsKey("network_failure"))
					{
						if (((String)(result.get("network_failure"))).equals("google"))
						{
							GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
						}
					}
					new AlertDialog.Builder(GameInitPuzzleActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(GameInitPuzzleActivity.this.network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}})
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
				else if (((String)result.get("result")).equals("working"))
				{
					Log.d("GameInitPuzzle", "refresh : working");
				}
				else
				{
					Log.d("GameInitPuzzle", "do refresh");
					GameInitPuzzleActivity.this.tvAlert.setText("");
					GameInitPuzzleActivity.this.tlGames.removeAllViews();
					// Same column split as loadGames: name two fifths, other columns one fifth,
					// row height a tenth of the level table's width. Text sizes here are in sp,
					// where loadGames uses dip.
					int length=GameInitPuzzleActivity.this.tlGames.getWidth()*2/5;
					int height=GameInitPuzzleActivity.this.tlLevels.getWidth()/10;
					TableRow.LayoutParams trLP1 = new TableRow.LayoutParams(length,height);
					length=GameInitPuzzleActivity.this.tlGames.getWidth()*1/5;
					height=GameInitPuzzleActivity.this.tlLevels.getWidth()/10;
					TableRow.LayoutParams trLP2 = new TableRow.LayoutParams(length,height);
					TableRow tableRow=new TableRow(GameInitPuzzleActivity.this);
					TextView tvGame;
					tvGame = new TextView(GameInitPuzzleActivity.this);
					tvGame.setText(DataHolder.res.getString(R.string.msg_list_player));
					tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
					tvGame.setLayoutParams(trLP1);
					tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand_bold);
					tableRow.addView(tvGame);
					tvGame = new TextView(GameInitPuzzleActivity.this);
					tvGame.setText(DataHolder.res.getString(R.string.msg_list_nbDixes));
					tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
					tvGame.setLines(1);
					tvGame.setLayoutParams(trLP2);
					tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand_bold);
					tableRow.addView(tvGame);
					tvGame = new TextView(GameInitPuzzleActivity.this);
					tvGame.setText(DataHolder.res.getString(R.string.msg_list_games));
					tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
					tvGame.setLines(1);
					tvGame.setLayoutParams(trLP2);
					tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand_bold);
					tableRow.addView(tvGame);
					tvGame = new TextView(GameInitPuzzleActivity.this);
					tvGame.setText(DataHolder.res.getString(R.string.msg_list_rank));
					tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
					tvGame.setLines(1);
					tvGame.setLayoutParams(trLP2);
					tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand_bold);
					tableRow.addView(tvGame);
					GameInitPuzzleActivity.this.tlGames.addView(tableRow);
					// getJSONArray throws when the answer has no "players" array; the catch then
					// releases the flag and shows an error dialog.
					int nbGames=json.getJSONArray("players").length();
					for(int i=0;i<nbGames;i++)
					{
						tableRow=new TableRow(GameInitPuzzleActivity.this);
						tvGame = new TextView(GameInitPuzzleActivity.this);
						tvGame.setText(json.getJSONArray("players").getJSONObject(i).getString("name"));
						tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
						tvGame.setLayoutParams(trLP1);
						tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand);
						final String account=json.getJSONArray("players").getJSONObject(i).getString("account");
						final String name=json.getJSONArray("players").getJSONObject(i).getString("name");
						final String sChallengeMessage=DataHolder.res.getString(R.string.msg_question_challenge)+json.getJSONArray("players").getJSONObject(i).getString("name")+" ?";
						// tapping a player name offers to challenge them
						tvGame.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
									// Same gates as in loadGames: media loaded and no challenge of
									// ours pending.
									if (loaded) {
										if (!waitChallenge) {
											new AlertDialog.Builder(mContext)
													.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
													.setMessage(sChallengeMessage)
													.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															Hashtable myHashtable = new Hashtable<String, String>();
															myHashtable.put("gameId", gameId);
															myHashtable.put("account", account);
															myHashtable.put("name", name);
															new ChallengeCallTask(mContext).execute(myHashtable);
														}
													}).setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {}
											}).setIcon(android.R.drawable.ic_dialog_info).show();
										} else {
											new AlertDialog.Builder(mContext)
													.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
													.setMessage(DataHolder.res.getString(R.string.msg_info_youAlreadyChallenged))
													.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {}
													}).setIcon(android.R.drawable.ic_dialog_info).show();
										}
									} else {
										new AlertDialog.Builder(mContext)
												.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
												.setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2))
												.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
													}
												}).setIcon(android.R.drawable.ic_dialog_info).show();
									}
							}
						});
						tableRow.addView(tvGame);
						tvGame = new TextView(GameInitPuzzleActivity.this);
						tvGame.setText(json.getJSONArray("players").getJSONObject(i).getString("nb_dixes"));
						tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
						tvGame.setLayoutParams(trLP2);
						tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand);
						tableRow.addView(tvGame);
						tvGame = new TextView(GameInitPuzzleActivity.this);
						tvGame.setText(json.getJSONArray("players").getJSONObject(i).getString("wins") + " / "+ json.getJSONArray("players").getJSONObject(i).getString("loose"));
						tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
						tvGame.setLayoutParams(trLP2);
						tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand);
						tableRow.addView(tvGame);
						tvGame = new TextView(GameInitPuzzleActivity.this);
						tvGame.setText(json.getJSONArray("players").getJSONObject(i).getString("rank"));
						tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
						tvGame.setLayoutParams(trLP2);
						tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand);
						tableRow.addView(tvGame);
						GameInitPuzzleActivity.this.tlGames.addView(tableRow);
					}
					// Released only after the table has been rebuilt.
					DataHolder.working = false;
					GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				DataHolder.working = false;
				try
				{
					new AlertDialog.Builder(GameInitPuzzleActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();

				}
				catch (Exception eee) {
					eee.printStackTrace();
				}
			}
		}

	}

    /**
     * Fetches the puzzle info (with token) and the effects (without), writes each to its cache
     * file only when the text changed, and otherwise only updates the file date. If either answer
     * is missing or not "ok", cached copies replace them and the result is "ko". It also fetches
     * the profile when no profile file exists. onPostExecute stores both objects in the fields,
     * redraws when a cache was rewritten and reports failures.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        protected Hashtable doInBackground(String... params) {

            Hashtable ht = new Hashtable();
            ht.put("gameId", params[0]);
            // Locals, so that a failed request can never leave an object from an earlier run
            // looking like a fresh answer, and the fields the screen is drawn from are only set on
            // the UI thread, in onPostExecute.
            JSONObject jPuzzleInfo = null;
            JSONObject jPuzzleEffects = null;

            try {
                Hashtable h_headers;

                h_headers = new Hashtable();

                ht.put("result", "ok");

                try {
                    if (!isCancelled()) {
                        // reconnect if needed before the requests
                        if (DataHolder.connected && DataHolder.account == null)
                            reconnect();
                    }
                } catch (Exception e) {
                    ht.put("network_failure", e.getMessage());
                    ht.put("result", "ko");
                }

                // Cancelled, offline, or still without an account after the reconnect attempt:
                // return "ko" at once, with no puzzle objects in the result.
                if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                    ht.put("result", "ko");
                    return ht;
                }

                // getting Puzzle information
                h_headers.put("jwt-token", DataHolder.account.getIdToken());
                try {
                    // A token_timeout answer leads to simpleReconnect and one retry with the new
                    // token.
                    jPuzzleInfo    = getJSONObjectFromURI("/game-puzzle-discover-infos?locale=" + DataHolder.locale, h_headers);
                    if (jPuzzleInfo.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity", "disconnected");
                        simpleReconnect();
                        h_headers.put("jwt-token", DataHolder.account.getIdToken());
                        jPuzzleInfo    = getJSONObjectFromURI("/game-puzzle-discover-infos?locale=" + DataHolder.locale, h_headers);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ht.put("network_failure", e.getMessage());
                }

                // getting puzzle effects
                try {
                    // The effects request carries no token, so it has no timeout retry.
                    jPuzzleEffects    = getJSONObjectFromURI("/get-puzzle-effects?locale=" + DataHolder.locale);
                } catch (Exception e) {
                    e.printStackTrace();
                    ht.put("network_failure", e.getMessage());
                }

                // getString throws when an answer lacks "result", and the outer catch turns that
                // into "ko".
                if (jPuzzleInfo != null
                        && jPuzzleInfo.getString("result").equals("ok")
                        && jPuzzleEffects != null
                        && jPuzzleEffects.getString("result").equals("ok")) {

                    ht.put("result", "ok");

                    // save puzzle info if necessary
                    Boolean saveGame;
                    if (fPuzzleInfo != null && fPuzzleInfo.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleInfo));
                        String j = br.readLine();
                        br.close();
                        // Rewritten only when the new text differs from the cached line; "reload"
                        // then asks onPostExecute to redraw.
                        if (!jPuzzleInfo.toString().equals(j))
                            saveGame = true;
                        else
                            saveGame = false;
                    } else {
                        saveGame = true;
                    }
                    if (saveGame) {
                        FileWriter fw = new FileWriter(fPuzzleInfo);
                        fw.write(jPuzzleInfo.toString());
                        fw.flush();
                        fw.close();

                        ht.put("reload","true");
                    } else {
                        // refresh the cache timestamp
                        fPuzzleInfo.setLastModified(new Date().getTime());
                    }

                    // save puzzle effects if necessary
                    if (fPuzzleEffects != null && fPuzzleEffects.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleEffects));
                        String j = br.readLine();
                        br.close();
                        // An identical text keeps the file and only updates its date. LoadCallTask
                        // compares that date with today in ddMMyyyy form to decide whether to
                        // refetch the effects, so a touched file counts as fresh for the rest of
                        // the day.
                        if (!jPuzzleEffects.toString().equals(j))
                            saveGame = true;
                        else
                            saveGame = false;
                    } else {
                        saveGame = true;
                    }
                    if (saveGame) {
                        FileWriter fw = new FileWriter(fPuzzleEffects);
                        fw.write(jPuzzleEffects.toString());
                        fw.flush();
                        fw.close();

                        ht.put("reload","true");
                    } else {
                        // refresh the cache timestamp
                        fPuzzleEffects.setLastModified(new Date().getTime());
                    }

                } else {
                    // A "ko" answer is dropped so the cached copy below can replace it.
                    if (jPuzzleInfo != null && jPuzzleInfo.getString("result").equals("ko"))
                        jPuzzleInfo = null;
                    if (jPuzzleEffects != null && jPuzzleEffects.getString("result").equals("ko"))
                        jPuzzleEffects = null;

                    ht.put("result", "ko");

                    // fall back on the cached files
                    if (fPuzzleInfo != null && fPuzzleInfo.exists()) {
                        // Cached copies replace missing answers; without a cache file the object
                        // stays null and is left out of the result.
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleInfo));
                        String line = br.readLine();
                        br.close();
                        if (line != null && !line.equals(""))
                            jPuzzleInfo = new JSONObject(line);
                    }
                    if (fPuzzleEffects != null && fPuzzleEffects.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleEffects));
                        String line = br.readLine();
                        br.close();
                        if (line != null && !line.equals(""))
                            jPuzzleEffects = new JSONObject(line);
                    }
                }

                // The profile path is rebuilt in the locale-free "jsons" directory, replacing the
                // locale path set in onCreate.
                File directory = new ContextWrapper(GameInitPuzzleActivity.this).getDir("jsons", Context.MODE_PRIVATE);
                fProfile = new File(directory, "profile");

                // the profile is only fetched when it is not cached yet
                if (!fProfile.exists()) {
                // Fetched only when no profile file exists. Its outcome overrides the overall
                // result, so a failed profile request reports "ko" even when the puzzle data was
                // fine, and a good one reports "ok".
                JSONObject jProfile = null;


                try {
                    jProfile    = getJSONObjectFromURI("/account-id?account="+ DataHolder.email + "&locale=" + DataHolder.locale, h_headers);
                    if (jProfile.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity", "disconnected");
                        simpleReconnect();
                        h_headers.put("jwt-token", DataHolder.account.getIdToken());
                        jProfile    = getJSONObjectFromURI("/account-id?account="+ DataHolder.email + "&locale=" + DataHolder.locale, h_headers);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ht.put("network_failure", e.getMessage());
                }

                if (jProfile != null && jProfile.getString("result").equals("ok")) {
                    ht.put("result", "ok");
                    // save if necessary
                    Boolean saveProfile;
                    if (fProfile != null && fProfile.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fProfile));
                        String j = br.readLine();
                        br.close();
                        if (!jProfile.toString().equals(j)) {
                            saveProfile = true;
                            Log.d("ProfileActivity", "jProfile loaded : " + jProfile.toString());
                            Log.d("ProfileActivity", "jProfile in file : " + j);
                        } else
                            saveProfile = false;
                    } else {
                        saveProfile = true;
                    }
                    if (saveProfile) {
                        FileWriter fw = new FileWriter(fProfile);
                        fw.write(jProfile.toString());
                        fw.flush();
                        fw.close();

                        ht.put("reload","true");
                    }
                } else
                    ht.put("result", "ko");
                }

            } catch (Exception e) {
                e.printStackTrace();
                ht.put("result", "ko");
            }
            // Hashtable rejects null values, so each object is added only when present;
            // onPostExecute then reads null for an absent key.
            if (jPuzzleInfo != null)
                ht.put("puzzleInfo", jPuzzleInfo);
            if (jPuzzleEffects != null)
                ht.put("puzzleEffects", jPuzzleEffects);

            return ht;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable ht) {
            try {
                // A cancelled task leaves the fields and the screen untouched.
                if (!isCancelled()) {
                    // Both fields take what the task returned, null included when an object was
                    // absent.
                    jPuzzleInfo = (JSONObject) ht.get("puzzleInfo");
                    jPuzzleEffects = (JSONObject) ht.get("puzzleEffects");
                    if (ht.get("result").equals("ko")) {
                        // Before the media load has finished, a failure shows a dialog whose OK
                        // leaves the screen; afterwards only the disconnected icon is shown.
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (ht.containsKey("network_failure") && ht.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (ht.containsKey("network_failure") && ht.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {

                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (ht.containsKey("network_failure") && ht.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if (ht.containsKey("network_failure") && ht.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }

                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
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
                        // Redraws only when a cache file was rewritten; unchanged data keeps the
                        // grid already drawn from the cache.
                        if (ht.containsKey("reload")) {
                            loadGameInitPuzzle();
                        }
                        Log.d("GameInitPuzzleActivity","updated = true");

                        ivDisconnected.setVisibility(View.INVISIBLE);
                        // In challenge mode the green button here depends on loaded alone.
                        if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
                            if (loaded) {
                                bPlay.setVisibility(View.VISIBLE);
                                bPlayGrey.setVisibility(View.INVISIBLE);
                            } else {
                                bPlay.setVisibility(View.INVISIBLE);
                                bPlayGrey.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if (loaded && visibleLoaded && optionsLoaded && gamesLoaded)
                        pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                }
            }
        }

        protected void onPreExecute() {

        }
    }

    /**
     * Fetches the player list without a token. On success onPostExecute stores it in jPuzzleGames
     * and redraws through loadGames; on failure it shows the disconnected icon. gamesLoaded is set
     * in both cases.
     */
    private class GamesCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public GamesCallTask(Context context) {
            mContext = context;
        }

        protected Hashtable doInBackground(String... params) {

            Hashtable ht = new Hashtable();

            try {
                // A local, so that a cancelled or failed request leaves it null and the task
                // reports "ko", and the list's field is only set on the UI thread, from "games".
                JSONObject jPuzzleGames = null;

                ht.put("result", "ok");

                // updating puzzle games list
                try {
                    if (!isCancelled()) {
                        jPuzzleGames = getJSONObjectFromURI("/list-puzzle-players?account=" + DataHolder.email  + "&locale=" + DataHolder.locale);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ht.put("network_failure", e.getMessage());
                }

                // Only an answer whose "result" is "ok" is passed on under "games".
                if (jPuzzleGames != null && jPuzzleGames.getString("result").equals("ok")) {
                    ht.put("result", "ok");
                    ht.put("games", jPuzzleGames);
                } else {
                    jPuzzleGames = null;
                    ht.put("result", "ko");
                }


            } catch (Exception e) {
                e.printStackTrace();
                ht.put("result", "ko");
            }

            return ht;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable ht) {
            try {
                if (!isCancelled()) {
                    if (ht.get("result").equals("ko")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                        if (ht.containsKey("network_failure") && ht.get("network_failure").equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                        }
                        if (ht.containsKey("network_failure") && ht.get("network_failure").equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                        }

                        ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                        ivDisconnected.setVisibility(View.VISIBLE);
                        ivDisconnected.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                new AlertDialog.Builder(GameInitPuzzleActivity.this)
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
                    } else {
                        jPuzzleGames = (JSONObject) ht.get("games");
                        loadGames();
                    }

                    // Set whether or not the list loaded, so a failure does not keep the spinner
                    // up.
                    gamesLoaded = true;

                    if (loaded && visibleLoaded && optionsLoaded && gamesLoaded)
                        pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    ParentActivity.goHistory(GameInitPuzzleActivity.this);
                }
            }
        }

        protected void onPreExecute() {

        }
    }

    /**
     * Caches media and the effects file. It walks twenty ids from 3000001 and twenty from 3000101,
     * asking figure-id for each missing image's "perso_skills" name and saving the download under
     * the id in figures_skills. It then reads the effects cache, refetches it when needed and
     * saves each skill's image under its id in puzzle_effects. A step without connection or answer
     * marks "media"; onPostExecute sets loaded and, on success, updated.
     */
    private class LoadCallTask extends AsyncTask<String, Void,Hashtable> {

        private Context mContext;

        public LoadCallTask(Context pcontext) {
            mContext = pcontext;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(String... params) {

            JSONObject jPuzzleEffects = null;

            Hashtable hResult = new Hashtable();

            try {

                hResult.put("result","ok");

                ContextWrapper cw = new ContextWrapper(mContext);
                File fFiguresSkillsFolder = cw.getDir("figures_skills", Context.MODE_PRIVATE);

                // FIGURES IMAGES

                for (int i=3000001;i<=3000020;i++) {

                    File fFuguredir=new File(fFiguresSkillsFolder, String.valueOf(i));

                    // A present file is decoded but the bitmap is not used; DataHolder.reloadJSON
                    // forces a new download even when the file exists.
                    if (fFuguredir.exists() && !DataHolder.reloadJSON) {

                        Bitmap b = BitmapFactory.decodeFile(fFuguredir.toString());

                    } else {

                        if (DataHolder.connected) {

                            JSONObject jImageFigure = null;

                            try {

                                // Requested without a token.
                                jImageFigure = getJSONObjectFromURI("/figure-id?id=" + i + "&locale=" + DataHolder.locale);

                            } catch (Exception e) {

                                hResult.put("network_failure", e.getMessage());
                                hResult.put("result", "ko");

                            }

                            if (jImageFigure != null) {

                                if (jImageFigure.getString("result").equals("ok")) {

                                    String sImageFigure = jImageFigure.getString("perso_skills");

                                    String strURL = DataHolder.dixeIO + "/dixes-media/" + sImageFigure;

                                    URL iImageURL = new URL(strURL);

                                    InputStream in = (InputStream) iImageURL.getContent();
                                    Bitmap b = BitmapFactory.decodeStream(in);
                                    in.close();

                                    FileOutputStream out = new FileOutputStream(fFuguredir);
                                    try {
                                        b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                    } finally {
                                        out.close();
                                    }

                                } else {

                                    hResult.put("reason", "media");
                                    hResult.put("result", "ko");

                                }

                            } else {

                                hResult.put("reason", "media");
                                hResult.put("result", "ko");

                            }

                        } else {

                            hResult.put("reason", "media");
                            hResult.put("result", "ko");

                        }

                    }

                }


                // PERSONNALISATIONS

                for (int i=3000101;i<=3000120;i++) {

                    File fPersoSkilldir=new File(fFiguresSkillsFolder, String.valueOf(i));

                    if (fPersoSkilldir.exists() && !DataHolder.reloadJSON) {

                        Bitmap b = BitmapFactory.decodeFile(fPersoSkilldir.toString());

                    } else {

                        if (DataHolder.connected) {

                            JSONObject jImageFigure = null;

                            try {

                                jImageFigure = getJSONObjectFromURI("/figure-id?id=" + i + "&locale=" + DataHolder.locale);

                            } catch (Exception e) {

                                hResult.put("network_failure", e.getMessage());
                                hResult.put("result", "ko");

                            }

                            if (jImageFigure != null) {

                                if (jImageFigure.getString("result").equals("ok")) {

                                    String sImageFigure = jImageFigure.getString("perso_skills");

                                    String strURL = DataHolder.dixeIO + "/dixes-media/" + sImageFigure;

                                    URL iImageURL = new URL(strURL);

                                    InputStream in = (InputStream) iImageURL.getContent();
                                    Bitmap b = BitmapFactory.decodeStream(in);
                                    in.close();

                                    FileOutputStream out = new FileOutputStream(fPersoSkilldir);
                                    try {
                                        b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                    } finally {
                                        out.close();
                                    }

                                } else {

                                    hResult.put("reason", "media");
                                    hResult.put("result", "ko");

                                }

                            } else {

                                hResult.put("reason", "media");
                                hResult.put("result", "ko");

                            }

                        } else {

                            hResult.put("reason", "media");
                            hResult.put("result", "ko");

                        }

                    }

                }

                // PUZZLE EFFECTS

                // On compare les dates des caches. On ne s'y fie pas. On peut être en offline mode !

                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                Date currentDate = new Date();
                Boolean bFileIsRead = false;

                if (fPuzzleEffects != null && fPuzzleEffects.exists()) {

                    BufferedReader reader = new BufferedReader(new FileReader(fPuzzleEffects));

                    String sContent = reader.readLine();
                    reader.close();

                    if (sContent != null && ! sContent.equals("")) {

                        jPuzzleEffects = new JSONObject(sContent);

                        bFileIsRead = true;

                    }

                }

                // Refetch when connected and the cache is missing, dated another day, or
                // reloadJSON is set. The date test compares ddMMyyyy strings, so a file last
                // touched yesterday formats differently from today and triggers a fetch.
                if (DataHolder.connected &&
                        (!bFileIsRead || !sdf.format(fPuzzleEffects.lastModified()).equals(sdf.format(currentDate)) || DataHolder.reloadJSON)) {

                    try {

                        jPuzzleEffects = getJSONObjectFromURI("/get-puzzle-effects?locale=" + DataHolder.locale);

                    } catch (Exception e) {

                        hResult.put("network_failure", e.getMessage());
                        hResult.put("result", "ko");

                    }

                    // Only an "ok" answer is compared with the cache; a differing or missing cache
                    // is rewritten, otherwise the file is re-dated to now.
                    if (jPuzzleEffects != null) {

                        // Spécial puzzle effects, si pas nouveau, on le tamponne

                        Boolean bUpdate = false;

                        if (jPuzzleEffects != null) {
                            if (jPuzzleEffects.getString("result").equals("ok")) {
                                if (fPuzzleEffects!=null && fPuzzleEffects.exists()) {
                                    BufferedReader reader = new BufferedReader(new FileReader(fPuzzleEffects));
                                    String sJSONString = reader.readLine();
                                    reader.close();
                                    // On compare pour voir si on met à jour le fichier
                                    if (! jPuzzleEffects.toString().equals(sJSONString)) {
                                        bUpdate = true;
                                    }
                                } else {
                                    bUpdate = true;
                                }
                            }
                        }

                        if (bUpdate) {

                            FileWriter fw = new FileWriter(fPuzzleEffects);
                            fw.write(jPuzzleEffects.toString());
                            fw.flush();
                            fw.close();

                        } else {

                            // On re-date le fichier avec la date d'aujourd'hui

                            fPuzzleEffects.setLastModified((new Date()).getTime());

                        }
                    }

                }

                // Mise à jour des images

                if (jPuzzleEffects != null) {

                    // jSkills
                    File fPuzzleEffectsFolder = cw.getDir("puzzle_effects", Context.MODE_PRIVATE);

                    // Each skill's image is saved under the skill id in puzzle_effects; an
                    // existing file is only decoded.
                    for (int i=0;i<jPuzzleEffects.getJSONArray("skills").length();i++) {

                        String sImageSkill = jPuzzleEffects.getJSONArray("skills").getJSONObject(i).getString("image");
                        String sSkill = jPuzzleEffects.getJSONArray("skills").getJSONObject(i).getString("id");
                        File fPuzzleEffectsFile = new File(fPuzzleEffectsFolder, sSkill);

                        if (fPuzzleEffectsFile.exists() && fPuzzleEffectsFile.toString()!=null) {

                            Bitmap b = BitmapFactory.decodeFile(fPuzzleEffectsFile.toString());

                        } else {

                            if (DataHolder.connected) {

                                // On télécharge l'image

                                try {

                                    String strURL = DataHolder.dixeIO + "/dixes-media/" + sImageSkill;

                                    URL iImageURL = new URL(strURL);

                                    InputStream in = (InputStream) iImageURL.getContent();
                                    Bitmap b = BitmapFactory.decodeStream(in);
                                    in.close();

                                    FileOutputStream out = new FileOutputStream(fPuzzleEffectsFile);
                                    try {
                                        b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                    } finally {
                                        out.close();
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    hResult.put("reason", "media");
                                    hResult.put("result", "ko");
                                }

                            } else {

                                hResult.put("reason", "media");
                                hResult.put("result", "ko");

                            }

                        }

                    }

                    // Reaching here with effects makes the result "ok", overwriting any "ko"
                    // recorded for missing figure images; only missing effects or an exception
                    // yield "ko".
                    hResult.put("result","ok");

                } else {

                    hResult.put("reason", "media");
                    hResult.put("result", "ko");

                }

            } catch (Exception e) {
                e.printStackTrace();
                hResult.put("reason", "media");
                hResult.put("result", "ko");
            }

            return hResult;

        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * loaded is set first, whatever the outcome. A failure with a message shows the
         * disconnected icon; a "media" failure shows a dialog whose OK leaves the screen; success
         * sets updated and shows the green play button in challenge and training.
         */
        protected void onPostExecute(Hashtable result) {

            loaded = true;

            if (result.get("result").equals("ko") && result.containsKey("network_failure")) {

                Log.d("GameInitPuzzle", "LoadCallTask network_failure : " + result.get("network_failure"));

                network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                }

                if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(GameInitPuzzleActivity.this)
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

            } else if (result.get("result").equals("ko") && result.containsKey("reason")){

                network_msg = DataHolder.res.getString(R.string.msg_error_appNotConnectedKO);

                new AlertDialog.Builder(GameInitPuzzleActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(network_msg)
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ParentActivity.goHistory(GameInitPuzzleActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();

            } else {

                updated = true;

                // With no mode checked yet, both play buttons stay hidden.
                if (findViewById(rgMode.getCheckedRadioButtonId()) != null) {
                    if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
                        bPlay.setVisibility(View.VISIBLE);
                        bPlayGrey.setVisibility(View.INVISIBLE);
                    }
                    if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.training) {
                        bPlay.setVisibility(View.VISIBLE);
                        bPlayGrey.setVisibility(View.INVISIBLE);
                    }
                } else {
                    bPlay.setVisibility(View.INVISIBLE);
                    bPlayGrey.setVisibility(View.INVISIBLE);
                }

            }

            // loaded was just set, so only the other three flags are tested.
            if (visibleLoaded && optionsLoaded && gamesLoaded) {
                pbGlobal.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Fetches the player's options with a token, retrying once on token_timeout, and rewrites the
     * options cache when its text changed. On success onPostExecute sets the sound box from
     * puzzle_music and marks optionsLoaded.
     */
    private class OptionsCallTask extends AsyncTask<String, Void,Hashtable> {

        private Context mContext;

        public OptionsCallTask(Context pcontext) {
            mContext = pcontext;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(String... params) {

            Hashtable hResult = new Hashtable();

            try {

                hResult.put("result","ok");

                Hashtable args = new Hashtable();

                try {

                    // Si on n'est pas connecté on se connecte (Challenge)

                    if (!isCancelled()) {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    }
                } catch (Exception e) {

                    hResult.put("network_failure", e.getMessage());
                    hResult.put("result", "ko");

                }

                if (!isCancelled() && DataHolder.connected && DataHolder.account!=null) {

                    // On vérifie que le token n'a pas expiré

                    args.put("jwt-token", DataHolder.account.getIdToken());
                    // A local, so the options' field is only set on the UI thread, from "options".
                    JSONObject jOptions = null;

                    try {

                        jOptions = getJSONObjectFromURI("/get-options", args);

                        if (jOptions.optString("result").equals("token_timeout")) {

                            // Le token à expiré

                            // Mise à jour du jeton d'identification (JWT)
                            simpleReconnect();

                            args.put("jwt-token", DataHolder.account.getIdToken());
                            jOptions = getJSONObjectFromURI("/get-options", args);

                        }

                    } catch (Exception e) {

                        hResult.put("network_failure", e.getMessage());
                        hResult.put("result", "ko");
                        // A failed request returns at once, skipping the cache write.
                        return hResult;

                    }

                    hResult.put("result","ok");
                    hResult.put("options", jOptions);

                        // On ne met à jour le fichier que si besoin

                        Boolean bUpdate = false;

                        // The cache is rewritten only for an "ok" answer that differs from the
                        // stored line.
                        if (jOptions != null) {

                            if (jOptions.getString("result").equals("ok")) {

                                if (fOptions!=null && fOptions.exists()) {

                                    BufferedReader reader = new BufferedReader(new FileReader(fOptions));
                                    String sJSONString = reader.readLine();
                                    reader.close();

                                    // On compare pour voir si on met à jour le fichier

                                    if (! jOptions.toString().equals(sJSONString)) {
                                        bUpdate = true;
                                    }

                                } else {
                                    bUpdate = true;
                                }

                            }
                        }

                        if (bUpdate) {
                            FileWriter fw = new FileWriter(fOptions);
                            fw.write(jOptions.toString());
                            fw.flush();
                            fw.close();
                            hResult.put("reload","true");
                        }

                } else {

                    // Cancelled or offline: "ko" without a message, so onPostExecute does nothing
                    // and optionsLoaded stays false.
                    hResult.put("result", "ko");

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return hResult;

        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable result) {

            try {

                if (!isCancelled()) {

                    if (result.get("result").equals("ko") && result.containsKey("network_failure")) {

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
                                new AlertDialog.Builder(GameInitPuzzleActivity.this)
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

                    } else if (result.get("result").equals("ok")) {

                        jOptions = (JSONObject) result.get("options");
                        // puzzle_music 1 checks the box and any other number unchecks it. A
                        // missing key throws and is only logged, leaving optionsLoaded false.
                        if (jOptions.getInt("puzzle_music") == 1) {
                            cbSound.setChecked(true);
                        } else {
                            cbSound.setChecked(false);
                        }

                        optionsLoaded = true;

                        if (loaded && visibleLoaded && optionsLoaded && gamesLoaded) {
                            pbGlobal.setVisibility(View.INVISIBLE);
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
