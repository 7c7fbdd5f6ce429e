package games.dixes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import java.io.File;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Setup screen for a puzzle. It covers training, public and private versus games, and incoming
 * challenges delivered through a broadcast receiver. It reads the game id from the launching
 * Intent.
 */
public class GameInitPuzzleActivity extends ParentMenuActivity {

    private ImageView ivHistory;
    private TextView tvHistory;
    private TextView tvMode;
    private String gameId;
    private Context mContext;
    private AlertDialog adDescription;
    private Boolean startFromNotif;
    private ConstraintLayout clLevels;
    private ConstraintLayout clGames;
    private String network_msg;
    private ProgressBar firstBar;
    /**
     * When loaded is false, play, create and join show the wait-for-media message. When updated is
     * false, those buttons and refresh ask for a connection.
     */
    private Boolean loaded;
    private Boolean updated;
    private Boolean waitChallenge;

    private ImageView bCreate;
    private ImageView bJoin;
    private ImageView bPlay;
    private ImageView bPlayGrey;
    private CheckBox cbBonusChallenge;
    private CheckBox cbBonusVersus;
    private CheckBox cbDiscoverElite;
    private CheckBox cbDiscoverRare;
    private CheckBox cbMasterChallenge;
    private CheckBox cbMasterVersus;
    private CheckBox cbSound;
    private EditText etKey;
    private ImageView ivChallengeAccept;
    private ImageView ivChallengeDismiss;
    private ImageView ivChallengeRefuse;
    private ImageView ivDisconnected;
    private ImageView ivInfo;
    private ImageView ivRank;
    private ImageView ivRefresh;
    private ProgressBar pbGlobal;
    private RadioButton rbInvisible;
    private RadioButton rbVisible;
    private RadioGroup rgMode;
    private RadioGroup rgShared;
    private RadioGroup rgVisible;
    private TableLayout tlGames;
    private TableLayout tlLevels;
    private TextView tvAlert;
    private TextView tvChallengeAccept;
    private TextView tvChallengeDismiss;
    private AppCompatTextView tvChallengeMsg;
    private TextView tvChallengeRefuse;
    private TextView tvCreate;
    private TextView tvJoin;
    private TextView tvPlay;
    private TextView tvRank;
    private TextView tvSkillElite;
    private TextView tvSkillEliteTxt;
    private TextView tvSkillRare;
    private TextView tvSkillRareTxt;
    private TextView tvSkillTxt;
    private TextView tvTraining;

    private File fPuzzleInfo;
    private File fPuzzleEffects;
    private File fOptions;
    private File directory1;
    private File directory2;
    private File fProfile;

