/*
 * Shows the player's decks for one game as a strip of columns, each with a deck name above its
 * dixe pictures in two rows, plus add, edit, delete, download and upgrade actions for the tapped
 * deck. On each focus gain the strip is first drawn from a one-line JSON cache file.
 * NetworkCallTask then fetches /get-decks, rewrites the cache when the reply differs and has
 * loadDecks redraw on the UI thread. Four nested tasks claim the shared working flag through
 * startWorking and clear it from onPostExecute. Most actions wait until updated is true, which
 * needs a successful fetch.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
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
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the doInBackground bodies of the nested tasks run off the UI thread. They touch views only
 * by passing them through their result maps, so every view change happens in onCreate, click
 * listeners, loadDecks, or the onPreExecute and onPostExecute callbacks.
 */
public class DecksActivity extends ParentMenuActivity {

    // Layout
    // data
    private TextView mLabel;
    private TextView mLevel;
    /**
     * Built once in onCreate with a dialog_help layout whose text view is handed to getPage along
     * with the title. It is never rebuilt; each tap on the info button shows the same dialog
     * again.
     */
    private AlertDialog adDescription;

    // Control de l'appel réseau
    private volatile boolean working = false;
    /**
     * Error text for the last failure. The disconnected icon's click listeners read this field
     * when tapped rather than capturing a copy, so a later failure in any task changes what an
     * earlier listener shows.
     */
    private String network_msg = null;

    /**
     * Parsed /get-decks reply whose "decks" array loadDecks draws. It is assigned only on the UI
     * thread, from the cache file in onWindowFocusChanged or from the task result in
     * NetworkCallTask.onPostExecute. The background task works on a local of the same name.
     */
    private JSONObject jDecks = null;
    /**
     * App-private "jsons" directory from getDir, which creates it when absent; it holds one deck
     * cache file per game.
     */
    private File directory = null;
    /**
     * Cache file decks_<gameId>, holding the whole /get-decks reply as a single line of JSON. Both
     * readers take only its first line, and NetworkCallTask overwrites it whenever a fresh ok
     * reply differs from it.
     */
    private File fDecks = null;
    private ImageView ivInfo;
    private String gameId;
    private String gameName;
    private ImageView bAdd;
    private ImageView bDelete;
    private ImageView bEdit;
    private ImageView ivDownload;
    private ImageView ivUpgrade;
    private TextView tvDeckname;
    private TextView tvDescription;
    private TextView tvAdd;
    private TextView tvDelete;
    private TextView tvEdit;
    private TextView tvDownload;
    private TextView tvUpgrade;
    /**
     * Slice inputs of the download dialog. They are rebound each time PopupDownloadCallTask builds
     * that dialog and are read by its OK button, so they refer to the dialog built last.
     */
    private EditText etX;
    private EditText etY;
    /**
     * The NetworkCallTask in flight, if any. Every start cancels the previous task first, and
     * onPause and onStop also cancel it, so a task from an earlier focus gain does not reach
     * onPostExecute and overwrite newer state.
     */
    private AsyncTask networkCall = null;

    private ProgressBar pbGlobal;
    private ImageView ivDisconnected = null;
    private ImageView ivDescriptionCadre;
    private ImageView ivDescriptionBackground;
    /**
     * Set to true only in NetworkCallTask.onPostExecute after an ok fetch. Until then the add,
     * edit, delete and download buttons show a need-to-be-connected dialog instead of acting. The
     * upgrade button does not check it.
     */
    private Boolean updated = false;
    /**
     * True once the cache file has been parsed and drawn. NetworkCallTask.onPostExecute uses it to
     * choose what a failed fetch does: send the user back when nothing is shown, or only show the
     * disconnected icon over the cached strip.
     */
    private Boolean loaded = false;
    private TextView tvAlert;
    /**
     * Strip of deck columns that loadDecks rebuilds; its measured height sets the size of every
     * cell.
     */
    private LinearLayout llDecks;

