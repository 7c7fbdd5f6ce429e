/*
 * Sets up one card game before launch: the player picks free, solo or versus play plus options,
 * and the create button starts GameDeckActivity with those choices as intent extras. Cached JSON
 * files in app-private storage hold the profile, the game's decks and its help option.
 * onWindowFocusChanged reads them once, NetworkCallTask refreshes them from the server in the
 * background, and UpdateCallTask sends help checkbox changes back. The flags these steps set
 * (bChecksDone, bUpdated, bDixes) decide whether the create button launches the game or shows an
 * information dialog. Pause and stop cancel the running refresh, and resume restarts it if its
 * checks were not done.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its state in fields shared by the UI callbacks and the two AsyncTask inner classes. Their
 * background methods also assign jDecks, jProfile and jOnCardOptions, so these fields are written
 * off the main thread while the activity reads them on it.
 */
public class GameInitOnCardActivity extends ParentMenuActivity {

    private Context mContext;


    private CheckBox cbWithDiXes;
    private CheckBox cbHelp;
    private CheckBox cbRandom;

    private TextView tvRandom;
    private TextView tvWithDiXes;
    private TextView tvHelp;
    private TextView tvDifficulty;
    private TextView tvMode;
    private TextView tvDescription1;
    private TextView tvDescription2;
    private TextView tvCreate;

    private RadioGroup radioMode;
    private RadioButton radioTypeFreeButton;
    private RadioGroup radioType;
    private RadioButton radioTypeSimpleButton;
    private RadioButton radioTypeComplexButton;
    private RadioGroup radioDifficulty;
    private RadioButton radioDifficultyEasyButton;
    private RadioButton radioDifficultyNormalButton;
    private RadioButton radioDifficultyHardButton;
    private RadioGroup radioVersus;
    private RadioButton radioTypeVersusButton;
    private RadioButton radioTypeSoloButton;

    private ImageView ivCreate;

    private ProgressBar pbGlobal;
    /**
     * Starts false and is only ever set to true, by NetworkCallTask.onPostExecute, once at least
     * one deck in jDecks has no dixe listed as not owned.
     */
    private Boolean bDeckReady = false;
    /**
     * Set to true in onWindowFocusChanged when the cached profile's "dixes" array has at least one
     * entry. The create button reads it: without it, random play in solo or versus and free play
     * after a failed refresh show a shop dialog instead of launching.
     */
    private Boolean bDixes = false;
    /**
     * Becomes true only at the end of a NetworkCallTask.onPostExecute that ran without being
     * cancelled and without throwing. Until then, choosing free mode and pressing create shows a
     * please-wait dialog, and onResume uses it to decide whether a cancelled task must be started
     * again.
     */
    private Boolean bChecksDone = false;
    /**
     * True when the last completed refresh recorded no "network_failure" entry, false when it did.
     * It is one of the conditions that gate free-mode launches for players without dixes.
     */
    private Boolean bUpdated = false;
    /**
     * Mirrors the help checkbox as 0 or 1. onModified compares the box against it so that only a
     * real change sends a request, and UpdateCallTask puts it into the /set-help query and the
     * options cache.
     */
    private int help = 0;
    /**
     * Message shown by the dialogs behind the disconnected icon. It is assigned when a reconnect
     * or help update fails and keeps its previous value when a failure carries neither the
     * "network" nor the "google" message.
     */
    private String network_msg = null;
    private ImageView ivDisconnected = null;

    /**
     * Decks response for this game, from the server or from the fDecks cache. NetworkCallTask
     * clears it to null at the start of each run and then reassigns it, and onPostExecute scans it
     * for a ready deck.
     */
    private JSONObject jDecks = null;
    /**
     * Profile response, from the server or from the fProfile cache. Like jDecks, each
     * NetworkCallTask run resets it to null before fetching it again.
     */
    private JSONObject jProfile = null;
    private boolean working = false;
    private File fDecks = null;
    private File fProfile = null;
    private File directory = null;
    /**
     * Guards the one-time cache load in onWindowFocusChanged. It is set before the files are read,
     * so a load that throws is not tried again on later focus changes.
     */
    private boolean isLoaded = false;
    private AsyncTask networkCall = null;


