/*
 * Runs the screen for editing one saved deck of a game: it loads the player's account, the deck
 * and the game's rules, shows the player's dixes grouped by figure, and lets dixes be added to or
 * removed from the deck before it is saved. On start, NetworkCallTask fetches the three JSON
 * records, falling back to private cache files for the game and the profile. It then starts one
 * ImageCallTask per figure column, and one DixeCallTask, followed by an Image2CallTask, per deck
 * member. Tapped rows, deck images and NFC tags read by NdefReaderTask all lead to PopupCallTask,
 * whose dialog calls addDixe or removes the entry and redraws through showDixes. The deck's
 * contents live only in hDixes, keyed by dixe id, and UpdateDeckCallTask sends those keys with the
 * name and description when the validate button is tapped.
 */
package games.dixes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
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
import android.widget.Button;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent must carry the extras gameId and deckname. Both are kept for every request,
 * and they are stored with this screen's entry in DataHolder.history.
 */
public class EditDeckActivity extends ParentMenuActivity {

    /**
     * Log tag used when an NDEF intent carries a MIME type other than text/plain.
     */
    public static final String TAG = "NfcDemo";
    /**
     * Game id from the intent extras. It goes unencoded into the get-deck, game-id, game-figure
     * and update-deck requests, into the name of the game cache file, and into the game-specific
     * branches of the popup dialog and of addDixe.
     */
    private String gameId;
    /**
     * Deck name from the intent extras. It is URL-encoded before it goes into a query, and it is
     * shown in mDeckname, whose trimmed text is what the update request sends back as the name.
     */
    private String deckname;

    private TextView mLabel;
    private TextView mDeckLabel;
    private TextView mDeckLevel;
    /**
     * Shows the deck name. Its trimmed text, not the deckname field, is the name sent when the
     * deck is saved.
     */
    private TextView mDeckname;
    /**
     * Deck description. NetworkCallTask fills it from the server. It is hidden while any figure
     * column is expanded, and its trimmed text must match DESC_PATTERN before a save is sent.
     */
    private EditText mDescription;
    /**
     * Row of figure columns built in NetworkCallTask.onPostExecute. Its height sets the size of
     * each column's image (a third) and of the symbols in the expanded lists.
     */
    private LinearLayout mFigures;
    /**
     * Row of deck members. DixeCallTask appends to it while loading, and showDixes clears and
     * rebuilds it from hDixes. Each image is half its height.
     */
    private LinearLayout mDixes;
    private Button mAdd;
    private Button mDel;
    private ProgressBar pbGlobal;
    /**
     * Hint texts that are hidden as soon as a dixe is shown, tapped or scanned.
     */
    private AppCompatTextView tvDeckTxt;
    private AppCompatTextView tvDixesTxt;
    /**
     * Validate button. The tap swaps in the pressed image, and UpdateDeckCallTask.onPostExecute
     * restores the normal image when it reaches its non-network-failure branch.
     */
    private ImageView mValidate;
    private TextView tvValidate;

    /**
     * The only MIME type accepted from an ACTION_NDEF_DISCOVERED intent.
     */
    private static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Whole-string pattern for the deck description: word characters, comma, hyphen, dot, ! ? ; :,
     * line breaks and spaces, repeated any number of times, so an empty description passes. For
     * example "Fast deck, level 2!" matches, while "50%" fails on the percent sign.
     */
    private static final String DESC_PATTERN = "^[\\w,\\-\\.!?;:\\n\\r\\ ]*$";
    /**
     * Null on a device without NFC, and every NFC call below is guarded by a null check on it.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Upper-case hex digits indexed by a 4-bit value, used by bytesToHex.
     */
    final protected static char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    /**
     * The deck being edited: dixe id mapped to a Hashtable with label, level, figureId, symb1 to
     * symb5 as zero-based indexes and, once loaded, img. DixeCallTask fills it from pool threads,
     * addDixe and the popup's remove button change it, and UpdateDeckCallTask joins its keys. As a
     * Hashtable its methods are synchronized, so concurrent puts do not corrupt it.
     */
    private Hashtable hDixes;
    /**
     * Game record set only in NetworkCallTask.onPostExecute, from the server or from the cache
     * file. UpdateDeckCallTask reads Type_number_of_dice, Number_of_dice and label from it to
     * check and explain the deck-size rule.
     */
    private JSONObject jGame = null;
    private ImageView ivDescriptionBackground;
    private ImageView ivDescriptionCadre;
    /**
     * Help dialog built once in onCreate. Its text view is filled by getPage, and the info button
     * shows it.
     */
    private AlertDialog adDescription;

    /**
     * Cache of the game record, one line of JSON. It sits in the locale-independent jsons
     * directory, and NetworkCallTask rewrites it when the server's copy differs.
     */
    private File fGame = null;
    private File fDeck = null;
    /**
     * Cached profile, one line of JSON, kept in the per-locale directory. NetworkCallTask only
     * reads it, as a fallback.
     */
    private File fAccount = null;
    private File directory1 = null;
    private File directory2 = null;
    /**
     * Set by the first PopupCallTask whose onPreExecute finds it clear, and cleared by that same
     * task in onPostExecute. Both run on the UI thread, so only one popup fetch is in flight at a
     * time.
     */
    private boolean working = false;
    private ImageView ivInfo;

    /**
     * Message for the most recent network error. Some click listeners read it only when tapped, so
     * they show whatever value was set last.
     */
    private String network_msg = null;
    private JSONObject jAccount = null;
    /**
     * Warning icon that stays hidden while online. It is shown when DataHolder.connected is false
     * at start, when reconnect throws, or when the page is served from cache, and each case
     * installs its own click listener.
     */
    private ImageView ivDisconnected = null;
    /**
     * Number of figure columns whose dixe list is open. The description and its frame are hidden
     * while it is above zero and shown again when it returns to zero.
     */
    private int visible = 0;
    /**
     * The page-load task. onPause and onStop cancel it while it is unfinished, and onResume starts
     * a new one only when it was cancelled, so a finished load is not repeated on resume.
     */
    private AsyncTask networkCall = null;