    /**
     * Set when a refused or playing broadcast is handled, so duplicates of those statuses are
     * ignored.
     */
    private boolean working;

    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_init_puzzle);

        // Keeps the screen on while this window is shown, including the one-minute wait before a
        // sent challenge can be dismissed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("GameInitPuzzle","onCreate");

        // Reconnect is tried only when the app is marked connected but holds no account. A failure
        // keeps the activity open and shows the disconnected icon instead.
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                // The exception message picks the text. "network" and "google" each get their own,
                // and anything else keeps the generic not-connected message.
                if("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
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
        // This cache dir is per locale; for example, locale "en" gives "jsons-en". Puzzle info,
        // effects and profile live here, while options live in the shared "jsons" dir.
        directory1 = contextWrapper.getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);
        directory2 = contextWrapper.getDir("jsons", Context.MODE_PRIVATE);

        fOptions = new File(directory2, "options");
        fPuzzleInfo = new File(directory1, "puzzleinfo");
        fPuzzleEffects = new File(directory1, "puzzleeffects");
        fProfile = new File(directory1, "profile");

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        if (!DataHolder.connected) {
            // Offline case: Restart opens LoginActivity without finishing this screen, and OK only
            // closes the dialog.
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

        DataHolder.puzzleInGame3 = true;

        mContext = this;

        Bundle extras = getIntent().getExtras();
        // gameId from the launching Intent is reused for every server call and stored in the
        // history entry below.
        gameId = extras.getString("gameId");
        // Coming back from a notification ?
        if(extras.containsKey("notification")) {
            // Set only when the notification extra is present; otherwise the field is not assigned
            // here.
            startFromNotif = true;
        }

        rootContainer = (ConstraintLayout) findViewById(R.id.rootContainer);

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        rbVisible = (RadioButton) findViewById(R.id.visible);
        rbInvisible = (RadioButton) findViewById(R.id.invisible);

        clLevels = (ConstraintLayout) findViewById(R.id.constraintLayout_puzzle_levels);
        tlLevels = (TableLayout) findViewById(R.id.tableLayout_puzzle_levels);

        cbSound = (CheckBox) findViewById(R.id.checkbox_sound);

        tvChallengeMsg = (AppCompatTextView) findViewById(R.id.textView_challenge_msg);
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
                    // Refresh runs on the thread pool, so it is not queued behind tasks started
                    // with execute(). Those share AsyncTask's single serial executor.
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
        rgVisible.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.d("GameInitPuzzle", "rgVisible onCheckedChanged");
                if(DataHolder.connected) {
                    if(i==R.id.visible) {
                        Log.d("GameInitPuzzle", "rgVisible onCheckedChanged : visible; working : "+working);
                            Hashtable params = new Hashtable();
                            params.put("visible","true");
                            // The server is told only while connected; offline, the radio moves
                            // but nothing is sent. Visibility, create and join tasks go through
                            // execute(), so they run one at a time in start order.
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
                    // The private choice shows the key field and the create and join buttons. It
                    // hides the public game list, refresh and the visibility choice, and any other
                    // choice does the reverse. The listener reads bJoin, bCreate, tvJoin, tvCreate
                    // and etKey when it fires, and they are assigned further down in onCreate. It
                    // therefore relies on no check change happening before onCreate has finished.
                    if (findViewById(rgShared.getCheckedRadioButtonId()).getId() == R.id.radio_private) {
                        clGames.setVisibility(View.INVISIBLE);
                        ivRefresh.setVisibility(View.INVISIBLE);
                        bJoin.setVisibility(View.VISIBLE);
                        tvJoin.setVisibility(View.VISIBLE);
                        bCreate.setVisibility(View.VISIBLE);
                        tvCreate.setVisibility(View.VISIBLE);
                        etKey.setVisibility(View.VISIBLE);
                        rgVisible.setVisibility(View.INVISIBLE);
                    } else {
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
                onModeModified(null);
            }
        });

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

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // Built once and reused for every info tap. The help view is attached below, before any
        // show.
        adDescription = builder.create();

        LayoutInflater li = LayoutInflater.from(this);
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
        // The same page id is passed to getBackground below, so keep both in step. The task gets
        // the help-dialog text view and the title view under these keys, so both must exist before
        // it starts.
        params.put("page", "7000028");
        params.put("description", tvDialog);
        params.put("title", tvTitle);

        PageCallTask task = new ParentActivity.PageCallTask(GameInitPuzzleActivity.this);
        // The thread pool lets this page load run alongside other tasks instead of waiting in the
        // serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000028", ivBackground, "");

        getOptions(ivBackground);

        ivHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivHistory.setImageResource(R.drawable.bouton_orange_clicked);
                Intent intent = new Intent(GameInitPuzzleActivity.this, GamePuzzleHistoryActivity.class);
                startActivity(intent);
            }
        });

        bPlayGrey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("GameInitPuzzle", "bPlay clicked");
                bPlayGrey.setImageResource(R.drawable.bouton_gris_clicked);
                Log.d("GameInitPuzzle", "puzzleGame : " + String.valueOf(DataHolder.puzzleGame));
                // Only puzzleGame values 2 and 4 are handled. Any other value does nothing beyond
                // the pressed image.
                if (DataHolder.puzzleGame == 2) {
                    Log.d("GameInitPuzzle", "bPlay puzzle Game 1");
                    // Play stays grey in three states, and each one only explains why. Loaded but
                    // not updated, and the final fallback, ask for a connection. Not loaded asks
                    // the user to wait for media. Every dialog restores the grey image on OK and
                    // on cancel, so the pressed look does not stick.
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


        bPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("GameInitPuzzle", "bPlay clicked");
                bPlay.setImageResource(R.drawable.bouton_vert_clicked);
                Log.d("GameInitPuzzle", "puzzleGame : " + String.valueOf(DataHolder.puzzleGame));
                // Value 2 sends only gameId, without the shared key that bCreate adds. Value 4
                // opens training directly, with no task started.
                if (DataHolder.puzzleGame == 2) {
                    Log.d("GameInitPuzzle", "bPlay puzzle Game 1 updated loaded");
                    Hashtable params = new Hashtable();
                    params.put("gameId", gameId);
                    CreateCallTask task = new CreateCallTask(mContext);
                    task.execute(params);
                } else if (DataHolder.puzzleGame == 4) {
                    Log.d("GameInitPuzzle", "bPlay puzzle Game 4");
                    Intent intent = new Intent(GameInitPuzzleActivity.this, GamePuzzleTrainingActivity.class);
                    intent.putExtra("gameId", gameId);
                    startActivity(intent);
                }
            }
        });
        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create needs three things: a connection, loaded media and updated data. Missing
                // media gets the wait message, and no connection or no update gets the
                // needs-connection message.
                if (DataHolder.connected) {
                    if (loaded) {
                        if (updated) {
                            Hashtable params = new Hashtable();
                            params.put("gameId", gameId);
                            // Private only if the private radio is checked; every other state
                            // sends public.
                            if (findViewById(rgShared.getCheckedRadioButtonId()).getId() == R.id.radio_private) {
                                params.put("shared", "private");
                            } else {
                                params.put("shared", "public");
                            }
                            Context mContext2 = mContext;
                            GameInitPuzzleActivity.CreateCallTask task = new GameInitPuzzleActivity.CreateCallTask(mContext2);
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
        bJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same three gates and the same messages as create.
                if (DataHolder.connected) {
                    if (loaded) {
                        if (updated) {
                            Hashtable params = new Hashtable();
                            params.put("gameId", gameId);
                            // The key is sent exactly as typed, with no trimming or check.
                            params.put("key", etKey.getText().toString());
                            Context mContext2 = mContext;
                            GameInitPuzzleActivity.JoinCallTask task = new GameInitPuzzleActivity.JoinCallTask(mContext2);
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
            // Pushed only when the head entry is not already this activity, so re-creating the
            // screen does not stack duplicates. The extra keeps the gameId this screen was opened
            // with.
            Hashtable deck = new Hashtable();
            deck.put("activity",getClass());
            Hashtable extra = new Hashtable();
            extra.put("gameId",gameId);
            deck.put("extra",extra);
            DataHolder.history.add(0,deck);
        }

        // Each status word drives one branch, and unknown statuses are ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries a JSON object in the MSG extra and a status word in
                // STATUS. A parse failure or a missing field is caught below, and the broadcast is
                // dropped with the UI left as it was.
                try {
                    String _message = intent.getStringExtra("MSG");
                    JSONObject message = new JSONObject(_message);
                    String status = intent.getStringExtra("STATUS");
                    Log.d("GameInitPuzzleA", "status : " + status);
                    // deleted acts only while waitChallenge is set; otherwise it is ignored and no
                    // canceled-challenge popup appears.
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
                        // Until the minute has passed, taps on the dismiss button fall into this
                        // empty listener. It replaces any listener set by an earlier waiting
                        // broadcast.
                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Nothing
                            }
                        });
                        // Shown after a waiting status, together with the dismiss button that
                        // unlocks after a minute.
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
                                                // The key is the one from the waiting broadcast that
                                                // scheduled this listener.
                                                params.put("key", gameKey);
                                                new GameInitPuzzleActivity.DismissCallTask(mContext).execute(params);
                                            }
                                        });
                                    }
                                };
                                // task2 is an end action, so it runs only if the one-minute fade
                                // finishes. A cancel on the animator, as in the no_game branch,
                                // leaves the button with its do-nothing listener and its label
                                // hidden.
                                ivChallengeDismiss.animate().alpha(1f).setDuration(60000).withEndAction(task2).start();
                            }
                        };
                        ivChallengeDismiss.setVisibility(View.VISIBLE);
                        // The 1 ms fade drops the dismiss button to full transparency at once.
                        // Only when that fade ends does task start the 60000 ms fade back to alpha
                        // 1, so the button reappears gradually over the minute.
                        ivChallengeDismiss.animate().alpha(0f).setDuration(1).withEndAction(task).start();
                    } else if (status.equals("refused")) {
                        Log.d("GameInitPuzzle", "status refused; working : " + working);
                        // working guards against repeated broadcasts. The first refused or playing
                        // status claims it, and later broadcasts with either status are ignored.
                        // At most one DeleteCallTask or one versus screen is started. Nothing in
                        // this receiver sets it back to false.
                        if (!working) {
                            String gameKey = message.getString("gameKey");
                            Log.d("GameInitPuzzle", "working true 2");
                            working = true;
                            Hashtable params = new Hashtable();
                            params.put("key", gameKey);
                            new GameInitPuzzleActivity.DeleteCallTask(mContext).execute(params);
                        }
                    } else if (status.equals("playing")) {
                        // Same guard as the refused branch: a second playing broadcast must not
                        // open a second GamePuzzleVersusActivity on top of the first.
                        if (!working) {
                            String gameKey = message.getString("gameKey");
                            Log.d("GameInitPuzzle", "working true 3");
                            working = true;
                            Intent intent1 = new Intent(GameInitPuzzleActivity.this, GamePuzzleVersusActivity.class);
                            // The versus screen gets both the game key from the broadcast and this
                            // screen's gameId.
                            intent1.putExtra("gameKey", gameKey);
                            intent1.putExtra("gameId", gameId);
                            startActivity(intent1);
                        }
                    } else if (status.equals("creating_public")) {
                        String gameKey = message.getString("gameKey");
                        // Builds, for example, "P (12 - 3/1 - 5) " followed by the localized
                        // challenge text. The fields are player, nbDixes, wins, loose and rank, in
                        // that order. Every one must be present, or the whole broadcast is
                        // dropped.
                        tvChallengeMsg.setText(message.getString("player") + " (" + message.getString("nbDixes") + " - " + message.getString("wins") + "/" + message.getString("loose") + " - " + message.getString("rank") + ") " + DataHolder.res.getString(R.string.msg_info_challengedYou));
                        tvChallengeMsg.setVisibility(View.VISIBLE);
                        ivChallengeAccept.setVisibility(View.VISIBLE);
                        tvChallengeAccept.setVisibility(View.VISIBLE);
                        ivChallengeRefuse.setVisibility(View.VISIBLE);
                        tvChallengeRefuse.setVisibility(View.VISIBLE);
                        // Accept and refuse close over this broadcast's gameKey. A newer
                        // creating_public broadcast rebinds both buttons to the newer challenge.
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
                        // Cancelling stops the pending fade, so task2 never installs the real
                        // dismiss listener.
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

}