    /**
     * Help option object for this game, loaded from fOnCardOptions or fetched by NetworkCallTask.
     * initHelp reads its "help" value, and UpdateCallTask writes the new value into it and saves
     * the whole object back to the file.
     */
    private JSONObject jOnCardOptions = null;
    private File fOnCardOptions = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GameInitActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_init_on_card);
        mContext = this;

        // The decks file is placed in the shared "jsons" directory, while the profile and options
        // files go into a per-locale "jsons-<locale>" directory. Each locale therefore gets its
        // own profile and options cache, but all locales share one decks cache. The directory
        // field ends up pointing at the locale directory.
        ContextWrapper cw = new ContextWrapper(this);
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);

        fDecks = new File(directory, "decks_" + "4000009");

        directory = cw.getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);

        fProfile = new File(directory, "profile");

        fOnCardOptions = new File(directory, "gamegarden");

        // The progress bar stays visible until NetworkCallTask.onPostExecute finishes, or until
        // onWindowFocusChanged finds the app offline and hides it.
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        pbGlobal.setVisibility(View.VISIBLE);
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        tvDifficulty = (TextView) findViewById(R.id.textView_difficultyTxt);
        tvMode = (TextView) findViewById(R.id.textView_modeTxt);

        tvHelp = (TextView) findViewById(R.id.textView_help_text);
        tvRandom = (TextView) findViewById(R.id.textView_random_text);
        tvWithDiXes = (TextView) findViewById(R.id.textView_with_dixes_text);
        tvDescription1 = (TextView) findViewById(R.id.textView_Description1);
        tvDescription2 = (TextView) findViewById(R.id.textView_Description2);

        tvCreate = (TextView) findViewById(R.id.button_createTxt);
        tvCreate.setTypeface(font_grunge);
        tvCreate.setTextColor(Color.parseColor("#ffffff"));

        ivCreate = (ImageView) findViewById(R.id.button_create);

        cbWithDiXes = (CheckBox) findViewById(R.id.checkbox_with_dixes);
        cbHelp = (CheckBox) findViewById(R.id.checkbox_help);

        radioMode = (RadioGroup) findViewById(R.id.radioMode);
        radioTypeFreeButton = (RadioButton) findViewById(R.id.free);
        radioType = (RadioGroup) findViewById(R.id.radioFree);

        radioDifficulty = (RadioGroup) findViewById(R.id.radioSolo);
        radioVersus = (RadioGroup) findViewById(R.id.radioVersus);

        tvDescription1 .setTypeface(font_quicksand);
        tvDescription2 .setTypeface(font_quicksand);

        cbRandom = (CheckBox) findViewById(R.id.checkbox_random);

        ImageView iv = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000002", iv, "");
        getOptions(iv);
        // Puts this activity at the front of the shared history unless it is already there. A
        // restart of the same screen, such as the reload button's finish-and-start, therefore does
        // not stack duplicate entries.
        if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
            Hashtable<String, Object> entry = new Hashtable<String, Object>();
            entry.put("activity", this.getClass());
            DataHolder.history.add(0, entry);
        }

        // When the app counts as connected but holds no account, it tries to sign in again right
        // here. The exception message chooses the text for the disconnected dialog: "network" and
        // "google" get their own cached-data messages, and anything else keeps the generic
        // not-connected text. The dialog's reload button has an empty handler, so it only
        // dismisses the dialog.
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
                    public void onClick(final View v) {
                        new AlertDialog.Builder(GameInitOnCardActivity.this)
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

        // These texts stay until the first radio change, when updateDescription replaces them from
        // the groups' actual selections.
        tvDescription1.setText(DataHolder.res.getString(R.string.msg_games_oncard_typeSolo));
        tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_levelEasy));

        // Every radio group calls updateDescription, which reads all four groups each time. Any
        // single change therefore recomputes the texts and visibilities of the whole form.
        radioType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateDescription();
            }
        });

        radioVersus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateDescription();
            }
        });


        radioMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateDescription();
            }
        });

        radioDifficulty.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateDescription();
            }
        });


        // Builds the launch intent from the form. Mode 0 is free, with difficulty 0 for simple and
        // 1 for complexe. Mode 1 is solo, with difficulty 0 to 3 for veryEasy, easy, normal and
        // hard. Mode 2 is versus. For example, solo on normal with help ticked and the dixes box
        // unticked gives mode 1, difficulty 2 and help 1.
        ivCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(GameInitOnCardActivity.this, GameDeckActivity.class);
                // Each radio group read here must have a checked button. An id of -1 makes
                // findViewById return null, and the getId call would then throw.
                if (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.free) {
                    intent.putExtra("mode", 0);
                    if (findViewById(radioType.getCheckedRadioButtonId()).getId() == R.id.simple) {
                        intent.putExtra("difficulty", 0);
                    } else if(findViewById(radioType.getCheckedRadioButtonId()).getId() == R.id.complexe) {
                        intent.putExtra("difficulty", 1);
                    }

                } else if (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.solo) {
                    intent.putExtra("mode", 1);

                    if (findViewById(radioDifficulty.getCheckedRadioButtonId()).getId() == R.id.veryEasy) {
                        intent.putExtra("difficulty", 0);
                    } else if (findViewById(radioDifficulty.getCheckedRadioButtonId()).getId() == R.id.easy) {
                        intent.putExtra("difficulty", 1);
                    } else if (findViewById(radioDifficulty.getCheckedRadioButtonId()).getId() == R.id.normal) {
                        intent.putExtra("difficulty", 2);
                    } else if (findViewById(radioDifficulty.getCheckedRadioButtonId()).getId() == R.id.hard) {
                        intent.putExtra("difficulty", 3);
                    }

                    // Help and random count only while the dixes box is unticked, because
                    // onModified and updateDescription hide both boxes when it is ticked. A ticked
                    // but hidden box therefore still sends 0.
                    if (cbHelp.isChecked() && !cbWithDiXes.isChecked()) {
                        intent.putExtra("help", 1);
                    } else {
                        intent.putExtra("help", 0);
                    }

                    if (cbRandom.isChecked() && !cbWithDiXes.isChecked()) {
                        intent.putExtra("random", 1);
                    } else {
                        intent.putExtra("random", 0);
                    }

                    if (cbWithDiXes.isChecked()) {
                        intent.putExtra("withDiXes", 1);
                    } else {
                        intent.putExtra("withDIXes", 0);
                    }

                } else if (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.versus) {
                    // Versus sends no help or difficulty extra. Only random and the dixes choice
                    // follow, under the same rules as solo.
                    intent.putExtra("mode", 2);

                    if (cbRandom.isChecked() && !cbWithDiXes.isChecked()) {
                        intent.putExtra("random", 1);
                    } else {
                        intent.putExtra("random", 0);
                    }

                    if (cbWithDiXes.isChecked()) {
                        intent.putExtra("withDiXes", 1);
                    } else {
                        intent.putExtra("withDIXes", 0);
                    }
                }
                // The checks run in this order. In free mode before the first refresh has
                // finished, a wait dialog appears. Random play in solo or versus without dixes
                // offers the shop. Free mode after a failed refresh without dixes asks to connect
                // or buy. Otherwise the game starts. For example, free mode with checks done,
                // bUpdated false and bDixes true reaches the last branch and launches.
                if (!bChecksDone && (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.free)) {
                    new AlertDialog.Builder(GameInitOnCardActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_menu_infos))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias3))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (cbRandom.isChecked() && !bDixes && (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.solo || findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.versus)) {
                    new AlertDialog.Builder(GameInitOnCardActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_menu_infos))
                            .setMessage(DataHolder.res.getString(R.string.msg_games_oncard_randomDixes))
                            .setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_buyDiXes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the shop address taken from resources with an
                                    // ACTION_VIEW intent, which hands it to whatever app handles
                                    // that link.
                                    String url = DataHolder.res.getString(R.string.dixe_shop);
                                    Uri uriUrl = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                                    startActivity(intent);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (!bUpdated && !bDixes && (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.free)) {
                    new AlertDialog.Builder(GameInitOnCardActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_menu_infos))
                            .setMessage(DataHolder.res.getString(R.string.msg_games_oncard_typeSoloConnectOrDixe))
                            .setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_buyDiXes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String url = DataHolder.res.getString(R.string.dixe_shop);
                                    Uri uriUrl = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                                    startActivity(intent);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    // The game id is added only on this path, so intents built for the dialog
                    // cases are dropped without being started.
                    intent.putExtra("gameId", "4000009");
                    startActivity(intent);
                }
            }
        });

        // networkCall always holds the most recently started task. onWindowFocusChanged can
        // replace it once it has finished or been cancelled, onResume restarts one cancelled
        // before its checks were done, and onPause/onStop cancel only the one held here.
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles changes to the help and dixes checkboxes; the View argument is not used. help flips
     * only when the box differs from it, so each real toggle starts exactly one UpdateCallTask and
     * a repeated call with the same state starts none. initHelp sets help before it ticks the box,
     * so a later call here sees no change.
     */
    public void onModified(View view) {
        if (cbHelp.isChecked() && help == 0) {
            help = 1;
                    new UpdateCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(!cbHelp.isChecked() && help == 1){
            help = 0;
                    new UpdateCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Ticking the dixes box hides random and help, which matches the launch handler, where
        // ticking it forces both extras to 0.
        if (cbWithDiXes.isChecked()) {
            cbRandom.setVisibility(View.INVISIBLE);
            tvRandom.setVisibility(View.INVISIBLE);
            cbHelp.setVisibility(View.INVISIBLE);
            tvHelp.setVisibility(View.INVISIBLE);
        } else {
            cbRandom.setVisibility(View.VISIBLE);
            tvRandom.setVisibility(View.VISIBLE);
            cbHelp.setVisibility(View.VISIBLE);
            tvHelp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes both description texts and which controls are visible from the checked radio
     * buttons. Free shows only the type group. Solo shows difficulty and the dixes box, with
     * random and help depending on that box. Versus shows its own group, and only its blitz choice
     * leaves the create button visible.
     */
    public void updateDescription() {
        if (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.free) {
            tvDescription1.setText(DataHolder.res.getString(R.string.msg_games_oncard_typeFree));
            ivCreate.setVisibility(View.VISIBLE);
            tvCreate.setVisibility(View.VISIBLE);
            radioType.setVisibility(View.VISIBLE);
            radioDifficulty.setVisibility(View.INVISIBLE);
            cbRandom.setVisibility(View.INVISIBLE);
            tvRandom.setVisibility(View.INVISIBLE);
            cbWithDiXes.setVisibility(View.INVISIBLE);
            tvWithDiXes.setVisibility(View.INVISIBLE);
            cbHelp.setVisibility(View.INVISIBLE);
            tvHelp.setVisibility(View.INVISIBLE);
            radioVersus.setVisibility(View.INVISIBLE);

            // The free-mode second description follows the type group: simple uses the
            // normal-level free text and complexe the hard-level free text.
            if (findViewById(radioType.getCheckedRadioButtonId()).getId() == R.id.simple) {
                tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_levelNormalTypeFree));
            } else if(findViewById(radioType.getCheckedRadioButtonId()).getId() == R.id.complexe) {
                tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_levelHardTypeFree));
            }

        } else if (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.solo) {
            tvDescription1.setText(DataHolder.res.getString(R.string.msg_games_oncard_typeSolo));
            ivCreate.setVisibility(View.VISIBLE);
            tvCreate.setVisibility(View.VISIBLE);
            radioType.setVisibility(View.INVISIBLE);
            radioDifficulty.setVisibility(View.VISIBLE);
            cbWithDiXes.setVisibility(View.VISIBLE);
            tvWithDiXes.setVisibility(View.VISIBLE);
            radioVersus.setVisibility(View.INVISIBLE);

            // Same rule as onModified: with dixes ticked, the random and help boxes are hidden so
            // their hidden state cannot reach the intent.
            if (cbWithDiXes.isChecked()) {
                cbRandom.setVisibility(View.INVISIBLE);
                tvRandom.setVisibility(View.INVISIBLE);
                cbHelp.setVisibility(View.INVISIBLE);
                tvHelp.setVisibility(View.INVISIBLE);
            } else {
                cbRandom.setVisibility(View.VISIBLE);
                tvRandom.setVisibility(View.VISIBLE);
                cbHelp.setVisibility(View.VISIBLE);
                tvHelp.setVisibility(View.VISIBLE);
            }

            if (findViewById(radioDifficulty.getCheckedRadioButtonId()).getId() == R.id.veryEasy) {
                tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_levelVeryEasy));
            } else if (findViewById(radioDifficulty.getCheckedRadioButtonId()).getId() == R.id.easy) {
                tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_levelEasy));
            } else if (findViewById(radioDifficulty.getCheckedRadioButtonId()).getId() == R.id.normal) {
                tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_levelNormalTypeSolo));
            } else if (findViewById(radioDifficulty.getCheckedRadioButtonId()).getId() == R.id.hard) {
                tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_levelHardTypeSolo));
            }
        } else if (findViewById(radioMode.getCheckedRadioButtonId()).getId() == R.id.versus) {
            tvDescription1.setText(DataHolder.res.getString(R.string.msg_games_oncard_typeVersus));
            radioVersus.setVisibility(View.VISIBLE);
            radioType.setVisibility(View.INVISIBLE);
            radioDifficulty.setVisibility(View.INVISIBLE);

            // The blitz text is set first as a default; the branches below set it again or replace
            // it with the unavailable-mode text.
            tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_versusBlitz));
            if (findViewById(radioVersus.getCheckedRadioButtonId()).getId() == R.id.versusBlitz) {
                tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_oncard_versusBlitz));
                cbHelp.setVisibility(View.INVISIBLE);
                tvHelp.setVisibility(View.INVISIBLE);

                cbWithDiXes.setVisibility(View.VISIBLE);
                tvWithDiXes.setVisibility(View.VISIBLE);
                if (cbWithDiXes.isChecked()) {
                    cbRandom.setVisibility(View.INVISIBLE);
                    tvRandom.setVisibility(View.INVISIBLE);
                } else {
                    cbRandom.setVisibility(View.VISIBLE);
                    tvRandom.setVisibility(View.VISIBLE);
                }

                ivCreate.setVisibility(View.VISIBLE);
                tvCreate.setVisibility(View.VISIBLE);
            } else if (findViewById(radioVersus.getCheckedRadioButtonId()).getId() == R.id.versusClassic) {
                tvDescription2.setText(DataHolder.res.getString(R.string.msg_games_unavailableMode));
                cbHelp.setVisibility(View.INVISIBLE);
                tvHelp.setVisibility(View.INVISIBLE);
                cbWithDiXes.setVisibility(View.INVISIBLE);
                tvWithDiXes.setVisibility(View.INVISIBLE);
                cbRandom.setVisibility(View.INVISIBLE);
                tvRandom.setVisibility(View.INVISIBLE);
                ivCreate.setVisibility(View.INVISIBLE);
                tvCreate.setVisibility(View.INVISIBLE);
            }
        }


    }

    /**
     * Runs on each focus change. The menu is set up again on every gain of focus, while the cache
     * loading below happens only once per activity instance.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            super.onMenuCreate(this);
            try {
                if (!isLoaded) {
                    Log.d("GameGardenActivity", "isLoaded");
                    isLoaded = true;

                    // Declared outside the file check so the offline branch can tell whether an
                    // options cache was found. It stays null when the file is missing or empty,
                    // since readLine returns null for an empty file. A file whose first line is
                    // empty gives "" and skips the dialog.
                    String ocStorage = null;
                    if (fOnCardOptions != null && fOnCardOptions.exists()) {
                        // Each cache file holds one JSON object written on a single line by
                        // toString, so reading the first line reads the whole object.
                        BufferedReader br = new BufferedReader(new FileReader(fOnCardOptions));
                        ocStorage = br.readLine();
                        br.close();
                        if (ocStorage != null && !ocStorage.equals("")) {
                            jOnCardOptions = new JSONObject(ocStorage);
                            initHelp();
                        }
                    }
                    if (fProfile != null && fProfile.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(fProfile));
                        String accountStorage = br.readLine();
                        br.close();
                        if (accountStorage != null && !accountStorage.equals("")) {
                            jProfile = new JSONObject(accountStorage);
                        }
                    }

                    // getJSONArray throws if the cached profile has no "dixes" array. The catch
                    // below then skips starting the refresh and the offline handling for this
                    // instance.
                    if (jProfile != null && jProfile.getJSONArray("dixes").length() != 0) {
                        bDixes = true;
                    }

                    if (DataHolder.connected) {
                        // A new refresh starts only when none is held or the held one is cancelled
                        // or finished. This keeps a second task from running next to the one
                        // onCreate started.
                        if (networkCall == null || networkCall.isCancelled() || networkCall.getStatus() == AsyncTask.Status.FINISHED) {
                            networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // Offline with no usable options cache, the page cannot be shown. The
                        // dialog's OK button leaves through goHistory.
                        if (ocStorage == null) {
                            new AlertDialog.Builder(this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitOnCardActivity.this);
                                }
                            })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                        pbGlobal.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d("GameInitActivity", "onResume");
        super.onResume();
        // A load that onPause/onStop cancelled before its checks were done starts again.
        if (!bChecksDone && networkCall != null && networkCall.isCancelled()) {
            networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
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
                    public void onClick(final View v) {
                        new AlertDialog.Builder(GameInitOnCardActivity.this)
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
        // cancel(true) interrupts the background thread. A cancelled AsyncTask does not get
        // onPostExecute, so bChecksDone stays false and onResume starts a fresh task. Calling this
        // from both onPause and onStop is harmless, because cancelling an already cancelled task
        // does nothing.
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        super.onPause();
    }

    /**
     * Sends the current help value to the server, then saves it into the options cache. The
     * returned table always holds "result" ("ok" or "ko") and, on an exception, "network_failure"
     * with its message.
     */
    private class UpdateCallTask extends AsyncTask<Void, Void, Hashtable> {
        public UpdateCallTask(Context context) {
        }

        protected void onPreExecute() {
            // Shows the progress bar for the duration of the request; onPostExecute hides it on
            // both success and failure.
            pbGlobal.setVisibility(View.VISIBLE);
        }

        protected Hashtable doInBackground(Void... v) {
            Hashtable network = new Hashtable();
            Hashtable post = new Hashtable();
            try {
                network.put("result", "ok");
                try {
                    // A failed sign-in marks the result "ko" but does not stop the request. If the
                    // account is still null, the next check simply skips it.
                    if (DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    network.put("network_failure", e.getMessage());
                    network.put("result", "ko");
                }
                // Without an account the result is "ko" with no failure message. onPostExecute
                // then shows the icon with whatever network_msg already held.
                if (DataHolder.connected && DataHolder.account != null) {
                    post.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        JSONObject jOptions = getJSONObjectFromURI("/set-help?gameId=4000009&help=" + String.valueOf(help), post);
                        // A "token_timeout" answer triggers one refresh of the sign-in and one
                        // retry with the new token. A second timeout is not checked, and the cache
                        // is updated anyway.
                        if (jOptions.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            post.put("jwt-token", DataHolder.account.getIdToken());
                            getJSONObjectFromURI("/set-help?gameId=4000009&help=" + String.valueOf(help), post);
                        }
                        // The cached object changes only after the server call returned without
                        // throwing. The finally block closes the writer even when the write fails.
                        jOnCardOptions.put("help", help);
                        FileWriter fw = new FileWriter(fOnCardOptions);
                        try {
                            fw.write(jOnCardOptions.toString());
                            fw.flush();
                        } finally {
                            fw.close();
                        }
                    } catch (Exception e) {
                        network.put("network_failure", e.getMessage());
                        network.put("result", "ko");
                    }
                } else {
                    network.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return network;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable result) {
            try {
                // "result" is always present because it is put first, so this lookup cannot return
                // null.
                if (result.get("result").equals("ko")) {
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            new AlertDialog.Builder(GameInitOnCardActivity.this)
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
                pbGlobal.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitOnCardActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }


    /**
     * Refreshes the profile, the decks and the help option for this game in that order. Each stage
     * compares the server answer with its cache file and rewrites the file only when the text
     * differs. A rewrite adds "reload" to the returned map. onPostExecute acts on
     * "network_failure", "reload" and the jDecks and jProfile fields, not on the map's "result"
     * value.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, HashMap> {
        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected HashMap doInBackground(String... v) {
            HashMap network = new HashMap();

            try {
                // Clearing both fields first means a failed fetch leaves null rather than the
                // previous run's object, so the fallback code below reloads from the cache.
                jDecks = null;
                jProfile = null;

                network.put("result", "ok");

                Hashtable post = new Hashtable();

                try {
                    // Cancellation is checked only here and before the fetch block. Once the
                    // fetches have begun, they all run unless an interrupt makes one of them
                    // throw.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    network.put("network_failure", e.getMessage());
                    network.put("result", "ko");
                }

                // All requests share the post table, so the token placed here, or refreshed after
                // a timeout, is also sent with the decks and options calls.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    try {
                        post.put("jwt-token", DataHolder.account.getIdToken());
                        jProfile = getJSONObjectFromURI("/account-id?account=" + DataHolder.email + "&locale=" + DataHolder.locale, post);
                        if (jProfile.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            post.put("jwt-token", DataHolder.account.getIdToken());
                            jProfile = getJSONObjectFromURI("/account-id?account=" + DataHolder.email + "&locale=" + DataHolder.locale, post);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        network.put("network_failure", e.getMessage());
                    }
                    // getString throws if the answer has no "result" key. That exception reaches
                    // the outer catch, which records the failure and skips the decks and options
                    // stages.
                    if (jProfile != null && jProfile.getString("result").equals("ok")) {
                        network.put("result", "ok");
                        Boolean needUpdate = true;
                        if (fProfile != null && fProfile.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fProfile));
                            String accountStorage = br.readLine();
                            br.close();
                            // The comparison is plain string equality between the serialized
                            // response and the cached line. Any difference, even in key order,
                            // counts as a change and rewrites the file.
                            if (jProfile.toString().equals(accountStorage)) {
                                needUpdate = false;
                            }
                        }
                        if (needUpdate) {
                            FileWriter fw = new FileWriter(fProfile);
                            fw.write(jProfile.toString());
                            fw.flush();
                            fw.close();
                            network.put("reload", "true");
                        }
                    } else {
                        network.put("result", "ko");
                        if (fProfile != null && fProfile.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fProfile));
                            String pStorage = br.readLine();
                            br.close();
                            if (pStorage != null && !pStorage.equals("")) {
                                jProfile = new JSONObject(pStorage);
                            }
                        }
                    }
                    try {
                        // Uses the token already in post. A "token_timeout" answer gets one
                        // sign-in refresh and one retry, as in the profile stage.
                        jDecks = getJSONObjectFromURI("/get-decks?id=" + "4000009" + "&locale=" + DataHolder.locale, post);
                        if (jDecks.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            post.put("jwt-token", DataHolder.account.getIdToken());
                            jDecks = getJSONObjectFromURI("/get-decks?id=" + "4000009" + "&locale=" + DataHolder.locale, post);
                        }
                        network.put("jDecks", jDecks);
                    } catch (Exception e) {
                        e.printStackTrace();
                        network.put("network_failure", e.getMessage());
                    }
                    try {
                        post.put("jwt-token", DataHolder.account.getIdToken());
                        jDecks = getJSONObjectFromURI("/get-decks?id=" + "4000009" + "&locale=" + DataHolder.locale, post);
                        if (jDecks.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            post.put("jwt-token", DataHolder.account.getIdToken());
                            jDecks = getJSONObjectFromURI("/get-decks?id=" + "4000009" + "&locale=" + DataHolder.locale, post);
                        }
                        network.put("jDecks", jDecks);
                    } catch (Exception e) {
                        e.printStackTrace();
                        network.put("network_failure", e.getMessage());
                    }
                    // Same compare-and-write rule as the profile, applied to fDecks. A non-"ok"
                    // answer falls back to the cached decks file.
                    if (jDecks != null && jDecks.getString("result").equals("ok")) {
                        network.put("result", "ok");
                        Boolean needUpdate = true;
                        if (fDecks != null && fDecks.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fDecks));
                            String decksStorage = br.readLine();
                            br.close();
                            if (jDecks.toString().equals(decksStorage)) {
                                needUpdate = false;
                            }
                        }
                        Log.d("DecksActivity", "needUpdate - result : " + jDecks.getString("result"));
                        if (needUpdate) {
                            FileWriter fw = new FileWriter(fDecks);
                            fw.write(jDecks.toString());
                            fw.flush();
                            fw.close();
                            network.put("reload", "true");
                        }
                    } else {
                        network.put("result", "ko");
                        if (fDecks != null && fDecks.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fDecks));
                            String pStorage = br.readLine();
                            br.close();
                            if (pStorage != null && !pStorage.equals("")) {
                                jDecks = new JSONObject(pStorage);
                            }
                        }
                    }
                    try {
                        // Fetches the help option for this game. A thrown exception marks the map
                        // "ko", but the result check below still reads whatever object
                        // jOnCardOptions then holds.
                        jOnCardOptions = getJSONObjectFromURI("/get-help?gameId=" + "4000009", post);
                        if (jOnCardOptions.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            post.put("jwt-token", DataHolder.account.getIdToken());
                            jOnCardOptions = getJSONObjectFromURI("/get-help?gameId=" + "4000009", post);
                        }
                    } catch (Exception e) {
                        network.put("network_failure", e.getMessage());
                        network.put("result", "ko");
                    }
                    if (jOnCardOptions != null && jOnCardOptions.getString("result").equals("ok")) {
                        network.put("result", "ok");
                        Boolean needUpdate = true;
                        if (fOnCardOptions != null && fOnCardOptions.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fOnCardOptions));
                            String alStorage = br.readLine();
                            br.close();
                            if (jOnCardOptions.toString().equals(alStorage)) {
                                needUpdate = false;
                            }
                        }
                        // A changed option rewrites the file and requests a reload. An unchanged
                        // one only gets a new modification time, so the file's timestamp records
                        // the last successful check.
                        if (needUpdate) {
                            FileWriter fw = new FileWriter(fOnCardOptions);
                            fw.write(jOnCardOptions.toString());
                            fw.flush();
                            fw.close();
                            network.put("reload", "true");
                        } else {
                            // update last modified
                            fOnCardOptions.setLastModified(new Date().getTime());
                        }
                    } else {
                        network.put("result", "ko");
                    }
                } else {
                    network.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                network.put("network_failure", e.getMessage());
            }
            return network;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Does nothing for a cancelled task. Otherwise it reports failures, applies reloaded
         * options and scans the decks, and only a pass that reaches the end sets bChecksDone.
         */
        protected void onPostExecute(HashMap network) {
            try {
                if (!isCancelled()) {
                    // The dialog behind the icon offers OK to dismiss and reload, which finishes
                    // this activity and starts it again with the same intent, giving a full new
                    // load.
                    if (network.containsKey("network_failure")) {
                        ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                        ivDisconnected.setVisibility(View.VISIBLE);
                        ivDisconnected.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                new AlertDialog.Builder(GameInitOnCardActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(network_msg)
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                                startActivity(getIntent());
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });



                        // After a failure, the decks and profile are re-read from the cache files.
                        // This replaces whatever partial or null values the background thread
                        // left.
                        if (fDecks != null && fDecks.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fDecks));
                            String decksStorage = br.readLine();
                            br.close();
                            if (decksStorage != null && !decksStorage.equals("")) {
                                Log.d("DecksActivity", "load decks from cache");
                                jDecks = new JSONObject(decksStorage);
                            }
                        }
                        if (fProfile != null && fProfile.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fProfile));
                            String pStorage = br.readLine();
                            br.close();
                            if (pStorage != null && !pStorage.equals("")) {
                                jProfile = new JSONObject(pStorage);
                            }
                        }
                        // bUpdated records whether this pass had no failure entry. The free-mode
                        // launch check uses it.
                        bUpdated = false;
                        pbGlobal.setVisibility(View.INVISIBLE);
                    } else {
                        bUpdated = true;
                    }

                    // The help box is refreshed only when some cache file was rewritten. initHelp
                    // catches its own errors, including a null options object.
                    if (network.containsKey("reload")) {

                        initHelp();
                    }


                    if (jDecks != null) {
                        // a deck is ready when none of its dixes is listed as not owned
                        for (int i = 0; i < jDecks.getJSONArray("decks").length(); i++) {
                            JSONArray aDixes = jDecks.getJSONArray("decks").getJSONObject(i).getJSONArray("dixes");

                            // notOwned is a comma-separated id list. For example, a deck with
                            // dixes A and B and notOwned "B" is not ready, while the same deck
                            // without a notOwned key is ready. Ids are matched as exact strings
                            // after the split.
                            String notOwned = null;
                            if (jDecks.getJSONArray("decks").getJSONObject(i).has("notOwned")) {
                                notOwned = jDecks.getJSONArray("decks").getJSONObject(i).getString("notOwned");
                            }
                            String[] aNotOwned = null;
                            if (notOwned != null) {
                                aNotOwned = notOwned.split(",");
                            }

                            Boolean ready = true;
                            for (int y = 0; y < aDixes.length(); y++) {

                                String dixeId = aDixes.getJSONObject(y).getString("dixeId");

                                if (aNotOwned != null && Arrays.asList(aNotOwned).contains(dixeId)) {
                                    ready = false;
                                }
                            }
                            // One ready deck is enough; later decks cannot set the flag back to
                            // false.
                            if (ready) {
                                bDeckReady = true;
                            }
                        }
                    }
                    // Reached only when nothing above threw, for example when jDecks has its
                    // "decks" array. A missing array jumps to the catch, which leaves this flag
                    // false.
                    bChecksDone = true;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Any error while handling the result shows an unknown-error dialog whose OK
                    // leaves through goHistory. If even the dialog fails, it leaves directly.
                    new AlertDialog.Builder(GameInitOnCardActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitOnCardActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                    goHistory(GameInitOnCardActivity.this);
                }
            }
        }
    }

    /**
     * Copies the stored help value into help, then ticks the box when it is non-zero. It never
     * unticks the box. The second getInt throws when "help" is missing, and the catch then leaves
     * the box as it was.
     */
    private void initHelp() {
        try {
            if (jOnCardOptions.has("help")) {
                help = jOnCardOptions.getInt("help");
            }
            if (jOnCardOptions.getInt("help") != 0) {
                cbHelp.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