    /**
     * Builds the views, registers the help and validate handlers, records the page in history,
     * tries to reconnect and then starts the page load. The order matters: hDixes must exist
     * before handleIntent, because an NFC launch can reach a popup that reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_deck);

        pbGlobal = findViewById(R.id.global_progressbar);
        TextView tvTitle = findViewById(R.id.textView_title);
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        // getExtras() returns null for an intent without extras, so this screen cannot start
        // without gameId and deckname.
        Bundle b = getIntent().getExtras();
        gameId = b.getString("gameId");
        deckname = b.getString("deckname");

        // Two private directories: the game cache is shared by all locales, while the profile
        // cache depends on DataHolder.locale. For example, switching locale keeps reading the same
        // game_<id> file but a different profile file.
        ContextWrapper cw = new ContextWrapper(this);
        directory1 = cw.getDir("jsons-"+DataHolder.locale, cw.MODE_PRIVATE);
        directory2 = cw.getDir("jsons", cw.MODE_PRIVATE);
        fGame = new File(directory2, "game_"+gameId);
        fAccount = new File(directory1, "profile");

        ivDisconnected = findViewById(R.id.image_disconnected);
        // Offline at start: the icon opens a dialog whose negative button starts LoginActivity and
        // whose positive button only closes it.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(EditDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(EditDeckActivity.this, LoginActivity.class);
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

        mLabel = findViewById(R.id.textView_Label);
        mDeckLabel = findViewById(R.id.textView_dixe_deck_Label);
        mFigures = findViewById(R.id.linearLayout_Figures);
        mDixes = findViewById(R.id.linearLayout_Dixes);
        tvDeckTxt = findViewById(R.id.textView_deck_txt);
        tvDeckTxt.setTypeface(font_grunge);
        tvDixesTxt = findViewById(R.id.textView_dixes_txt);
        tvDixesTxt.setTypeface(font_grunge);
        mDeckname = findViewById(R.id.textView_deckname);
        mDeckname.setText(deckname);
        mDescription = findViewById(R.id.editText_desc_deck);
        ivDescriptionBackground = findViewById(R.id.imageView_description_background);
        ivDescriptionCadre = findViewById(R.id.imageView_description_cadre);

        // Validate button
        tvValidate = findViewById(R.id.button_validateTxt);
        tvValidate.setTypeface(font_grunge);
        tvValidate.setTextColor(Color.parseColor("#ffffff"));

        mValidate = findViewById(R.id.button_validate);
        final Context mContext = this;
        // Sends the trimmed name and description. The background task checks the description
        // pattern and the game's dice rule before it contacts the server.
        mValidate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mValidate.setImageResource(R.drawable.bouton_vert_clicked);
                Hashtable params = new Hashtable();
                params.put("deckname", mDeckname.getText().toString().trim());
                params.put("description", mDescription.getText().toString().trim());
                new UpdateDeckCallTask(mContext).execute(params);
            }
        });

        // Empties the figure row before the load adds one column per figure, so no views from the
        // layout file remain.
        mFigures.removeAllViewsInLayout();

        // Check for available NFC Adapter
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        hDixes = new Hashtable();

        // Handles the launch intent as well as later ones, so an activity opened by a tag scan
        // reads that tag at once. A normal launch has no NFC action and is ignored.
        handleIntent(getIntent());

        // Drawables are loaded once per process into DataHolder. Server symbol values are 1-based
        // and the code subtracts 1 before indexing, so a value of 1 uses the first entry and 10
        // uses symbole_personnage.
        if (DataHolder.symboles == null) {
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
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)
            };
        }

        // The help dialog's only button closes it. The view is inflated here and its text is
        // filled later by getPage, through the text view passed to it.
        AlertDialog.Builder ada = new AlertDialog.Builder(this);
        ada.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        adDescription = ada.create();
        LayoutInflater adbInflater = LayoutInflater.from(EditDeckActivity.this);
        View eventLayout = adbInflater.inflate(R.layout.dialog_help, null);
        ImageView ivHelpImage = eventLayout.findViewById(R.id.dialog_imageview);
        TextView tvHelpTxt = eventLayout.findViewById(R.id.dialog_txt);
        tvHelpTxt.setTypeface(font_quicksand);
        tvHelpTxt.setGravity(Gravity.START);
        tvHelpTxt.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(eventLayout);

        ivInfo = findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adDescription.show();
            }
        });

        // The same page id supplies the title, the help text and the background image.
        getPage("7000033", tvTitle, tvHelpTxt);
        ImageView imageView = findViewById(R.id.image_background);
        getBackground("page", "7000033", imageView, "");
        getOptions(imageView);

        // Pushes an entry only on a fresh start, not when state is restored, and only when the top
        // entry is not already this class, so re-creating the screen does not stack duplicates.
        // Class objects are unique per class, so the reference comparison is enough.
        if (savedInstanceState == null) {
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != getClass()) {
                Log.d("EditDeckActivity", "=====> history !!!!!!!!!!!");
                Hashtable curPage = new Hashtable();
                curPage.put("activity", getClass());

                Hashtable objects = new Hashtable();
                objects.put("deckname", deckname);
                objects.put("gameId", gameId);
                curPage.put("extra", objects);

                DataHolder.history.add(0, curPage);
            }
        }

        // A session flagged as connected but without a Google account is restored first. A thrown
        // message of "network" or "google" selects the matching cached-page message, and any other
        // failure uses the generic one.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(EditDeckActivity.this)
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

        // Runs on the thread pool rather than the default serial executor, so the load does not
        // wait behind an NdefReaderTask started by handleIntent with execute().
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels an unfinished load with interruption. A cancelled AsyncTask never reaches
     * onPostExecute, so no views are touched after the screen stops.
     */
    @Override
    protected void onStop() {
        if (networkCall != null && networkCall.getStatus() != AsyncTask.Status.FINISHED) networkCall.cancel(true);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Disables NFC dispatch before pausing, as the NFC API requires. It also cancels an
        // unfinished page load, so its onPostExecute does not run while the page is away, and
        // onResume starts the load again.
        if (mNfcAdapter != null) stopForegroundDispatch(this, mNfcAdapter);
        if (networkCall != null && networkCall.getStatus() != AsyncTask.Status.FINISHED) networkCall.cancel(true);
        super.onPause();
    }

