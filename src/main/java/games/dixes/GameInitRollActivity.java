/*
 * Loads the player's dixes from the server, shows them grouped by figure, and runs the detail,
 * daily upgrade, event change and starter download dialogs. onCreate wires the buttons and starts
 * NetworkCallTask, whose result fills llDixes with one column per figure and hands each column to
 * ImageCallTask for its picture and click handling. Choosing a dixe, scanning an NFC tag through
 * NdefReaderTask, or finishing an upgrade or event change all lead to PopupCallTask, which builds
 * the detail dialog; from it Popup2CallTask and UpgradeCallTask run the upgrade and
 * SetEventCallTask the event change. The popup, upgrade and download tasks share the working flag
 * through claimWorking, and a task that cannot claim it ends with the result "working" and changes
 * nothing visible. Fields such as jRollPlayer, jDeck, jRollDixeEvents and jRollDixeUpgrade carry
 * server replies from one task to the next.
 */
package games.dixes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.json.JSONObject;

public class GameInitRollActivity extends ParentActivity {
    /**
     * handleIntent reads an NDEF_DISCOVERED intent only when its MIME type equals this value; any
     * other type is logged and the tag is ignored.
     */
    private static final String   MIME_TEXT_PLAIN   = "text/plain";

    /**
     * Digit table for NdefReaderTask.bytesToHex. A byte's high four bits and low four bits each
     * index one of these sixteen characters, so the byte 0x3C becomes the two characters "3C".
     */
    protected static final char[] hexArray          = "0123456789ABCDEF".toCharArray();
    /**
     * Shared generator behind randomLong, which supplies the last constructor argument of every
     * Wheel that Popup2CallTask creates.
     */
    public static final Random    RANDOM            = new Random();

    /**
     * Root of the screen. In each dialog the smaller of its width and height sets the view sizes,
     * so a portrait and a landscape screen of the same device give the same sizes.
     */
    ConstraintLayout rootContainer;
    /**
     * Slice dialog of the download flow. PopupDownloadCallTask replaces it on every successful
     * run, and its Cancel, cancel and OK handlers dismiss whichever instance the field holds at
     * that moment.
     */
    AlertDialog      alertDixe3;
    /**
     * Edit fields of the slice dialog, found again in each new dialog layout. The OK button reads
     * and trims their text and passes it to DownloadCallTask as X and Y.
     */
    private EditText etX;
    private EditText etY;

    /**
     * One vertical column per shown figure is added here by NetworkCallTask. Its height, read when
     * the columns and tables are built, sets the figure picture (a third of it), the level label
     * (a fifteenth) and the symbol cells (an eighteenth).
     */
    private LinearLayout llDixes;

    /**
     * Null when the device has no NFC hardware; onResume and onPause test for null before they
     * touch foreground dispatch.
     */
    private NfcAdapter      mNfcAdapter;

    /**
     * Busy flag shared by the popup, upgrade and download tasks. claimWorking sets it on a worker
     * thread; each task's onPostExecute clears it on the UI thread. A task that could not claim it
     * returns the result "working" and leaves the flag alone, so only the task that holds it
     * clears it.
     */
    private boolean        working            = false;
    private ProgressBar    pbGlobal;
    private ImageView      ivDisconnected     = null;
    /**
     * Three sets of the ten symbol drawables, one for each figure row of the detail and upgrade
     * dialogs (figure 1, 2 and 3). They are indexed by a server symbol number minus one, so a
     * number outside 1 to 10 throws ArrayIndexOutOfBoundsException and ends in the task's catch.
     */
    private Drawable[]     coloredSymboles1 = null;
    private Drawable[]     coloredSymboles2 = null;
    private Drawable[]     coloredSymboles3 = null;
    /**
     * Symbol wheels of the upgrade dialog: three for every figure, a fourth for figures 2 and 3, a
     * fifth for figure 3. They are fields so that the delayed stop in Popup2CallTask and onDestroy
     * can reach them; a slot never used stays null or holds an instance from an earlier upgrade.
     */
    private Wheel          wheel1;
    private Wheel          wheel2;
    private Wheel          wheel3;
    private Wheel          wheel4;
    private Wheel          wheel5;
    /**
     * The initial load task. onStop cancels it when it has not finished, and onStart starts a new
     * one only when it was cancelled, so the first onStart after onCreate does not load twice.
     */
    private AsyncTask      networkCall      = null;
    /**
     * Taken from the launching intent; it is sent with the /game-figure request and saved in the
     * history entry this screen pushes.
     */
    private String         gameId;

    /**
     * Reply of /roll-player. Its last_upgrade and last_app_upgrade dates decide upgrade_done when
     * the list is rendered.
     */
    private JSONObject     jRollPlayer        = null;
    /**
     * Starts true and turns false when either /roll-player date is not today's. Popup2CallTask
     * sets it back to true when both upgrade dates equal today. While true, the detail dialog
     * hides its three figure upgrade buttons, and their listeners test it again at click time.
     */
    private Boolean        upgrade_done       = true;
    /**
     * The detail dialog PopupCallTask showed last. The event chooser's OK button and the upgrade
     * dialog's Accept, Refuse and cancel handlers dismiss it.
     */
    private AlertDialog    alertDixe          = null;
    private ImageView      ivUpgrade          = null;
    private TextView       tvUpgrade          = null;
    /**
     * Reply of /roll-dixe-upgrade. It stays in a field because the two-second handler in
     * Popup2CallTask reads the rolled symbols from it, and UpgradeCallTask copies its result after
     * the confirm call.
     */
    private JSONObject     jRollDixeUpgrade   = null;
    /**
     * Event list from /game-dixeoncard-events, loaded once by NetworkCallTask. The event chooser
     * builds one row per entry; while it is null the chooser's catch stops the dialog from
     * opening.
     */
    private JSONObject     jRollDixeEvents    = null;
    /**
     * Reply of /get-deck, set only when a deck name came with the intent. When set, it limits the
     * columns to figures whose dixes are in the deck, and a figure click opens detail dialogs
     * directly instead of expanding a table.
     */
    private JSONObject     jDeck              = null;
    /**
     * The row of the event chooser that now has the blue border; each row click clears its border
     * and takes its place.
     */
    private LinearLayout   llCurrent          = null;
    /**
     * Event id that the chooser's OK button sends. It is reset to the dixe's current event each
     * time the chooser opens, then follows row clicks.
     */
    private String         curEvent           = null;
    /**
     * Optional deck name from the intent; while null, every figure the player owns is listed.
     */
    private String         deck               = null;
    /**
     * Figure upgrade buttons of the detail dialog built last. Popup2CallTask resets their images
     * after every run, so a detail dialog must have been built in this activity before it runs.
     */
    private ImageView      ivUpgrade1         = null;
    private ImageView      ivUpgrade2         = null;
    private ImageView      ivUpgrade3         = null;
    /**
     * Message text shared by the error dialogs. The disconnected icon's click listener reads the
     * field only when clicked, so it shows the text set last.
     */
    private String         network_msg        = null;
    /**
     * Turns true once the initial load succeeds. Until then the two family download buttons show a
     * needs-connection dialog instead of starting PopupDownloadCallTask.
     */
    private Boolean        updated            = false;
    private ImageView      ivDownloadWakan    = null;
    private ImageView      ivDownloadHortus   = null;
    private TextView       tvCards            = null;

    /**
     * Returns a value in the range [min, max). nextDouble is below 1 and the cast truncates, so
     * randomLong(0, 200) gives 0 to 199; a draw of 0.9999 gives 199.98, which becomes 199.
     */
    public static long randomLong(long min, long max) {
        return min + (long)(RANDOM.nextDouble() * (max - min));
    }

    /**
     * Sets working and returns true when it was clear; returns false when another flow holds it.
     */
    private synchronized boolean claimWorking() {
        // Because the method is synchronized, the test and the set are one step, so two tasks that
        // start together cannot both get true. Every successful claim must be matched by a clear
        // of working on the UI thread, or later tasks keep getting "working".
        if (working) return false;
        working = true;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_init_roll);

        Bundle extras = getIntent().getExtras();
        gameId        = extras.getString("gameId");
        // Without the deck key the field stays null, and NetworkCallTask skips the deck request
        // and lists all figures.
        if (extras.containsKey("deck")) {
            deck   = extras.getString("deck");
        }
        pbGlobal      = findViewById(R.id.global_progressbar);
        rootContainer = findViewById(R.id.rootContainer);


        llDixes = findViewById(R.id.linearLayout_Dixes);

        llDixes.removeAllViewsInLayout();

        ivUpgrade = findViewById(R.id.imageView_upgrade);
        tvUpgrade = findViewById(R.id.textView_upgrade);
        tvUpgrade.setTypeface(font_quicksand);