    /**
     * Binds and styles the views, wires the buttons, loads the shared symbol drawables once and
     * builds the description dialog. It also records this page in DataHolder.history and, when
     * online without an account, tries a silent reconnect. Deck data is not drawn here but in
     * onWindowFocusChanged, whose cell sizes come from the strip's measured height.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_decks);
        Bundle extras = getIntent().getExtras();
        // The starting Intent must carry extras with a gameId. getExtras() returns null for an
        // Intent without extras, and this line would then throw before any view is bound.
        gameId = extras.getString("gameId");

        // Cache
        directory = new ContextWrapper(DecksActivity.this).getDir("jsons", Context.MODE_PRIVATE);
        // One cache file per game: a gameId of 4000009 gives the file decks_4000009 inside the
        // jsons directory.
        fDecks = new File(directory, "decks_" + gameId);

        // Layout
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // When the app is flagged offline, the disconnected icon is shown at once. Tapping it
        // offers a restart through LoginActivity or a plain OK.
        if(!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The login screen is started on top without finishing this
                                    // activity, so this page stays in the back stack behind it.
                                    Intent myIntent = new Intent(DecksActivity.this, LoginActivity.class);
                                    startActivity(myIntent);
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
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        // Title
        TextView mTitle = (TextView) findViewById(R.id.textView_title);

        // Label
        tvAlert = (TextView) findViewById(R.id.textView_decks_alert);
        tvAlert.setTypeface(font_quicksand);
        // The hint is drawn in semi-transparent black: alpha 0x99 is 153 of 255, about 60 percent
        // opacity.
        tvAlert.setTextColor(Color.parseColor("#99000000"));


        mTitle.setTypeface(font_grunge);
        mTitle.setTextColor(Color.parseColor("#99660000"));
        // Title shadow with a blur radius of 10 px, offset 5 px right and 5 px down, in gray.
        mTitle.setShadowLayer(10, 5, 5, Color.GRAY);


        // The ten symbol drawables are shared through DataHolder and built only the first time any
        // instance reaches this line. PopupCallTask indexes them with a 1-based symbol number
        // minus one. A value of 3 picks index 2, symb3_transparency, and 10 picks index 9,
        // symbole_personnage.
        if(DataHolder.symboles == null) {
            DataHolder.symboles = new Drawable[]{
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
        }

        //Container d'un deck
        llDecks = (LinearLayout) findViewById(R.id.linearLayout_decks);

        mLabel = (TextView) findViewById(R.id.textView_Label);
        mLevel = (TextView) findViewById(R.id.textView_level);

        // Detail panel of the selected deck. Its text is also the deck name that the edit, delete,
        // download and upgrade actions send.
        tvDeckname = (TextView) findViewById(R.id.textView_deckname);
        tvDeckname.setTypeface(font_grunge);
        tvDescription = (TextView) findViewById(R.id.textView_description);
        tvDescription.setTypeface(font_quicksand);

        ivDescriptionCadre = (ImageView) findViewById(R.id.imageView_description_cadre);
        ivDescriptionBackground = (ImageView) findViewById(R.id.imageView_description_background);

        // Each action is an ImageView button with a separate TextView label. The pressed look is
        // made by swapping the image, and each label's visibility is toggled together with its
        // button.
        tvEdit = (TextView) findViewById(R.id.button_editTxt);
        tvEdit.setTypeface(font_grunge);
        tvEdit.setTextColor(Color.parseColor("#ffffff"));
        bEdit = (ImageView) findViewById(R.id.button_edit);
        // Edit keeps the pressed image on the button while EditDeckActivity opens with the gameId
        // and the name of the last tapped deck. Only the offline dialog's OK or cancel puts the
        // normal image back.
        bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bEdit.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bouton_orange_clicked));
                if(updated) {
                    Intent intent = new Intent(DecksActivity.this, EditDeckActivity.class);
                    intent.putExtra("gameId", gameId);
                    intent.putExtra("deckname", tvDeckname.getText().toString().trim());
                    // The name is trimmed here before it is sent, while the delete, download and
                    // upgrade paths send it as shown.
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    bEdit.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bouton_orange));
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    bEdit.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bouton_orange));
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        });

        tvDelete = (TextView) findViewById(R.id.button_deleteTxt);
        tvDelete.setTypeface(font_grunge);
        tvDelete.setTextColor(Color.parseColor("#ffffff"));
        bDelete = (ImageView) findViewById(R.id.button_delete);
        // Final alias of the activity for the anonymous listeners below. DeleteDeckCallTask keeps
        // it as the context it hands to a fresh NetworkCallTask after a successful delete.
        final DecksActivity mContext = this;
        bDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bDelete.setImageResource(R.drawable.bouton_rouge_clicked);
                // Deletion asks for confirmation first. The negative button and back both restore
                // the normal red image, while OK leaves the pressed image until
                // DeleteDeckCallTask's result handling resets it.
                if(updated) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_confirm))
                            .setMessage(DataHolder.res.getString(R.string.msg_question_deleteDeck))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // On appelle le service
                                    DeleteDeckCallTask ddct = new DeleteDeckCallTask((mContext));
                                    // DeleteDeckCallTask URL-encodes this name before sending it.
                                    ddct.execute(new String[]{tvDeckname.getText().toString()});
                                }
                            })
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    bDelete.setImageResource(R.drawable.bouton_rouge);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    bDelete.setImageResource(R.drawable.bouton_rouge);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    bDelete.setImageResource(R.drawable.bouton_rouge);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    bDelete.setImageResource(R.drawable.bouton_rouge);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        });

        tvAdd = (TextView) findViewById(R.id.button_addTxt);
        tvAdd.setTypeface(font_grunge);
        tvAdd.setTextColor(Color.parseColor("#ffffff"));
        bAdd = (ImageView) findViewById(R.id.button_add);

        // Adding starts DeckActivity with only the gameId. Only the offline dialog puts the normal
        // green image back.
        bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bAdd.setImageResource(R.drawable.bouton_vert_clicked);
                if(updated) {
                    Intent intent = new Intent(DecksActivity.this, DeckActivity.class);
                    intent.putExtra("gameId", gameId);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    bAdd.setImageResource(R.drawable.bouton_vert);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    bAdd.setImageResource(R.drawable.bouton_vert);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        });

        tvDownload = (TextView) findViewById(R.id.button_downloadTxt);
        tvDownload.setTypeface(font_grunge);
        tvDownload.setTextColor(Color.parseColor("#ffffff"));
        ivDownload = (ImageView) findViewById(R.id.button_download);
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download works in two steps. PopupDownloadCallTask first fetches the saved slice
                // values and opens a dialog, and that dialog's OK starts DownloadCallTask. The
                // pressed image is set only on the connected path.
                if(updated) {
                    ivDownload.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_orange_clicked));
                    PopupDownloadCallTask pdct = new PopupDownloadCallTask(DecksActivity.this);
                    pdct.execute();
                } else {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ivDownload.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bouton_orange));
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    ivDownload.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bouton_orange));
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        });

        tvUpgrade = (TextView) findViewById(R.id.button_upgradeTxt);
        tvUpgrade.setTypeface(font_grunge);
        tvUpgrade.setTextColor(Color.parseColor("#ffffff"));
        ivUpgrade = (ImageView) findViewById(R.id.button_upgrade);
        ivUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrade passes the fixed game id 4000009 rather than this page's gameId,
                // together with the current deck name. The deck click handlers make the button
                // visible only when this page's gameId equals 4000009, so both values agree.
                Intent intent = new Intent(DecksActivity.this, GameInitRollActivity.class);
                intent.putExtra("gameId", "4000009");
                intent.putExtra("deck", tvDeckname.getText().toString());
                startActivity(intent);
            }
        });

        // Construction de l'alert de description du jeu
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // The description dialog is prepared once here and reused. Its neutral button has an empty
        // handler, so pressing it only closes the dialog.
        b.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adDescription = b.create();
        LayoutInflater inflater2 = LayoutInflater.from(this);
        View layout = inflater2.inflate(R.layout.dialog_help, null);
        ImageView ivDialog = (ImageView) (layout.findViewById(R.id.dialog_imageview));
        TextView tvConfirm = (TextView) (layout.findViewById(R.id.dialog_txt));
        tvConfirm.setTypeface(font_quicksand);
        tvConfirm.setGravity(Gravity.START);
        tvConfirm.setTextColor(Color.parseColor("#000000"));
        // The tvConfirm passed to getPage below lives inside this layout, so any text set on it
        // shows in the dialog the next time the info button is tapped.
        adDescription.setView(layout);

        // Bouton info
        ivInfo = (ImageView) findViewById(R.id.button_info);
        // The info button is forced visible on this page, and each tap reshows the same prepared
        // description dialog.
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDescription.show();
            }
        });

        // Title
        getPage("7000032", mTitle, tvConfirm);
        // BackGround
        ImageView ivGlobalBackGround = (ImageView) findViewById(R.id.image_background);
        // Page id 7000032 is the same one passed to getPage above for the title and description.
        getBackground("page", "7000032", ivGlobalBackGround, "");
        // OptionsLayout
        getOptions(ivGlobalBackGround);

        //////////////////////////////////////////////
        if (savedInstanceState == null) {
            // History is pushed only on a fresh start, not when the activity is recreated with
            // saved state. It is also skipped when the newest entry, at index 0, is already this
            // class, so repeated visits do not stack duplicates. Each entry stores the class and a
            // table of extras holding gameId.
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable<String, Object> historyData = new Hashtable<String, Object>();
                historyData.put("activity", this.getClass());

                Hashtable<String, String> historyParams = new Hashtable<String, String>();
                historyParams.put("gameId", gameId);
                historyData.put("extra", historyParams);

                DataHolder.history.add(0, historyData);
            }
        }
        //////////////////////////////////////////////

        if(DataHolder.connected) {
            // Si on est connecte j'essaie de me reconnecter silencieusement si on est pas deja connecte
            if(DataHolder.connected && DataHolder.account == null) {
                // Silent reconnect when the app is online but no account is held yet. A failure
                // message of "network" or "google" picks the matching with-cache text; any other
                // message keeps the default, and the disconnected icon then shows it. Reload has
                // an empty handler, so it only closes the dialog, and the focus that comes back
                // runs onWindowFocusChanged again.
                try {
                    reconnect();
                } catch (Exception ex) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if("network".equals(ex.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    if("google".equals(ex.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new AlertDialog.Builder(DecksActivity.this)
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
    }

    /**
     * Runs each time the window gains focus, not only on first display. After a dialog closes or
     * another activity returns, the cache is drawn again when present and a new NetworkCallTask
     * replaces the previous one. Any exception in this sequence is only logged.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        if(hasFocus) {
            // onMenuCreate runs on every focus gain, before the cache is read.
            super.onMenuCreate(this);
            String result = null;
            try {

                // Si j'ai un fichier dans le cache je mets a jour l'affichage avec et je n'affiche pas de message d'erreur
                if (fDecks != null && fDecks.exists()) {
                    // Only the first line is read. NetworkCallTask writes the reply with
                    // JSONObject.toString, which produces no line breaks, so the whole object sits
                    // on that line.
                    BufferedReader reader = new BufferedReader(new FileReader(fDecks));
                    result = reader.readLine();
                    reader.close();
                    if (result != null && !result.equals("")) {

                        Log.d("DecksActivity", "load decks from cache");

                        try {
                            // A cache line that does not parse resets result to null. The offline
                            // branch below then treats the page as having no cache and sends the
                            // user back.
                            jDecks = new JSONObject(result);
                            loadDecks();
                            loaded = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            result = null;
                        }
                    }
                }

                // Ensuite j'essaie de me connecter
                if (DataHolder.connected) {
                    // Etape 1 lancement de la recherche dans le nuage
                    try {
                        // executeOnExecutor with the thread pool lets the fetch run beside other
                        // tasks. The delete and download tasks instead use execute(), which queues
                        // them on the default serial executor.
                        if (networkCall != null) networkCall.cancel(true);
                        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Offline with no usable cache leaves nothing to show, so the dialog's OK goes
                    // back through goHistory; with a cache drawn, no message appears. The progress
                    // bar is hidden here only on the offline path; the online path hides it in
                    // NetworkCallTask.onPostExecute.
                    if (result == null) {
                        // Pas de connexion et pas de fichier local : retour arriere
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retour arriere
                                        goHistory(DecksActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // cancel(true) interrupts the worker, and AsyncTask does not call onPostExecute for a
        // cancelled task, so a fetch cannot redraw a stopped page.
        if (networkCall != null) networkCall.cancel(true);
        super.onStop();
    }

    @Override
    public void onPause() {
        // The fetch is also cancelled on pause; the next focus gain starts a new one.
        if (networkCall != null) networkCall.cancel(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Si j'ai internet et que je ne suis pas deja connecte je me connecte
        if(DataHolder.connected) {
            // Si on est connecte j'essaie de me reconnecter silencieusement
            if(DataHolder.account == null) {
                // Same silent reconnect and failure display as at the end of onCreate. It repeats
                // on every resume while the app is online and holds no account.
                try {
                    reconnect();
                } catch (Exception ex) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if("network".equals(ex.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    if("google".equals(ex.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new AlertDialog.Builder(DecksActivity.this)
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
    }

    // Mise a jour du layout pour prendre en compte les decks recus
    void loadDecks()
    {
        // Remplissage du layout avec la liste des decks recu
        try {
            // Rebuilds the whole strip from jDecks, which must be set and hold a "decks" array of
            // objects with name, description, dixes and an optional comma-separated notOwned. Any
            // JSON or view error lands in the catch at the end, which shows an unknown-error
            // dialog that goes back. An empty array shows a hint, worded differently for game
            // 4000009, and leaves only the first black bar.
            if (jDecks.getJSONArray("decks").length() == 0){
                tvAlert.setVisibility(View.VISIBLE);
                if (gameId.equals("4000009")) tvAlert.setText(DataHolder.res.getString(R.string.msg_info_onCardFirstCreateDeck));
                else tvAlert.setText(DataHolder.res.getString(R.string.msg_info_firstCreateDeck));
            } else {
                // A non-empty list hides a hint left from an earlier empty draw.
                tvAlert.setVisibility(View.INVISIBLE);
            }

            // Remplissage du layout
            // Mise a zero du layout
            llDecks.removeAllViewsInLayout();

            // Marge
            LinearLayout rectangle = new LinearLayout(DecksActivity.this);
            // Black 10 px bars go before the first deck and after each deck, so N decks give N+1
            // bars. The strip was emptied just above, so a redraw does not append duplicates.
            rectangle.setBackgroundColor(Color.BLACK);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT);
            // Ajout du rectangle
            llDecks.addView(rectangle, itemParams);

            // Les decks
            for (int i = 0; i < jDecks.getJSONArray("decks").length(); i++) {

                // sDeckname and sDescription are assigned once per deck and captured by the click
                // listeners of that deck's name and pictures.
                String sDeckname, sDescription;

                Boolean allOwned = true;
                // The dixes array is read once per deck and reused by both passes over it.
                JSONArray jaDixes = jDecks.getJSONArray("decks").getJSONObject(i).getJSONArray("dixes");
                String sNotOwned = null;
                // notOwned is a comma-separated list of dixe ids, and allOwned turns false when
                // any dixe of the deck appears in it. With notOwned "12,40" and dixes 7 and 12,
                // the check fails on 12 and allOwned is false. Matching uses exact string
                // equality, so an id padded with a space would not match.
                if (jDecks.getJSONArray("decks").getJSONObject(i).has("notOwned"))
                    sNotOwned = jDecks.getJSONArray("decks").getJSONObject(i).getString("notOwned");
                String[] sDixeNotOwned;
                // split(",") keeps inner empty strings but drops trailing ones, so "12,,40," gives
                // 12, an empty entry and 40.
                if (sNotOwned != null) sDixeNotOwned = sNotOwned.split(",");
                else sDixeNotOwned = null;

                // This first pass over the dixes only computes allOwned; the views are built in
                // the second pass below.
                for (int j = 0; j < jaDixes.length(); j++) {
                    String sDixeId = jaDixes.getJSONObject(j).getString("dixeId");
                    if (sDixeNotOwned != null && Arrays.asList(sDixeNotOwned).contains(sDixeId)) allOwned = false;
                }

                // A cell is a third of the strip height: one row for the name and two rows of
                // pictures, and each column is three cells wide. A 600 px strip gives 200 px
                // cells, 600 px wide columns and 200x200 pictures. A strip not yet measured gives
                // 0 px everywhere.
                int iCellSize = llDecks.getHeight() / 3;

                LinearLayout layoutOneDeck = new LinearLayout(DecksActivity.this);
                itemParams = new LinearLayout.LayoutParams(iCellSize * 3, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutOneDeck.setOrientation(LinearLayout.VERTICAL);
                layoutOneDeck.setLayoutParams(itemParams);

                // Nom du deck
                final AppCompatTextView newTv = new AppCompatTextView(DecksActivity.this);
                // The unit is TypedValue.COMPLEX_UNIT_PX. The deck name is scaled between 1 and 200
                // px in 1 px steps to fit its two lines.
                newTv.setAutoSizeTextTypeUniformWithConfiguration(1, 200, 1, TypedValue.COMPLEX_UNIT_PX);
                newTv.setTypeface(font_quicksand_bold);
                newTv.setGravity(Gravity.CENTER_HORIZONTAL);
                newTv.setMaxLines(2);
                // A missing name or description key throws here and aborts the whole draw through
                // the catch at the end.
                sDeckname = jDecks.getJSONArray("decks").getJSONObject(i).getString("name");
                sDescription = jDecks.getJSONArray("decks").getJSONObject(i).getString("description");
                newTv.setText(jDecks.getJSONArray("decks").getJSONObject(i).getString("name"));
                // Captured per deck for the name listener; the picture listeners capture the same
                // deck-wide value through bOwned.
                final Boolean bAllOwned = allOwned;
                // Tapping the name selects the deck: the detail panel and the edit and delete
                // actions appear. Download and upgrade appear only when every dixe is owned and
                // the game is 4000009. They are hidden first, so selecting a deck that fails this
                // test hides buttons left from an earlier selection.
                newTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvDeckname.setText(sDeckname);

                        tvDescription.setVisibility(View.VISIBLE);
                        ivDescriptionCadre.setVisibility(View.VISIBLE);
                        ivDescriptionBackground.setVisibility(View.VISIBLE);
                        tvDescription.setText(sDescription);

                        bDelete.setVisibility(View.VISIBLE);
                        bEdit.setVisibility(View.VISIBLE);
                        tvEdit.setVisibility(View.VISIBLE);
                        tvDelete.setVisibility(View.VISIBLE);
                        ivDownload.setVisibility(View.INVISIBLE);
                        tvDownload.setVisibility(View.INVISIBLE);
                        ivUpgrade.setVisibility(View.INVISIBLE);
                        tvUpgrade.setVisibility(View.INVISIBLE);

                        // Telechargement et upgrade seulement si tous les dixes du deck sont possedes
                        if (bAllOwned && gameId.equals("4000009")) {
                            ivDownload.setVisibility(View.VISIBLE);
                            tvDownload.setVisibility(View.VISIBLE);
                            ivUpgrade.setVisibility(View.VISIBLE);
                            tvUpgrade.setVisibility(View.VISIBLE);
                        }

                    }
                });

                // Calcul de la taille des cellules en fonction de la place
                RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(iCellSize, iCellSize);
                // cellParams is one LayoutParams object shared by every picture of this deck, each
                // one cell square. The name spans the column's width and one cell of height.
                newTv.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iCellSize));
                layoutOneDeck.addView(newTv);

                // A black row holding a single 1x3 px divider separates the name from the
                // pictures.
                TableRow separationLine = new TableRow(DecksActivity.this);
                separationLine.setBackgroundColor(Color.BLACK);

                View divider = new View(DecksActivity.this);
                TableRow.LayoutParams tableParams = new TableRow.LayoutParams(1, 3);
                separationLine.addView(divider, tableParams);
                layoutOneDeck.addView(separationLine);

                // Les dixes du deck
                TableLayout dixesTable = new TableLayout(DecksActivity.this);
                // Dixes alternate between two table rows: even indexes go to the first, odd ones
                // to the second. Five dixes place 0, 2 and 4 above and 1 and 3 below, forming
                // columns of pairs.
                TableRow columnLine1 = new TableRow(DecksActivity.this);
                TableRow columnLine2 = new TableRow(DecksActivity.this);
                for (int j = 0; j < jaDixes.length(); j++) {
                    RelativeLayout layoutOneDixe = new RelativeLayout(DecksActivity.this);
                    // bOwned is the deck-wide allOwned, not this dixe's own status.
                    final Boolean bOwned = allOwned;

                    String sDixeId = jaDixes.getJSONObject(j).getString("dixeId");
                    String sFigureId = jaDixes.getJSONObject(j).getString("figureId");

                    // Image du dixe
                    final ImageView newIv = new ImageView(DecksActivity.this);
                    // FIT_XY stretches each picture to the square cell whatever its aspect ratio.
                    newIv.setAdjustViewBounds(true);
                    newIv.setScaleType(ImageView.ScaleType.FIT_XY);
                    newIv.setLayoutParams(cellParams);
                    // Placeholder shown until the real picture is set from disk or by
                    // ImageCallTask.
                    newIv.setImageResource(R.drawable.common_google_signin_btn_text_dark);

                    // Each picture sits in its own RelativeLayout wrapper, and the wrapper is what
                    // goes into the table row.
                    layoutOneDixe.addView(newIv);

                    // Si c'est une ligne paire c'est la premiere ligne sinon c'est la deuxieme
                    if (j % 2 == 0) columnLine1.addView(layoutOneDixe);
                    else columnLine2.addView(layoutOneDixe);

                    // Chargement de l'image de la skill
                    if (sDixeNotOwned != null && Arrays.asList(sDixeNotOwned).contains(sDixeId)) {
                        // A dixe the player does not own shows the anonymous picture and gets no
                        // click listener, since the listener is attached only in the branch below.
                        newIv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.anonymous));
                    } else {
                        ContextWrapper wrapper = new ContextWrapper(DecksActivity.this);
                        File directory = wrapper.getDir("figures_skill", Context.MODE_PRIVATE);
                        // Skill pictures are cached per figureId in the private figures_skill
                        // directory, the same place ImageCallTask saves downloads. A picture is
                        // therefore fetched once and read from disk on later draws. A file that
                        // exists but does not decode counts as absent.
                        File f = new File(directory, sFigureId);
                        Boolean noneedToDownload = false;
                        if (f.exists() && BitmapFactory.decodeFile(f.toString()) != null) {
                            newIv.setImageBitmap(BitmapFactory.decodeFile(f.toString()));
                            noneedToDownload = true;
                        }
                        if (!noneedToDownload) {
                            // For a missing picture, when online, ImageCallTask downloads it onto
                            // this ImageView on the thread pool. When offline, a dialog sends the
                            // user back, and one such dialog appears for each missing picture in
                            // the loop.
                            if (DataHolder.connected) {
                                Hashtable<String, Object> h = new Hashtable<String, Object>();
                                h.put("figureId", sFigureId);
                                h.put("dixeId", sDixeId);
                                h.put("imageView", newIv);
                                ImageCallTask ict = new ImageCallTask(DecksActivity.this);
                                ict.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, h);
                            } else {
                                new android.support.v7.app.AlertDialog.Builder(DecksActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Retour arriere
                                                goHistory(DecksActivity.this);
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        }

                        // Ids for PopupCallTask, which adds its results to this same table. A new
                        // table is built for each picture.
                        Hashtable<String, Object> hDixe = new Hashtable<String, Object>();
                        hDixe.put("figureId", sFigureId);
                        hDixe.put("dixeId", sDixeId);

                        newIv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Récupération des informations du dixe
                                PopupCallTask pct = new PopupCallTask(DecksActivity.this);
                                // Tapping an owned dixe opens its detail popup and also selects
                                // its deck, with the same visibility rules as tapping the deck
                                // name.
                                pct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDixe);

                                // The popup task is started first. The deck selection below runs
                                // right away on the UI thread without waiting for it.
                                tvDeckname.setText(sDeckname);

                                tvDescription.setVisibility(View.VISIBLE);
                                ivDescriptionCadre.setVisibility(View.VISIBLE);
                                ivDescriptionBackground.setVisibility(View.VISIBLE);
                                tvDescription.setText(sDescription);

                                bDelete.setVisibility(View.VISIBLE);
                                bEdit.setVisibility(View.VISIBLE);
                                tvEdit.setVisibility(View.VISIBLE);
                                tvDelete.setVisibility(View.VISIBLE);
                                ivDownload.setVisibility(View.INVISIBLE);
                                tvDownload.setVisibility(View.INVISIBLE);
                                ivUpgrade.setVisibility(View.INVISIBLE);
                                tvUpgrade.setVisibility(View.INVISIBLE);

                                // Telechargement et upgrade seulement si tous les dixes du deck sont possedes
                                if (bOwned && gameId.equals("4000009")) {
                                    ivDownload.setVisibility(View.VISIBLE);
                                    tvDownload.setVisibility(View.VISIBLE);
                                    ivUpgrade.setVisibility(View.VISIBLE);
                                    tvUpgrade.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    }
                }
                // Both rows are added even when empty, so a deck without dixes still gets its
                // table under the name.
                dixesTable.addView(columnLine1);
                dixesTable.addView(columnLine2);

                layoutOneDeck.addView(dixesTable);
                // Ajout du layout du deck
                llDecks.addView(layoutOneDeck);

                // Marge à gauche du prochain deck
                rectangle = new LinearLayout(DecksActivity.this);
                // Bar after the deck; it also acts as the left margin of the next deck.
                rectangle.setBackgroundColor(Color.BLACK);
                itemParams = new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT);
                // Ajout d'un rectangle après chaque deck
                llDecks.addView(rectangle, itemParams);
            }
        } catch (Exception ex) {
            // A failure while drawing stops the rebuild part way, leaving the strip partly filled
            // behind the error dialog. If that dialog cannot be shown either, goHistory is called
            // directly.
            ex.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retour arriere
                                goHistory(DecksActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception exc) {
                exc.printStackTrace();
                // On force l'exit car impossible de faire autrement
                goHistory(DecksActivity.this);
            }
        }
    }

    // Pour l'appel à get-deck
    private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        public NetworkCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HashMap doInBackground(Void... params) {

            HashMap result = new HashMap();
            try {
                // A local, so the decks field is only set on the UI thread, from "jDecks".
                JSONObject jDecks = null;

                // Starts as ok. A failed reconnect turns it to ko, and only a later ok reply from
                // the server sets it back.
                result.put("result", "ok");
                try {
                    // Si on est connecte j'essaie de me reconnecter silencieusement
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null)
                        reconnect();
                } catch (Exception ex) {
                    result.put("network_failure", ex.getMessage());
                    result.put("result", "ko");
                }


                    // Requires both the online flag and an account; when the account is still null
                    // after the reconnect attempt, the fetch is skipped and the result is ko.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                        try {
                            Hashtable<String, String> headers = new Hashtable<String, String>();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            // The account's id token goes in the jwt-token header. When the server
                            // answers token_timeout, simpleReconnect refreshes the account and the
                            // same request is retried once with the new token. A second timeout is
                            // not retried.
                            jDecks = getJSONObjectFromURI("/get-decks?id=" + gameId + "&locale=" + DataHolder.locale, headers);

                            if (jDecks.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jDecks = getJSONObjectFromURI("/get-decks?id=" + gameId + "&locale=" + DataHolder.locale, headers);
                            }
                            // Stored even when the reply is not ok; onPostExecute reads it only on
                            // the ok path.
                            result.put("jDecks", jDecks);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            result.put("network_failure", ex.getMessage());
                        }

                        Boolean needUpdate = false;

                        // An ok reply is compared as text with the cache's first line. The file is
                        // rewritten and "reload" set only when they differ or no cache exists. An
                        // unchanged list, already drawn from the cache on focus, is therefore not
                        // drawn again.
                        if (jDecks != null && jDecks.getString("result").equals("ok")) {
                            result.put("result", "ok");
                            if (fDecks != null && fDecks.exists()) {
                                BufferedReader reader = new BufferedReader(new FileReader(fDecks));
                                String result_reader = null;
                                result_reader = reader.readLine();
                                reader.close();

                                if (!jDecks.toString().equals(result_reader))
                                    needUpdate = true;
                            } else {
                                needUpdate = true;
                            }
                            Log.d("DecksActivity", "needUpdate - result : " + jDecks.getString("result"));
                            if (needUpdate) {
                                FileWriter writer = new FileWriter(fDecks);
                                writer.write(jDecks.toString());
                                writer.flush();
                                writer.close();
                                // "reload" is the only signal onPostExecute uses to decide whether
                                // to redraw.
                                result.put("reload", "true");
                            }
                        } else {
                            // Here the fetch failed or the server answered something other than
                            // ok, including a second token_timeout.
                            result.put("result", "ko");
                            // Si j'ai un fichier dans le cache je mets a jour l'affichage avec et je n'affiche pas de message d'erreur
                            if (fDecks != null && fDecks.exists()) {
                                BufferedReader reader = new BufferedReader(new FileReader(fDecks));
                                String result_reader = null;
                                result_reader = reader.readLine();
                                reader.close();
                                if (result_reader != null && !result_reader.equals(""))
                                    jDecks = new JSONObject(result_reader);
                            }
                        }
                    } else {
                        // Offline, no account after the reconnect attempt, or cancelled: the
                        // result is ko.
                        result.put("result", "ko");
                    }

                // When jDecks is still null here, getString throws and the outer catch reports ko.
                Log.d("DecksActivity", "end result : " + jDecks.getString("result"));



            } catch( Exception ex ) {
                ex.printStackTrace();
                // Any error outside the inner handlers, such as a failing file read or write, ends
                // as ko. Any failure message already recorded is kept.
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(HashMap result) {
            try {
                // Cancelled tasks change nothing. On ko, a page with nothing drawn shows an error
                // popup whose OK goes back, while a page drawn from the cache keeps it and only
                // shows the disconnected icon. The message defaults to page-KO or not-connected
                // and is refined when the failure message is "network" or "google".
                if(!isCancelled()) {
                    if (result.get("result").equals("ko")) {

                        if (!loaded) {
                            // Ouverture d'une popup pour indiquer a l'utilisateur que la page n'a pas pu etre recuperee
                            // Message d'erreur par defaut
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            // Si l'exception est fonction du reseau j'affine le message d'erreur
                            if (result.containsKey("network_failure"))
                                if (result.get("network_failure").equals("network"))
                                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            // Si l'exception est fonction de google j'affine le message d'erreur
                            if (result.containsKey("network_failure"))
                                if (result.get("network_failure").equals("google"))
                                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                            new AlertDialog.Builder(DecksActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retour arriere
                                            goHistory(DecksActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                        else {
                            // Message d'erreur par defaut
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            // Si l'exception est fonction du reseau j'affine le message d'erreur
                            if (result.containsKey("network_failure"))
                                if (result.get("network_failure").equals("network"))
                                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            // Si l'exception est fonction de google j'affine le message d'erreur
                            if (result.containsKey("network_failure"))
                                if (result.get("network_failure").equals("google"))
                                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            // Only a cached page reaches this branch: the icon switches to the
                            // network-failure image. Its dialog's Reload only closes the dialog,
                            // and the focus that comes back runs a new fetch.
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(DecksActivity.this)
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

                        // Si je dois recharger la page car elle a ete maj je suis dans le thread principal et
                        // je peux le faire
                        jDecks = (JSONObject) result.get("jDecks");
                        // On the ok path jDecks is replaced here, on the UI thread. The strip is
                        // redrawn only when the background step rewrote the cache; otherwise the
                        // cached drawing stays.
                        Log.d("DecksActivity", "reload result : " + jDecks.getString("result"));
                        if (result.containsKey("reload")) loadDecks();

                        // The first ok fetch unlocks the add, edit, delete and download buttons
                        // and hides any disconnected icon.
                        updated = true;
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }

                    // Reached on both the ok and ko paths unless an exception is thrown. The catch
                    // below turns an exception into an unknown-error dialog that goes back.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

            } catch( Exception ex ) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retour arriere
                                    goHistory(DecksActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    // On force l'exit car impossible de faire autrement
                    goHistory(DecksActivity.this);
                }
            }
        }
    }

    // Pour la popup sur un dixe
    private class PopupCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        /**
         * True only when this task won startWorking, so the end of onPostExecute releases the
         * shared flag only if this task set it.
         */
        private boolean mOwner = false;