    /**
     * Runs each time the window gains focus, for example when a dialog closes, so the menu is
     * built again each time.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) super.onMenuCreate(this);
    }

    /**
     * Repeats the reconnect check from onCreate, because the account can be dropped while the
     * screen is paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(EditDeckActivity.this)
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
        // Restarts the load only when onPause or onStop cancelled it. A load that finished, or was
        // never cancelled, is left alone.
        if (networkCall != null && networkCall.isCancelled()) networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Foreground dispatch may only be enabled while the activity is resumed, which is why it
        // is paired with the disable call in onPause.
        if (mNfcAdapter != null) setupForegroundDispatch(this, mNfcAdapter);
    }

    /**
     * Because the dispatch intent uses FLAG_ACTIVITY_SINGLE_TOP, a scan while this screen is on
     * top arrives here rather than in a new instance. getIntent() still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Starts a tag read for three NFC actions: any ACTION_TAG_DISCOVERED tag, an NDEF discovery
     * only of text/plain, and a tech discovery only when the tag lists the Ndef technology. A null
     * or other action matches none of them and does nothing.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            new NdefReaderTask(this).execute(tag);
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask(this).execute(tag);
            } else {
                Log.d(TAG, "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();
            // Stops at the first match, so a tag is read once even if its tech list repeats an
            // entry.
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask(this).execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * Reads a scanned tag's id, looks up the dixe on the server, and opens its popup when the
     * player owns it. It runs on the default serial executor because handleIntent calls execute().
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {
        private Context mContext;
        public NdefReaderTask(Context context) {
            mContext = context;
        }
        @Override
        protected Hashtable doInBackground(Tag... params) {
            // A result is returned only when a /dixes-id response was parsed. Non-NDEF tags, an
            // offline state and unreachable servers all return null, and onPostExecute then shows
            // nothing.
            try {
                Tag currentTag = params[0];
                Ndef ndef = Ndef.get(currentTag);
                if (ndef == null) {
                    return null;
                }
                // The tag's hardware id, as upper-case hex, is both the dixe id in the result and
                // the lookup key. For example, id bytes 04 A1 become "04A1".
                byte[] tagId = currentTag.getId();
                String FullId = "";
                Hashtable hResult = new Hashtable();
                String netResult = "";
                hResult.put("dixeId", bytesToHex(tagId));
                Hashtable HTh = new Hashtable();
                hResult.put("result", "ok");
                JSONObject json2 = null;
                try {
                    // A failed reconnect marks the result as failed, but the lookup below still
                    // runs if an account exists.
                    if (DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    hResult.put("network_failure", e.getMessage());
                    hResult.put("result", "ko");
                }
                if (DataHolder.connected && DataHolder.account != null) {
                    try {
                        HTh.put("jwt-token", DataHolder.account.getIdToken());
                        json2 = getJSONObjectFromURI("/dixes-id?id=" + bytesToHex(tagId) + "&locale=" + DataHolder.locale, HTh);
                        // An expired token gets one retry: simpleReconnect renews the session and
                        // the header is rebuilt from the new id token. A second timeout is not
                        // retried.
                        if (json2.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            HTh.put("jwt-token", DataHolder.account.getIdToken());
                            json2 = getJSONObjectFromURI("/dixes-id?id=" + bytesToHex(tagId) + "&locale=" + DataHolder.locale, HTh);
                        }
                        hResult.put("result2", json2);
                    } catch (Exception e) {
                        hResult.put("network_failure", e.getMessage());
                        hResult.put("result", "ko");
                    }
                    if (json2 != null) {
                        // The server's own result field decides found. Ownership is then decided
                        // by comparing ownerId with DataHolder.email.
                        if (json2.getString("result").equals("ok")) {
                            hResult.put("found", true);
                            if (!json2.getString("ownerId").equals(DataHolder.email)) {
                                hResult.put("owned", false);
                            } else {
                                hResult.put("owned", true);
                                String DixesId = json2.getString("identifiant");
                                String DixesImage = json2.getString("perso_skills");
                            }
                        } else {
                            hResult.put("found", false);
                        }
                        return hResult;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Hashtable result) {
            // A network failure shows an error dialog whose OK button leaves the screen through
            // goHistory.
            if (result != null && result.get("result").equals("ko") && result.containsKey("network_failure")) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                new AlertDialog.Builder(EditDeckActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(network_msg)
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goHistory(EditDeckActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                // Any parsed result hides the hint texts before one of the three outcomes is
                // shown: popup, not yours, or unknown dixe.
                if (result != null) {
                    tvDeckTxt.setVisibility(View.INVISIBLE);
                    tvDixesTxt.setVisibility(View.INVISIBLE);
                    JSONObject json2 = (JSONObject) result.get("result2");
                    try {
                        if ((Boolean) result.get("found")) {
                            if ((Boolean) result.get("owned")) {
                                Bitmap figureImage = (Bitmap) result.get("img");
                                String dixeId = (String) result.get("dixeId");
                                String DixeName = json2.getString("Label");
                                String figureFamily = json2.getString("Family");
                                String DixeLvl = json2.getString("level");
                                String figureId = json2.getString("identifiant");
                                Hashtable popup = new Hashtable();
                                popup.put("dixeId", dixeId);
                                popup.put("label", DixeName);
                                popup.put("family", figureFamily);
                                popup.put("level", DixeLvl);
                                popup.put("figureId", figureId);
                                // Subtracts 1 from each symbol number so it becomes an index into
                                // DataHolder.symboles, as the other popup sources do.
                                popup.put("symb1", json2.getInt("symb1")-1);
                                popup.put("symb2", json2.getInt("symb2")-1);
                                popup.put("symb3", json2.getInt("symb3")-1);
                                popup.put("symb4", json2.getInt("symb4")-1);
                                popup.put("symb5", json2.getInt("symb5")-1);
                                // On the pool so the popup's fetch does not queue behind other
                                // serial tasks. The map built here is new, so adding the dixe puts
                                // this map into hDixes.
                                new PopupCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, popup);
                            } else {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_notYourDiXe))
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
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_unknownDiXe))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    } catch (Exception e) {
                        // A missing field in the server response, or an absent flag, lands here
                        // and offers the unknown-error dialog, which leaves the screen.
                        e.printStackTrace();
                        try {
                            new AlertDialog.Builder(EditDeckActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            goHistory(EditDeckActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            goHistory(EditDeckActivity.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes tags to this activity while it is in front. The PendingIntent restarts the same class
     * with SINGLE_TOP, so the tag arrives in onNewIntent. The single filter accepts
     * ACTION_TAG_DISCOVERED in the default category, and the tech list is empty.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        final IntentFilter[] filters = new IntentFilter[1];
        final String[][] techList = new String[][]{};
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * Undoes setupForegroundDispatch, and must be called before the activity leaves the resumed
     * state, as onPause does.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Loads the account, the deck and the game for this page, each with one retry after a token
     * timeout. It uses cached game and profile data when any of the three fails, and writes the
     * game cache when the server copy is new.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;
        public NetworkCallTask (Context context) { mContext = context; }
        @Override
        protected void onPreExecute() { }
        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable result = new Hashtable();
            // Locals, so the fields read on the UI thread are only set there, in onPostExecute,
            // and never hold values from an earlier load.
            JSONObject jDeck = null;
            JSONObject jAccount = null;
            JSONObject jGame = null;
            try {
                result.put("result", "ok");
                GoogleSignInAccount account = DataHolder.account;
                Hashtable HTh = new Hashtable();
                try {
                    // Skips reconnecting if the task was cancelled before it started work.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }
                // Without a live account it returns at once, without game or account data and
                // without reading the cache, so onPostExecute shows the page error and leaves the
                // screen.
                if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                    result.put("result", "ko");
                    return result;
                }
                // The token header is shared by all three requests. A retry after a timeout
                // replaces it, so later requests use the renewed token.
                HTh.put("jwt-token", DataHolder.account.getIdToken());
                try {
                    jAccount = getJSONObjectFromURI("/account-id?account=" + account.getEmail() + "&locale=" + DataHolder.locale, HTh);
                    if (jAccount.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity", "disconnected");
                        simpleReconnect();
                        HTh.put("jwt-token", DataHolder.account.getIdToken());
                        jAccount = getJSONObjectFromURI("/account-id?account=" + account.getEmail() + "&locale=" + DataHolder.locale, HTh);
                    }
                } catch (Exception e) {
                    // A failed request is recorded by its message but not marked ko here. The
                    // combined check below turns any missing response into ko.
                    e.printStackTrace();
                    result.put("network_failure", e.getMessage());
                }
                try {
                    // The deck name is URL-encoded as UTF-8, so a name such as "My deck" is sent
                    // as "My+deck".
                    jDeck = getJSONObjectFromURI("/get-deck?id=" + gameId + "&deckname=" + URLEncoder.encode(deckname, "UTF-8") + "&locale=" + DataHolder.locale, HTh);
                    if (jDeck.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity", "disconnected");
                        simpleReconnect();
                        HTh.put("jwt-token", DataHolder.account.getIdToken());
                        jDeck = getJSONObjectFromURI("/get-deck?id=" + gameId + "&deckname=" + URLEncoder.encode(deckname, "UTF-8") + "&locale=" + DataHolder.locale, HTh);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result.put("network_failure", e.getMessage());
                }
                // "jDeck" and "json" hold the server responses only. onPostExecute builds the page
                // from these two, while "account" may be filled from the cache.
                if (jDeck != null) result.put("jDeck", jDeck);
                if (jAccount != null) result.put("json", jAccount);
                try {
                    jGame = getJSONObjectFromURI("/game-id?id=" + gameId + "&locale=" + DataHolder.locale, HTh);
                    if (jGame.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity", "disconnected");
                        simpleReconnect();
                        HTh.put("jwt-token", DataHolder.account.getIdToken());
                        jGame = getJSONObjectFromURI("/game-id?id=" + gameId + "&locale=" + DataHolder.locale, HTh);
                    }
                    Log.d("MainActivity", "jGame : " + jGame.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    result.put("network_failure", e.getMessage());
                }
                // The page counts as loaded only when all three responses exist and each has
                // result "ok". Otherwise, responses whose result is "ko" are dropped so the cache
                // can stand in for the game and the account.
                if (jGame == null || !jGame.getString("result").equals("ok") || jDeck == null || !jDeck.getString("result").equals("ok") || jAccount == null || !jAccount.getString("result").equals("ok")) {
                    if (jGame != null && jGame.getString("result").equals("ko")) jGame = null;
                    if (jAccount != null && jAccount.getString("result").equals("ko")) jAccount = null;
                    if (jDeck != null && jDeck.getString("result").equals("ko")) jDeck = null;
                    result.put("result", "ko");
                    // page non connectée : lecture du cache
                    String line = "";
                    // Each cache file holds one JSON object on its first line. A missing or empty
                    // file leaves the value as it was. The deck itself has no cache, so a page
                    // served from cache shows no deck contents.
                    if (fGame != null && fGame.exists()) {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fGame));
                        line = bufferedReader.readLine();
                        bufferedReader.close();
                        if (line != null && !line.equals("")) jGame = new JSONObject(line);
                    }
                    if (fAccount != null && fAccount.exists()) {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fAccount));
                        line = bufferedReader.readLine();
                        bufferedReader.close();
                        if (line != null && !line.equals("")) jAccount = new JSONObject(line);
                    }
                } else {
                    // On success only the game record is cached, and the file is rewritten only
                    // when its first line differs from the new JSON or when it does not exist yet.
                    Boolean changed = false;
                    result.put("result", "ok");
                    if (fGame != null && fGame.exists()) {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fGame));
                        String line = bufferedReader.readLine();
                        bufferedReader.close();
                        if (!jGame.toString().equals(line)) changed = true;
                    } else changed = true;
                    if (changed) {
                        FileWriter fw = new FileWriter(fGame);
                        fw.write(jGame.toString());
                        fw.flush();
                        fw.close();
                    }
                }
            } catch (Exception e) {
                // A cache or parse error marks the load as failed, but whatever game and account
                // values were already found are still returned below.
                e.printStackTrace();
                result.put("result", "ko");
            }
            if (jGame != null) result.put("game", jGame);
            if (jAccount != null) result.put("account", jAccount);
            return result;
        }
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                if (!isCancelled()) {
                    jGame = (JSONObject) result.get("game");
                    jAccount = (JSONObject) result.get("account");
                    if (result.get("result").equals("ko")) {
                        if (jGame != null && jAccount != null) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            // The failure message is chosen from the exception text kept by
                            // doInBackground: "network" and "google" have their own messages, and
                            // anything else uses the generic one.
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(EditDeckActivity.this)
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
                        } else {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            new AlertDialog.Builder(EditDeckActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            goHistory(EditDeckActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    } else {
                        // Deck members are the comma-separated ids in dixesId, except those also
                        // listed in notOwned. For example, dixesId "a,b,c" with notOwned "b"
                        // fetches a and c. When both strings are empty, each split gives one empty
                        // id, which is then found in notOwned and skipped.
                        mDescription.setText(((JSONObject) result.get("jDeck")).getString("description"));
                        String[] dixesId = ((JSONObject) result.get("jDeck")).getString("dixesId").split(",");
                        String[] notOwned = ((JSONObject) result.get("jDeck")).getString("notOwned").split(",");
                        for (int i = 0; i < dixesId.length; i++) {
                            if (!Arrays.asList(notOwned).contains(dixesId[i])) {
                                new DixeCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dixesId[i]);
                            }
                        }
                        // Groups the account's dixes by figureId into vectors. For example, three
                        // dixes with figure ids X, X and Y give X mapped to two entries and Y to
                        // one. Hashtable order is unspecified, so the column order is not fixed.
                        Hashtable Figures = new Hashtable();
                        for (int a = 0; a < ((JSONObject) result.get("json")).getJSONArray("dixes").length(); a++) {
                            if (Figures.get(((JSONObject) result.get("json")).getJSONArray("dixes").getJSONObject(a).getString("figureId")) == null) {
                                Vector v = new Vector();
                                v.add(((JSONObject) result.get("json")).getJSONArray("dixes").getJSONObject(a));
                                Figures.put(((JSONObject) result.get("json")).getJSONArray("dixes").getJSONObject(a).getString("figureId"), v);
                            } else ((Vector) Figures.get(((JSONObject) result.get("json")).getJSONArray("dixes").getJSONObject(a).getString("figureId"))).add(((JSONObject) result.get("json")).getJSONArray("dixes").getJSONObject(a));
                        }
                        Enumeration e = Figures.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            RelativeLayout relativeLayout = new RelativeLayout(mContext);
                            ImageView imgView = new ImageView(mContext);
                            imgView.setAdjustViewBounds(true);
                            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Each column's image is a square a third of the figure row's height.
                            // For example, a 600 px row gives 200 px images.
                            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(mFigures.getHeight()/3, mFigures.getHeight()/3);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(params0);
                            imgView.setLayoutParams(params);
                            // Placeholder image until ImageCallTask delivers the figure bitmap.
                            imgView.setImageResource(R.drawable.common_google_signin_btn_text_dark);
                            relativeLayout.addView(imgView);
                            // A count badge is added only when the player holds more than one dixe
                            // of this figure.
                            if (((Vector) Figures.get(key)).size() != 1) {
                                TextView infoCount = new TextView(mContext);
                                infoCount.setText(String.valueOf(((Vector) Figures.get(key)).size()));
                                infoCount.setTypeface(null, Typeface.BOLD);
                                infoCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                                relativeLayout.addView(infoCount);
                            }
                            LinearLayout linearLayout = new LinearLayout(mContext);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            linearLayout.addView(relativeLayout);
                            // Empty scrolling list under the image. ImageCallTask's click handler
                            // fills it with one table per dixe and clears it again.
                            ScrollView scrollView = new ScrollView(mContext);
                            LinearLayout sclinearLayout = new LinearLayout(mContext);
                            sclinearLayout.setOrientation(LinearLayout.VERTICAL);
                            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            sclinearLayout.setLayoutParams(params1);
                            scrollView.addView(sclinearLayout);
                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
                            scrollView.setLayoutParams(params2);
                            linearLayout.addView(scrollView);
                            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            linearLayout.setLayoutParams(params3);
                            mFigures.addView(linearLayout);
                            // The views travel through ImageCallTask's result so its onPostExecute
                            // can set the image and wire the click on the UI thread.
                            Hashtable HTh = new Hashtable();
                            HTh.put("dixe", Figures.get(key));
                            HTh.put("figureName", ((JSONObject) ((Vector) Figures.get(key)).elementAt(0)).getString("figureName"));
                            HTh.put("figureImage", ((JSONObject) ((Vector) Figures.get(key)).elementAt(0)).getString("figureImage"));
                            HTh.put("figureId", key);
                            HTh.put("imageView", imgView);
                            HTh.put("linearLayout", sclinearLayout);
                            new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HTh);
                        }
                    }
                    // The global progress bar is hidden after any of the three outcomes.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(EditDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(EditDeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    goHistory(EditDeckActivity.this);
                }
            }
        }
        protected void onProgressUpdate(String... values) {}
    }

    /**
     * Fetches a dixe's skill label and skill image, then shows a dialog whose neutral button adds
     * the dixe to the deck or removes it. The task writes its results into the Hashtable it is
     * given, and for deck images that map is the hDixes entry itself.
     */
    private class PopupCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public PopupCallTask(Context context) { mContext = context; }
        /**
         * Per-task flag: true only for the task that claimed working, and only that task does the
         * fetch and later clears the flag.
         */
        private boolean owner = false;
        @Override
        protected void onPreExecute() {
            if (!working) {
                working = true;
                owner = true;
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable dixe = params[0];
            String figureId = (String) dixe.get("figureId");
            try {
                // Popup tasks run on the thread pool, so two taps can overlap. The first task
                // sets working in onPreExecute, on the UI thread, and does the fetch. Any task that
                // found the flag set returns "working", for which onPostExecute shows nothing. The
                // flag is cleared in onPostExecute by the task that set it.
                if (owner) {
                    Bitmap img_skill = null;
                    JSONObject json = null;
                    try {
                        // Uses the call without the token header. A failure keeps the exception
                        // message as network_failure so onPostExecute can choose the dialog text.
                        json = getJSONObjectFromURI("/game-figure?id="+figureId+"&gameId="+gameId+"&locale="+DataHolder.locale);
                        dixe.put("skill", json.getString("skillLabel"));
                    } catch (Exception e) {
                        dixe.put("network_failure", e.getMessage());
                        dixe.put("result", "ko");
                    }
                    if (json != null) {
                        ContextWrapper cw = new ContextWrapper(mContext);
                        // Skill images are cached per figure id in figures_skills. The file is
                        // decoded twice, once to check that it is readable and once to keep it,
                        // and an unreadable file is downloaded again.
                        File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                        File myPath = new File(directory, figureId);
                        if (myPath.exists() && BitmapFactory.decodeFile(myPath.toString()) != null) img_skill = BitmapFactory.decodeFile(myPath.toString());
                        else {
                            URL url = null;
                            try {
                                String path = DataHolder.dixeIO+"/dixes-media/"+json.getString("perso_skills");
                                url = new URL(path);
                                InputStream is = (InputStream) url.getContent();
                                try {
                                    img_skill = BitmapFactory.decodeStream(is);
                                } finally {
                                    is.close();
                                }
                                // Saves the downloaded image as PNG. PNG is lossless, so the
                                // quality argument has no effect.
                                FileOutputStream fos = new FileOutputStream(myPath);
                                try {
                                    img_skill.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        dixe.put("img_skill", img_skill);
                        dixe.put("result", "ok");
                    }
                } else dixe.put("result", "working");
            } catch (Exception e) {
                e.printStackTrace();
                dixe.put("result", "ko");
            }
            return dixe;
        }
        @Override
        protected void onPostExecute(final Hashtable hDixe) {
            try {
                // A network failure shows an error dialog whose OK button leaves the screen. A
                // failure without network_failure, or a "working" result, shows nothing.
                if (hDixe.get("result").equals("ko") && hDixe.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (hDixe.containsKey("network_failure") && hDixe.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (hDixe.containsKey("network_failure") && hDixe.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(EditDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(EditDeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    if (hDixe.get("result").equals("ok")) {
                        tvDeckTxt.setVisibility(View.INVISIBLE);
                        tvDixesTxt.setVisibility(View.INVISIBLE);
                        Bitmap img_skill = (Bitmap) hDixe.get("img_skill");
                        String DixeName = (String) hDixe.get("label");
                        String DixeLvl = (String) hDixe.get("level");
                        String DixesSkill = (String) hDixe.get("skill");
                        final String dixeId = (String) hDixe.get("dixeId");
                        int symb1 = (int) hDixe.get("symb1");
                        int symb2 = (int) hDixe.get("symb2");
                        int symb3 = (int) hDixe.get("symb3");
                        int symb4 = (int) hDixe.get("symb4");
                        int symb5 = (int) hDixe.get("symb5");
                        AlertDialog.Builder adb = new AlertDialog.Builder(EditDeckActivity.this);
                        // The neutral button depends on current membership: Add when the id is not
                        // in hDixes, Remove when it is. It is chosen when the dialog is built, not
                        // when the button is tapped.
                        if (!hDixes.containsKey(dixeId)) adb.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_add), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                addDixe(mContext, hDixe, dixeId);
                            }
                        });
                        else adb.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_remove), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removal redraws the whole deck row from hDixes.
                                hDixes.remove(dixeId);
                                showDixes(mContext);
                            }
                        });
                        adb.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        AlertDialog ad = adb.create();
                        LayoutInflater adbInflater = LayoutInflater.from(EditDeckActivity.this);
                        // Only these game ids get the detailed layout with image, level, skill,
                        // symbols and avatar. For other games the dialog has only its three
                        // buttons.
                        if (gameId.equals("4000003") || gameId.equals("4000005") || gameId.equals("4000009")) {
                            View eventLayout = adbInflater.inflate(R.layout.dialog_deck_dixe, null);
                            ImageView dialog_imageview = eventLayout.findViewById(R.id.dialog_imageview);
                            int height = 0;
                            // The skill image is a fifth of the root container's shorter side. For
                            // example, a 1080 x 1920 container gives 216 px.
                            if (rootContainer.getWidth() < rootContainer.getHeight()) height = rootContainer.getWidth()/5;
                            else height = rootContainer.getHeight()/5;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
                            dialog_imageview.setLayoutParams(params);
                            dialog_imageview.setImageBitmap(img_skill);
                            TextView dialog_figure_name = eventLayout.findViewById(R.id.dialog_figure_name);
                            dialog_figure_name.setText(DixeName);
                            dialog_figure_name.setTypeface(font_grunge);
                            dialog_figure_name.setTextColor(Color.parseColor("#99660000"));
                            TextView dialog_lvl = eventLayout.findViewById(R.id.dialog_lvl);
                            dialog_lvl.setText("lvl "+DixeLvl);
                            dialog_lvl.setTypeface(font_quicksand_bold);
                            TextView dialog_figure_skill = eventLayout.findViewById(R.id.dialog_figure_skill);
                            dialog_figure_skill.setText(DixesSkill);
                            dialog_figure_skill.setTypeface(font_quicksand);
                            ImageView ivDialogSymb1 = eventLayout.findViewById(R.id.dialog_symb1);
                            ivDialogSymb1.setImageDrawable(DataHolder.symboles[symb1]);
                            ImageView ivDialogSymb2 = eventLayout.findViewById(R.id.dialog_symb2);
                            ivDialogSymb2.setImageDrawable(DataHolder.symboles[symb2]);
                            ImageView ivDialogSymb3 = eventLayout.findViewById(R.id.dialog_symb3);
                            ivDialogSymb3.setImageDrawable(DataHolder.symboles[symb3]);
                            ImageView ivDialogSymb4 = eventLayout.findViewById(R.id.dialog_symb4);
                            ivDialogSymb4.setImageDrawable(DataHolder.symboles[symb4]);
                            ImageView ivDialogSymb5 = eventLayout.findViewById(R.id.dialog_symb5);
                            ivDialogSymb5.setImageDrawable(DataHolder.symboles[symb5]);
                            CircleImageView ivAvatar = eventLayout.findViewById(R.id.dialog_symb);
                            ContextWrapper cw = new ContextWrapper(EditDeckActivity.this);
                            // The avatar is read from the avatars directory under the account's
                            // email. decodeFile returns null for a missing file, which leaves the
                            // circle empty.
                            File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                            String email = DataHolder.account.getEmail();
                            File myPath = new File(directory, email);
                            Bitmap avatar = BitmapFactory.decodeFile(myPath.toString());
                            ivAvatar.setImageBitmap(avatar);
                            ivAvatar.setBorderWidth(8);
                            ivAvatar.setBorderColor(Color.BLACK);
                            ad.setView(eventLayout);
                        }
                        ad.show();
                    } else if (hDixe.get("result").equals("working")) { }
                }
                // Only the task that set working hides the progress bar and clears the flag, so a
                // rejected overlapping tap does not end the spinner of the running one.
                if (owner) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                }
            } catch(Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(EditDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        protected void onProgressUpdate(String... values) {}
    }

    /**
     * Loads one figure column's image from the figures cache, or downloads it, then makes the
     * image a toggle that opens or closes the column's list of dixes.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public ImageCallTask (Context context) { mContext = context; }
        @Override
        protected void onPreExecute() { }
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable hResult = new Hashtable();
            Hashtable HTh = params[0];
            try {
                hResult.put("imageView", (ImageView) HTh.get("imageView"));
                String figureImage = (String) HTh.get("figureImage");
                String figureId = (String) HTh.get("figureId");
                String figureName = (String) HTh.get("figureName");
                Vector dixe = (Vector) HTh.get("dixe");
                LinearLayout linearLayout = (LinearLayout) HTh.get("linearLayout");

                hResult.put("figureimage", figureImage);
                hResult.put("figureId", figureId);
                hResult.put("figureName", figureName);
                hResult.put("dixe", dixe);
                hResult.put("linearLayout", linearLayout);

                ContextWrapper cw = new ContextWrapper(mContext);
                // The figures cache is keyed by figure id and shared with Image2CallTask, so a
                // figure downloaded by either task is reused by the other.
                File directory = cw.getDir("figures", Context.MODE_PRIVATE);
                File myPath = new File(directory, figureId);
                Bitmap img = null;
                if (myPath.exists() && BitmapFactory.decodeFile(myPath.toString()) != null) img = BitmapFactory.decodeFile(myPath.toString());
                else {
                    URL url = null;
                    try {
                        String path = DataHolder.dixeIO+"/dixes-media/"+figureImage;
                        url = new URL(path);
                        InputStream is = (InputStream) url.getContent();
                        try {
                            img = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                        FileOutputStream fos = new FileOutputStream(myPath);
                        try {
                            img.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The bitmap may be null if the download failed, and the column then shows no
                // image.
                hResult.put("img", img);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return hResult;
        }
        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                final ImageView imageView = (ImageView) hResult.get("imageView");
                final Vector dixe = (Vector) hResult.get("dixe");
                Bitmap img = (Bitmap) hResult.get("img");
                imageView.setImageBitmap(img);
                final LinearLayout linearLayout = (LinearLayout) hResult.get("linearLayout");
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        tvDeckTxt.setVisibility(View.INVISIBLE);
                        tvDixesTxt.setVisibility(View.INVISIBLE);
                        // An empty list means the column is closed. Opening builds one table per
                        // dixe and increments visible. Closing removes the tables and decrements
                        // it. For example, opening two columns gives 2, closing one leaves the
                        // description hidden, and closing the second shows it again.
                        if (linearLayout.getChildCount() == 0) {
                            visible += 1;
                            ivDescriptionBackground.setVisibility(View.INVISIBLE);
                            ivDescriptionCadre.setVisibility(View.INVISIBLE);
                            mDescription.setVisibility(View.INVISIBLE);
                            for (int b=0; b<dixe.size(); b++) {
                                TableLayout tableLayout = new TableLayout(mContext);
                                TableRow tableRow = new TableRow(mContext);
                                TableRow tableRow2 = new TableRow(mContext);
                                ImageView symb1 = new ImageView(mContext);
                                ImageView symb2 = new ImageView(mContext);
                                ImageView symb3 = new ImageView(mContext);
                                ImageView symb4 = new ImageView(mContext);
                                ImageView symb5 = new ImageView(mContext);
                                ImageView sep = new ImageView(mContext);
                                sep.setBackgroundColor(Color.parseColor("#d0ffffff"));
                                // Symbol and separator cells are a square 1/18 of the figure row's
                                // height. For example, 540 px gives 30 px.
                                TableRow.LayoutParams params2 = new TableRow.LayoutParams(mFigures.getHeight()/18, mFigures.getHeight()/18);
                                // Zero width and a height of 10 px for the divider lines. This one
                                // object is shared by both dividers and, further down, by the
                                // frame.
                                TableRow.LayoutParams params4 = new TableRow.LayoutParams(0,10);

                                TableRow tableRow3 = new TableRow(mContext);
                                ImageView line = new ImageView(mContext);
                                line.setAdjustViewBounds(true);
                                line.setScaleType(ImageView.ScaleType.FIT_XY);
                                line.setLayoutParams(params4);
                                line.setImageResource(android.R.drawable.divider_horizontal_dark);
                                tableRow3.addView(line);

                                TableRow tableRow5 = new TableRow(mContext);
                                ImageView line2 = new ImageView(mContext);
                                line2.setAdjustViewBounds(true);
                                line2.setScaleType(ImageView.ScaleType.FIT_XY);
                                line2.setLayoutParams(params4);
                                line2.setImageResource(android.R.drawable.divider_horizontal_dark);
                                tableRow5.addView(line2);

                                ImageView cadre = new ImageView(mContext);
                                cadre.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                                cadre.setAdjustViewBounds(true);
                                cadre.setImageAlpha(100);
                                cadre.setScaleType(ImageView.ScaleType.FIT_XY);
                                // Because params4 is shared, this span of 6 columns applies to
                                // both divider lines and the frame.
                                params4.span = 6;
                                TableRow.LayoutParams params5 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 30);
                                cadre.setLayoutParams(params5);

                                TableRow tableRow4 = new TableRow(mContext);
                                cadre.setLayoutParams(params4);
                                tableRow4.addView(cadre);

                                // Rows go into the table in this order: divider, frame, divider,
                                // then the level row and the symbol row after those two are
                                // filled.
                                tableLayout.addView(tableRow3);
                                tableLayout.addView(tableRow4);
                                tableLayout.addView(tableRow5);

                                try {
                                    AppCompatTextView txt = new AppCompatTextView(mContext);
                                    // Uniform auto-sizing from 1 to 20 dip in steps of 1.
                                    txt.setAutoSizeTextTypeUniformWithConfiguration(1,20,1,TypedValue.COMPLEX_UNIT_DIP);
                                    txt.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                    // The level cell spans three columns and is a square 1/15 of
                                    // the figure row's height.
                                    TableRow.LayoutParams params = new TableRow.LayoutParams(mFigures.getHeight()/15, mFigures.getHeight()/15);
                                    params.span = 3;
                                    txt.setLayoutParams(params);
                                    txt.setText("lvl "+ ((JSONObject) dixe.get(b)).getString("level"));
                                    txt.setTypeface(font_quicksand_bold);
                                    tableRow.addView(txt);

                                    // Each symbol number from the account record is 1-based, so 1
                                    // is subtracted to index DataHolder.symboles.
                                    symb1.setImageDrawable(DataHolder.symboles[(((JSONObject) dixe.get(b)).getInt("symb1"))-1]);
                                    symb1.setAdjustViewBounds(true);
                                    symb1.setScaleType(ImageView.ScaleType.FIT_XY);
                                    symb1.setLayoutParams(params2);
                                    tableRow2.addView(symb1);

                                    sep.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_separator));
                                    sep.setAdjustViewBounds(true);
                                    sep.setScaleType(ImageView.ScaleType.FIT_XY);
                                    sep.setLayoutParams(params2);
                                    tableRow2.addView(sep);

                                    symb2.setImageDrawable(DataHolder.symboles[(((JSONObject) dixe.get(b)).getInt("symb2"))-1]);
                                    symb2.setAdjustViewBounds(true);
                                    symb2.setScaleType(ImageView.ScaleType.FIT_XY);
                                    symb2.setLayoutParams(params2);
                                    tableRow2.addView(symb2);

                                    symb3.setAdjustViewBounds(true);
                                    symb3.setScaleType(ImageView.ScaleType.FIT_XY);
                                    symb3.setLayoutParams(params2);
                                    symb3.setImageDrawable(DataHolder.symboles[(((JSONObject) dixe.get(b)).getInt("symb3"))-1]);
                                    tableRow2.addView(symb3);

                                    symb4.setAdjustViewBounds(true);
                                    symb4.setScaleType(ImageView.ScaleType.FIT_XY);
                                    symb4.setLayoutParams(params2);
                                    symb4.setImageDrawable(DataHolder.symboles[(((JSONObject) dixe.get(b)).getInt("symb4"))-1]);
                                    tableRow2.addView(symb4);

                                    symb5.setAdjustViewBounds(true);
                                    symb5.setScaleType(ImageView.ScaleType.FIT_XY);
                                    symb5.setLayoutParams(params2);
                                    symb5.setImageDrawable(DataHolder.symboles[(((JSONObject) dixe.get(b)).getInt("symb5"))-1]);
                                    tableRow2.addView(symb5);

                                    tableLayout.addView(tableRow);
                                    tableLayout.addView(tableRow2);

                                    // A fresh popup map for this row. It carries the column's
                                    // figure bitmap as img, so the deck row can draw the dixe with
                                    // the figure image if it is added.
                                    final Hashtable hDixe = new Hashtable();
                                    if (img != null) hDixe.put("img", img);
                                    hDixe.put("dixeId", ((JSONObject) dixe.get(b)).getString("dixeId"));
                                    hDixe.put("label", hResult.get("figureName"));
                                    hDixe.put("level", ((JSONObject) dixe.get(b)).getString("level"));
                                    hDixe.put("figureId", hResult.get("figureId"));
                                    hDixe.put("symb1", ((JSONObject) dixe.get(b)).getInt("symb1")-1);
                                    hDixe.put("symb2", ((JSONObject) dixe.get(b)).getInt("symb2")-1);
                                    hDixe.put("symb3", ((JSONObject) dixe.get(b)).getInt("symb3")-1);
                                    hDixe.put("symb4", ((JSONObject) dixe.get(b)).getInt("symb4")-1);
                                    hDixe.put("symb5", ((JSONObject) dixe.get(b)).getInt("symb5")-1);

                                    tableLayout.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            new PopupCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDixe);
                                        }
                                    });
                                } catch (Exception e) { e.printStackTrace(); }
                                linearLayout.addView(tableLayout);
                            }
                        } else {
                            visible -= 1;
                            linearLayout.removeAllViews();
                            if (visible == 0) {
                                ivDescriptionBackground.setVisibility(View.VISIBLE);
                                ivDescriptionCadre.setVisibility(View.VISIBLE);
                                mDescription.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        protected void onProgressUpdate(String... values) {}
    }

    /**
     * Fetches one deck member's record, stores it in hDixes from the background thread, and adds a
     * placeholder to the deck row whose image Image2CallTask then loads.
     */
    private class DixeCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;
        public DixeCallTask (Context context) { mContext = context; }
        @Override
        protected void onPreExecute() { pbGlobal.setVisibility(View.VISIBLE); }
        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable HTh = new Hashtable();
            String dixeId = params[0];
            JSONObject result = null;
            try {
                // Starts as ko and is replaced by the server's result field. If the request threw,
                // the result stays ko with network_failure set, because reading the null response
                // throws before the replacement.
                HTh.put("result", "ko");
                try {
                    result = getJSONObjectFromURI("/dixe?id="+dixeId+"&locale="+DataHolder.locale);
                } catch (Exception e) {
                    HTh.put("network_failure", e.getMessage());
                }
                HTh.put("result", result.getString("result"));
                Hashtable hDixe = new Hashtable();
                hDixe.put("dixeId", dixeId);
                hDixe.put("label", result.getString("Label"));
                hDixe.put("level", result.getString("level"));
                hDixe.put("figureId", result.getString("identifiant"));
                // Symbol numbers are stored as zero-based indexes, matching the other popup
                // sources.
                hDixe.put("symb1", result.getInt("symb1")-1);
                hDixe.put("symb2", result.getInt("symb2")-1);
                hDixe.put("symb3", result.getInt("symb3")-1);
                hDixe.put("symb4", result.getInt("symb4")-1);
                hDixe.put("symb5", result.getInt("symb5")-1);
                // The dixe joins the deck in hDixes before its image exists. Image2CallTask adds
                // img to this same map later.
                hDixes.put(dixeId, hDixe);
            } catch (Exception e) {
                e.printStackTrace();
            }
            HTh.put("jDixe", result);
            HTh.put("dixeId", dixeId);
            return HTh;
        }
        @Override
        protected void onPostExecute(Hashtable HTh) {
            try {
                pbGlobal.setVisibility(View.INVISIBLE);
                // A failed fetch shows an error dialog whose OK button leaves the screen.
                if (HTh.get("result").equals("ko") && HTh.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (HTh.containsKey("network_failure") && HTh.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (HTh.containsKey("network_failure") && HTh.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(EditDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(EditDeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    JSONObject result = (JSONObject) HTh.get("jDixe");
                    RelativeLayout relativeLayout = new RelativeLayout(mContext);
                    ImageView imgView = new ImageView(mContext);
                    imgView.setAdjustViewBounds(true);
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Deck images are a square half the height of the deck row, the same size
                    // showDixes uses.
                    LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(mDixes.getHeight()/2, mDixes.getHeight()/2);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(params0);
                    imgView.setLayoutParams(params);
                    imgView.setImageResource(R.drawable.common_google_signin_btn_text_dark);
                    relativeLayout.addView(imgView);
                    LinearLayout linearLayout = new LinearLayout(mContext);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.addView(relativeLayout);
                    mDixes.addView(linearLayout);
                    Hashtable img = new Hashtable();
                    img.put("imageView", imgView);
                    // The figure's image name and id decide what Image2CallTask loads and under
                    // which cache name.
                    img.put("figureImage", result.getString("Image"));
                    img.put("figureId", result.getString("identifiant"));
                    img.put("dixeId", HTh.get("dixeId"));
                    new Image2CallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
                }
            } catch(Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(EditDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(EditDeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    goHistory(EditDeckActivity.this);
                }
            }
        }
        protected void onProgressUpdate(String... values) {}
    }

    /**
     * Loads the figure image of one deck member into its placeholder, stores the bitmap in that
     * member's hDixes entry, and makes the image open the member's popup.
     */
    private class Image2CallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public Image2CallTask (Context context) { mContext = context; }
        @Override
        protected void onPreExecute() { }
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable HTh = new Hashtable();
            Hashtable img = params[0];
            ImageView imageView = (ImageView) img.get("imageView");
            String figureImage = (String) img.get("figureImage");
            String figureId = (String) img.get("figureId");
            String dixeId = (String) img.get("dixeId");
            HTh.put("imageView", imageView);
            HTh.put("dixeId", dixeId);
            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir("figures", Context.MODE_PRIVATE);
            File myPath = new File(directory, figureId);
            Bitmap fig = null;
            if (myPath.exists() && BitmapFactory.decodeFile(myPath.toString()) != null) fig = BitmapFactory.decodeFile(myPath.toString());
            else {
                URL url = null;
                try {
                    String path = DataHolder.dixeIO+"/dixes-media/"+figureImage;
                    url = new URL(path);
                    InputStream is = (InputStream) url.getContent();
                    try {
                        fig = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                    // Writes to the cache only when decoding succeeded, so a failed download
                    // leaves no file behind.
                    if (fig != null) {
                        FileOutputStream fos = new FileOutputStream(myPath);
                        try {
                            fig.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fig != null) HTh.put("img", fig);
            return HTh;
        }
        @Override
        protected void onPostExecute(Hashtable HTh) {
            try {
                ImageView imageView = (ImageView) HTh.get("imageView");
                Bitmap fig = (Bitmap) HTh.get("img");
                imageView.setImageBitmap(fig);
                String dixeId = (String) HTh.get("dixeId");
                // The bitmap is stored in the hDixes entry so that later showDixes redraws keep
                // the image.
                if (fig != null) ((Hashtable) hDixes.get(dixeId)).put("img", fig);
                // The click passes the hDixes entry itself, so the popup's skill data is written
                // into the deck entry.
                final Hashtable curDixe = (Hashtable) hDixes.get(dixeId);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new PopupCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, curDixe);
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        protected void onProgressUpdate(String... values) {}
    }

    /**
     * Adds a dixe that is not yet in the deck and redraws the deck row. For this one game id, a
     * second dixe of a figure already in the deck is refused with a message. For example, with a
     * dixe of figure F in the deck, adding another dixe of figure F shows that message and changes
     * nothing.
     */
    private void addDixe(Context context, Hashtable curDixe, String dixeId) {
        if (!hDixes.containsKey(dixeId)) {
            if (gameId.equals("4000009")) {
                Log.d("DeckActivity", "figure to add : "+curDixe.get("figureId"));
                Boolean alreadyEnable = false;
                Enumeration e = hDixes.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Hashtable figDixe = (Hashtable) hDixes.get(key);
                    Log.d("DeckActivity", "cur figure added : "+figDixe.get("figureId"));
                    if (curDixe.get("figureId").equals(figDixe.get("figureId"))) alreadyEnable = true;
                }
                if (alreadyEnable) {
                    new AlertDialog.Builder(context)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_figureAlreadyChosed))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    hDixes.put(dixeId, curDixe);
                    showDixes(context);
                }
            } else {
                hDixes.put(dixeId, curDixe);                    // rajoute à la liste du deck
                showDixes(context);
            }
        }
    }

    /**
     * Rebuilds the deck row from hDixes, one weighted image per entry, each opening that entry's
     * popup. An entry without img shows an empty image, and the order follows the unspecified
     * Hashtable order.
     */
    private void showDixes(Context mContext) {
        try {
            mDixes.removeAllViewsInLayout();                   // effacement de l'affichage du deck
            Enumeration e = hDixes.keys();          // reprise de la liste du deck à afficher
            while (e.hasMoreElements()) {// tant qu'il ya des dixes dans la liste
                // recherche des information du Dixe dans la liste des Dixes
                String key = (String) e.nextElement();
                final Hashtable curDixe = (Hashtable) hDixes.get(key);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                RelativeLayout relativeLayout = new RelativeLayout(mContext);
                relativeLayout.setLayoutParams(params1);
                ImageView imgView = new ImageView(mContext);
                imgView.setAdjustViewBounds(true);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setImageBitmap((Bitmap) curDixe.get("img"));
                imgView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new PopupCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, curDixe);
                    }
                });
                // Square half the deck row's height, matching the placeholders made by
                // DixeCallTask.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(mDixes.getHeight()/2, mDixes.getHeight()/2);
                imgView.setLayoutParams(params2);
                relativeLayout.addView(imgView);                                        // affichage image du Dixe
                LinearLayout linearLayout = new LinearLayout(mContext);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(relativeLayout);
                mDixes.addView(linearLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new AlertDialog.Builder(EditDeckActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goHistory(EditDeckActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
                goHistory(EditDeckActivity.this);
            }
        }
    }

    /**
     * Saves the deck. It first checks the description against DESC_PATTERN, then the game's
     * dice-count rule, and only then sends the name, the game, the comma-joined dixe ids and the
     * description. onPostExecute shows a dialog for each outcome.
     */
    private class UpdateDeckCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public UpdateDeckCallTask(Context context) { mContext = context; }
        @Override
        protected void onPreExecute() { pbGlobal.setVisibility(View.VISIBLE); }
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            Hashtable param = params[0];
            String deckname = (String) param.get("deckname");
            String description = (String) param.get("description");
            try {
                result.put("result", "ok");
                Pattern pd = Pattern.compile(DESC_PATTERN);
                Matcher md = pd.matcher(description);
                // A description that fails the pattern stops the save before any network work.
                // onPostExecute reports it through validated being "false".
                if (!md.matches()) {
                    Log.d("EditDeck", "not validated");
                    result.put("validated", "false");
                    return result;
                }
                result.put("validated", "true");
                Hashtable HTh = new Hashtable();
                try {
                    if (DataHolder.connected && DataHolder.account == null) reconnect();
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }
                // Without a live account the result is ko. The message is a network one only if
                // reconnect threw.
                if (!DataHolder.connected || DataHolder.account == null) {
                    result.put("result", "ko");
                    return result;
                }
                HTh.put("jwt-token", DataHolder.account.getIdToken());
                // Joins the deck's ids with commas in enumeration order. For example, ids a and b
                // give "a,b", and an empty deck gives an empty string.
                Enumeration e = hDixes.keys();
                String dixes = "";
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (dixes.isEmpty()) dixes = key;
                    else dixes = dixes + "," + key;
                }
                // the deck is valid only if it satisfies the game's "atleast" or "exactly" rule
                if ((!jGame.getString("Type_number_of_dice").equals("atleast") || hDixes.size() < Integer.valueOf(jGame.getString("Number_of_dice"))) &&
                        (!jGame.getString("Type_number_of_dice").equals("exactly") || hDixes.size() != Integer.valueOf(jGame.getString("Number_of_dice")))) result.put("isEmpty","isEmpty");
                else {
                    try {
                        // The name and description are URL-encoded. The result field of the reply
                        // becomes the task result.
                        JSONObject jUpdateDeck = getJSONObjectFromURI("/update-deck?name=" + URLEncoder.encode(deckname, "UTF-8") + "&game=" + gameId + "&dixes=" + dixes + "&description=" + URLEncoder.encode(description, "UTF-8") + "&locale=" + DataHolder.locale, HTh);
                        if (jUpdateDeck.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            HTh.put("jwt-token", DataHolder.account.getIdToken());
                            jUpdateDeck = getJSONObjectFromURI("/update-deck?name=" + URLEncoder.encode(deckname, "UTF-8") + "&game=" + gameId + "&dixes=" + dixes + "&description=" + URLEncoder.encode(description, "UTF-8") + "&locale=" + DataHolder.locale, HTh);
                        }
                        result.put("result", jUpdateDeck.getString("result"));
                    } catch (Exception ex) {
                        result.put("network_failure", ex.getMessage());
                        result.put("result", "ko");
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }
            return result;
        }
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                pbGlobal.setVisibility(View.INVISIBLE);
                // A network failure shows an error dialog whose OK button leaves the screen
                // without restoring the button image.
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new AlertDialog.Builder(EditDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(EditDeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    mValidate.setImageResource(R.drawable.bouton_vert);
                    if (result.get("validated").equals("false")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_problem))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_invalidDeckDesc))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {}
                                })
                                .setNegativeButton("", null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        // Only a result of "ok" shows the saved message, whose OK button leaves
                        // through goHistory. Any other result ends with no dialog.
                        if (!result.containsKey("isEmpty")) {
                            if (((String) result.get("result")).equals("ok")) {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_modifiedDeck))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                goHistory(mContext);
                                            }
                                        })
                                        .setNegativeButton("", null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        } else {
                            // Builds the rule text from four string resources, the required count
                            // and the game label. For example, "atleast" with count 5 gives
                            // gameRules1, gameRules2, "5", gameRules4, the label and a final dot.
                            String gameRules = DataHolder.res.getString(R.string.msg_info_gameRules1);
                            if (jGame.getString("Type_number_of_dice").equals("atleast")) gameRules = gameRules+DataHolder.res.getString(R.string.msg_info_gameRules2);
                            else gameRules = gameRules+DataHolder.res.getString(R.string.msg_info_gameRules3);
                            gameRules = gameRules+jGame.getString("Number_of_dice")+DataHolder.res.getString(R.string.msg_info_gameRules4)+jGame.getString("label")+".";
                            new AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_problem))
                                    .setMessage(gameRules)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {}
                                    })
                                    .setNegativeButton("", null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(EditDeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        protected void onProgressUpdate(String... values) {}
    }

    /**
     * Turns each byte into two upper-case hex digits, high nibble first. Masking with 0xFF makes
     * the byte 0 to 255: for example, the byte -95 becomes 161, which gives 'A' from 161 >>> 4 =
     * 10 and '1' from 161 & 0x0F = 1, so "A1". An empty array gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length*2];
        for (int j=0; j<bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2+1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