        // text
        tvCards = findViewById(R.id.textView_mycards);
        // In deck mode the header names the deck, and the all-cards link opens a new instance of
        // this screen with a fixed gameId and no deck extra, so that instance lists every figure.
        if (deck!=null) {
            tvCards.setText(DataHolder.res.getString(R.string.msg_popupButton_deck) + " : " + deck);
            TextView tvAllCards = findViewById(R.id.textView_allcards);
            tvAllCards.setVisibility(View.VISIBLE);
            tvAllCards.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(GameInitRollActivity.this, GameInitRollActivity.class);
                    intent.putExtra("gameId", "4000009");
                    startActivity(intent);
                }
            });
        }

        // button roll
        final ImageView ivPlay = findViewById(R.id.button_play);
        final TextView  tvPlay = findViewById(R.id.button_playTxt);
        tvPlay.setTypeface(font_grunge);
        tvPlay.setTextColor(Color.parseColor("#ffffff"));
        ivPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button switches to its pressed image here, and nothing on this screen
                // switches it back.
                ivPlay.setImageResource(R.drawable.bouton_vert_clicked);
                Intent intent = new Intent(GameInitRollActivity.this, GameInitOnCardActivity.class);
                startActivity(intent);
            }
        });

        // Get the NFcAdapter in the device
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // If an NFC intent launched the activity, the tag is read now; for any other intent none
        // of the three actions match and nothing happens.
        handleIntent(getIntent());

        // Buttons
        TextView textView = findViewById(R.id.downloadTxt);
        textView.setTypeface(font_grunge);

        // Download Family mycards
        final ImageView ivDownloadMyCards = findViewById(R.id.button_download);
        final TextView  tvDownloadMyCards = findViewById(R.id.button_downloadTxt);
        tvDownloadMyCards.setTypeface(font_grunge);
        tvDownloadMyCards.setTextColor(Color.parseColor("#ffffff"));
        ivDownloadMyCards.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivDownloadMyCards.setImageResource(R.drawable.bouton_vert_clicked);
                Intent intent = new Intent(GameInitRollActivity.this, DecksActivity.class);
                intent.putExtra("gameId", gameId);
                startActivity(intent);
            }
        });

        // Download Family wakan
        ivDownloadWakan = findViewById(R.id.button_download_wakan);
        final TextView  tvDownloadWakan = findViewById(R.id.button_downloadWakanTxt);
        tvDownloadWakan.setTypeface(font_grunge);
        tvDownloadWakan.setTextColor(Color.parseColor("#ffffff"));
        // Kept as a final local so the click listeners can hand the activity to
        // PopupDownloadCallTask.
        final GameInitRollActivity mContext = this;
        ivDownloadWakan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // updated turns true only after the initial load succeeds. Before that, or after a
                // failed load, the click shows a needs-connection dialog whose OK and cancel
                // handlers restore the normal button image.
                if (updated) {
                    ivDownloadWakan.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_vert_clicked));
                    new PopupDownloadCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "wakan");
                } else {
                    new AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ivDownloadWakan.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_vert));
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    ivDownloadWakan.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_vert));
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();

                }
            }
        });

        // Download Family hortus
        ivDownloadHortus = findViewById(R.id.button_download_hortus);
        final TextView  tvDownloadHortus = findViewById(R.id.button_downloadHortusTxt);
        tvDownloadHortus.setTypeface(font_grunge);
        tvDownloadHortus.setTextColor(Color.parseColor("#ffffff"));
        ivDownloadHortus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (updated) {
                    // Same flow as the wakan button, except that the family argument passed to
                    // PopupDownloadCallTask is "hortus".
                    ivDownloadHortus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_vert_clicked));
                    new PopupDownloadCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "hortus");
                } else {
                    new AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ivDownloadWakan.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_vert));
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    ivDownloadWakan.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_vert));
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }

            }
        });

        // Default
        if (DataHolder.symboles == null) {
            DataHolder.symboles = new Drawable[] {ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)
            };
        }

        // Each figure set gets its own getDrawable calls, separate from the shared table, for the
        // tinted figure rows of the detail and upgrade dialogs.
        coloredSymboles1 = new Drawable[] {
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)

        };
        coloredSymboles2 = new Drawable[] {
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)
        };
        coloredSymboles3 = new Drawable[] {
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)
        };

        final ImageView ivBackground = findViewById(R.id.image_background);
        getBackground("page", "7000002", ivBackground,"");
        getOptions(ivBackground);

        // History
        if (savedInstanceState==null) {
            // An empty history sends the player to LoginActivity. NFC dispatch is switched off
            // first, and the try catches the exception a null adapter throws. This activity goes
            // on with the rest of its setup regardless.
            if (DataHolder.history.size()==0) {
                try {
                    stopForegroundDispatch(this, mNfcAdapter);
                } catch(Exception ignored){}

                startActivity(new Intent(this, LoginActivity.class));
            }
            // An entry is pushed at the front only when the front entry names another class, so
            // recreating this screen does not stack duplicates. The entry keeps only gameId, not
            // deck, so returning through history reopens the full list.
            if (DataHolder.history.size()>0 && DataHolder.history.get(0).get("activity")!=this.getClass()) {
                // Build history
                Hashtable<String,Object> h = new Hashtable<>();
                h.put("activity", this.getClass());
                Hashtable<String,Object> ex = new Hashtable<>();
                ex.put("gameId", gameId);
                h.put("extra", ex);

                DataHolder.history.add(0, h);
            }
        }

        // If account is null, reconnect
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            } catch (Exception ex) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(ex.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(ex.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The reload button's handler is empty, so the dialog only closes.
                        new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }

        // Get players and dixes
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        Log.d("DeckActivity", "onStart");
        super.onStart();
        // Restarts the load only when onStop cancelled it; a task that finished or is still
        // running is kept.
        if (networkCall!=null && networkCall.isCancelled()) networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        Log.d("DeckActivity", "onStop");
        super.onStop();
        // A cancelled AsyncTask never reaches onPostExecute, so a screen stopped during the load
        // keeps an empty list until onStart starts the load again.
        if (networkCall!=null && networkCall.getStatus()!=AsyncTask.Status.FINISHED) networkCall.cancel(true);
    }

    @Override
    protected void onDestroy() {
        // Stops each wheel created so far; wheels never created are null and skipped. Only the
        // wheel objects in the fields at this point are reached.
        if (wheel1 != null) wheel1.stopWheel();
        if (wheel2 != null) wheel2.stopWheel();
        if (wheel3 != null) wheel3.stopWheel();
        if (wheel4 != null) wheel4.stopWheel();
        if (wheel5 != null) wheel5.stopWheel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same recovery as in onCreate, repeated on each resume, so a failed reconnect is tried
        // again each time the screen comes back.
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            } catch (Exception ex) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(ex.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(ex.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }

        try {
            // Foreground dispatch is on only while the screen is resumed. It is paired with the
            // disable in onPause, and a failure is ignored so the screen still works without NFC.
            if(mNfcAdapter!=null) setupForegroundDispatch(this, mNfcAdapter);
        } catch(Exception ignored){}
    }

    @Override
    protected void onPause() {
        try {
            // The disable runs before super.onPause, while the activity is still in the
            // foreground, which the NFC adapter requires for foreground dispatch.
            if (mNfcAdapter!=null) stopForegroundDispatch(this, mNfcAdapter);
        } catch (Exception ignored) {}
        super.onPause();
    }

    /**
     * *** NFC ***
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The dispatch intent uses FLAG_ACTIVITY_SINGLE_TOP, so a tag found while this screen is
        // on top arrives here instead of starting a new instance. getIntent() keeps the old
        // intent.
        handleIntent(intent);
    }

    /**
     * Three actions lead to NdefReaderTask: TAG_DISCOVERED always, NDEF_DISCOVERED only with a
     * text/plain type, and TECH_DISCOVERED only when the tag lists the Ndef technology. Any other
     * action, including a normal launch, is ignored.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Started with plain execute on the serial executor, so tag lookups run one after
            // another rather than side by side.
            new NdefReaderTask().execute(tag);
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask().execute(tag);
            } else {
                Log.d("DeckActivity", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Assumes the intent carries a tag. The loop stops at the first technology that equals
            // the Ndef class name, so each tag is read once at most.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask().execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * Builds a SINGLE_TOP PendingIntent back to the same activity class, with request code 0 and
     * flags 0, and one filter for ACTION_TAG_DISCOVERED in the default category; the empty tech
     * list adds no technology matches. Static so other activities can reuse it with their own
     * class.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        IntentFilter[] filters     = new IntentFilter[1];
        String[][]     techList    = new String[][] {};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * Static counterpart of the setup; onCreate and onPause call it inside try blocks, so an
     * exception it throws, such as from a null adapter, is ignored there.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    // NETWORK Call
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        /**
         * The views that onPostExecute builds for the columns use this activity as their context.
         */
        private Context mContext = null;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        /**
         * Returns a table with result ("ok" or "ko"), network_failure (the exception message or
         * "ko") and json (the profile reply). The later requests store their replies in the
         * activity's fields, not in the table.
         */
        @Override
        protected Hashtable doInBackground(String... strings) {
            Hashtable h = new Hashtable();
            GoogleSignInAccount acct = DataHolder.account;
            Hashtable<String, String> headers = new Hashtable();
            try {
                h.put("result", "ok");
                try {
                    // isCancelled is checked before the reconnect and before the requests, so a
                    // task that onStop cancelled before it reached them makes no network calls.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account==null) {
                        reconnect();
                    }
                } catch (Exception ex) {
                    h.put("network_failure", ex.getMessage());
                    h.put("result", "ko");
                }

                // Without a connection or an account, the else branch marks the result ko with
                // failure "ko", which onPostExecute turns into the generic page error.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    String url;

                    JSONObject j_profile = null;
                    try {
                        // Token retry used by every request in this class: when the reply's result
                        // is token_timeout, simpleReconnect refreshes the account and the same URL
                        // is sent once more with the new id token. A second timeout is not
                        // retried, and the caller receives that reply.
                        url = "/account-id?account=" + DataHolder.account.getEmail() + "&locale=" + DataHolder.locale;
                        j_profile = getJSONObjectFromURI(url, headers);
                        if (j_profile.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            j_profile = getJSONObjectFromURI(url, headers);
                        }
                    } catch (Exception ex) {
                        h.put("network_failure", ex.getMessage());
                        h.put("result", "ko");
                    }

                    // Get deck cards
                    try {
                        if (deck != null) {
                            // The deck name is URL-encoded because it comes from the intent and
                            // can hold spaces or punctuation; the id in this URL is fixed.
                            url = "/get-deck?id=4000009&deckname=" + URLEncoder.encode(deck,"UTF-8") + "&locale=" + DataHolder.locale;
                            jDeck = getJSONObjectFromURI(url,headers);
                            Log.d("GameOnCard", "jDeck : " + jDeck.toString());
                            if (jDeck.optString("result").equals("token_timeout")) {
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jDeck = getJSONObjectFromURI(url,headers);
                            }
                        }
                    } catch (Exception ex) {
                        h.put("network_failure", ex.getMessage());
                        h.put("result", "ko");
                    }

                    // Get Player info
                    try {
                        url = "/roll-player";
                        // The profile is stored under json only after this request succeeds. When
                        // it throws, the result is ko and onPostExecute never reads json.
                        jRollPlayer = getJSONObjectFromURI(url,headers);
                        if (jRollPlayer.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jRollPlayer = getJSONObjectFromURI(url,headers);
                        }

                        h.put("json", j_profile);
                    } catch (Exception ex) {
                        h.put("network_failure", ex.getMessage());
                        h.put("result", "ko");
                    }

                    // Get Event dixe info
                    try {
                        url = "/game-dixeoncard-events?locale=" + DataHolder.locale;
                        // This request sends no headers, so the event list needs no token and has
                        // no token retry.
                        jRollDixeEvents = getJSONObjectFromURI(url);
                    } catch (Exception ex) {
                        h.put("network_failure", ex.getMessage());
                        h.put("result", "ko");
                    }

                } else {
                    h.put("network_failure", "ko");
                    h.put("result", "ko");
                }
            } catch (Exception ex) {
                // Only prints; the table keeps the result it had, so an exception here does not by
                // itself mark the load ko.
                ex.printStackTrace();
            }

            return h;
        }

        @Override
        protected void onPreExecute() {}

        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(Hashtable json) {
            try {
                if (!isCancelled()) {
                    Log.d("GameInitRoll", json.toString());
                    // Every ko path in doInBackground also sets network_failure, so this branch
                    // catches every failed load. The message starts generic, and the failure text
                    // "network" or "google" then picks a specific one.
                    if (((String)json.get("result")).equals("ko") && json.containsKey("network_failure")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (json.containsKey("network_failure") && json.get("network_failure").equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        }
                        if (json.containsKey("network_failure") && json.get("network_failure").equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }
                        new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInitRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    } else {
                        // Marks a successful load; from now on the wakan and hortus buttons start
                        // PopupDownloadCallTask.
                        updated = true;

                        // Compares yyyy-MM-dd strings in the device's default time zone. The
                        // upgrade counts as used today only when both stored dates equal today's
                        // string; one stale date is enough to offer it. A missing key throws and
                        // ends in the unknown-error dialog.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = new Date();
                        if (!jRollPlayer.getString("last_upgrade").equals(sdf.format(date)) || !jRollPlayer.getString("last_app_upgrade").equals(sdf.format(date))) {
                            upgrade_done = false;
                        }

                        // With the upgrade already used, the button is dimmed to alpha 70 and its
                        // click only explains that the player must wait; otherwise the click
                        // explains how to upgrade a figure. Both dialogs restore the normal button
                        // image on OK or cancel.
                        if (upgrade_done) {
                            ivUpgrade.setImageAlpha(70);
                            ivUpgrade.setVisibility(View.VISIBLE);
                            tvUpgrade.setText(DataHolder.res.getString(R.string.msg_games_upgradeAlreadyUsed));
                            ivUpgrade.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    ivUpgrade.setImageResource(R.drawable.bouton_upgrade_clicked);
                                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                           .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                           .setMessage(DataHolder.res.getString(R.string.msg_games_waitTomorrowForUpgrade))
                                           .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                               public void onClick(DialogInterface dialog, int which) {
                                                   ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                               }
                                           })
                                           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                               public void onCancel(DialogInterface dialog) {
                                                   ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                               }
                                           })
                                           .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        } else {
                            ivUpgrade.setVisibility(View.VISIBLE);
                            tvUpgrade.setText(DataHolder.res.getString(R.string.msg_games_upgradeAvailable));
                            ivUpgrade.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    ivUpgrade.setImageResource(R.drawable.bouton_upgrade_clicked);
                                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_games_upgradeFigure))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                public void onCancel(DialogInterface dialog) {
                                                    ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }

                        // Group dixes by figure
                        Hashtable<String, Vector> dixes_hy = new Hashtable<>();
                        // Loop in json
                        for (int i=0; i< ((JSONObject)json.get("json")).getJSONArray("dixes").length(); i++) {
                            if (dixes_hy.get(((JSONObject)json.get("json")).getJSONArray("dixes").getJSONObject(i).getString("figureId"))==null) {
                                Vector<JSONObject> dixes = new Vector<>();
                                dixes.add(((JSONObject) json.get("json")).getJSONArray("dixes").getJSONObject(i));
                                dixes_hy.put(((JSONObject)json.get("json")).getJSONArray("dixes").getJSONObject(i).getString("figureId"), dixes);
                            } else {
                                dixes_hy.get(((JSONObject)json.get("json")).getJSONArray("dixes").getJSONObject(i).getString("figureId")).add(((JSONObject)json.get("json")).getJSONArray("dixes").getJSONObject(i));
                            }

                        }

                        // Load dixes by figure
                        List<String> list = Collections.list(dixes_hy.keys());
                        Collections.sort(list);

                        for (String key: list) {
                            // Decides whether the figure gets a column. With no deck, every figure
                            // shows. With a deck, the figure shows when any of its dixes matches
                            // one of the first six ids in the comma-separated dixesId. A deck with
                            // fewer ids ends its loop on the first index past the end, and a reply
                            // without dixesId hides the figure.
                            boolean seemyDixe = false;
                            try {
                                if (jDeck == null) {
                                    seemyDixe = true;
                                } else {
                                    try {
                                        String[] dixesId = jDeck.getString("dixesId").split(",");
                                        // Example: dixesId "a,b" checks indexes 0 and 1; index 2
                                        // throws ArrayIndexOutOfBoundsException, and the catch
                                        // below ends the loop.
                                        for (int idDixe = 0; idDixe <= 5; idDixe++) {
                                            try {
                                                for (int j=0; j<dixes_hy.get(key).size(); j++) {
                                                    if (((JSONObject) dixes_hy.get(key).get(j)).getString("dixeId").equals(dixesId[idDixe])) {
                                                        seemyDixe = true;
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                // Deck holds fewer ids
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        seemyDixe = false;
                                    }
                                }
                            } catch (Exception ex) {
                                seemyDixe = true;
                            }

                            if (seemyDixe) {
                                // Add concrete DiXe overview in ll
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                                RelativeLayout rl = new RelativeLayout(mContext);
                                rl.setLayoutParams(params);

                                // Image
                                ImageView iv = new ImageView(mContext);
                                iv.setAdjustViewBounds(true);
                                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The picture is a square a third as high as llDixes; on a
                                // 900-pixel-high list it is 300 by 300. The height is read now, so
                                // a list that has not been laid out yet gives a zero-sized
                                // picture.
                                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(llDixes.getHeight()/3, llDixes.getHeight()/3);
                                iv.setLayoutParams(rparams);

                                rl.addView(iv);

                                // TextView
                                if (jDeck==null && dixes_hy.get(key).size()!=1) {
                                    TextView tv = new TextView(mContext);
                                    tv.setText(String.valueOf(dixes_hy.get(key).size()));
                                    tv.setTypeface(null, Typeface.BOLD);
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                                    rl.addView(tv);
                                }

                                LinearLayout ll = new LinearLayout(mContext);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                ll.addView(rl);

                                ScrollView sv = new ScrollView(mContext);
                                LinearLayout lln = new LinearLayout(mContext);
                                lln.setOrientation(LinearLayout.VERTICAL);
                                lln.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                sv.addView(lln);
                                // The ScrollView takes weight 0.5 of the column's height, and the
                                // expanded tables scroll inside it.
                                sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
                                ll.addView(sv);


                                LinearLayout.LayoutParams paramsll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                ll.setLayoutParams(paramsll);

                                llDixes.addView(ll);

                                // Hand-off table to ImageCallTask: the figure's dixes, its name,
                                // image file name and id, plus the picture view to fill and the
                                // empty layout to expand. The name and image come from the first
                                // dixe of the group, which grouping guarantees to exist.
                                Hashtable<String, Object> ht = new Hashtable<>();
                                ht.put("dixe", dixes_hy.get(key));
                                ht.put("figureName", ((JSONObject) dixes_hy.get(key).elementAt(0)).getString("figureName"));
                                ht.put("figureImage", ((JSONObject) dixes_hy.get(key).elementAt(0)).getString("figureImage"));
                                ht.put("figureId", key);
                                ht.put("imageView", iv);
                                ht.put("linearLayout", lln);
                                new ImageCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ht);
                            }
                        }
                    }

                    // The progress bar is hidden on both the error and the success path, but not
                    // when the task was cancelled.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                try {
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    goHistory(GameInitRollActivity.this);
                }
            }
        }
    }

    // Figure image call
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            // onPostExecute receives only the returned table, so the views and data from the input
            // are copied into it along with the bitmap.
            Hashtable<String,Object> htr             = new Hashtable<>();
            Hashtable<String, Object> hRollDeserialize = hashtables[0];
            try {
                // Retrieve values
                htr.put("imageView", (ImageView) hRollDeserialize.get("imageView"));

                String    figureImage  = (String) hRollDeserialize.get("figureImage");
                String    figureId     = (String) hRollDeserialize.get("figureId");
                String    figureName   = (String) hRollDeserialize.get("figureName");
                Vector    dixe         = (Vector)hRollDeserialize.get("dixe");
                LinearLayout ll        = (LinearLayout)hRollDeserialize.get("linearLayout");

                htr.put("figureimage", figureImage);
                htr.put("figureName", figureName);
                htr.put("figureId", figureId);
                htr.put("dixe", dixe);
                htr.put("linearLayout", ll);

                // Load figure image
                ContextWrapper cw = new ContextWrapper(GameInitRollActivity.this);
                // Private "figures" directory of the app
                File directory = cw.getDir("figures", Context.MODE_PRIVATE);
                // Figure file named after the figure id
                File mypath = new File(directory, figureId);

                Bitmap bitmap = null;
                // A file that exists but does not decode counts as missing, so it is downloaded
                // again and overwritten. A valid file is decoded twice: once for this test and
                // once in the else branch.
                if (!mypath.exists() || BitmapFactory.decodeFile(mypath.toString())==null) {
                    // If image does not exist, download it
                    String url = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                    try {
                        // URL.getContent returns the stream for image content. A failure that is
                        // not an IOException, such as a failed cast, skips to the outer catch,
                        // which leaves img unset.
                        InputStream is = (InputStream) new URL(url).getContent();
                        try {
                            bitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                        if (bitmap != null) {
                            // Save figure image
                            FileOutputStream fos = new FileOutputStream(mypath);
                            // saved stays false when compress fails or throws, and the finally
                            // then deletes the partial file, so a broken file is not left in the
                            // cache.
                            boolean saved = false;
                            try {
                                // Use the compress method on the BitMap object to write image to the OutputStream
                                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                                if (!saved) mypath.delete();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // If image exists
                    bitmap = BitmapFactory.decodeFile(mypath.toString());
                }

                // May be null after a failed download; onPostExecute then sets a null bitmap,
                // which leaves the picture empty but still clickable.
                htr.put("img", bitmap);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            return htr;
        }

        protected void onProgressUpdate(String... values) {}

        @Override
        protected void onPostExecute(final Hashtable hResult) {
            try {
                ImageView iv = (ImageView) hResult.get("imageView");
                final Vector dixe = (Vector) hResult.get("dixe");

                final Bitmap img     = (Bitmap)hResult.get("img");
                iv.setImageBitmap(img);

                final LinearLayout linearLayout = (LinearLayout)hResult.get("linearLayout");
                // Add dixe detail
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Expand or collapse
                        if (linearLayout.getChildCount()==0) {
                            // In deck mode nothing is added to the column, so it stays empty and
                            // every click opens the detail dialogs again. One PopupCallTask starts
                            // per matching dixe; when several match, only the first to claim
                            // working shows a dialog, and the rest end as "working".
                            if (jDeck!=null) {
                                try {
                                    for (int j=0; j<dixe.size(); j++) {
                                        String[] dixesId = jDeck.getString("dixesId").split(",");
                                        // Unlike the filter in NetworkCallTask, this loop also
                                        // stops at the length of the id array, so a deck with
                                        // fewer than six ids needs no exception to end the loop.
                                        for (int idDixe = 0; idDixe <= 5 && idDixe < dixesId.length; idDixe++) {
                                            if (((JSONObject) dixe.get(j)).getString("dixeId").equals(dixesId[idDixe])) {
                                                // Add concrete DiXe overview in ll
                                                Hashtable<String, Object> ht = new Hashtable<>();
                                                if (img != null) ht.put("img", img);
                                                ht.put("dixeId", ((JSONObject) dixe.get(j)).getString("dixeId"));
                                                ht.put("label", hResult.get("figureName"));
                                                ht.put("level", ((JSONObject) dixe.get(j)).getString("level"));
                                                ht.put("figureId", hResult.get("figureId"));

                                                // Server symbols are numbered from 1 and the
                                                // drawable tables are indexed from 0, so symbol 1 is
                                                // stored as 0 and PopupCallTask uses the values as
                                                // indexes directly.
                                                ht.put("symb1", ((JSONObject) dixe.get(j)).getInt("symb1") - 1);
                                                ht.put("symb2", ((JSONObject) dixe.get(j)).getInt("symb2") - 1);
                                                ht.put("symb3", ((JSONObject) dixe.get(j)).getInt("symb3") - 1);
                                                ht.put("symb4", ((JSONObject) dixe.get(j)).getInt("symb4") - 1);
                                                ht.put("symb5", ((JSONObject) dixe.get(j)).getInt("symb5") - 1);

                                                new PopupCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ht);
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {}
                            } else {
                                // The full list builds one table per dixe: a spacer row, a
                                // separator row, a spacer row, the level label row and a row of
                                // five symbols with a separator after the first. The tables stack
                                // in the column's scroll area.
                                for (int j=0; j<dixe.size(); j++) {
                                    // Result ImageView and text view
                                    final TableLayout tl = new TableLayout(GameInitRollActivity.this);
                                    TableRow mRowLabel     = new TableRow(GameInitRollActivity.this);
                                    TableRow mRowSymb_1    = new TableRow(GameInitRollActivity.this);
                                    ImageView mSymb_1      = new ImageView(GameInitRollActivity.this);
                                    ImageView mSymb_2      = new ImageView(GameInitRollActivity.this);
                                    ImageView mSymb_3      = new ImageView(GameInitRollActivity.this);
                                    ImageView mSymb_4      = new ImageView(GameInitRollActivity.this);
                                    ImageView mSymb_5      = new ImageView(GameInitRollActivity.this);
                                    ImageView mSeparator   = new ImageView(GameInitRollActivity.this);

                                    mSeparator.setBackgroundColor(Color.parseColor("#d0ffffff"));
                                    // Square symbol cell one eighteenth of the list height; a
                                    // 900-pixel list gives 50 by 50.
                                    TableRow.LayoutParams lpRow     = new TableRow.LayoutParams(llDixes.getHeight() / 18, llDixes.getHeight() / 18);
                                    // This params object is shared by both spacer images and by
                                    // the separator. Setting span to 6 further down changes the
                                    // same object, so all three views get span 6 when they are
                                    // laid out.
                                    TableRow.LayoutParams lplineRow = new TableRow.LayoutParams(0, 10);

                                    // Add span line
                                    TableRow tlSpan = new TableRow(GameInitRollActivity.this);
                                    ImageView mlineSpan_1 = new ImageView(GameInitRollActivity.this);
                                    mlineSpan_1.setAdjustViewBounds(true);
                                    mlineSpan_1.setScaleType(ImageView.ScaleType.FIT_XY);
                                    mlineSpan_1.setLayoutParams(lplineRow);
                                    mlineSpan_1.setImageResource(android.R.drawable.divider_horizontal_dark);
                                    tlSpan.addView(mlineSpan_1);

                                    // Add span line 1
                                    TableRow tlSpan1 = new TableRow(GameInitRollActivity.this);
                                    ImageView mlineSpan_2 = new ImageView(GameInitRollActivity.this);
                                    mlineSpan_2.setAdjustViewBounds(true);
                                    mlineSpan_2.setScaleType(ImageView.ScaleType.FIT_XY);
                                    mlineSpan_2.setLayoutParams(lplineRow);
                                    mlineSpan_2.setImageResource(android.R.drawable.divider_horizontal_dark);
                                    tlSpan1.addView(mlineSpan_2);

                                    // Add separator
                                    ImageView mline = new ImageView(GameInitRollActivity.this);
                                    mline.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                                    mline.setAdjustViewBounds(true);
                                    mline.setImageAlpha(100);
                                    mline.setScaleType(ImageView.ScaleType.FIT_XY);
                                    lplineRow.span = 6;
                                    mline.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 30));

                                    // Add image separator line
                                    TableRow tlLine = new TableRow(GameInitRollActivity.this);
                                    // Replaces the 30-pixel params set just above, so the
                                    // separator uses the shared 10-pixel, span-6 params.
                                    mline.setLayoutParams(lplineRow);

                                    tlLine.addView(mline);

                                    tl.addView(tlSpan);
                                    tl.addView(tlLine);
                                    tl.addView(tlSpan1);

                                    try {
                                        // label
                                        AppCompatTextView tv = new AppCompatTextView(GameInitRollActivity.this);
                                        // Here the defaults call comes after the uniform
                                        // configuration, so the label auto-sizes with the
                                        // platform's default range rather than 1 to 20 dip; the
                                        // event chooser calls them in the other order.
                                        tv.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                                        tv.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                        // The label box is one fifteenth of the list height on
                                        // each side and spans three cells.
                                        TableRow.LayoutParams lprow = new TableRow.LayoutParams(llDixes.getHeight() / 15, llDixes.getHeight() / 15);
                                        lprow.span = 3;
                                        tv.setLayoutParams(lprow);
                                        tv.setText("lvl " + ((JSONObject) dixe.get(j)).getString("level"));
                                        tv.setTypeface(font_quicksand_bold);
                                        mRowLabel.addView(tv);

                                        // symbole 1
                                        mSymb_1.setImageDrawable(DataHolder.symboles[((JSONObject) dixe.get(j)).getInt("symb1") - 1]);
                                        mSymb_1.setAdjustViewBounds(true);
                                        mSymb_1.setScaleType(ImageView.ScaleType.FIT_XY);
                                        mSymb_1.setLayoutParams(lpRow);
                                        mRowSymb_1.addView(mSymb_1);
                                        mSeparator.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_separator));
                                        mSeparator.setAdjustViewBounds(true);
                                        mSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
                                        mSeparator.setLayoutParams(lpRow);
                                        mRowSymb_1.addView(mSeparator);

                                        // symbole 2
                                        mSymb_2.setImageDrawable(DataHolder.symboles[((JSONObject) dixe.get(j)).getInt("symb2") - 1]);
                                        mSymb_2.setAdjustViewBounds(true);
                                        mSymb_2.setScaleType(ImageView.ScaleType.FIT_XY);
                                        mSymb_2.setLayoutParams(lpRow);
                                        mRowSymb_1.addView(mSymb_2);

                                        // symbole 3
                                        mSymb_3.setAdjustViewBounds(true);
                                        mSymb_3.setScaleType(ImageView.ScaleType.FIT_XY);
                                        mSymb_3.setLayoutParams(lpRow);
                                        mSymb_3.setImageDrawable(DataHolder.symboles[((JSONObject) dixe.get(j)).getInt("symb3") - 1]);
                                        mRowSymb_1.addView(mSymb_3);

                                        // symbole 4
                                        mSymb_4.setAdjustViewBounds(true);
                                        mSymb_4.setScaleType(ImageView.ScaleType.FIT_XY);
                                        mSymb_4.setLayoutParams(lpRow);
                                        mSymb_4.setImageDrawable(DataHolder.symboles[((JSONObject) dixe.get(j)).getInt("symb4") - 1]);
                                        mRowSymb_1.addView(mSymb_4);

                                        // symbole 5
                                        mSymb_5.setAdjustViewBounds(true);
                                        mSymb_5.setScaleType(ImageView.ScaleType.FIT_XY);
                                        mSymb_5.setLayoutParams(lpRow);
                                        mSymb_5.setImageDrawable(DataHolder.symboles[((JSONObject) dixe.get(j)).getInt("symb5") - 1]);
                                        mRowSymb_1.addView(mSymb_5);

                                        tl.addView(mRowLabel);
                                        tl.addView(mRowSymb_1);

                                        // Input for PopupCallTask. Besides the dixe data, it
                                        // carries the symbol row, so the detail task can remove
                                        // the highlight once it finishes.
                                        final Hashtable<String, Object> hDixe = new Hashtable<>();
                                        if (img != null) hDixe.put("img", img);
                                        hDixe.put("dixeId", ((JSONObject) dixe.get(j)).getString("dixeId"));
                                        hDixe.put("label", hResult.get("figureName"));
                                        hDixe.put("level", ((JSONObject) dixe.get(j)).getString("level"));
                                        hDixe.put("figureId", hResult.get("figureId"));
                                        hDixe.put("symb1", ((JSONObject) dixe.get(j)).getInt("symb1") - 1);
                                        hDixe.put("symb2", ((JSONObject) dixe.get(j)).getInt("symb2") - 1);
                                        hDixe.put("symb3", ((JSONObject) dixe.get(j)).getInt("symb3") - 1);
                                        hDixe.put("symb4", ((JSONObject) dixe.get(j)).getInt("symb4") - 1);
                                        hDixe.put("symb5", ((JSONObject) dixe.get(j)).getInt("symb5") - 1);
                                        hDixe.put("row", mRowSymb_1);

                                        // A click puts a black border on the symbol row and starts
                                        // the detail dialog. PopupCallTask clears the border on
                                        // every outcome except the page-error dialog and an
                                        // exception.
                                        tl.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // Highlight selection
                                                mRowSymb_1.setBackgroundResource(R.drawable.border_black);

                                                new PopupCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDixe);
                                            }
                                        });
                                    } catch (Exception ex) {
                                       ex.printStackTrace();
                                    }
                                    linearLayout.addView(tl);
                                }
                            }
                        } else {
                            // Collapsing removes every table, and the next click builds them again
                            // from the stored dixes.
                            linearLayout.removeAllViews();
                        }
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the detail dialog of one dixe. In the background it claims working, loads the
     * figure's skill label and skill picture (cached in figures_skills) and then the dixe's
     * /rolldixe-id record with its three figures and its event. The input table needs figureId,
     * dixeId, label, level and zero-based symb1 to symb5, and may hold img and row.
     */
    private class PopupCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        @Override
        protected void onPreExecute() {
            // working is read on the UI thread outside claimWorking, so the progress bar only
            // shows when no other task held the flag at this moment.
            if (!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            Hashtable ht                     = hashtables[0];
            String figureId                  = (String) ht.get("figureId");
            String dixeId                    = (String)ht.get("dixeId");

            Hashtable<String, String> headers = new Hashtable<>();

            try {
                ht.put("result", "ok");

                // When another task holds working, the result is "working" and no request is made;
                // onPostExecute then only clears the row highlight.
                if (claimWorking()) {
                    try {
                        // Reconnect
                        if (DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception ex) {
                        ht.put("network_failure", ex.getMessage());
                        ht.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        JSONObject jRollDixe    = null;
                        JSONObject jSkill       = null;

                        try {
                            // This figure request sends no token headers and has no token retry;
                            // the gameId given to the screen selects the game.
                            String url = "/game-figure?id=" + figureId + "&gameId=" + gameId + "&locale=" + DataHolder.locale;
                            Log.d("GameInitRollActivity", "game-figure?id=" + figureId + "&gameId=" + gameId + "&locale=" + DataHolder.locale);
                            jSkill = getJSONObjectFromURI(url);
                        } catch(Exception ex) {
                            ht.put("network_failure", ex.getMessage());
                            ht.put("result", "ko");
                        }
                        Log.d("GameInitRollActivity", "jSkill : " + jSkill.toString());
                        if (jSkill!=null) {
                            // A reply without skillLabel throws here, and the outer catch marks
                            // the result ko.
                            ht.put("skill", jSkill.getString("skillLabel"));

                            ContextWrapper cw = new ContextWrapper(GameInitRollActivity.this);
                            // Private "figures_skills" directory of the app
                            File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                            // Skill file named after the figure id
                            File mypath = new File(directory, figureId);

                            Bitmap bitmap_s = null;
                            if (!mypath.exists() || BitmapFactory.decodeFile(mypath.toString()) == null) {
                                // If image does not exist, download it
                                String url = DataHolder.dixeIO + "/dixes-media/" + jSkill.getString("perso_skills");
                                try {
                                    InputStream is = (InputStream) new URL(url).getContent();
                                    try {
                                        bitmap_s = BitmapFactory.decodeStream(is);
                                    } finally {
                                        is.close();
                                    }
                                    if (bitmap_s != null) {
                                        // Save figure image
                                        FileOutputStream fos = new FileOutputStream(mypath);
                                        boolean saved = false;
                                        try {
                                            // Use the compress method on the BitMap object to write image to the OutputStream
                                            saved = bitmap_s.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                            fos.flush();
                                        } finally {
                                            fos.close();
                                            if (!saved) mypath.delete();
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // If image exists
                                bitmap_s = BitmapFactory.decodeFile(mypath.toString());
                            }

                            ht.put("img_skill", bitmap_s);

                            // Retrieve diXe info
                            try {
                                // Fetches the dixe's own record with the token retry. It holds the
                                // level, the event and figures f1 to f3, and its success sets the
                                // result back to ok.
                                String url = "/rolldixe-id?id=" + dixeId + "&locale=" + DataHolder.locale;
                                jRollDixe = getJSONObjectFromURI(url,headers);
                                if (jRollDixe.optString("result").equals("token_timeout")) {
                                    simpleReconnect();
                                    headers.put("jwt-token", DataHolder.account.getIdToken());
                                    jRollDixe = getJSONObjectFromURI(url,headers);
                                }

                                ht.put("jRollDixe", jRollDixe);
                                ht.put("result", "ok");
                            } catch (Exception ex) {
                                ht.put("network_failure", ex.getMessage());
                                ht.put("result", "ko");
                            }
                        }
                    } else {
                        // Without a connection or an account, the result is ko with no
                        // network_failure key, so onPostExecute shows nothing and only hides the
                        // progress bar and clears working.
                        ht.put("result", "ko");
                    }
                } else {
                    ht.put("result", "working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ht.put("result", "ko");
            }

            return ht;
        }

        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(final Hashtable hResult) {
            try {
                // The error dialog's OK goes back through history; working is cleared by the
                // common end below this if.
                if (((String)hResult.get("result")).equals("ko") && hResult.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    // Remove selection
                    if (hResult.containsKey("row")) ((TableRow)hResult.get("row")).setBackgroundResource(0);

                    if (((String)hResult.get("result")).equals("ok")) {

                        final JSONObject jRollDixe               = (JSONObject) hResult.get("jRollDixe");
                        final String dixeId               = (String)hResult.get("dixeId");
                        Bitmap bi_s                       = (Bitmap)hResult.get("img_skill");
                        String   figureName               = (String) hResult.get("label");
                        Bitmap   figureImage              = (Bitmap) hResult.get("img");
                        // The level comes from the server record, not from the caller's table, so
                        // the dialog and the level thresholds follow the server.
                        final String level                = jRollDixe.getString("level");
                        String skill                      = (String) hResult.get("skill");
                        final String figureId             = (String) hResult.get("figureId");

                        final int symb1                 = (Integer) hResult.get("symb1");
                        final int symb2                 = (Integer) hResult.get("symb2");
                        final int symb3                 = (Integer) hResult.get("symb3");
                        final int symb4                 = (Integer) hResult.get("symb4");
                        final int symb5                 = (Integer) hResult.get("symb5");

                        // Figure f1 has three symbols, f2 four and f3 five, each numbered from 1.
                        // A reply missing any of these keys throws, and the dialog is not shown.
                        final int fig_symb1_1           = jRollDixe.getJSONObject("figures").getJSONObject("f1").getInt("s1");
                        final int fig_symb1_2           = jRollDixe.getJSONObject("figures").getJSONObject("f1").getInt("s2");
                        final int fig_symb1_3           = jRollDixe.getJSONObject("figures").getJSONObject("f1").getInt("s3");
                        final int fig_symb2_1           = jRollDixe.getJSONObject("figures").getJSONObject("f2").getInt("s1");
                        final int fig_symb2_2           = jRollDixe.getJSONObject("figures").getJSONObject("f2").getInt("s2");
                        final int fig_symb2_3           = jRollDixe.getJSONObject("figures").getJSONObject("f2").getInt("s3");
                        final int fig_symb2_4           = jRollDixe.getJSONObject("figures").getJSONObject("f2").getInt("s4");
                        final int fig_symb3_1           = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s1");
                        final int fig_symb3_2           = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s2");
                        final int fig_symb3_3           = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s3");
                        final int fig_symb3_4           = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s4");
                        final int fig_symb3_5           = jRollDixe.getJSONObject("figures").getJSONObject("f3").getInt("s5");

                        AlertDialog.Builder builder3 = new AlertDialog.Builder(GameInitRollActivity.this);
                        // The Close handler is empty; the dialog closes by itself when the button
                        // is pressed.
                        builder3.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        // The dialog is created before its view is set, so the event chooser and
                        // the upgrade dialog can dismiss it through the field.
                        alertDixe = builder3.create();

                        View alertLayout = LayoutInflater.from(GameInitRollActivity.this).inflate(R.layout.dialog_rolldixe, null);

                        ImageView iv = alertLayout.findViewById(R.id.dialog_imageview);

                        int padding_top;
                        int spacing1;
                        int skill_size;
                        int picture_size;
                        int symb_size;
                        int upgrade_size;

                        // Sizes come from the smaller side s: top padding 7%, spacing 10%, skill
                        // row 25%, skill picture s/4, figure symbols s/12, upgrade buttons s/16.
                        // For a 1080 by 1920 portrait screen: 75, 108, 270, 270, 90 and 67 pixels,
                        // the percentages rounded down with Math.floor and the divisions
                        // truncated.
                        if (rootContainer.getWidth()<rootContainer.getHeight()) {
                            padding_top = (int) Math.floor((double) rootContainer.getWidth() * 0.07d);
                            spacing1    = (int) Math.floor((double) rootContainer.getWidth() * 0.1d);
                            skill_size  = (int) Math.floor((double) rootContainer.getWidth() * 0.25d);
                            symb_size   = rootContainer.getWidth()/4;
                            picture_size= rootContainer.getWidth()/12;
                            upgrade_size= rootContainer.getWidth()/16;
                        } else {
                            padding_top = (int) Math.floor((double) rootContainer.getHeight() * 0.07d);
                            spacing1    = (int) Math.floor((double) rootContainer.getHeight() * 0.1d);
                            skill_size  = (int) Math.floor((double) rootContainer.getHeight() * 0.25d);
                            symb_size   = rootContainer.getHeight()/4;
                            picture_size= rootContainer.getHeight()/12;
                            upgrade_size= rootContainer.getHeight()/16;
                        }

                        LinearLayout.LayoutParams lp1  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding_top);
                        LinearLayout.LayoutParams lp2b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spacing1);
                        LinearLayout.LayoutParams lp2  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, skill_size);
                        LinearLayout.LayoutParams lps  = new LinearLayout.LayoutParams(symb_size, symb_size);
                        LinearLayout.LayoutParams lpf  = new LinearLayout.LayoutParams(picture_size, picture_size);
                        LinearLayout.LayoutParams lpu  = new LinearLayout.LayoutParams(upgrade_size, upgrade_size);

                        // The skill picture gets the square of symb_size.
                        iv.setLayoutParams(lps);
                        iv.setImageBitmap(bi_s);

                        LinearLayout ll = alertLayout.findViewById(R.id.linearLayout_card);
                        ll.setLayoutParams(lp2b);
                        LinearLayout ll4 = alertLayout.findViewById(R.id.linearLayout_skill);
                        ll4.setLayoutParams(lp2);
                        LinearLayout ll5 = alertLayout.findViewById(R.id.linearLayout_effect_option);
                        ll5.setLayoutParams(lp1);
                        LinearLayout ll6 = alertLayout.findViewById(R.id.linearLayout_border_option);
                        ll6.setLayoutParams(lp1);

                        // Event
                        ImageView ivEvent = alertLayout.findViewById(R.id.imageView_event);
                        String eventType = jRollDixe.getString("eventType");
                        // Only the exact string "Turn" gets the turn icon; any other event type
                        // gets the throwing icon.
                        if (eventType.equals("Turn")) {
                            ivEvent.setImageResource(R.drawable.dixeoncard_event_turn);
                        } else {
                            ivEvent.setImageResource(R.drawable.dixeoncard_event_throwing);
                        }
                        // The dixe's current event; the chooser marks it as selected when it
                        // opens.
                        final String eventId = jRollDixe.getString("eventId");
                        TextView tvEvent = alertLayout.findViewById(R.id.textView_event);
                        tvEvent.setText(jRollDixe.getString("eventTxt"));
                        tvEvent.setTypeface(font_quicksand);

                        // Name
                        TextView tfigureName = alertLayout.findViewById(R.id.dialog_figure_name);
                        tfigureName.setText(figureName);
                        tfigureName.setTypeface(font_grunge);
                        tfigureName.setTextColor(Color.parseColor("#99660000"));

                        // Level
                        TextView tLevel = alertLayout.findViewById(R.id.dialog_lvl);
                        tLevel.setText("lvl" + level);
                        tLevel.setTypeface(font_quicksand_bold);

                        // Skill 1
                        TextView tSkill1 = alertLayout.findViewById(R.id.dialog_skill);
                        tSkill1.setText(skill);
                        tSkill1.setTypeface(font_quicksand);

                        // Border option
                        TextView tborderOption = alertLayout.findViewById(R.id.border_option_txt);
                        tborderOption.setTypeface(font_quicksand);
                        TextView tborder = alertLayout.findViewById(R.id.border_option);
                        tborder.setTypeface(font_quicksand);

                        // Effect option
                        TextView teffectOption = alertLayout.findViewById(R.id.effect_option_txt);
                        teffectOption.setTypeface(font_quicksand);
                        TextView teffect = alertLayout.findViewById(R.id.effect_option);
                        teffect.setTypeface(font_quicksand);

                        // Effect Upgrade
                        final ImageView ivUpgradeEffect = alertLayout.findViewById(R.id.effect_upgrade);
                        // Level thresholds: the effect option needs level 50 or more and the
                        // border option 30 or more; lower levels get an explanatory dialog
                        // instead. level is parsed with Integer.parseInt, so a non-numeric level
                        // throws and ends in the generic action-error dialog of the outer catch.
                        if (Integer.parseInt(level)>=50) {
                            ivUpgradeEffect.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Hashtable<String, String> h = new Hashtable<>();
                                    h.put("dixeId", dixeId);
                                    h.put("value", "1");
                                    h.put("option", "effect");
                                }
                            });
                        } else {
                            ivUpgradeEffect.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_games_onCardLvlForBackground))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }

                        // Border Upgrade
                        final ImageView ivUpgradeBorder = alertLayout.findViewById(R.id.border_upgrade);
                        if (Integer.parseInt(level)>=30) {
                            ivUpgradeBorder.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Hashtable<String, String> h = new Hashtable<>();
                                    h.put("dixeId", dixeId);
                                    h.put("value", "1");
                                    h.put("option", "border");
                                }
                            });
                        } else {
                            ivUpgradeBorder.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_games_onCardLvlForBorder))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }

                        // Symb1
                        ImageView symb1f= alertLayout.findViewById(R.id.dialog_symb1);
                        // symb1 to symb5 are already zero-based, so they index the shared table
                        // directly.
                        symb1f.setImageDrawable(DataHolder.symboles[symb1]);

                        // Symb2
                        ImageView symb2f= alertLayout.findViewById(R.id.dialog_symb2);
                        symb2f.setImageDrawable(DataHolder.symboles[symb2]);

                        // Symb3
                        ImageView symb3f= alertLayout.findViewById(R.id.dialog_symb3);
                        symb3f.setImageDrawable(DataHolder.symboles[symb3]);

                        // Symb4
                        ImageView symb4f= alertLayout.findViewById(R.id.dialog_symb4);
                        symb4f.setImageDrawable(DataHolder.symboles[symb4]);

                        // Symb5
                        ImageView symb5f= alertLayout.findViewById(R.id.dialog_symb5);
                        symb5f.setImageDrawable(DataHolder.symboles[symb5]);

                        // Symb6
                        CircleImageView symb6f= alertLayout.findViewById(R.id.dialog_symb);
                        symb6f.setImageResource(R.drawable.anonymous);
                        symb6f.setBorderWidth(8);
                        symb6f.setBorderColor(Color.BLACK);

                        // Kept in fields because Popup2CallTask resets their images after each
                        // upgrade run; the event button stays local because its own listener
                        // resets it.
                        ivUpgrade1  = alertLayout.findViewById(R.id.figure1_upgrade);
                        ivUpgrade1.setLayoutParams(lpu);
                        ivUpgrade2  = alertLayout.findViewById(R.id.figure2_upgrade);
                        ivUpgrade2.setLayoutParams(lpu);
                        ivUpgrade3  = alertLayout.findViewById(R.id.figure3_upgrade);
                        ivUpgrade3.setLayoutParams(lpu);
                        final ImageView ivEventUpdate = alertLayout.findViewById(R.id.event_update);
                        ivEventUpdate.setLayoutParams(lpu);

                        // With the upgrade already used when the dialog is built, the three figure
                        // buttons are hidden and get no listeners.
                        if (upgrade_done) {
                            ivUpgrade1.setVisibility(View.INVISIBLE);
                            ivUpgrade2.setVisibility(View.INVISIBLE);
                            ivUpgrade3.setVisibility(View.INVISIBLE);
                        } else {
                            // Each figure button tests upgrade_done again at click time. If set,
                            // the button marks the upgrade as used on the main screen button; only
                            // the figure 1 button also hides all three. Otherwise the figure's
                            // current symbols go to Popup2CallTask.
                            ivUpgrade1.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (upgrade_done) {
                                        ivUpgrade1.setVisibility(View.INVISIBLE);
                                        ivUpgrade2.setVisibility(View.INVISIBLE);
                                        ivUpgrade3.setVisibility(View.INVISIBLE);
                                        ivUpgrade1.setImageResource(R.drawable.bouton_upgrade_clicked);
                                        ivUpgrade.setImageAlpha(70);
                                        ivUpgrade.setVisibility(View.VISIBLE);
                                        tvUpgrade.setText(DataHolder.res.getString(R.string.msg_games_upgradeAlreadyUsed));
                                        ivUpgrade.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade_clicked);
                                                new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                        .setMessage(DataHolder.res.getString(R.string.msg_games_waitTomorrowForUpgrade))
                                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                            }
                                                        })
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            public void onCancel(DialogInterface dialog) {
                                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_info).show();
                                            }
                                        });
                                    } else {
                                        // Figure 1 passes three symbols, figure 2 four and figure
                                        // 3 five; Popup2CallTask reads only the keys its figure
                                        // needs. The rest of the table repeats the detail data, so
                                        // the later PopupCallTask can rebuild this dialog from the
                                        // same table.
                                        Hashtable<String, Object> h = new Hashtable<>();
                                        h.put("dixeId", dixeId);
                                        h.put("figure", "1");
                                        h.put("fig_symb1", fig_symb1_1);
                                        h.put("fig_symb2", fig_symb1_2);
                                        h.put("fig_symb3", fig_symb1_3);
                                        h.put("label", figureName);
                                        h.put("level", level);
                                        h.put("figureId", figureId);
                                        h.put("symb1", symb1);
                                        h.put("symb2", symb2);
                                        h.put("symb3", symb3);
                                        h.put("symb4", symb4);
                                        h.put("symb5", symb5);
                                        new Popup2CallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, h);
                                    }
                                }
                            });

                            ivUpgrade2.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (upgrade_done) {
                                        ivUpgrade2.setImageResource(R.drawable.bouton_upgrade_clicked);
                                        ivUpgrade.setImageAlpha(70);
                                        ivUpgrade.setVisibility(View.VISIBLE);
                                        tvUpgrade.setText(DataHolder.res.getString(R.string.msg_games_upgradeAlreadyUsed));
                                        ivUpgrade.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View vu) {
                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade_clicked);
                                                new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                        .setMessage(DataHolder.res.getString(R.string.msg_games_waitTomorrowForUpgrade))
                                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                            }
                                                        })
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            public void onCancel(DialogInterface dialog) {
                                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_info).show();
                                            }
                                        });
                                    } else {
                                        Hashtable<String, Object> h = new Hashtable<>();
                                        h.put("dixeId", dixeId);
                                        h.put("figure", "2");
                                        h.put("fig_symb1", fig_symb2_1);
                                        h.put("fig_symb2", fig_symb2_2);
                                        h.put("fig_symb3", fig_symb2_3);
                                        h.put("fig_symb4", fig_symb2_4);
                                        h.put("label", figureName);
                                        h.put("level", level);
                                        h.put("figureId", figureId);
                                        h.put("symb1", symb1);
                                        h.put("symb2", symb2);
                                        h.put("symb3", symb3);
                                        h.put("symb4", symb4);
                                        h.put("symb5", symb5);
                                        new Popup2CallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, h);
                                    }
                                }
                            });

                            ivUpgrade3.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (upgrade_done) {
                                        ivUpgrade3.setImageResource(R.drawable.bouton_upgrade_clicked);
                                        ivUpgrade.setImageAlpha(70);
                                        ivUpgrade.setVisibility(View.VISIBLE);
                                        tvUpgrade.setText(DataHolder.res.getString(R.string.msg_games_upgradeAlreadyUsed));
                                        ivUpgrade.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade_clicked);
                                                new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                        .setMessage(DataHolder.res.getString(R.string.msg_games_waitTomorrowForUpgrade))
                                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                            }
                                                        })
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            public void onCancel(DialogInterface dialog) {
                                                                ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_info).show();
                                            }
                                        });
                                    } else {
                                        Hashtable<String, Object> h = new Hashtable<>();
                                        h.put("dixeId", dixeId);
                                        h.put("figure", "3");
                                        h.put("fig_symb1", fig_symb3_1);
                                        h.put("fig_symb2", fig_symb3_2);
                                        h.put("fig_symb3", fig_symb3_3);
                                        h.put("fig_symb4", fig_symb3_4);
                                        h.put("fig_symb5", fig_symb3_5);
                                        h.put("label", figureName);
                                        h.put("level", level);
                                        h.put("figureId", figureId);
                                        h.put("symb1", symb1);
                                        h.put("symb2", symb2);
                                        h.put("symb3", symb3);
                                        h.put("symb4", symb4);
                                        h.put("symb5", symb5);
                                        new Popup2CallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, h);
                                    }
                                }
                            });
                        }

                        // Opens the event chooser: a header row, then one row per event with its
                        // text, a type icon and its steps. OK sends the selected event through
                        // SetEventCallTask and closes the detail dialog; Cancel and cancel only
                        // restore the button image.
                        ivEventUpdate.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // Choose an event
                                    ivEventUpdate.setImageResource(R.drawable.bouton_upgrade_clicked);
                                    // The main upgrade button is dimmed to alpha 70 when the
                                    // upgrade was used and shown at full alpha 255 otherwise.
                                    ivUpgrade.setImageAlpha(upgrade_done ? 70 : 255);
                                    ivUpgrade.setVisibility(View.VISIBLE);

                                    AlertDialog.Builder builder3 = new AlertDialog.Builder(GameInitRollActivity.this);
                                    builder3.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // curEvent is read when OK is pressed, so it is the
                                            // last row clicked, or the dixe's current event when
                                            // no row was clicked.
                                            Log.d("GameInitRollActivity", "event chosen : " + curEvent);

                                            // Holds the same keys as a PopupCallTask input, so
                                            // SetEventCallTask's success can reopen the detail
                                            // dialog with it.
                                            final Hashtable<String, Object> hdx = new Hashtable<>();
                                            hdx.put("eventId", curEvent);
                                            hdx.put("dixeId", dixeId);
                                            hdx.put("label", figureName);
                                            hdx.put("level", level);
                                            hdx.put("figureId", figureId);
                                            hdx.put("symb1", symb1);
                                            hdx.put("symb2", symb2);
                                            hdx.put("symb3", symb3);
                                            hdx.put("symb4", symb4);
                                            hdx.put("symb5", symb5);
                                            SetEventCallTask setEventCallTask = new SetEventCallTask();
                                            setEventCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hdx);

                                            ivEventUpdate.setImageResource(R.drawable.bouton_upgrade);
                                            alertDixe.dismiss();
                                        }
                                    });
                                    builder3.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ivEventUpdate.setImageResource(R.drawable.bouton_upgrade);
                                        }
                                    });
                                    builder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            ivEventUpdate.setImageResource(R.drawable.bouton_upgrade);
                                        }
                                    });
                                    AlertDialog alertEvent = builder3.create();

                                    View alertLayout = LayoutInflater.from(GameInitRollActivity.this).inflate(R.layout.dialog_rolldixe4, null);
                                    int descWidth=0;
                                    int levWidth=0;
                                    int typeWidth=0;
                                    // levWidth is s/16 of the smaller side s. For s = 1080 it is
                                    // 67, which gives event text cells of 8 × 67 = 536 pixels,
                                    // type and steps cells of 3 × 67 = 201 pixels, all 67 pixels
                                    // high.
                                    if (rootContainer.getWidth() < rootContainer.getHeight()) {
                                        typeWidth   = rootContainer.getWidth() / 4;
                                        descWidth   = rootContainer.getWidth() / 12;
                                        levWidth    = rootContainer.getWidth() / 16;
                                    } else {
                                        typeWidth   = rootContainer.getHeight() / 4;
                                        descWidth   = rootContainer.getHeight() /12;
                                        levWidth    = rootContainer.getHeight() / 16;
                                    }

                                    LinearLayout.LayoutParams lpLabel = new LinearLayout.LayoutParams(descWidth, descWidth);
                                    LinearLayout.LayoutParams lpLev   = new LinearLayout.LayoutParams(levWidth, levWidth);

                                    LinearLayout llds = alertLayout.findViewById(R.id.dialog_layout_events);
                                    // Reset each time the chooser opens, so a selection made in a
                                    // cancelled chooser is not sent later.
                                    curEvent = eventId;

                                    // Event title
                                    LinearLayout llEvent = new LinearLayout(GameInitRollActivity.this);
                                    llEvent.setOrientation(LinearLayout.HORIZONTAL);

                                    TextView mText = new TextView(GameInitRollActivity.this);
                                    mText.setText(DataHolder.res.getString(R.string.msg_list_event));
                                    mText.setTypeface(font_quicksand_bold);
                                    llEvent.addView(mText);
                                    // TableRow.LayoutParams extends LinearLayout.LayoutParams, so
                                    // these params work in the horizontal LinearLayouts. The same
                                    // objects are reused for the header and every event row.
                                    TableRow.LayoutParams lp2 = new TableRow.LayoutParams(levWidth*8, levWidth);
                                    lp2.setMargins(10, 0, 0, 0);
                                    mText.setLayoutParams(lp2);

                                    mText = new TextView(GameInitRollActivity.this);
                                    mText.setText(DataHolder.res.getString(R.string.msg_list_type));
                                    mText.setTypeface(font_quicksand_bold);
                                    llEvent.addView(mText);
                                    TableRow.LayoutParams lp3 = new TableRow.LayoutParams(levWidth*3, levWidth);
                                    lp3.setMargins(10, 0, 0, 0);
                                    mText.setLayoutParams(lp3);

                                    mText = new TextView(GameInitRollActivity.this);
                                    mText.setText(DataHolder.res.getString(R.string.msg_list_steps));
                                    mText.setTypeface(font_quicksand_bold);
                                    llEvent.addView(mText);
                                    TableRow.LayoutParams lp4 = new TableRow.LayoutParams(levWidth*3, levWidth);
                                    lp4.setMargins(10, 0, 0, 0);
                                    mText.setLayoutParams(lp4);
                                    llds.addView(llEvent);

                                    // Without a loaded event list the loop throws, and the catch
                                    // below only prints, so the chooser does not open.
                                    for (int i = 0; i < jRollDixeEvents.getJSONArray("events").length(); i++) {
                                        LinearLayout ll = new LinearLayout(GameInitRollActivity.this);
                                        ll.setOrientation(LinearLayout.HORIZONTAL);
                                        AppCompatTextView mTextl = new AppCompatTextView(GameInitRollActivity.this);
                                        mTextl.setText(jRollDixeEvents.getJSONArray("events").getJSONObject(i).getString("eventTxt"));
                                        mTextl.setTypeface(font_quicksand);
                                        mTextl.setLayoutParams(lp2);
                                        mTextl.setMaxLines(1);
                                        // Order matters here: the uniform configuration after the
                                        // defaults sets the final range, 1 to 20 dip in steps of 1.
                                        mTextl.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                        mTextl.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                                        ll.addView(mTextl);

                                        ImageView ivl = new ImageView(GameInitRollActivity.this);
                                        if (jRollDixeEvents.getJSONArray("events").getJSONObject(i).getString("eventType").equals("Turn")) {
                                            ivl.setImageResource(R.drawable.dixeoncard_event_turn);
                                        } else {
                                            ivl.setImageResource(R.drawable.dixeoncard_event_throwing);
                                        }
                                        ivl.setAdjustViewBounds(true);
                                        ivl.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        ivl.setLayoutParams(lp3);
                                        ll.addView(ivl);

                                        AppCompatTextView mTextl2 = new AppCompatTextView(GameInitRollActivity.this);
                                        mTextl2.setText(jRollDixeEvents.getJSONArray("events").getJSONObject(i).getString("eventSteps"));
                                        mTextl2.setTypeface(font_quicksand);
                                        mTextl2.setLayoutParams(lp4);
                                        mTextl2.setGravity(Gravity.CENTER_HORIZONTAL);
                                        mTextl2.setMaxLines(1);
                                        mTextl2.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                        mTextl2.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                                        ll.addView(mTextl2);

                                        // The row of the dixe's current event gets the blue border
                                        // and becomes llCurrent; the row click handlers depend on
                                        // it having been set.
                                        if (jRollDixeEvents.getJSONArray("events").getJSONObject(i).getString("eventId").equals(eventId)) {
                                            ll.setBackgroundResource(R.drawable.border_large_blue);
                                            llCurrent = ll;
                                        }

                                        final String thisEventId = jRollDixeEvents.getJSONArray("events").getJSONObject(i).getString("eventId");
                                        // A click moves the border from llCurrent to the clicked
                                        // row and records that row's event id.
                                        ll.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View vg) {
                                                llCurrent.setBackgroundResource(0);
                                                vg.setBackgroundResource(R.drawable.border_large_blue);
                                                llCurrent = (LinearLayout)vg;
                                                curEvent = thisEventId;
                                            }
                                        });

                                        llds.addView(ll);
                                    }

                                    alertEvent.setView(alertLayout);
                                    // Hidden before showing, because a PopupCallTask started while
                                    // busy may have left the bar visible.
                                    pbGlobal.setVisibility(View.INVISIBLE);
                                    alertEvent.show();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        // Figure 1
                        ImageView symb1f1= alertLayout.findViewById(R.id.dialog_figure1_symb1);
                        // Figure symbols are numbered from 1, hence minus one. SRC_ATOP paints the
                        // figure's fixed tint only over the drawable's opaque pixels, so the shape
                        // stays and its color changes.
                        symb1f1.setImageDrawable(coloredSymboles1[fig_symb1_1-1]);
                        symb1f1.setLayoutParams(lpf);
                        symb1f1.setColorFilter(Color.parseColor("#FF019C5E"), PorterDuff.Mode.SRC_ATOP);
                        ImageView symb1f2= alertLayout.findViewById(R.id.dialog_figure1_symb2);
                        symb1f2.setImageDrawable(coloredSymboles1[fig_symb1_2-1]);
                        symb1f2.setLayoutParams(lpf);
                        symb1f2.setColorFilter(Color.parseColor("#FF019C5E"), PorterDuff.Mode.SRC_ATOP);
                        ImageView symb1f3= alertLayout.findViewById(R.id.dialog_figure1_symb3);
                        symb1f3.setImageDrawable(coloredSymboles1[fig_symb1_3-1]);
                        symb1f3.setLayoutParams(lpf);
                        symb1f3.setColorFilter(Color.parseColor("#FF019C5E"), PorterDuff.Mode.SRC_ATOP);
                        // 4 and 5 ==> empty
                        ImageView symb1f4= alertLayout.findViewById(R.id.dialog_figure1_symb4);
                        symb1f4.setLayoutParams(lpf);
                        ImageView symb1f5= alertLayout.findViewById(R.id.dialog_figure1_symb5);
                        symb1f5.setLayoutParams(lpf);

                        // Figure 2
                        ImageView symb2f1= alertLayout.findViewById(R.id.dialog_figure2_symb1);
                        symb2f1.setImageDrawable(coloredSymboles2[fig_symb2_1-1]);
                        symb2f1.setLayoutParams(lpf);
                        symb2f1.setColorFilter(Color.parseColor("#FF783BB3"), PorterDuff.Mode.SRC_ATOP);
                        ImageView symb2f2= alertLayout.findViewById(R.id.dialog_figure2_symb2);
                        symb2f2.setImageDrawable(coloredSymboles2[fig_symb2_2-1]);
                        symb2f2.setLayoutParams(lpf);
                        symb2f2.setColorFilter(Color.parseColor("#FF783BB3"), PorterDuff.Mode.SRC_ATOP);
                        ImageView symb2f3= alertLayout.findViewById(R.id.dialog_figure2_symb3);
                        symb2f3.setImageDrawable(coloredSymboles2[fig_symb2_3-1]);
                        symb2f3.setLayoutParams(lpf);
                        symb2f3.setColorFilter(Color.parseColor("#FF783BB3"), PorterDuff.Mode.SRC_ATOP);
                        // 4
                        ImageView symb2f4= alertLayout.findViewById(R.id.dialog_figure2_symb4);
                        symb2f4.setImageDrawable(coloredSymboles2[fig_symb2_4-1]);
                        symb2f4.setLayoutParams(lpf);
                        symb2f4.setColorFilter(Color.parseColor("#FF783BB3"), PorterDuff.Mode.SRC_ATOP);
                        // 5 ==> empty
                        ImageView symb2f5= alertLayout.findViewById(R.id.dialog_figure2_symb5);
                        symb2f5.setLayoutParams(lpf);

                        // Figure 3
                        ImageView symb3f1= alertLayout.findViewById(R.id.dialog_figure3_symb1);
                        symb3f1.setImageDrawable(coloredSymboles3[fig_symb3_1-1]);
                        symb3f1.setLayoutParams(lpf);
                        symb3f1.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                        ImageView symb3f2= alertLayout.findViewById(R.id.dialog_figure3_symb2);
                        symb3f2.setImageDrawable(coloredSymboles3[fig_symb3_2-1]);
                        symb3f2.setLayoutParams(lpf);
                        symb3f2.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                        ImageView symb3f3= alertLayout.findViewById(R.id.dialog_figure3_symb3);
                        symb3f3.setImageDrawable(coloredSymboles3[fig_symb3_3-1]);
                        symb3f3.setLayoutParams(lpf);
                        symb3f3.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                        ImageView symb3f4= alertLayout.findViewById(R.id.dialog_figure3_symb4);
                        symb3f4.setImageDrawable(coloredSymboles3[fig_symb3_4-1]);
                        symb3f4.setLayoutParams(lpf);
                        symb3f4.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                        ImageView symb3f5= alertLayout.findViewById(R.id.dialog_figure3_symb5);
                        symb3f5.setImageDrawable(coloredSymboles3[fig_symb3_5-1]);
                        symb3f5.setLayoutParams(lpf);
                        symb3f5.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);

                        alertDixe.setView(alertLayout);

                        pbGlobal.setVisibility(View.INVISIBLE);
                        alertDixe.show();

                        // Also cleared by the common end below; clearing it here releases the flag
                        // before that check runs.
                        working = false;
                    } else if (((String)hResult.get("result")).equals("working")) {

                    } else {
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    }
                }

                // Common end of every non-exception path except "working": the progress bar is
                // hidden and working is cleared, whatever other branch ran above.
                if (!((String)hResult.get("result")).equals("working")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;

                try {
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }
        }
    }

    // Pop-up 2
    private class Popup2CallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        @Override
        protected void onPreExecute() {
            if (!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            Hashtable ht                      = hashtables[0];
            String figure                     = (String) ht.get("figure");
            String dixeId                     = (String) ht.get("dixeId");

            Hashtable<String, String> headers = new Hashtable<>();

            try {
                ht.put("result", "ok");

                if (claimWorking()) {
                    try {
                        // Reconnect
                        if (DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception ex) {
                        ht.put("network_failure", ex.getMessage());
                        ht.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // The reply's result string becomes the task result, so a server value
                            // other than ok or ko with no failure reason leads to the silent
                            // branch of onPostExecute.
                            String url = "/roll-dixe-upgrade?id=" + dixeId + "&figure=" + figure;
                            jRollDixeUpgrade = getJSONObjectFromURI(url,headers);
                            if (jRollDixeUpgrade.optString("result").equals("token_timeout")) {
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jRollDixeUpgrade = getJSONObjectFromURI(url,headers);
                            }
                            ht.put("result", jRollDixeUpgrade.getString("result"));
                        } catch (Exception ex) {
                            ht.put("network_failure", ex.getMessage());
                            ht.put("result", "ko");
                        }
                    } else {
                        ht.put("result", "ko");
                    }
                } else {
                    ht.put("result", "working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ht.put("result", "ko");
            }

            return ht;
        }

        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(final Hashtable hResult) {
            try {
                if (((String)hResult.get("result")).equals("ko") && hResult.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    // On ok, the main button is switched to the used state when both upgrade dates
                    // in the reply equal today's yyyy-MM-dd string, and upgrade_done is set so the
                    // detail dialog hides its figure buttons next time.
                    if (((String) hResult.get("result")).equals("ok")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = new Date();

                        if (jRollDixeUpgrade.getString("last_upgrade").equals(sdf.format(date)) && jRollDixeUpgrade.getString("last_app_upgrade").equals(sdf.format(date))) {
                            upgrade_done = true;
                            ivUpgrade.setImageAlpha(70);
                            tvUpgrade.setText(DataHolder.res.getString(R.string.msg_games_upgradeAlreadyUsed));
                            ivUpgrade.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    ivUpgrade.setImageResource(R.drawable.bouton_upgrade_clicked);
                                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_games_waitTomorrowForUpgrade))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                public void onCancel(DialogInterface dialog) {
                                                    ivUpgrade.setImageResource(R.drawable.bouton_upgrade);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }

                        String figure = (String) hResult.get("figure");
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(GameInitRollActivity.this);
                        // Refuse and cancel close the detail dialog and run PopupCallTask again
                        // with the same table, which still holds the dixe data, so the detail
                        // dialog comes back as it was.
                        builder2.setNegativeButton("Refuser", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDixe.dismiss();

                                // The table carries no row when it comes from a figure button, and
                                // removing the key keeps PopupCallTask from touching a table row
                                // either way.
                                hResult.remove("row");
                                new PopupCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hResult);
                            }
                        });
                        builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                alertDixe.dismiss();

                                hResult.remove("row");
                                new PopupCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hResult);
                            }
                        });
                        // Accept passes the same table to UpgradeCallTask, whose success reopens
                        // the detail dialog from it.
                        builder2.setPositiveButton("Accepter", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new UpgradeCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hResult);
                                alertDixe.dismiss();
                            }
                        });

                        AlertDialog alertDixe2 = builder2.create();

                        View alertLayout2 = LayoutInflater.from(GameInitRollActivity.this).inflate(R.layout.dialog_rolldixe2, null);

                        int padding_top;
                        int spacing1;
                        int skill_size;

                        // spacing1 is a tenth of the smaller side and sets the height of the title
                        // row and both symbol rows; on a 1080-pixel side it is 108 pixels.
                        if (rootContainer.getWidth()<rootContainer.getHeight()) {
                            padding_top = rootContainer.getWidth() / 4;
                            spacing1    = rootContainer.getWidth() / 10;
                            skill_size  = rootContainer.getWidth() / 16;
                        } else {
                            padding_top = rootContainer.getHeight() / 4;
                            spacing1    = rootContainer.getHeight() / 10;
                            skill_size  = rootContainer.getHeight() / 16;
                        }

                        LinearLayout.LayoutParams lp   = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spacing1);

                        AppCompatTextView titleView = alertLayout2.findViewById(R.id.textView_title);
                        titleView.setTypeface(font_grunge);
                        titleView.setTextColor(Color.parseColor("#99660000"));

                        LinearLayout ll = alertLayout2.findViewById(R.id.linearLayout_title);
                        ll.setLayoutParams(lp);
                        LinearLayout ll2= alertLayout2.findViewById(R.id.linearLayout_line1);
                        ll2.setLayoutParams(lp);
                        LinearLayout ll3= alertLayout2.findViewById(R.id.linearLayout_line2);
                        ll3.setLayoutParams(lp);

                        // line1 <=> First Symbole are always here
                        ImageView symb1Fig1f1= alertLayout2.findViewById(R.id.dialog_symb1);
                        // The values were stored as boxed Integers, so the cast unboxes them;
                        // figure "1" selects the first figure set and tint, "2" the second, and
                        // any other value the third.
                        int fig1_symb1 = (int) hResult.get("fig_symb1");
                        if (figure.equals("1")) {
                            symb1Fig1f1.setImageDrawable(coloredSymboles1[fig1_symb1-1]);
                            symb1Fig1f1.setColorFilter(Color.parseColor("#FF019C5E"), PorterDuff.Mode.SRC_ATOP);
                        } else if (figure.equals("2")) {
                            symb1Fig1f1.setImageDrawable(coloredSymboles2[fig1_symb1-1]);
                            symb1Fig1f1.setColorFilter(Color.parseColor("#FF783BB3"), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            symb1Fig1f1.setImageDrawable(coloredSymboles3[fig1_symb1-1]);
                            symb1Fig1f1.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                        }

                        ImageView symb2Fig1f1= alertLayout2.findViewById(R.id.dialog_symb2);
                        int fig1_symb2  = (int) hResult.get("fig_symb2");
                        if (figure.equals("1")) {
                            symb2Fig1f1.setImageDrawable(coloredSymboles1[fig1_symb2-1]);
                            symb2Fig1f1.setColorFilter(Color.parseColor("#FF019C5E"), PorterDuff.Mode.SRC_ATOP);
                        } else if (figure.equals("2")) {
                            symb2Fig1f1.setImageDrawable(coloredSymboles2[fig1_symb2-1]);
                            symb2Fig1f1.setColorFilter(Color.parseColor("#FF783BB3"), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            symb2Fig1f1.setImageDrawable(coloredSymboles3[fig1_symb2-1]);
                            symb2Fig1f1.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                        }

                        ImageView symb3Fig1f1= alertLayout2.findViewById(R.id.dialog_symb3);
                        int fig1_symb3  = (int) hResult.get("fig_symb3");
                        if (figure.equals("1")) {
                            symb3Fig1f1.setImageDrawable(coloredSymboles1[fig1_symb3-1]);
                            symb3Fig1f1.setColorFilter(Color.parseColor("#FF019C5E"), PorterDuff.Mode.SRC_ATOP);
                        } else if (figure.equals("2")) {
                            symb3Fig1f1.setImageDrawable(coloredSymboles2[fig1_symb3-1]);
                            symb3Fig1f1.setColorFilter(Color.parseColor("#FF783BB3"), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            symb3Fig1f1.setImageDrawable(coloredSymboles3[fig1_symb3-1]);
                            symb3Fig1f1.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                        }

                        // line2 <=> Only for Figure 2 and 3
                        ImageView symb4Fig1f1= alertLayout2.findViewById(R.id.dialog_symb4);
                        // Figure 1 has no fourth symbol and figures 1 and 2 no fifth, so those
                        // slots are hidden; figure 3 fills both.
                        if (figure.equals("1")) {
                            symb4Fig1f1.setVisibility(View.INVISIBLE);
                        } else if (figure.equals("2")) {
                            int fig2_symb4  = (int) hResult.get("fig_symb4");
                            symb4Fig1f1.setImageDrawable(coloredSymboles2[fig2_symb4-1]);
                            symb4Fig1f1.setColorFilter(Color.parseColor("#FF783BB3"), PorterDuff.Mode.SRC_ATOP);
                            symb4Fig1f1.setVisibility(View.VISIBLE);
                        } else {
                            int fig2_symb4  = (int) hResult.get("fig_symb4");
                            symb4Fig1f1.setImageDrawable(coloredSymboles3[fig2_symb4-1]);
                            symb4Fig1f1.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                            symb4Fig1f1.setVisibility(View.VISIBLE);
                        }

                        // line3 <=> Only for Figure 3
                        ImageView symb5Fig1f1= alertLayout2.findViewById(R.id.dialog_symb5);
                        if (figure.equals("1")) {
                            symb5Fig1f1.setVisibility(View.INVISIBLE);
                        } else if (figure.equals("2")) {
                            symb5Fig1f1.setVisibility(View.INVISIBLE);
                        } else {
                            int fig3_symb5  = (int) hResult.get("fig_symb5");
                            symb5Fig1f1.setImageDrawable(coloredSymboles3[fig3_symb5-1]);
                            symb5Fig1f1.setColorFilter(Color.parseColor("#FFBC4040"), PorterDuff.Mode.SRC_ATOP);
                            symb5Fig1f1.setVisibility(View.VISIBLE);
                        }

                        // Retrieve all new symb dial_new_symb1
                        final ImageView ivNewSymb1= alertLayout2.findViewById(R.id.dialog_new_symb1);
                        final ImageView ivNewSymb2= alertLayout2.findViewById(R.id.dialog_new_symb2);
                        final ImageView ivNewSymb3= alertLayout2.findViewById(R.id.dialog_new_symb3);
                        final ImageView ivNewSymb4= alertLayout2.findViewById(R.id.dialog_new_symb4);
                        final ImageView ivNewSymb5= alertLayout2.findViewById(R.id.dialog_new_symb5);

                        // newImage is posted through runOnUiThread, so the image view is only
                        // touched on the UI thread, whatever thread the wheel calls it from. Each
                        // wheel gets 200 and a random value from 0 to 199.
                        wheel1 = new Wheel(new Wheel.WheelListener() {
                            @Override
                            public void newImage(final int img) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewSymb1.setImageResource(img);
                                    }
                                });
                            }
                        }, 200, randomLong(0, 200));
                        wheel1.start();
                        wheel2 = new Wheel(new Wheel.WheelListener() {
                            @Override
                            public void newImage(final int img) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewSymb2.setImageResource(img);
                                    }
                                });
                            }
                        }, 200, randomLong(0, 200));
                        wheel2.start();
                        wheel3 = new Wheel(new Wheel.WheelListener() {
                            @Override
                            public void newImage(final int img) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewSymb3.setImageResource(img);
                                    }
                                });
                            }
                        }, 200, randomLong(0, 200));
                        wheel3.start();

                        // The fourth and fifth wheels are created only for the figures that have
                        // those symbols, which is why the delayed stop tests the figure again
                        // before it touches them.
                        if (figure.equals("2") || figure.equals("3")) {
                            ivNewSymb4.setVisibility(View.VISIBLE);
                            wheel4 = new Wheel(new Wheel.WheelListener() {
                                @Override
                                public void newImage(final int img) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ivNewSymb4.setImageResource(img);
                                        }
                                    });
                                }
                            }, 200, randomLong(0, 200));
                            wheel4.start();
                        }

                        if (figure.equals("3")) {
                            ivNewSymb5.setVisibility(View.VISIBLE);
                            wheel5 = new Wheel(new Wheel.WheelListener() {
                                @Override
                                public void newImage(final int img) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ivNewSymb5.setImageResource(img);
                                        }
                                    });
                                }
                            }, 200, randomLong(0, 200));
                            wheel5.start();
                        }

                        alertDixe2.setView(alertLayout2);
                        pbGlobal.setVisibility(View.INVISIBLE);
                        alertDixe2.show();
                        // Cleared as soon as the dialog shows, so the Accept or Refuse that
                        // follows can claim working in its own task.
                        working = false;

                        // The Handler is created on the UI thread, so after 2000 ms the runnable
                        // stops each wheel and shows the rolled symbol from jRollDixeUpgrade,
                        // numbered from 1, hence minus one. A missing key stops the sequence
                        // there; wheels already stopped stay stopped, and the exception is only
                        // printed.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    wheel1.stopWheel();
                                    int newSymb1 = jRollDixeUpgrade.getInt("symb1");
                                    ivNewSymb1.setImageDrawable(DataHolder.symboles[newSymb1 - 1]);

                                    wheel2.stopWheel();
                                    int newSymb2 = jRollDixeUpgrade.getInt("symb2");
                                    ivNewSymb2.setImageDrawable(DataHolder.symboles[newSymb2 - 1]);

                                    wheel3.stopWheel();
                                    int newSymb3 = jRollDixeUpgrade.getInt("symb3");
                                    ivNewSymb3.setImageDrawable(DataHolder.symboles[newSymb3 - 1]);

                                    if (figure.equals("2") || figure.equals("3")) {
                                        wheel4.stopWheel();
                                        int newSymb4 = jRollDixeUpgrade.getInt("symb4");
                                        ivNewSymb4.setImageDrawable(DataHolder.symboles[newSymb4 - 1]);
                                    } else {
                                        ivNewSymb4.setVisibility(View.INVISIBLE);
                                    }

                                    if (figure.equals("3")) {
                                        wheel5.stopWheel();
                                        int newSymb5 = jRollDixeUpgrade.getInt("symb5");
                                        ivNewSymb5.setImageDrawable(DataHolder.symboles[newSymb5 - 1]);
                                    } else {
                                        ivNewSymb5.setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, 2000);
                    } else if (((String) hResult.get("result")).equals("working")) {

                    } else {
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    }
                }

                // Common end for every result except "working", as in PopupCallTask.
                if (!((String) hResult.get("result")).equals("working")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                }
                // Resets the figure buttons of the last detail dialog; this needs PopupCallTask to
                // have built one earlier, or the fields are null and the catch shows the action
                // error.
                ivUpgrade1.setImageResource(R.drawable.bouton_upgrade);
                ivUpgrade2.setImageResource(R.drawable.bouton_upgrade);
                ivUpgrade3.setImageResource(R.drawable.bouton_upgrade);
            } catch (Exception ex) {
                ex.printStackTrace();
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;

                try {
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    // Update upgrade level Pop-up 2
    private class UpgradeCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        @Override
        protected void onPreExecute() {
            if (!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            Hashtable ht                      = hashtables[0];

            Hashtable<String, String> headers = new Hashtable<>();

            try {
                ht.put("result", "ok");

                if (claimWorking()) {
                    try {
                        // Reconnect
                        if (DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception ex) {
                        ht.put("network_failure", ex.getMessage());
                        ht.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // Confirms the pending upgrade; the reply decides on the token retry
                            // and on success.
                            String url = "/roll-do-dixe-upgrade";
                            JSONObject jUpdate = getJSONObjectFromURI(url,headers);
                            if (jUpdate.optString("result").equals("token_timeout")) {
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jUpdate = getJSONObjectFromURI(url,headers);
                            }
                            // Any reply other than ok sets ko without a failure reason, so
                            // onPostExecute only hides the progress bar and clears working.
                            if (!jUpdate.optString("result").equals("ok")) ht.put("result", "ko");
                        } catch (Exception ex) {
                            ht.put("network_failure", ex.getMessage());
                            ht.put("result", "ko");
                        }

                        // After a confirmed call, the task result becomes the result stored from
                        // the roll request, which was ok for the dialog to have offered Accept.
                        if (jRollDixeUpgrade!=null && ((String) ht.get("result")).equals("ok")) {
                            ht.put("jRollDixeUpgrade", jRollDixeUpgrade);
                            ht.put("result", jRollDixeUpgrade.getString("result"));
                        }
                    } else {
                        ht.put("result", "ko");
                    }
                } else {
                    ht.put("result", "working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ht.put("result", "ko");
            }

            return ht;
        }

        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(final Hashtable hResult) {
            try {
                if (((String)hResult.get("result")).equals("ko") && hResult.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    if (((String) hResult.get("result")).equals("ok")) {
                        Log.d("GameInitRollActivity", "roll-do-dixe-upgrade ok !!!!!!");

                        pbGlobal.setVisibility(View.INVISIBLE);
                        // working is cleared before the next PopupCallTask starts; otherwise its
                        // background claimWorking could run while the flag is still set and end as
                        // "working".
                        working = false;

                        hResult.remove("row");
                        new PopupCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hResult);
                    } else if (((String) hResult.get("result")).equals("working")) {

                    } else {
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    }
                }

                if (!((String) hResult.get("result")).equals("working")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
                try {
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    // Set new event
    private class SetEventCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            Hashtable ht                        = hashtables[0];
            Hashtable<String, String> headers   = new Hashtable<>();

            try {
                String eventId   = (String)ht.get("eventId");
                String dixeId    = (String)ht.get("dixeId");

                JSONObject jSetEvent = null;

                try {
                    ht.put("result", "ok");

                    try {
                        // Reconnect
                        if (DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception ex) {
                        ht.put("network_failure", ex.getMessage());
                        ht.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // Sent with the token headers and the token retry, but without a
                            // locale.
                            String url = "/game-dixeoncard-update-event?dixeId=" + dixeId + "&eventId=" + eventId;
                            jSetEvent = getJSONObjectFromURI(url,headers);
                            if (jSetEvent.optString("result").equals("token_timeout")) {
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jSetEvent = getJSONObjectFromURI(url,headers);
                            }
                        } catch (Exception ex) {
                            ht.put("network_failure", ex.getMessage());
                            ht.put("result", "ko");
                        }
                    } else {
                        ht.put("result", "ko");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ht.put("network_failure", ex.getMessage());
                }

                // The final result depends only on the reply: ok when its result is ok, ko in
                // every other case, including when no reply arrived. A failure reason set earlier
                // decides which error dialog is shown.
                if (jSetEvent!=null && jSetEvent.getString("result").equals("ok")) {
                    ht.put("result", "ok");
                } else {
                    ht.put("result", "ko");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ht.put("result", "ko");
            }

            return ht;
        }

        protected void onProgressUpdate(String... values) {}

        @Override
        protected void onPostExecute(final Hashtable hResult) {
            try {
                if (((String)hResult.get("result")).equals("ko") && hResult.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else if (((String) hResult.get("result")).equals("ko")) {
                    // A local variable, so the field keeps its value. ko without a failure reason
                    // means the server refused the change, and the text says the action failed.
                    String network_msg = DataHolder.res.getString(R.string.msg_error_actionKO);
                    if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    // Refresh popup
                    hResult.remove("row");
                    new PopupCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hResult);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Saves the entered slice with /set-card-slice, then asks /roll-download for the chosen
     * starter family. On ok it shows an info message that includes the player's email.
     */
    private class DownloadCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        public DownloadCallTask(Context context) {

        }

        @Override
        protected void onPreExecute() {
            if (!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            Hashtable h         = new Hashtable();
            Hashtable ht        = hashtables[0];
            String deckname     = (String) ht.get("deckname");
            String X            = (String) ht.get("X");
            String Y            = (String) ht.get("Y");
            String family       = (String) ht.get("family");

            // An empty field is sent as "0". Other text is sent URL-encoded without being checked.
            if (X.equals(""))    X  = "0";
            if (Y.equals(""))    Y  = "0";

            try {
                h.put("result", "ok");

                if (claimWorking()) {
                    Hashtable<String, String> headers    = new Hashtable<>();
                    try {
                        // Reconnect
                        if (DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception ex) {
                        h.put("network_failure", ex.getMessage());
                        h.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());

                        // Save card slice
                        JSONObject jSetSlice = null;
                        try {
                            String url = "/set-card-slice?sliceX=" + URLEncoder.encode(X,"UTF-8") + "&sliceY=" + URLEncoder.encode(Y,"UTF-8");
                            jSetSlice = getJSONObjectFromURI(url,headers);
                            if (jSetSlice.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jSetSlice = getJSONObjectFromURI(url + "&locale=" + DataHolder.locale,headers);
                            }
                        } catch (Exception ex) {
                            h.put("network_failure", ex.getMessage());
                            h.put("result", "ko");
                            // A failure to save the slice returns at once, so the download is
                            // never requested; the common end of onPostExecute then clears
                            // working.
                            return h;
                        }

                        // Download
                        try {
                            String url = "/roll-download?starterFamily=" + family + "&sliceX=" + URLEncoder.encode(X,"UTF-8") + "&sliceY=" + URLEncoder.encode(Y,"UTF-8") + "&locale=" + DataHolder.locale;
                            JSONObject jResult = getJSONObjectFromURI(url,headers);
                            if (jResult.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jResult = getJSONObjectFromURI(url,headers);
                            }

                            // The server's result string decides the outcome: ok shows the info
                            // message, ko with a failure reason the error dialog, and any other
                            // value nothing.
                            h.put("result", jResult.getString("result"));
                        } catch (Exception ex) {
                            h.put("network_failure", ex.getMessage());
                            h.put("result", "ko");
                        }
                    } else {
                        h.put("result", "ko");
                    }
                } else {
                    h.put("result", "working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                h.put("result", "ko");
            }

            return h;
        }

        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                if (((String) result.get("result")).equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else if (((String) result.get("result")).equals("ok")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;

                    // A local variable, so the shared error text in the field is not overwritten
                    // by the info message.
                    String network_msg = DataHolder.res.getString(R.string.msg_info_onCardReceiveMail1) + " (" + DataHolder.email + ") " + DataHolder.res.getString(R.string.msg_info_onCardReceiveMail2);
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else if (((String) result.get("result")).equals("working")) {

                }

                // Reached after any result other than "working": the progress bar is hidden and
                // working cleared here.
                if (!((String) result.get("result")).equals("working")) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;

                try {
                    new AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }
        }
    }

    /**
     * First step of a family download. It fetches the stored card slice and opens the slice dialog
     * filled with it, or with "0.0" and "0.0" when none is stored; the dialog's OK hands the
     * values and the family to DownloadCallTask.
     */
    private class PopupDownloadCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext = null;

        public PopupDownloadCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            if (!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(String... families) {
            Hashtable h         = new Hashtable();
            // The family is put in the table before any request, so onPostExecute knows which
            // button to restore, whatever the outcome.
            h.put("family", families[0]);

            try {
                h.put("result", "ok");

                if (claimWorking()) {
                    Hashtable<String, String> headers    = new Hashtable<>();

                    try {
                        // Reconnect
                        if (DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception ex) {
                        h.put("network_failure", ex.getMessage());
                        h.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());

                        // Get card slice
                        try {
                            String url ="/get-card-slice";
                            JSONObject jScale = getJSONObjectFromURI(url,headers);
                            if (jScale.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jScale = getJSONObjectFromURI(url,headers);
                            }

                            // The server's result string becomes the task result; only ok opens
                            // the slice dialog.
                            h.put("result", jScale.getString("result"));
                            h.put("jScale", jScale);
                        } catch (Exception ex) {
                            h.put("network_failure", ex.getMessage());
                            h.put("result", "ko");
                        }
                    } else {
                        h.put("result", "ko");
                    }
                } else {
                    h.put("result", "working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                h.put("result", "ko");
            }

            return h;
        }

        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                if (((String) result.get("result")).equals("ko") && result.containsKey("network_failure")) {
                    if (result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInitRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    // Reached for every result without a failure reason, including "working", so
                    // the pressed button always gets its normal image back.
                    String family = (String)result.get("family");
                    if (family.equals("wakan")) {
                        ivDownloadWakan.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_vert));
                    }

                    if (family.equals("hortus")) {
                        ivDownloadHortus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bouton_vert));
                    }

                    Log.d("DecksActivity", "result : " + result.get("result"));
                    if (((String) result.get("result")).equals("ok")) {
                        JSONObject jScale  = (JSONObject)result.get("jScale");
                        String sliceX = "0.0";
                        String sliceY = "0.0";

                        // found is compared as the string "true"; any other value keeps both
                        // slices at "0.0".
                        if (jScale.getString("found").equals("true")) {
                            sliceX = jScale.getString("sliceX");
                            sliceY = jScale.getString("sliceY");
                        }

                        // Show pop-up for X and Y
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(GameInitRollActivity.this);
                        builder3.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDixe3.dismiss();
                            }
                        });
                        builder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                alertDixe3.dismiss();
                            }
                        });
                        builder3.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The trimmed field texts are read when OK is pressed;
                                // DownloadCallTask turns empty ones into "0".
                                Hashtable ht = new Hashtable();
                                ht.put("X", etX.getText().toString().trim());
                                ht.put("Y", etY.getText().toString().trim());
                                ht.put("family", family);

                                // If the card accepted
                                new DownloadCallTask(GameInitRollActivity.this).execute(ht);
                                alertDixe3.dismiss();
                            }
                        });
                        alertDixe3 = builder3.create();

                        View alertLayout = LayoutInflater.from(GameInitRollActivity.this).inflate(R.layout.dialog_rolldixe3, null);
                        int iWidth;
                        if (rootContainer.getWidth()<rootContainer.getHeight()) {
                            iWidth = rootContainer.getWidth()/12;
                        } else {
                            iWidth = rootContainer.getHeight()/12;
                        }

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iWidth, iWidth);

                        etX = alertLayout.findViewById(R.id.editText_X);
                        etX.setText(sliceX);
                        etY = alertLayout.findViewById(R.id.editText_Y);
                        etY.setText(sliceY);

                        alertDixe3.setView(alertLayout);

                        pbGlobal.setVisibility(View.INVISIBLE);
                        alertDixe3.show();

                        // Released once the dialog shows, so the DownloadCallTask started by OK
                        // can claim it.
                        working = false;
                    } else if (((String) result.get("result")).equals("working")) {

                    } else {
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;

                try {
                    new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up a scanned tag by its hex id. It opens the detail dialog for a dixe the player owns
     * and shows a message for a foreign or unknown one. It returns null when the tag has no NDEF
     * support or on an exception, and onPostExecute then does nothing; a failed lookup returns the
     * table marked ko, which shows the error dialog.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {
        /**
         * Each byte becomes two uppercase hex digits, high four bits first. The & 0xFF undoes sign
         * extension, so the byte -1 becomes 255 and prints "FF", and the id bytes 0x04 and 0xA1
         * give "04A1".
         */
        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        protected Hashtable doInBackground(Tag... params) {
            Tag tag   = params[0];

            // Ndef.get returns null for a tag without NDEF support.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }

            byte[] tagId      = tag.getId();

            String mimeType   = "";
            Hashtable ht      = new Hashtable();
            String topText    = "";
            // The tag's hex id serves both as the dixe id for the lookup and as the dixeId of the
            // later detail dialog.
            ht.put("dixeId", bytesToHex(tagId));

            Hashtable<String, String> headers   = new Hashtable<>();
            try {
                ht.put("result", "ok");

                try {
                    // Reconnect
                    if (DataHolder.connected && DataHolder.account==null) {
                        reconnect();
                    }
                } catch (Exception ex) {
                    ht.put("network_failure", ex.getMessage());
                    ht.put("result", "ko");
                }

                if (DataHolder.connected && DataHolder.account != null) {
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    JSONObject object = null;
                    try {
                        String url ="/dixes-id?id=" + bytesToHex(tagId) + "&locale=" + DataHolder.locale;
                        object = getJSONObjectFromURI(url,headers);
                        if (object.optString("result").equals("token_timeout")) {
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            object = getJSONObjectFromURI(url,headers);
                        }
                    } catch (Exception ex) {
                        ht.put("network_failure", ex.getMessage());
                        ht.put("result", "ko");
                    }

                    if (object != null) {
                        ht.put("dixe", object);

                        if (object.getString("result").equals("ok")) {
                            ht.put("found", true);
                            // The dixe counts as owned when its ownerId equals the signed-in
                            // email; any other owner gets the not-your-dixe message.
                            if (!object.getString("ownerId").equals(DataHolder.email)) {
                                ht.put("owned", false);
                            } else {
                                ht.put("owned", true);
                            }
                        } else {
                            ht.put("found", false);
                        }

                        // The lookup result is returned here only when the server answered;
                        // otherwise the method falls through to the failure check at its end.
                        return ht;
                    }
                } else {
                    // A reason already set by a failed reconnect is kept; otherwise "ko" is used,
                    // which gives the generic page error.
                    if (!ht.containsKey("network_failure")) ht.put("network_failure", "ko");
                    ht.put("result", "ko");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A JSON error after the reply, such as a missing result or ownerId, lands in the
            // catch with the result still ok, so null is returned and nothing is shown.
            return ((String) ht.get("result")).equals("ko") ? ht : null;
        }

        @Override
        protected void onPostExecute(Hashtable hResult) {
            if (hResult != null && ((String)hResult.get("result")).equals("ko") && hResult.containsKey("network_failure")) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                }
                if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                }
                new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(network_msg)
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GameInitRollActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            } else if (hResult != null) {
                // An unknown or foreign dixe gets an info message. An owned one opens the detail
                // dialog through PopupCallTask, with the tag id as dixeId, the figure id from
                // identifiant and the symbols made zero-based.
                JSONObject object = (JSONObject) hResult.get("dixe");
                try {
                    if ((Boolean) hResult.get("found")) {
                        if ((Boolean) hResult.get("owned")) {
                            Bitmap bi         = (Bitmap)hResult.get("img");
                            String dixeId           = (String)hResult.get("dixeId");

                            String label            = object.getString("Label");
                            String family           = object.getString("Family");
                            String level            = object.getString("level");
                            String figureId         = object.getString("identifiant");

                            Hashtable<String, Object> htr = new Hashtable<>();
                            htr.put("dixeId", dixeId);
                            htr.put("label", label);
                            htr.put("level", level);
                            htr.put("figureId", figureId);
                            htr.put("symb1", object.getInt("symb1") - 1);
                            htr.put("symb2", object.getInt("symb2") - 1);
                            htr.put("symb3", object.getInt("symb3") - 1);
                            htr.put("symb4", object.getInt("symb4") - 1);
                            htr.put("symb5", object.getInt("symb5") - 1);

                            // This table has no img and no row, so the detail dialog opens without
                            // a figure picture and no row highlight is cleared.
                            new PopupCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htr);
                        } else {
                            new AlertDialog.Builder(GameInitRollActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_notYourDiXe))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                    } else {
                        new AlertDialog.Builder(GameInitRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_unknownDiXe))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                } catch (Exception ex) {
                    // A missing key in the reply ends here with the unknown-error dialog, whose OK
                    // goes back through history; if the dialog cannot be shown, goHistory runs at
                    // once.
                    ex.printStackTrace();

                    try {
                        new android.app.AlertDialog.Builder(GameInitRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInitRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    } catch (Exception exx) {
                        exx.printStackTrace();
                        goHistory(GameInitRollActivity.this);
                    }
                }
            }
        }
    }
}