        public PopupCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Lancement d'un circular progress bar dans la barre d'action
            if(!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            // The caller's table of figureId and dixeId is reused as the result, and skill, jDixe
            // and result are added to it. The skill lookup needs the working flag, while /dixe is
            // fetched in every case. When another task holds the flag, result stays "working"
            // unless the /dixe call fails, which turns it to ko.
            Hashtable<String, Object> result = (Hashtable<String, Object>) params[0];
            String figureId = (String) result.get("figureId");
            String dixeId = (String) result.get("dixeId");
            try {
                JSONObject jFigure;
                JSONObject jDixe;
                    if (startWorking()) {
                        mOwner = true;
                        // Récupération de la skill si l'on est pas déjà en train de travailler
                        try {
                            // Figure lookup with gameId and locale; its skillLabel becomes the
                            // skill text of the popup.
                            jFigure = getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=" + gameId + "&locale=" + DataHolder.locale);
                            result.put("skill", jFigure.getString("skillLabel"));
                            result.put("result", "ok");
                        } catch (Exception ex) {
                            result.put("network_failure", ex.getMessage());
                            result.put("result", "ko");
                        }
                    } else {
                        result.put("result", "working");
                    }
                try {
                    // /dixe is requested without headers. Its reply supplies the symbol numbers,
                    // the picture file name, the label and the level for the popup.
                    jDixe = getJSONObjectFromURI("/dixe?id=" + dixeId + "&locale=" + DataHolder.locale);
                    result.put("jDixe", jDixe);
                } catch (Exception ex) {
                    result.put("network_failure", ex.getMessage());
                    result.put("result", "ko");
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // A ko with a failure message shows an error popup whose OK goes back, ok builds
                // the dixe popup, and "working" shows nothing. A ko without a failure message also
                // falls through without any dialog.
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {

                    // Ouverture d'une popup pour indiquer a l'utilisateur que la page n'a pas pu etre recuperee
                    // Message d'erreur par defaut
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    // Si l'exception est fonction du reseau j'affine le message d'erreur
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    // Si l'exception est fonction de google j'affine le message d'erreur
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retour arriere
                                    goHistory(DecksActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                    // Mise à jour de la popup et envoi
                } else if (result.get("result").equals("ok")) {

                    String skill = (String) result.get("skill");
                    JSONObject jDixe = (JSONObject) result.get("jDixe");

                    // Indices des symboles du dixe
                    int iS1 = jDixe.getInt("symb1") -1;
                    // Symbol numbers in the /dixe reply are 1-based, and subtracting one indexes
                    // DataHolder.symboles. The symb values must lie in 1 to 10; otherwise the
                    // lookup below throws and the catch shows the action-unknown dialog.
                    int iS2 = jDixe.getInt("symb2") -1;
                    int iS3 = jDixe.getInt("symb3") -1;
                    int iS4 = jDixe.getInt("symb4") -1;
                    int iS5 = jDixe.getInt("symb5") -1;

                    // Construction de l'alert
                    AlertDialog.Builder b = new AlertDialog.Builder(DecksActivity.this);
                    // This popup is built fresh for each tap, and its neutral OK button only
                    // closes it.
                    b.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog adDixe = b.create();

                    LayoutInflater inflater2 = LayoutInflater.from(DecksActivity.this);

                    // The detailed layout is filled only for games 4000003, 4000005 and 4000009.
                    // For any other game the dialog shows with just its OK button.
                    if (gameId.equals("4000003") || gameId.equals("4000005") || gameId.equals("4000009")) {
                        View layout = inflater2.inflate(R.layout.dialog_deck_dixe, null);
                        ImageView ivFigure = (ImageView) (layout.findViewById(R.id.dialog_imageview));
                        // The figure picture is a square one fifth of the root's shorter side: on
                        // a 1080x1920 root it is 216x216.
                        if (rootContainer.getWidth() < rootContainer.getHeight())
                            ivFigure.setLayoutParams(new LinearLayout.LayoutParams(rootContainer.getWidth() / 5, rootContainer.getWidth() / 5));
                        else
                            ivFigure.setLayoutParams(new LinearLayout.LayoutParams(rootContainer.getHeight() / 5, rootContainer.getHeight() / 5));

                        ContextWrapper wrapper = new ContextWrapper(DecksActivity.this);
                        File directory = wrapper.getDir("figures_skill", Context.MODE_PRIVATE);
                        // The picture is read from figures_skill under the reply's identifiant. It
                        // is left unset when that file is missing or does not decode.
                        File f = new File(directory, jDixe.getString("identifiant"));
                        if (f.exists() && BitmapFactory.decodeFile(f.toString()) != null)
                            ivFigure.setImageBitmap(BitmapFactory.decodeFile(f.toString()));
                        TextView tvFigureName = (TextView) (layout.findViewById(R.id.dialog_figure_name));
                        tvFigureName.setText(jDixe.getString("Label"));
                        tvFigureName.setTypeface(font_grunge);
                        tvFigureName.setTextColor(Color.parseColor("#99660000"));
                        TextView tvFigureLevel = (TextView) (layout.findViewById(R.id.dialog_lvl));
                        // The level appears as "lvl " followed by the reply's level, for example
                        // "lvl 3".
                        tvFigureLevel.setText("lvl " + jDixe.getString("level"));
                        tvFigureLevel.setTypeface(font_quicksand_bold);

                        TextView tvFigureSkill = (TextView) (layout.findViewById(R.id.dialog_figure_skill));
                        tvFigureSkill.setText(skill);
                        tvFigureSkill.setTypeface(font_quicksand);

                        ImageView ivSymb1 = (ImageView) (layout.findViewById(R.id.dialog_symb1));
                        ivSymb1.setImageDrawable(DataHolder.symboles[iS1]);
                        ImageView ivSymb2 = (ImageView) (layout.findViewById(R.id.dialog_symb2));
                        ivSymb2.setImageDrawable(DataHolder.symboles[iS2]);
                        ImageView ivSymb3 = (ImageView) (layout.findViewById(R.id.dialog_symb3));
                        ivSymb3.setImageDrawable(DataHolder.symboles[iS3]);
                        ImageView ivSymb4 = (ImageView) (layout.findViewById(R.id.dialog_symb4));
                        ivSymb4.setImageDrawable(DataHolder.symboles[iS4]);
                        ImageView ivSymb5 = (ImageView) (layout.findViewById(R.id.dialog_symb5));
                        ivSymb5.setImageDrawable(DataHolder.symboles[iS5]);

                        // Circle view for the player's avatar. It gets a black border of width 8
                        // whether or not an avatar is loaded.
                        CircleImageView civSymb = (CircleImageView) (layout.findViewById(R.id.dialog_symb));

                        // Avatar du joueur
                        File directoryAvatar = wrapper.getDir("avatars", Context.MODE_PRIVATE);
                        // The avatar file is named after the signed-in account's e-mail, inside
                        // the private avatars directory. This reads DataHolder.account, so the
                        // avatar is set only when an account is present.
                        if (DataHolder.account != null) {
                            String sFileName = DataHolder.account.getEmail();
                            File fAvatar = new File(directoryAvatar, sFileName);
                            civSymb.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));
                        }
                        civSymb.setBorderWidth(8);
                        civSymb.setBorderColor(Color.BLACK);
                        adDixe.setView(layout);
                    }

                    pbGlobal.setVisibility(View.INVISIBLE);

                    adDixe.show();

                    working = false;

                } else if (result.get("result").equals("working")) {
                    // Pas de réaction
                }

                // This runs after every branch, so the progress bar is reset and the working flag
                // is released by the task that set it, even after an error popup.
                pbGlobal.setVisibility(View.INVISIBLE);
                if (mOwner) working = false;
            } catch( Exception ex ) {
                // Errors while building the popup, such as a missing key or a symbol index out of
                // range, show an action-unknown dialog that does not navigate away.
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    // Pour le dl des images du serveur
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Downloads one skill picture. /dixe gives the media path perso_skills, and the image is
         * fetched from DataHolder.dixeIO + "/dixes-media/" + that path. It is then saved as a PNG
         * under figures_skill/<figureId> for later draws and returned with its target ImageView.
         * Any failure in that chain puts its message under network_failure.
         */
        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable<String, Object> result = new Hashtable<String, Object>();
            Hashtable<String, Object> h = (Hashtable<String, Object>) params[0];
            try {

                // The ImageView is only carried through the result map; it is touched in
                // onPostExecute on the UI thread.
                ImageView newIv =  (ImageView) h.get("imageView");
                result.put("imageView", newIv);

                String sFigureId =  (String) h.get("figureId");
                String sDixeId =  (String) h.get("dixeId");


                ContextWrapper wrapper = new ContextWrapper(mContext);
                File directory = wrapper.getDir("figures_skill", Context.MODE_PRIVATE);
                // The file name is the figureId, which matches the name loadDecks looks up before
                // deciding to download.
                File f = new File(directory, sFigureId);

                FileOutputStream fos = null;
                Bitmap bm = null;

                Hashtable<String, String> headers = new Hashtable<String, String>();
                if (DataHolder.account != null) headers.put("jwt-token", DataHolder.account.getIdToken());

                    try {
                        JSONObject jDixe = getJSONObjectFromURI("/dixe?id=" + sDixeId + "&locale=" + DataHolder.locale);
                        result.put("jDixe", jDixe);
                        String sPerso_skills = jDixe.getString("perso_skills");

                        String sPath = DataHolder.dixeIO + "/dixes-media/" + sPerso_skills;
                        // The input stream is closed in finally whether or not decoding succeeds.
                        InputStream is = (InputStream) new URL(sPath).getContent();
                        try {
                            bm = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                        // The output file is closed in finally even when compression fails. An
                        // empty file does not decode, so loadDecks treats it as absent on the next
                        // draw.
                        fos = new FileOutputStream(f);
                        try {
                            // PNG is lossless, so the quality argument of 100 does not change the
                            // output.
                            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        result.put("img", bm);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        result.put("network_failure", ex.getMessage());
                    }

            } catch( Exception ex ) {
                ex.printStackTrace();
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {

                // A failure shows an error popup, refined only for "network", whose OK goes back.
                // Success puts the bitmap on the ImageView that was passed in. Other exceptions
                // are only logged.
                if (result.containsKey("network_failure")) {
                    // Ouverture d'une popup pour indiquer a l'utilisateur que la page n'a pas pu etre recuperee
                    // Message d'erreur par defaut
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                    // Si l'exception est fonction du reseau j'affine le message d'erreur
                    if (result.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);


                    new android.support.v7.app.AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retour arriere
                                    goHistory(DecksActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else {

                    ImageView iv =  (ImageView) result.get("imageView");
                    iv.setImageBitmap((Bitmap) result.get("img"));
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    // Pour l'appel a delete-deck
    private class DeleteDeckCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;
        /**
         * Marks that this task claimed the flag; the final lines of onPostExecute rely on it to
         * release the flag only once, by its owner.
         */
        private boolean mOwner = false;

        public DeleteDeckCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // The bar is shown only when no task holds the flag. The check is a plain read, so
            // startWorking in doInBackground still makes the final decision.
            if(!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        /**
         * Deletes the named deck for this game. When the working flag is held, it returns
         * "working" at once. Otherwise it reconnects if needed, sends the jwt-token header,
         * retries once after token_timeout and copies the server's result word into the result
         * map.
         */
        @Override
        protected Hashtable doInBackground(String... params) {

            Hashtable<String, String> result = new Hashtable<String, String>();
            // params[0] is the deck name as shown in the detail panel.
            String sDeckname = params[0];
            try {

                result.put("result", "ok");
                if(startWorking()) {
                    // On n'est pas en train de travailler
                    mOwner = true;
                    Hashtable<String, String> headers = new Hashtable<String, String>();
                    try {
                        if (DataHolder.connected && DataHolder.account == null) reconnect();
                    } catch (Exception ex) {
                        result.put("network_failure", ex.getMessage());
                        result.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        try {
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            // URLEncoder.encode turns a name like "My deck" into "My+deck" and
                            // escapes characters such as & or =, so they reach the server as part
                            // of the name.
                            JSONObject jDelete = getJSONObjectFromURI("/delete-deck?" +
                                    "name=" + URLEncoder.encode(sDeckname, "UTF-8") +
                                    "&game=" + gameId + "&locale=" + DataHolder.locale,
                                    headers);

                            if (jDelete.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jDelete = getJSONObjectFromURI("/delete-deck?" +
                                        "name=" + URLEncoder.encode(sDeckname, "UTF-8") +
                                        "&game=" + gameId + "&locale=" + DataHolder.locale,
                                        headers);
                            }

                            // The server's own result word is kept, so a value other than ok, ko
                            // or working reaches onPostExecute and only resets the button image.
                            result.put("result", jDelete.getString("result"));
                        } catch (Exception ex) {
                            result.put("network_failure", ex.getMessage());
                            result.put("result", "ko");
                        }
                    } else {
                        result.put("result", "ko");
                    }

                } else {
                    result.put("result", "working");
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // A ko with a failure message shows an error popup whose OK goes back; otherwise
                // the delete button's normal image returns.
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {

                    // Ouverture d'une popup pour indiquer a l'utilisateur que la page n'a pas pu etre recuperee
                    // Message d'erreur par defaut
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                    // Si l'exception est fonction du reseau j'affine le message d'erreur
                    if (result.containsKey("network_failure"))
                        if (result.get("network_failure").equals("network"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    // Si l'exception est fonction de google j'affine le message d'erreur
                    if (result.containsKey("network_failure"))
                        if (result.get("network_failure").equals("google"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retour arriere
                                    goHistory(DecksActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else {
                    bDelete.setImageResource(R.drawable.bouton_rouge);
                    // After a delete the selection is cleared and every action is hidden. A fresh
                    // NetworkCallTask then replaces any running one, rewrites the cache and
                    // redraws when the list differs from the cache.
                    if (result.get("result").equals("ok")) {
                        bDelete.setVisibility(View.INVISIBLE);
                        bEdit.setVisibility(View.INVISIBLE);
                        tvEdit.setVisibility(View.INVISIBLE);
                        tvDelete.setVisibility(View.INVISIBLE);
                        ivDownload.setVisibility(View.INVISIBLE);
                        tvDownload.setVisibility(View.INVISIBLE);
                        ivUpgrade.setVisibility(View.INVISIBLE);
                        tvUpgrade.setVisibility(View.INVISIBLE);
                        tvDeckname.setText("");
                        tvDescription.setText("");
                        tvDescription.setVisibility(View.INVISIBLE);
                        ivDescriptionCadre.setVisibility(View.INVISIBLE);
                        ivDescriptionBackground.setVisibility(View.INVISIBLE);
                        tvDescription.setText("");

                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;

                        if (networkCall != null) networkCall.cancel(true);
                        networkCall = new NetworkCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else if (result.get("result").equals("working")) {
                    }
                }
                // This also runs after the "working" branch; only the task that set the flag
                // clears it.
                pbGlobal.setVisibility(View.INVISIBLE);
                if (mOwner) working = false;
            } catch( Exception ex ) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    // Pour l'appel a get-card-slice
    private class PopupDownloadCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public PopupDownloadCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            if(!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        /**
         * Fetches the player's saved card slice with /get-card-slice, using the same reconnect and
         * single token_timeout retry as the other tasks. It returns the reply under jScale along
         * with its result word. Unlike the delete and download tasks it keeps no owner mark; its
         * onPostExecute clears the flag directly after showing the slice dialog.
         */
        @Override
        protected Hashtable doInBackground(String... params) {

            Hashtable<String, Object> result = new Hashtable<String, Object>();
            try {

                JSONObject jScale;
                result.put("result", "ok");
                if(startWorking()) {
                    // On n'est pas en train de travailler
                    Hashtable<String, String> headers = new Hashtable<String, String>();
                    try {
                        if (DataHolder.connected && DataHolder.account == null) reconnect();
                    } catch (Exception ex) {
                        result.put("network_failure", ex.getMessage());
                        result.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // /get-card-slice takes no parameters beyond the token header.
                            jScale = getJSONObjectFromURI("/get-card-slice", headers);

                            if (jScale.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jScale = getJSONObjectFromURI("/get-card-slice", headers);
                            }

                            // The server's result word is passed through, and jScale is kept so
                            // found, sliceX and sliceY can be read.
                            result.put("result", jScale.getString("result"));
                            result.put("jScale", jScale);

                        } catch (Exception ex) {
                            result.put("network_failure", ex.getMessage());
                            result.put("result", "ko");
                        }
                    } else {
                        result.put("result", "ko");
                    }

                } else {
                    result.put("result", "working");
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {

                    // Ouverture d'une popup pour indiquer a l'utilisateur que la page n'a pas pu etre recuperee
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.get("network_failure").equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retour arriere
                                    goHistory(DecksActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                    // Mise à jour de la popup et envoi
                } else {
                    // The download button's normal image comes back on every path except a ko with
                    // a failure message.
                    ivDownload.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bouton_orange));
                    Log.d("DecksActivity", "result : " + result.get("result"));
                    if (result.get("result").equals("ok")) {
                        JSONObject jScale = (JSONObject) result.get("jScale");

                        // The slice values default to "0.0" unless the reply's found is "true".
                        // They prefill the dialog's X and Y fields.
                        String sliceX = "0.0";
                        String sliceY = "0.0";
                        if (jScale.getString("found").equals("true")) {
                            sliceX = jScale.getString("sliceX");
                            sliceY = jScale.getString("sliceY");
                        }

                        // Construction de l'alert
                        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(DecksActivity.this);
                        // The listeners reference the alertDixe3 field, which is assigned below
                        // before the dialog is shown, so the field is set by the time any button
                        // can be pressed.
                        b.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDixe3.dismiss();
                                ivDownload.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bouton_orange));
                            }
                        });
                        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                ivDownload.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bouton_orange));
                                alertDixe3.dismiss();
                            }
                        });
                        // OK sends the deck name and the trimmed X and Y texts to
                        // DownloadCallTask, which execute() queues on the default serial executor.
                        b.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Hashtable<String, String> h = new Hashtable<String, String>();
                                h.put("deckname", tvDeckname.getText().toString());
                                h.put("X", etX.getText().toString().trim());
                                h.put("Y", etY.getText().toString().trim());
                                DownloadCallTask dct = new DownloadCallTask(DecksActivity.this);
                                dct.execute(h);
                                alertDixe3.dismiss();
                            }
                        });
                        alertDixe3 = b.create();

                        // Build de l'alert
                        LayoutInflater inflater = LayoutInflater.from(DecksActivity.this);
                        View layout = inflater.inflate(R.layout.dialog_rolldixe3, null);

                        int iCellSize;
                        if(rootContainer.getWidth() < rootContainer.getHeight()) iCellSize = rootContainer.getWidth()/12;
                        else iCellSize = rootContainer.getHeight()/12;
                        new LinearLayout.LayoutParams(iCellSize, iCellSize);

                        etX = (EditText) layout.findViewById(R.id.editText_X);
                        etX.setText(sliceX);
                        etY = (EditText) layout.findViewById(R.id.editText_Y);
                        etY.setText(sliceY);
                        alertDixe3.setView(layout);

                        pbGlobal.setVisibility(View.INVISIBLE);
                        alertDixe3.show();
                        // The flag is cleared once the dialog is up, so DownloadCallTask can claim
                        // it when OK is pressed.
                        working = false;

                    } else if (result.get("result").equals("working")) {
                    } else {
                        // Any other result word only hides the bar and clears the flag.
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    }
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Slice dialog built by PopupDownloadCallTask; it is held in a field so its own button
     * listeners can dismiss it.
     */
    android.support.v7.app.AlertDialog alertDixe3;

    /**
     * Test-and-set of the shared volatile working flag under the activity's lock, so while the
     * flag is set only one caller gets true. A caller that gets true owns the flag and must later
     * clear it on the UI thread, which the tasks do in onPostExecute. False means another task
     * holds it, and the caller reports "working". Being volatile, the flag's latest value is also
     * seen by the plain onPreExecute checks.
     */
    private synchronized boolean startWorking() {
        if (working) return false;
        working = true;
        return true;
    }

    // Pour l'appel a set-card-slice puis roll-download
    private class DownloadCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        /**
         * Records that this task set the flag; onPostExecute clears the shared flag only in that
         * case.
         */
        private boolean mOwner = false;

        public DownloadCallTask (Context context){
        }

        @Override
        protected void onPreExecute() {
            // Lancement d'un circular progress bar dans la barre d'action
            if(!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            // Saves the slice, then requests the roll download for the deck. /set-card-slice
            // stores sliceX and sliceY, and /roll-download sends the deck name with the same
            // values. Empty inputs become "0", so X "" and Y "2.5" send sliceX=0 and sliceY=2.5.
            Hashtable<String, String> result = new Hashtable<String, String>();
            Hashtable<String, String> param = (Hashtable<String, String>) params[0];
            String deckname = param.get("deckname");
            String sliceX = param.get("X");
            String sliceY = param.get("Y");
            Log.d("DecksActivity", "X : " + sliceX);
            Log.d("DecksActivity", "Y : " + sliceY);
            if (sliceX.equals("")) sliceX = "0";
            if (sliceY.equals("")) sliceY = "0";

            try {

                JSONObject jModif, jRoll;
                result.put("result", "ok");
                // When the flag is held, this returns "working" without any request, and
                // onPostExecute then only resets the button image and the bar.
                if(startWorking()) {
                    // On n'est pas en train de travailler
                    mOwner = true;
                    Hashtable<String, String> headers = new Hashtable<String, String>();
                    try {

                        if (DataHolder.connected && DataHolder.account == null)
                            reconnect();

                    } catch (Exception ex) {
                        result.put("network_failure", ex.getMessage());
                        result.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        try {
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            //// Etape 0 enregistrement du decoupage
                            jModif = getJSONObjectFromURI("/set-card-slice?" +
                                    "sliceX=" + URLEncoder.encode(sliceX, "UTF-8") +
                                    "&sliceY=" + URLEncoder.encode(sliceY, "UTF-8"),
                                    headers);

                            // After token_timeout the account is refreshed and the call is retried
                            // once; the retried request also carries the locale.
                            if (jModif.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();

                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jModif = getJSONObjectFromURI("/set-card-slice?" +
                                        "sliceX=" + URLEncoder.encode(sliceX, "UTF-8") +
                                        "&sliceY=" + URLEncoder.encode(sliceY, "UTF-8") +
                                        "&locale=" + DataHolder.locale,
                                        headers);
                            }

                            //// Etape 1 du dl
                            jRoll = getJSONObjectFromURI("/roll-download?" +
                                    "name=" + URLEncoder.encode(deckname, "UTF-8") +
                                    "&sliceX=" + URLEncoder.encode(sliceX, "UTF-8") +
                                    "&sliceY=" + URLEncoder.encode(sliceY, "UTF-8") +
                                    "&locale=" + DataHolder.locale,
                                    headers);

                            // roll-download gets the same single retry after token_timeout.
                            if (jRoll.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();

                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jRoll = getJSONObjectFromURI("/roll-download?" +
                                        "name=" + URLEncoder.encode(deckname, "UTF-8") +
                                        "&sliceX=" + URLEncoder.encode(sliceX, "UTF-8") +
                                        "&sliceY=" + URLEncoder.encode(sliceY, "UTF-8") +
                                        "&locale=" + DataHolder.locale,
                                        headers);
                            }

                            // Only roll-download's result word is reported; the set-card-slice
                            // reply is checked only for token_timeout.
                            result.put("result", jRoll.getString("result"));

                        } catch (Exception ex) {

                            result.put("network_failure", ex.getMessage());
                            result.put("result", "ko");
                        }
                    } else {
                        result.put("result", "ko");
                    }

                } else {
                    result.put("result", "working");
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
                result.put("result", "ko");
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // A ko with a failure message shows an error popup whose OK goes back; otherwise
                // the download button's image is reset.
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {

                    // Ouverture d'une popup pour indiquer a l'utilisateur que la page n'a pas pu etre recuperee
                    // Message d'erreur par defaut
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                    // Si l'exception est fonction du reseau j'affine le message d'erreur
                    if (result.containsKey("network_failure"))
                        if (result.get("network_failure").equals("network"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    // Si l'exception est fonction de google j'affine le message d'erreur
                    if (result.containsKey("network_failure"))
                        if (result.get("network_failure").equals("google"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retour arriere
                                    goHistory(DecksActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else {
                    ivDownload.setImageResource(R.drawable.bouton_orange);
                    // On ok the selection and all actions are cleared, and an info dialog shows a
                    // message that includes DataHolder.email.
                    if (result.get("result").equals("ok")) {
                        ivDownload.setVisibility(View.INVISIBLE);
                        tvDownload.setVisibility(View.INVISIBLE);
                        ivUpgrade.setVisibility(View.INVISIBLE);
                        tvUpgrade.setVisibility(View.INVISIBLE);
                        tvDeckname.setText("");
                        tvDescription.setText("");
                        tvDescription.setVisibility(View.INVISIBLE);
                        ivDescriptionCadre.setVisibility(View.INVISIBLE);
                        ivDescriptionBackground.setVisibility(View.INVISIBLE);
                        bDelete.setVisibility(View.INVISIBLE);
                        bEdit.setVisibility(View.INVISIBLE);
                        tvEdit.setVisibility(View.INVISIBLE);
                        tvDelete.setVisibility(View.INVISIBLE);
                        tvDescription.setText("");

                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;

                        String title = DataHolder.res.getString(R.string.msg_info_onCardReceiveMail1) + " (" + DataHolder.email + ") " + DataHolder.res.getString(R.string.msg_info_onCardReceiveMail2);
                        new AlertDialog.Builder(DecksActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(title)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    } else if (result.get("result").equals("working")) {
                    }
                }
                // The progress bar is reset on every path that does not throw, including
                // "working". The working flag is cleared only by the task that set it.
                pbGlobal.setVisibility(View.INVISIBLE);
                if (mOwner) working = false;
            } catch( Exception ex ) {
                ex.printStackTrace();
                try {
                    new AlertDialog.Builder(DecksActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

        }
    }
}
