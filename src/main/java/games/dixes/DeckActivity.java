/*
 * Lets the signed-in player build a deck for one game out of owned dixes and send it to the
 * server. On start, NetworkCallTask loads the account and game JSON, falling back to cached files,
 * and builds one column per figure; ImageCallTask then fills each column's image and its
 * expandable dixe tables. Scanning an NFC tag (handleIntent, then NdefReaderTask) or tapping a
 * dixe leads to PopupCallTask, whose dialog adds the dixe to hDixes or removes it, and showDixes
 * redraws the chosen strip. The validate button runs CreateDeckCallTask, which checks the name,
 * the description and the game's dice-count rule from jGame before calling /create-deck. NFC
 * foreground dispatch is on only while the activity is resumed, and the network load is cancelled
 * on pause or stop and restarted on resume.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeckActivity extends ParentMenuActivity {

    private static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Hex digit lookup indexed by a 4-bit value from 0 to 15; bytesToHex uses it to turn each tag
     * id byte into two uppercase characters.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * The whole trimmed deck name must be one or more word characters or spaces: "Red Team 2"
     * passes, "Red-Team" fails on the hyphen, and an empty name fails because of the +, so
     * CreateDeckCallTask reports it as an invalid name.
     */
    private static final String NAME_PATTERN= "^[\\w\\ ]+$";
    /**
     * The description may hold zero or more word characters, commas, hyphens, periods, ! ? ; :,
     * line breaks and spaces, so an empty description passes; "Fast, strong!" passes, while "a/b"
     * fails on the slash.
     */
    private static final String DESC_PATTERN= "^[\\w,\\-\\.!?;:\\n\\r\\ ]*$";

    /**
     * Game JSON, set only in NetworkCallTask.onPostExecute; its Type_number_of_dice,
     * Number_of_dice and label fields drive the deck size check and the rules message in
     * CreateDeckCallTask. It stays null until that task has finished.
     */
    private JSONObject jGame = null;
    /**
     * One-line cache of the game JSON, named game_<gameId> in the private "jsons" directory;
     * NetworkCallTask rewrites it when the server copy differs and reads it back when the live
     * fetch fails.
     */
    private File fGame = null;
    /**
     * Locale-specific private directory holding the cached "profile" file (fAccount), which
     * NetworkCallTask reads when the live account fetch fails.
     */
    private File profileDirectory = null;
    private File jsonDirectory = null;
    private LinearLayout mFigures, mDixes;
    private EditText mDeckname, mDescription;
    private String gameId;
    private TextView mLabel, mLevel, mDeckLabel, mDeckLevel;
    private ImageView ivValidate, ivInfo;
    private TextView tvValidate;
    private AlertDialog adDescription;
    private Context mContext = this;
    /**
     * The deck being built, keyed by the tag id in uppercase hex. Each value is a Hashtable with
     * img, label, level, figureId and zero-based symb1..symb5. Whether a key is present decides
     * whether PopupCallTask offers add or remove, and the keys become the dixes list sent to
     * /create-deck.
     */
    private Hashtable hDixes;
    private ImageView ivDescriptionBackground, ivDescriptionCadre;
    private AppCompatTextView tvDeckTxt, tvDixesTxt;

    /**
     * Shared by every PopupCallTask so only one popup at a time fetches and shows; it is set in
     * onPreExecute and cleared in onPostExecute, both on the UI thread.
     */
    private boolean working = false;
    /**
     * Message shown by the disconnected icon's dialog. The click listeners read this field at
     * click time, so a later assignment also changes what an earlier listener shows.
     */
    private String network_msg = null;
    /**
     * The current NetworkCallTask; onPause and onStop cancel it while it is unfinished, and
     * onResume starts a new one only when it was cancelled.
     */
    private AsyncTask networkCall =null;
    private JSONObject jAccount = null;
    private File fAccount = null;
    private ImageView ivDisconnected = null;
    /**
     * Number of figure columns currently expanded by ImageCallTask's click handler. While it is
     * above zero the description views stay hidden; with two columns open, closing one leaves 1
     * and the description stays hidden.
     */
    private int visible = 0;
    /**
     * Null on devices without NFC, which is why each dispatch call either checks it or sits inside
     * a try.
     */
    private NfcAdapter mNfcAdapter;
    private ProgressBar pbGlobal;

    @Override
    protected void onCreate(Bundle state) {
        Log.d("DeckActivity", "onCreate");
        mContext = this;
        super.onCreate(state);
        setContentView(R.layout.activity_deck);

        pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);

        TextView mTitle = (TextView) findViewById(R.id.textView_title);

        mTitle.setText("Créer un deck");
        mTitle.setTypeface(font_grunge);
        mTitle.setTextColor(Color.parseColor("#99660000"));
        mTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        // getExtras returns null for an intent without extras, so every caller must put gameId in
        // the starting intent; it is used in file names, URLs and game-specific rules.
        gameId = extras.getString("gameId");

        ContextWrapper cw0 = new ContextWrapper(this);
        // getDir creates the directory when it is missing. The profile directory name carries the
        // locale, so a locale of fr gives jsons-fr, while the game cache lives in the shared
        // "jsons" directory.
        profileDirectory = cw0.getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
        jsonDirectory = cw0.getDir("jsons", Context.MODE_PRIVATE);
        fGame = new File(jsonDirectory, "game_"+gameId);
        fAccount = new File(profileDirectory, "profile");
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        // When the app runs offline, the disconnected icon opens a dialog whose negative button
        // starts LoginActivity again and whose positive button only closes it.
        if (DataHolder.connected == false) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(DeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(DeckActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }

        mFigures = (LinearLayout) findViewById(R.id.linearLayout_Figures);
        mDixes = (LinearLayout) findViewById(R.id.linearLayout_Dixes);
        mDeckname = (EditText)findViewById(R.id.editText_deck);
        mDescription = (EditText)findViewById(R.id.editText_desc_deck);

        tvDeckTxt = (AppCompatTextView)findViewById(R.id.textView_deck_txt);
        tvDeckTxt.setTypeface(font_grunge);

        tvDixesTxt = (AppCompatTextView)findViewById(R.id.textView_dixes_txt);
        tvDixesTxt.setTypeface(font_grunge);

        ivDescriptionBackground = (ImageView)findViewById(R.id.imageView_description_background);
        ivDescriptionCadre = (ImageView)findViewById(R.id.imageView_description_cadre);

        tvValidate = (TextView)findViewById(R.id.button_validateTxt);

        tvValidate.setTypeface(font_grunge);

        tvValidate.setTextColor(Color.parseColor("#ffffff"));
        ivValidate = (ImageView)findViewById(R.id.button_validate);
        ivValidate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The pressed image stays until CreateDeckCallTask.onPostExecute restores it. Both
                // inputs are trimmed before the pattern checks, so "  Deck " is validated and sent
                // as "Deck".
                ivValidate.setImageResource(R.drawable.bouton_vert_clicked);
                Hashtable hCallParams = new Hashtable();
                hCallParams.put("deckname", mDeckname.getText().toString().trim());
                hCallParams.put("description", mDescription.getText().toString().trim());
                // execute() runs on AsyncTask's serial executor, so two quick taps queue two
                // create requests one after the other.
                new DeckActivity.CreateDeckCallTask(mContext).execute(hCallParams);
            }
        });

        // Clears the figure area before NetworkCallTask adds one column per figure to it.
        mFigures.removeAllViewsInLayout();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        hDixes = new Hashtable();
        // The launching intent can itself be an NFC discovery and is handled like one delivered to
        // onNewIntent. hDixes must already exist, because the popup that follows the scan adds to
        // it.
        handleIntent(getIntent());

        // Built once and kept in DataHolder; the ten drawables are indexed by the server's symbol
        // values minus one, so a symbol value of 1 shows index 0 and 10 shows the last one.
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
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
        }

        // Help dialog opened by the info button; its text view is handed to getPage together with
        // the title view.
        AlertDialog.Builder ad0 = new AlertDialog.Builder(this);
        ad0.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        adDescription = ad0.create();

        LayoutInflater li0 = LayoutInflater.from(this);
        View vCustomPopup0 = li0.inflate(R.layout.dialog_help, null);
        ImageView iv1 = (ImageView)vCustomPopup0.findViewById(R.id.dialog_imageview);
        TextView tvDescription = (TextView)vCustomPopup0.findViewById(R.id.dialog_txt);
        tvDescription.setTypeface(font_quicksand);
        tvDescription.setGravity(Gravity.START);
        tvDescription.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(vCustomPopup0);

        ivInfo = (ImageView)findViewById(R.id.button_info);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adDescription.show();
            }
        });

        // The same page id is passed to getPage and to getBackground.
        getPage("7000034", mTitle, tvDescription);
        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000034", ivBackground, "");
        getOptions(ivBackground);

        // History is touched only on a fresh start, not when the activity is rebuilt from saved
        // state. With an empty history, login is started but this method still goes on and records
        // this screen.
        if (state == null) {
            if (DataHolder.history.size() == 0) {
                try {
                    // Any exception here, such as from a device with no NFC adapter, is ignored so
                    // the switch to login still happens.
                    stopForegroundDispatch(this, mNfcAdapter);
                } catch (Exception e) {
                }
                Intent switchActivityIntent = new Intent(this, LoginActivity.class);
                startActivity(switchActivityIntent);
            }
            // Pushes {activity: DeckActivity.class, extra: {gameId}} at the front unless the front
            // entry already names this class, so a second creation does not stack a duplicate.
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {

                Hashtable hCallParams = new Hashtable();
                hCallParams.put("activity",this.getClass());

                Hashtable hExtra = new Hashtable();
                hExtra.put("gameId",gameId);
                hCallParams.put("extra",hExtra);

                DataHolder.history.add(0,hCallParams);
            }
        }

        // The flag says connected but no account is loaded, so sign-in is retried. The exception
        // message "network" or "google" picks the cached-data variant of the message, and the icon
        // switches to the network failure image.
        if (DataHolder.connected && DataHolder.account == null) {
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

                    @Override
                    public void onClick(View view) {
                        new android.app.AlertDialog.Builder(DeckActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
        Log.d("DeckActivity", "avant NetworkCall");
        // THREAD_POOL_EXECUTOR lets the load run in parallel instead of queuing behind serial
        // tasks such as the NdefReaderTask that handleIntent may just have started.
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The parent's onMenuCreate runs again each time the window gains focus.
        if (hasFocus) {
            super.onMenuCreate(this);
        }
    }

    @Override
    public void onStart() {
        Log.d("DeckActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Foreground dispatch has to be turned off before the activity leaves the foreground;
        // failures are ignored.
        try {
            if (mNfcAdapter != null) {
                stopForegroundDispatch(this, mNfcAdapter);
            }
        } catch (Exception ex) {
        }
        // cancel(true) interrupts the background work, and a cancelled AsyncTask does not deliver
        // onPostExecute, so no columns are built from a cancelled load.
        if(networkCall != null && networkCall.getStatus() != AsyncTask.Status.FINISHED) {
            networkCall.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // Same teardown as onStop; onPause always runs first, so in that order onStop finds the
        // task already cancelled.
        try {
            if (mNfcAdapter != null) {
                stopForegroundDispatch(this, mNfcAdapter);
            }
        } catch (Exception ex) {
        }
        if(networkCall != null && networkCall.getStatus() != AsyncTask.Status.FINISHED) {
            networkCall.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same sign-in retry and failure display as in onCreate, so coming back to the screen
        // tries again.
        if (DataHolder.connected && DataHolder.account == null) {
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

                    @Override
                    public void onClick(View view) {
                        new android.app.AlertDialog.Builder(DeckActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
        // Restarts the load only when pause or stop cancelled it; a task that already finished is
        // not run again, so its columns are not built a second time.
        if (networkCall != null && networkCall.isCancelled()) {
            networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        try {
            // Enabled on every resume so that tags scanned while this screen is in front reach
            // onNewIntent instead of another app.
            if (mNfcAdapter != null) {
                setupForegroundDispatch(this, mNfcAdapter);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Three routes lead to one NdefReaderTask on the serial executor: TAG_DISCOVERED (the action
     * the foreground filter asks for) reads any tag, NDEF_DISCOVERED only text/plain payloads, and
     * TECH_DISCOVERED only tags that list Ndef. Any other action, such as a plain launch, does
     * nothing.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            NdefReaderTask asyncNdefReaderTask =  new NdefReaderTask(this);
            asyncNdefReaderTask.execute(tag);

        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                NdefReaderTask asyncNdefReaderTask =  new NdefReaderTask(this);
                asyncNdefReaderTask.execute(tag);

            } else {
                Log.d("DeckActivity", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            // getTechList returns fully qualified class names, so the tag qualifies when one entry
            // equals Ndef's class name; the break starts at most one reader per tag.
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    NdefReaderTask asyncNdefReaderTask =  new NdefReaderTask(this);
                    asyncNdefReaderTask.execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * Enables foreground dispatch for the given activity: the pending intent reopens the same
     * activity class with SINGLE_TOP, so the running instance gets the tag through onNewIntent.
     * The single filter matches TAG_DISCOVERED in the default category, and the tech list is
     * empty. Android requires this call on the main thread while the activity is resumed, which is
     * why onResume makes it.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        IntentFilter[] filters = new IntentFilter[]{
                new IntentFilter(),
        };
        String[][] techList = new String[][]{};

        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * Throws for a null adapter, so callers either check for null or catch.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Turns a scanned tag into a server lookup of that dixe. The result Hashtable carries found,
     * owned, the server JSON as result2 and the figure image; a null result means nothing is
     * shown.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {

        private Context mContext;

        public NdefReaderTask(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Two uppercase characters per byte with no separators: {0x04, (byte)0xAF} gives "04AF"
         * and an empty array gives "". The result is the key used in hDixes and in /create-deck.
         */
        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking with 0xFF maps a signed byte into 0..255, so (byte)0xAF (-81) becomes
                // 175; 175 >>> 4 is 10 ('A') and 175 & 0x0F is 15 ('F').
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        protected Hashtable doInBackground(Tag... params) {
            Tag tag = params[0];

            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }

            // The tag's hardware id identifies the dixe; the NDEF records themselves are never
            // read.
            byte[] dixeId = tag.getId();
            String dixeIdStr = "";
            Hashtable hCallParams = new Hashtable();
            dixeIdStr = bytesToHex(dixeId);
            hCallParams.put("dixeId", dixeIdStr);
            Hashtable requestProperties = new Hashtable();

            // The result starts as ok; a failed sign-in marks it ko with the exception message,
            // but the whole table is dropped below whenever no account is available.
            hCallParams.put("result", "ok");
            try {
                if (DataHolder.connected && DataHolder.account == null) {
                    reconnect();
                }
            } catch (Exception ex) {
                hCallParams.put("network_failure", ex.getMessage());
                hCallParams.put("result", "ko");
            }
            if (DataHolder.connected && DataHolder.account != null) {
                try {
                    // The token goes in a "jwt-token" request property. A "token_timeout" answer
                    // triggers simpleReconnect and one retry with the new token; a second timeout
                    // is not retried.
                    requestProperties.put("jwt-token",DataHolder.account.getIdToken());
                    Log.d("DeckActivity", "dixes-id : " + bytesToHex(dixeId));
                    JSONObject jsonNdef = getJSONObjectFromURI("/dixes-id?id="+bytesToHex(dixeId)+"&locale="+DataHolder.locale, requestProperties);
                    if (jsonNdef.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity", "disconnected");
                        simpleReconnect();
                        requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                        jsonNdef = getJSONObjectFromURI("/dixes-id?id=" + bytesToHex(dixeId) + "&locale=" + DataHolder.locale, requestProperties);
                    }
                    hCallParams.put("result2", jsonNdef);
                    Log.d("DeckActivity", "après dixes-id");
                    // getString throws when a field is missing, which lands in the catch and
                    // returns null. Ownership is an exact comparison of ownerId with
                    // DataHolder.email.
                    if (jsonNdef.getString("result").equals("ok")) {
                        hCallParams.put("found", new Boolean(true));
                        if (!jsonNdef.getString("ownerId").equals(DataHolder.email)) {
                            hCallParams.put("owned", new Boolean(false));
                        } else {
                            hCallParams.put("owned", new Boolean(true));
                            String sFigureId = jsonNdef.getString("identifiant");
                            String figureImage = jsonNdef.getString("Image");
                            ContextWrapper cw = new ContextWrapper(mContext);
                            // Figure images are cached under the figure id in the private
                            // "figures" directory, shared with ImageCallTask so either task can
                            // fill it. A file that does not decode counts as missing and is
                            // downloaded again.
                            File figuresDirectory = cw.getDir("figures", Context.MODE_PRIVATE);
                            File image = new File(figuresDirectory, sFigureId);
                            Bitmap bitmap = null;
                            if (image.exists() && BitmapFactory.decodeFile(image.toString()) != null) {
                                bitmap = BitmapFactory.decodeFile(image.toString());
                            } else {
                                String URL = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                                try {
                                    // The image is downloaded from DataHolder.dixeIO +
                                    // "/dixes-media/" + the Image name, decoded, and saved as PNG.
                                    // The nested finally closes the input even when writing fails
                                    // and closes the output even when closing the input throws. An
                                    // IOException is only logged and leaves bitmap null, or
                                    // decoded but not saved.
                                    InputStream in = (InputStream) new URL(URL).getContent();
                                    FileOutputStream fOut = null;
                                    try {
                                        bitmap = BitmapFactory.decodeStream(in);
                                        fOut = new FileOutputStream(image);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                        fOut.flush();
                                    } finally {
                                        try {
                                            in.close();
                                        } finally {
                                            if (fOut != null) {
                                                fOut.close();
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // img is stored only when a bitmap exists, so onPostExecute copies it
                            // only when present.
                            if (bitmap != null) hCallParams.put("img", bitmap);
                        }
                    } else {
                        hCallParams.put("found", new Boolean(false));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure here returns null, and onPostExecute then shows nothing for this
                    // scan.
                    hCallParams = null;
                }
            } else {
                hCallParams.put("result", "ko");
                hCallParams = null;
            }
            return hCallParams;
        }

        @Override
        protected void onPostExecute(Hashtable hDixe) {
            if (hDixe != null) {
                // The hint labels are hidden once any scan result comes back.
                tvDeckTxt.setVisibility(View.INVISIBLE);
                tvDixesTxt.setVisibility(View.INVISIBLE);
                JSONObject jResult = (JSONObject) hDixe.get("result2");
                try {
                    // Three outcomes: an owned dixe opens its popup, a dixe owned by someone else
                    // shows notYourDiXe, and an unknown tag shows unknownDiXe.
                    if (((Boolean) hDixe.get("found")).booleanValue()) {
                        if (((Boolean) hDixe.get("owned")).booleanValue()) {
                            String dixeId = (String) hDixe.get("dixeId");
                            Bitmap bitmap = (Bitmap) hDixe.get("img");
                            String label = jResult.getString("Label");
                            String family = jResult.getString("Family");
                            String level = jResult.getString("level");
                            String figureId = jResult.getString("identifiant");
                            Hashtable hCallParams2 = new Hashtable();
                            hCallParams2.put("dixeId", dixeId);
                            if (bitmap != null) hCallParams2.put("img", bitmap);
                            hCallParams2.put("label", label);
                            hCallParams2.put("family", family);
                            hCallParams2.put("level", level);
                            hCallParams2.put("figureId", figureId);
                            // The server's symbols count from 1; subtracting one gives the
                            // DataHolder.symboles index, so symb1 = 3 shows index 2.
                            hCallParams2.put("symb1", jResult.getInt("symb1") - 1);
                            hCallParams2.put("symb2", jResult.getInt("symb2") - 1);
                            hCallParams2.put("symb3", jResult.getInt("symb3") - 1);
                            hCallParams2.put("symb4", jResult.getInt("symb4") - 1);
                            hCallParams2.put("symb5", jResult.getInt("symb5") - 1);

                            // The popup table uses the same keys as the tables ImageCallTask
                            // builds, so PopupCallTask treats scanned and tapped dixes alike.
                            new PopupCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hCallParams2);
                        } else {
                            new android.app.AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_notYourDiXe))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    } else {
                        new android.app.AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_unknownDiXe))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        new android.app.AlertDialog.Builder(DeckActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After an unexpected error, OK leaves the screen through
                                        // the navigation history.
                                        goHistory(DeckActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        goHistory(DeckActivity.this);
                    }
                }
            }
        }
    }

    /**
     * Adds a dixe to the deck and redraws the strip. An id already in hDixes is ignored without a
     * message. Only for game 4000009, each figure may appear once: with A (figure 12) chosen,
     * adding B (figure 12) shows figureAlreadyChosed and B is not added, while C (figure 15) is
     * added.
     */
    private void addDixe(Context mContext, Hashtable hDixe, String dixeId) {
        if (!hDixes.containsKey(dixeId)) {
            if (gameId.equals("4000009")) {
                Log.d("DeckActivity", "figure to add : " + hDixe.get("figureId"));
                boolean alreadyAdded = false;
                 // Checks every chosen dixe rather than stopping at the first match; the flag only
                 // records whether any matched.
                 for (Enumeration e = hDixes.keys(); e.hasMoreElements();) {
                     String oneDixeId = (String) e.nextElement();
                     Hashtable hDixe0 = (Hashtable) hDixes.get(oneDixeId);
                     Log.d("DeckActivity", "cur figure added : " + hDixe0.get("figureId"));
                     if (hDixe.get("figureId").equals(hDixe0.get("figureId"))) {
                         alreadyAdded = true;
                     }
                 }
                if (alreadyAdded) {
                    new android.app.AlertDialog.Builder(mContext)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_figureAlreadyChosed))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    hDixes.put(dixeId, hDixe);
                    showDixes(mContext);
                }
            } else {
                hDixes.put(dixeId, hDixe);
                showDixes(mContext);
            }

        }
    }

    /**
     * Rebuilds the whole chosen strip from hDixes. Hashtable enumeration does not follow insertion
     * order, so thumbnails may change places after each add or remove.
     */
    private void showDixes(Context mContext) {
        try {
            mDixes.removeAllViewsInLayout();
            Bitmap bitmap;
            for (Enumeration e = hDixes.keys(); e.hasMoreElements(); ) {
                String dixeId = (String) e.nextElement();
                final Hashtable hDixe = (Hashtable) hDixes.get(dixeId);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                RelativeLayout rl = new RelativeLayout(mContext);
                rl.setLayoutParams(lp1);
                final ImageView iv = new ImageView(mContext);
                bitmap = (Bitmap) hDixe.get("img");
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageBitmap(bitmap);
                iv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Reopens the popup with the stored table; the dixe is already in hDixes,
                        // so the popup offers remove.
                        new PopupCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDixe);
                    }
                });
                // Square side is half the strip height: a 200 px strip gives 100 px thumbnails.
                // Before layout getHeight returns 0 and the images have no size.
                iv.setLayoutParams(new RelativeLayout.LayoutParams(mDixes.getHeight()/2, mDixes.getHeight()/2));
                rl.addView(iv);
                LinearLayout ll1 = new LinearLayout(mContext);
                ll1.setOrientation(LinearLayout.VERTICAL);
                ll1.addView(rl);
                mDixes.addView(ll1);
            }
        } catch (Exception e) {
            // Any error while drawing shows a dialog whose OK goes back through history; if even
            // the dialog fails, it goes back directly.
            e.printStackTrace();
            try {
                new android.app.AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(DeckActivity.this);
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

    /**
     * Sends the deck to the server. The result Hashtable carries result (ok/ko), network_failure,
     * validated (deck, description or true), isEmpty and reason, and onPostExecute checks them in
     * that order to choose one message.
     */
    private class CreateDeckCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public CreateDeckCallTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            // Shown here and hidden at the start of onPostExecute.
            pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable hCallResult = new Hashtable();
            Hashtable hCallParams = params[0];
            String deckName = (String) hCallParams.get("deckname");
            String description = (String) hCallParams.get("description");
            try {
                hCallResult.put("result", "ok");
                Hashtable requestProperties = new Hashtable();
                try {
                    if (DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception ex) {
                    hCallResult.put("network_failure",ex.getMessage());
                    hCallResult.put("result", "ko");
                }
                // Without a connected account only result ko is returned; no validation runs.
                if (DataHolder.connected && DataHolder.account != null) {
                    requestProperties.put("jwt-token", DataHolder.account.getIdToken());
                    JSONObject jDeck = null;
                    String dixeIds = "";
                    // Comma-joins the chosen tag ids: keys "04AF" and "0A1B" give "04AF,0A1B" or
                    // the reverse, depending on Hashtable order; an empty deck gives "".
                    for (Enumeration e = hDixes.keys(); e.hasMoreElements(); ) {
                        String dixeId = (String) e.nextElement();
                        if (dixeIds.isEmpty()) {
                            dixeIds = dixeId;
                        } else {
                            dixeIds += "," + dixeId;
                        }
                    }

                    Pattern pName = Pattern.compile(NAME_PATTERN);
                    Matcher mName = pName.matcher(deckName);
                    Pattern pDesc = Pattern.compile(DESC_PATTERN);
                    Matcher mDesc = pDesc.matcher(description);

                    // The name is checked before the description, so when both are invalid only
                    // the name is reported.
                    if (mName.matches() == false) {
                        Log.d("DeckActivity","deck name dont match");
                        hCallResult.put("validated","deck");
                        return hCallResult;
                    } else {
                        if (mDesc.matches() == false) {
                            hCallResult.put("validated", "description");
                            Log.d("DeckActivity","deck description dont match");
                            return hCallResult;
                        }
                    }
                    hCallResult.put("validated","true");

                    // Count rule with Number_of_dice "3": "atleast" accepts 3, 4 or more dixes,
                    // and "exactly" accepts only 3. Any other Type_number_of_dice value fails both
                    // checks. A failed rule records isEmpty, and onPostExecute turns that into the
                    // empty-deck or rules message.
                    if (deckName.isEmpty() == false &&
                            ((jGame.getString("Type_number_of_dice").equals("atleast") && hDixes.size() >= Integer.valueOf(jGame.getString("Number_of_dice")).intValue()) ||
                                    (jGame.getString("Type_number_of_dice").equals("exactly") && hDixes.size() == Integer.valueOf(jGame.getString("Number_of_dice")).intValue()))) {


                        try {
                            // Name and description are URL-encoded as UTF-8 ("My Deck" becomes
                            // "My+Deck"); the game id, dixe ids and locale are appended unchanged.
                            // A "token_timeout" answer leads to one reconnect and one retry.
                            jDeck = getJSONObjectFromURI("/create-deck?name="+URLEncoder.encode(deckName, "UTF-8")+"&game="+gameId+"&dixes="+dixeIds
                                    +"&description="+URLEncoder.encode(description, "UTF-8")
                                    +"&locale="+DataHolder.locale, requestProperties);

                            if (jDeck.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity","disconnected");
                                simpleReconnect();
                                requestProperties.put("jwt-token",DataHolder.account.getIdToken());
                                jDeck = getJSONObjectFromURI("/create-deck?name="+URLEncoder.encode(deckName, "UTF-8")+"&game="+gameId+"&dixes="+dixeIds
                                        +"&description="+URLEncoder.encode(description, "UTF-8")
                                        +"&locale="+DataHolder.locale, requestProperties);
                            }
                        } catch (Exception ex) {
                            // A request failure keeps its exception message, so onPostExecute
                            // shows the network dialog and then leaves through history.
                            hCallResult.put("network_failure",ex.getMessage());
                            hCallResult.put("result", "ko");
                            jDeck = null;
                        }
                        if (jDeck != null) {
                            // The server's result replaces the local one; an integer reason is
                            // kept for onPostExecute, where reason 0 means the name is already
                            // used.
                            hCallResult.put("result", jDeck.getString("result"));
                            if (jDeck.has("reason")) {
                                Log.d("DeckActivity", "add reason : " + String.valueOf(jDeck.getInt("reason")));
                                hCallResult.put("reason", jDeck.getInt("reason"));
                            }
                        }
                    } else {
                        hCallResult.put("isEmpty","isEmpty");
                    }
                } else {
                    hCallResult.put("result", "ko");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                hCallResult.put("result", "ko");
            }
            return hCallResult;
        }

        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                // The button image and progress bar are reset first, so every outcome restores
                // them.
                ivValidate.setImageResource(R.drawable.bouton_vert);
                pbGlobal.setVisibility(View.INVISIBLE);
                // Network failures come first and end with a return through history; the other
                // branches keep the user on the screen to correct the deck.
                if (hResult.get("result").equals("ko") && hResult.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (hResult.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (hResult.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(DeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(DeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else {
                    if (hResult.get("validated").equals("deck")) {
                        new android.app.AlertDialog.Builder(mContext)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_problem))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_invalidDeckName))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setNegativeButton("", null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {

                        if (hResult.get("validated").equals("description")) {
                            new android.app.AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_problem))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_invalidDeckDesc))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setNegativeButton("", null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {

                            // isEmpty means the count rule failed; it is split below into no dixes
                            // at all and a wrong number of dixes.
                            if (hResult.containsKey("isEmpty") == false) {
                                if (hResult.get("result").equals("ok")) {
                                    new android.app.AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_createdDeck))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // After a successful creation, OK leaves the screen
                                                    // through history.
                                                    goHistory(mContext);
                                                }
                                            })
                                            .setNegativeButton("", null)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } else {
                                    Log.d("DeckActivity", "result ko");
                                    if (hResult.containsKey("reason")) {
                                        Log.d("DeckActivity", "reason here");
                                        // The cast unboxes the Integer stored in doInBackground;
                                        // only reason 0 has a dialog.
                                        if ((int) hResult.get("reason") == 0) {
                                            Log.d("DeckActivity", "reason == 0");
                                            new android.app.AlertDialog.Builder(DeckActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_info_deckNameAlreadyUsed))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .show();
                                        }
                                    } else {
                                        new android.app.AlertDialog.Builder(DeckActivity.this)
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
                                }
                            } else {
                                if (hDixes.size() == 0) {
                                    new android.app.AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_problem))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_addDiXeDeck))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setNegativeButton("", null)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } else {
                                    // With "atleast", Number_of_dice "3" and label "X", the
                                    // message is gameRules1 + gameRules2 + "3" + gameRules4 + "X"
                                    // + ".".
                                    String message = DataHolder.res.getString(R.string.msg_info_gameRules1);
                                    if (jGame.getString("Type_number_of_dice").equals("atleast")) {
                                        message += DataHolder.res.getString(R.string.msg_info_gameRules2);
                                    } else {
                                        message += DataHolder.res.getString(R.string.msg_info_gameRules3);
                                    }
                                    message += jGame.getString("Number_of_dice") + DataHolder.res.getString(R.string.msg_info_gameRules4) + jGame.getString("label") + ".";
                                    new android.app.AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_problem))
                                            .setMessage(message)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setNegativeButton("", null)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }
                            }
                        }
                    }
                }
            } catch (Exception exPost) {
                exPost.printStackTrace();
                try {
                    new android.app.AlertDialog.Builder(DeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the detail dialog of one dixe with add or remove. working and owner let only one task
     * at a time do the work, and results are written into the Hashtable it is given.
     */
    private class PopupCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;
        private boolean owner = false;

        public PopupCallTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so checking and setting working needs no lock. A
            // task started while another owns the flag keeps owner false and returns "working",
            // showing nothing.
            if (!working) {
                working = true;
                owner = true;
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable hDixe = params[0];
            String figureId = (String) hDixe.get("figureId");
            Bitmap bitmap;
            Log.d("DeckActivity", "dans popUp");
            try {
                if (owner) {

                    JSONObject jFigure = null;

                    try {

                        // This figure request takes no token; its skillLabel becomes the popup's
                        // skill text.
                        jFigure = getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=" + gameId + "&locale=" + DataHolder.locale);

                        Log.d("DeckActivity", "après game-figure");
                        hDixe.put("skill", jFigure.getString("skillLabel"));

                    } catch (Exception ex) {
                        hDixe.put("network_failure", ex.getMessage());
                        hDixe.put("result", "ko");
                    }

                    ContextWrapper cw = new ContextWrapper(mContext);
                    // Skill images use the same check, decode, download and save steps as figure
                    // images, cached by figure id in "figures_skills" and fetched from the
                    // perso_skills name.
                    File skillsDirectory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                    File image = new File(skillsDirectory, figureId);
                    bitmap = null;

                    if (image.exists() && BitmapFactory.decodeFile(image.toString()) != null) {
                        bitmap = BitmapFactory.decodeFile(image.toString());
                    } else {
                        String figureSkillImage = DataHolder.dixeIO + "/dixes-media/" + jFigure.getString("perso_skills");
                        try {
                            InputStream in = (InputStream) new URL(figureSkillImage).getContent();
                            FileOutputStream fOut = null;
                            try {
                                bitmap = BitmapFactory.decodeStream(in);
                                fOut = new FileOutputStream(image);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                fOut.flush();
                            } finally {
                                try {
                                    in.close();
                                } finally {
                                    if (fOut != null) {
                                        fOut.close();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // These keys go into the caller's table, so an entry stored in hDixes also
                    // carries skill, img_skill and result after its popup has been shown.
                    hDixe.put("img_skill", bitmap);
                    hDixe.put("result", "ok");

                } else {
                    hDixe.put("result", "working");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                hDixe.put("result", "ko");
            }
            return hDixe;
        }

        @Override
        protected void onPostExecute(Hashtable hDixe) {
            try {
                // A network failure shows its message and leaves through history.
                if (hDixe.get("result").equals("ko") && hDixe.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (hDixe.containsKey("network_failure") && hDixe.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (hDixe.containsKey("network_failure") && hDixe.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(DeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(DeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    if (hDixe.get("result").equals("ok")) {
                        tvDeckTxt.setVisibility(View.INVISIBLE);
                        tvDixesTxt.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder ad0 = new AlertDialog.Builder(DeckActivity.this);

                        Bitmap bitmap = (Bitmap) hDixe.get("img_skill");
                        String dixeId = (String) hDixe.get("dixeId");
                        final String label = (String) hDixe.get("label");
                        final String level = (String) hDixe.get("level");
                        final String skill = (String) hDixe.get("skill");
                        final int symb1 = ((Integer) hDixe.get("symb1")).intValue();
                        final int symb2 = ((Integer) hDixe.get("symb2")).intValue();
                        final int symb3 = ((Integer) hDixe.get("symb3")).intValue();
                        final int symb4 = ((Integer) hDixe.get("symb4")).intValue();
                        final int symb5 = ((Integer) hDixe.get("symb5")).intValue();

                        // Add or remove is chosen when the popup opens and acts on hDixes when
                        // pressed; add goes through addDixe with its duplicate and per-figure
                        // checks, and remove redraws the strip straight away.
                        if (!hDixes.containsKey(dixeId)) {
                            ad0.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_add), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    addDixe(mContext, hDixe, dixeId);
                                }
                            });
                        } else {
                            ad0.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_remove), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    hDixes.remove(dixeId);
                                    showDixes(mContext);
                                }
                            });
                        }
                        ad0.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_close), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                            }
                        });
                        final AlertDialog adDetail = ad0.create();

                        LayoutInflater li0 = LayoutInflater.from(DeckActivity.this);
                        // Only for these three game ids does the dialog get the detail view; for
                        // other games it shows the buttons alone.
                        if (gameId.equals("4000003") || gameId.equals("4000005") || gameId.equals("4000009")) {
                            View vCustomPopup0 = li0.inflate(R.layout.dialog_deck_dixe, null);
                            ImageView iv1 = (ImageView) vCustomPopup0.findViewById(R.id.dialog_imageview);
                            // Image side is one fifth of the smaller side of rootContainer: 1080 x
                            // 1920 gives 216 px.
                            int width = (DeckActivity.this.rootContainer.getWidth() < DeckActivity.this.rootContainer.getHeight()) ? DeckActivity.this.rootContainer.getWidth() / 5 : DeckActivity.this.rootContainer.getHeight() / 5;
                            iv1.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                            iv1.setImageBitmap(bitmap);
                            TextView tvLabel = (TextView) vCustomPopup0.findViewById(R.id.dialog_figure_name);
                            tvLabel.setText(label);
                            tvLabel.setTypeface(font_grunge);
                            tvLabel.setTextColor(Color.parseColor("#99660000"));
                            TextView tvLevel = (TextView) vCustomPopup0.findViewById(R.id.dialog_lvl);
                            tvLevel.setText("lvl " + level);
                            tvLevel.setTypeface(font_quicksand_bold);
                            TextView tvSkill = (TextView) vCustomPopup0.findViewById(R.id.dialog_figure_skill);
                            tvSkill.setText(skill);
                            tvSkill.setTypeface(font_quicksand);
                            ImageView iv2 = (ImageView) vCustomPopup0.findViewById(R.id.dialog_symb1);
                            // Indices are already zero-based, set by the task that built the
                            // table.
                            iv2.setImageDrawable(DataHolder.symboles[symb1]);
                            iv2 = (ImageView) vCustomPopup0.findViewById(R.id.dialog_symb2);
                            iv2.setImageDrawable(DataHolder.symboles[symb2]);
                            iv2 = (ImageView) vCustomPopup0.findViewById(R.id.dialog_symb3);
                            iv2.setImageDrawable(DataHolder.symboles[symb3]);
                            iv2 = (ImageView) vCustomPopup0.findViewById(R.id.dialog_symb4);
                            iv2.setImageDrawable(DataHolder.symboles[symb4]);
                            iv2 = (ImageView) vCustomPopup0.findViewById(R.id.dialog_symb5);
                            iv2.setImageDrawable(DataHolder.symboles[symb5]);
                            CircleImageView civSymb = (CircleImageView) vCustomPopup0.findViewById(R.id.dialog_symb);
                            ContextWrapper cw = new ContextWrapper(DeckActivity.this);
                            File avatarsDirectory = cw.getDir("avatars", Context.MODE_PRIVATE);
                            // The avatar file is named by the signed-in email in the private
                            // "avatars" directory; when it is missing, decodeFile returns null and
                            // the circle shows no picture.
                            String avatar = DataHolder.account.getEmail();
                            File avatarFile = new File(avatarsDirectory, avatar);
                            Bitmap bitmapAvatar = BitmapFactory.decodeFile(avatarFile.toString());
                            civSymb.setImageBitmap(bitmapAvatar);
                            civSymb.setBorderWidth(8);
                            civSymb.setBorderColor(Color.BLACK);

                            adDetail.setView(vCustomPopup0);
                        }
                        adDetail.show();
                    } else {
                        if (hDixe.get("result").equals("working")) {
                        }
                    }
                }
                // Only the owning task clears the flag and hides the progress bar, so a task
                // turned away does not end another task's hold.
                if (owner) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new android.app.AlertDialog.Builder(DeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... progress) {}
    }

    /**
     * Loads one figure column's image and wires its tap to expand or collapse that figure's dixe
     * tables. The views travel through the input and result tables, so onPostExecute changes them
     * on the UI thread.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable hCallResult = new Hashtable();
            Hashtable hCallParams = params[0];
            try {
                // The inputs are copied into the result before loading, so onPostExecute still
                // gets the views when loading throws; img is then absent and the image is cleared.
                hCallResult.put("imageView", (ImageView) hCallParams.get("imageView"));
                String figureImage = (String) hCallParams.get("figureImage");
                String figureId = (String) hCallParams.get("figureId");
                String figureName = (String) hCallParams.get("figureName");
                Vector dixeFigure = (Vector) hCallParams.get("dixe");
                LinearLayout ll = (LinearLayout) hCallParams.get("linearLayout");
                hCallResult.put("figureimage", figureImage);
                hCallResult.put("figureName", figureName);
                hCallResult.put("figureId", figureId);
                hCallResult.put("dixe", dixeFigure);
                hCallResult.put("linearLayout", ll);

                ContextWrapper cw = new ContextWrapper(mContext);
                File figuresDirectory = cw.getDir("figures", Context.MODE_PRIVATE);
                File image = new File(figuresDirectory, figureId);

                Bitmap bitmap = null;

                // Same "figures" cache as NdefReaderTask, so a figure seen by either task is not
                // downloaded again.
                if (image.exists() && BitmapFactory.decodeFile(image.toString()) != null) {
                    bitmap = BitmapFactory.decodeFile(image.toString());
                } else {

                    String URL = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                    try {
                        InputStream in = (InputStream) new URL(URL).getContent();
                        FileOutputStream fOut = null;
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                            fOut = new FileOutputStream(image);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.flush();
                        } finally {
                            try {
                                in.close();
                            } finally {
                                if (fOut != null) {
                                    fOut.close();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                hCallResult.put("img", bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return hCallResult;
        }


        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                ImageView iv = (ImageView) hResult.get("imageView");
                final Vector dixes = (Vector) hResult.get("dixe");
                Bitmap bm = (Bitmap) hResult.get("img");
                iv.setImageBitmap(bm);
                final LinearLayout finalLinearLayout = (LinearLayout) hResult.get("linearLayout");

                final Context finalMContext = mContext;
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tvDeckTxt.setVisibility(View.INVISIBLE);
                        tvDixesTxt.setVisibility(View.INVISIBLE);
                        // An empty column expands into one table per dixe; a filled one collapses.
                        if (finalLinearLayout.getChildCount() == 0) {
                            // Counts open columns and hides the description area so the expanded
                            // tables have room.
                            visible++;
                            ivDescriptionBackground.setVisibility(View.INVISIBLE);
                            ivDescriptionCadre.setVisibility(View.INVISIBLE);
                            mDescription.setVisibility(View.INVISIBLE);
                            for (int i = 0; i < dixes.size(); i++) {
                                final TableLayout dixeTable = new TableLayout(finalMContext);
                                TableRow tableRowLevel = new TableRow(finalMContext);
                                TableRow tableRowSymb = new TableRow(finalMContext);
                                ImageView ivSymb1 = new ImageView(finalMContext);
                                ImageView ivSymb2 = new ImageView(finalMContext);
                                ImageView ivSymb3 = new ImageView(finalMContext);
                                ImageView ivSymb4 = new ImageView(finalMContext);
                                ImageView ivSymb5 = new ImageView(finalMContext);
                                final ImageView ivSeparator = new ImageView(finalMContext);
                                ivSeparator.setBackgroundColor(Color.parseColor("#d0ffffff"));
                                // Symbol cells are 1/18 of the figure area height: 900 px gives 50
                                // px squares. lp2 makes the divider and frame images 10 px tall.
                                TableRow.LayoutParams lp = new TableRow.LayoutParams(mFigures.getHeight() / 18, mFigures.getHeight() / 18);
                                TableRow.LayoutParams lp2 = new TableRow.LayoutParams(0, 10);

                                TableRow tableRowDivider = new TableRow(finalMContext);
                                ImageView imageDivider = new ImageView(finalMContext);
                                imageDivider.setAdjustViewBounds(true);
                                imageDivider.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageDivider.setLayoutParams(lp2);
                                imageDivider.setImageResource(android.R.drawable.divider_horizontal_dark);
                                tableRowDivider.addView(imageDivider);
                                TableRow tableRowDivider2 = new TableRow(finalMContext);
                                ImageView imageDivider2 = new ImageView(finalMContext);
                                imageDivider2.setAdjustViewBounds(true);
                                imageDivider2.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageDivider2.setLayoutParams(lp2);
                                imageDivider2.setImageResource(android.R.drawable.divider_horizontal_dark);
                                tableRowDivider2.addView(imageDivider2);
                                ImageView imageFrame = new ImageView(finalMContext);
                                imageFrame.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                                imageFrame.setAdjustViewBounds(true);
                                imageFrame.setImageAlpha(100);
                                imageFrame.setScaleType(ImageView.ScaleType.FIT_XY);
                                // lp2 is one shared object, so this span of 6 also applies to both
                                // divider images; 6 matches the symbol row's five symbols plus the
                                // separator.
                                lp2.span = 6;
                                imageFrame.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 30));
                                TableRow tableRowFrame = new TableRow(finalMContext);
                                imageFrame.setLayoutParams(lp2);
                                tableRowFrame.addView(imageFrame);

                                // Each table reads, top to bottom: divider, frame, divider, then
                                // the level and symbol rows added below.
                                dixeTable.addView(tableRowDivider);
                                dixeTable.addView(tableRowFrame);
                                dixeTable.addView(tableRowDivider2);

                                try {

                                    final AppCompatTextView level = new AppCompatTextView(finalMContext);
                                    level.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                                    level.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                    // The level text sits in a cell 1/15 of the area height, spans
                                    // 3 columns and auto-sizes between 1 and 20 dip.
                                    TableRow.LayoutParams lp0 = new TableRow.LayoutParams(mFigures.getHeight()/15, mFigures.getHeight()/15);
                                    lp0.span = 3;
                                    level.setLayoutParams(lp0);
                                    level.setText("lvl " + ((JSONObject) dixes.get(i)).getString("level"));
                                    level.setTypeface(font_quicksand_bold);
                                    tableRowLevel.addView(level);

                                    // Symbol row order is symb1, separator, symb2, symb3, symb4,
                                    // symb5; each server value is shifted down by one to index
                                    // DataHolder.symboles.
                                    ivSymb1.setImageDrawable(DataHolder.symboles[((JSONObject) dixes.get(i)).getInt("symb1") - 1]);
                                    ivSymb1.setAdjustViewBounds(true);
                                    ivSymb1.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ivSymb1.setLayoutParams(lp);
                                    tableRowSymb.addView(ivSymb1);
                                    ivSeparator.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_separator));
                                    ivSeparator.setAdjustViewBounds(true);
                                    ivSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ivSeparator.setLayoutParams(lp);
                                    tableRowSymb.addView(ivSeparator);
                                    ivSymb2.setImageDrawable(DataHolder.symboles[((JSONObject) dixes.get(i)).getInt("symb2") - 1]);
                                    ivSymb2.setAdjustViewBounds(true);
                                    ivSymb2.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ivSymb2.setLayoutParams(lp);
                                    tableRowSymb.addView(ivSymb2);
                                    ivSymb3.setAdjustViewBounds(true);
                                    ivSymb3.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ivSymb3.setLayoutParams(lp);
                                    ivSymb3.setImageDrawable(DataHolder.symboles[((JSONObject) dixes.get(i)).getInt("symb3") - 1]);
                                    tableRowSymb.addView(ivSymb3);
                                    ivSymb4.setAdjustViewBounds(true);
                                    ivSymb4.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ivSymb4.setLayoutParams(lp);
                                    ivSymb4.setImageDrawable(DataHolder.symboles[((JSONObject) dixes.get(i)).getInt("symb4") - 1]);
                                    tableRowSymb.addView(ivSymb4);
                                    ivSymb5.setAdjustViewBounds(true);
                                    ivSymb5.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ivSymb5.setLayoutParams(lp);
                                    ivSymb5.setImageDrawable(DataHolder.symboles[((JSONObject) dixes.get(i)).getInt("symb5") - 1]);
                                    tableRowSymb.addView(ivSymb5);
                                    dixeTable.addView(tableRowLevel);
                                    dixeTable.addView(tableRowSymb);
                                    // Built with the same keys as NdefReaderTask's popup table;
                                    // the label is the figure name, and every dixe of the figure
                                    // shares the figure's bitmap.
                                    final Hashtable hDixe = new Hashtable();
                                    if (bm != null) hDixe.put("img", bm);
                                    hDixe.put("dixeId", ((JSONObject) dixes.get(i)).getString("dixeId"));
                                    hDixe.put("label", hResult.get("figureName"));
                                    hDixe.put("level", ((JSONObject) dixes.get(i)).getString("level"));
                                    hDixe.put("figureId", hResult.get("figureId"));
                                    hDixe.put("symb1", ((JSONObject) dixes.get(i)).getInt("symb1") - 1);
                                    hDixe.put("symb2", ((JSONObject) dixes.get(i)).getInt("symb2") - 1);
                                    hDixe.put("symb3", ((JSONObject) dixes.get(i)).getInt("symb3") - 1);
                                    hDixe.put("symb4", ((JSONObject) dixes.get(i)).getInt("symb4") - 1);
                                    hDixe.put("symb5", ((JSONObject) dixes.get(i)).getInt("symb5") - 1);
                                    dixeTable.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            new PopupCallTask(finalMContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDixe);
                                        }
                                    });
                                } catch (Exception e) {
                                    // A JSON error is only logged; the partly built table is still
                                    // added.
                                    e.printStackTrace();
                                }
                                finalLinearLayout.addView(dixeTable);
                            }
                        } else {
                            visible--;
                            // The description area comes back only when no other column is still
                            // open.
                            finalLinearLayout.removeAllViews();
                            if (visible == 0) {
                                ivDescriptionBackground.setVisibility(View.VISIBLE);
                                ivDescriptionCadre.setVisibility(View.VISIBLE);
                                mDescription.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        protected void onProgressUpdate(String... progress) {}
    }

    /**
     * Loads the account's dixes and the game definition, falling back to cached files. Its result
     * carries result, network_failure, json (the live account), game and account, and
     * onPostExecute builds the figure columns only from the live account.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable hCallResult = new Hashtable();
            GoogleSignInAccount acct = DataHolder.account;
            Hashtable requestProperties = new Hashtable();
            // Locals, so the fields read on the UI thread are only set there, in onPostExecute. A
            // failed fetch leaves null for onPostExecute to test.
            JSONObject jAccount = null;
            JSONObject jGame = null;
            try {
                hCallResult.put("result", "ok");
                try {
                    // The isCancelled checks let a task cancelled in onPause skip the network
                    // calls.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception ex) {
                    hCallResult.put("network_failure",ex.getMessage());
                    hCallResult.put("result", "ko");
                }
                // Without a connected account, result ko returns with no game or account, and
                // onPostExecute shows the dialog that leaves the screen.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    try {
                        acct = DataHolder.account;
                        requestProperties.put("jwt-token",DataHolder.account.getIdToken());
                        // The account is fetched by email and locale; a "token_timeout" answer
                        // leads to one reconnect and one retry.
                        jAccount = getJSONObjectFromURI("/account-id?account="+acct.getEmail()+"&locale="+DataHolder.locale, requestProperties);
                        if (jAccount.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity","disconnected");
                            simpleReconnect();
                            requestProperties.put("jwt-token",DataHolder.account.getIdToken());
                            jAccount = getJSONObjectFromURI("/account-id?account="+acct.getEmail()+"&locale="+DataHolder.locale, requestProperties);
                        }
                    } catch (Exception ex) {
                        // An account failure is only logged; jAccount stays null, which sends the
                        // code to the cached fallback below.
                        ex.printStackTrace();
                    }
                } else {
                    hCallResult.put("result", "ko");
                    return hCallResult;
                }
                if (jAccount != null) hCallResult.put("json", jAccount);

                try {
                    // Reuses requestProperties, so the token, refreshed above if needed, goes with
                    // the game request.
                    jGame = getJSONObjectFromURI("/game-id?id=" + gameId + "&locale=" + DataHolder.locale, requestProperties);

                    if (jGame.optString("result").equals("token_timeout")) {
                        Log.d("MainActivity","disconnected");
                        simpleReconnect();
                        requestProperties.put("jwt-token",DataHolder.account.getIdToken());
                        jGame = getJSONObjectFromURI("/game-id?id=" + gameId + "&locale=" + DataHolder.locale, requestProperties);
                    }
                    Log.d("MainActivity","jGame : "+jGame.toString());

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Only the game fetch and the sign-in retry record network_failure, which
                    // chooses the message shown later.
                    hCallResult.put("network_failure",ex.getMessage());
                }
                // Both answers must be ok for the live path; it also caches the game JSON.
                if (jGame != null && jGame.getString("result").equals("ok") && jAccount != null && jAccount.getString("result").equals("ok")) {
                    hCallResult.put("result", "ok");

                    Boolean jChanged = false;
                    // JSONObject.toString yields one line, so a single readLine recovers the whole
                    // cached copy; the file is rewritten only when the text differs.
                    if (fGame != null && fGame.exists()) {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fGame));
                        String sJSON = bufferedReader.readLine();
                        bufferedReader.close();
                        if (!jGame.toString().equals(sJSON)) {
                            jChanged = true;
                        }
                    } else {
                        jChanged = true;
                    }

                    if (jChanged) {
                        FileWriter fw = new FileWriter(fGame);
                        fw.write(jGame.toString());
                        fw.flush();
                        fw.close();
                    }
                } else {

                    // Server answers marked ko are dropped so the cached copies can stand in.
                    if (jGame != null && jGame.getString("result").equals("ko")) {
                        jGame = null;
                    }
                    if (jAccount != null && jAccount.getString("result").equals("ko")) {
                        jAccount = null;
                    }
                    hCallResult.put("result", "ko");
                    String sJSON;
                    // A missing or empty cache file leaves the value as it was.
                    if (fGame != null && fGame.exists()) {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fGame));
                        sJSON = bufferedReader.readLine();
                        bufferedReader.close();
                        if (sJSON != null && !sJSON.equals("")) {
                            jGame = new JSONObject(sJSON);
                        }
                    }
                    if (fAccount != null && fAccount.exists()) {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fAccount));
                        sJSON = bufferedReader.readLine();
                        bufferedReader.close();
                        if (sJSON != null && !sJSON.equals("")) {
                            jAccount = new JSONObject(sJSON);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any other error marks the result ko; game and account found so far are still
                // returned.
                ex.printStackTrace();
                hCallResult.put("result", "ko");
            }
            if (jGame != null) {
                hCallResult.put("game", jGame);
            }
            if (jAccount != null) {
                hCallResult.put("account", jAccount);
            }
            return hCallResult;
        }

        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(Hashtable hCallResult) {
            try {
                // Skips all view work for a task cancelled by onPause or onStop.
                if (!isCancelled()) {
                    jGame = (JSONObject) hCallResult.get("game");
                    jAccount = (JSONObject) hCallResult.get("account");

                    // Three outcomes: ko with game or account missing shows a dialog and leaves,
                    // ko with both available marks the screen offline, and ok builds the figure
                    // columns.
                    if (hCallResult.get("result").equals("ko")) {
                        if (jGame == null || jAccount == null) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (hCallResult.containsKey("network_failure") && hCallResult.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            if (hCallResult.containsKey("network_failure") && hCallResult.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            new AlertDialog.Builder(DeckActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(DeckActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            // The screen stays usable from cached data, but no figure columns are
                            // built on this path, because they come only from the live account in
                            // "json".
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (hCallResult.containsKey("network_failure") && hCallResult.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            if (hCallResult.containsKey("network_failure") && hCallResult.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    new android.app.AlertDialog.Builder(DeckActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });


                        }
                    } else {
                        ivDisconnected.setVisibility(View.INVISIBLE);
                        // Groups the account's dixes by figureId: A and B of figure 5 and C of
                        // figure 7 give {5: [A, B], 7: [C]}, which makes one column per figure.
                        Hashtable hSortedDixes = new Hashtable();
                        for (int i = 0; i < ((JSONObject)hCallResult.get("json")).getJSONArray("dixes").length(); i++) {
                            if (hSortedDixes.get(((JSONObject)hCallResult.get("json")).getJSONArray("dixes").getJSONObject(i).getString("figureId")) == null) {
                                Vector dixeFigure = new Vector();
                                dixeFigure.add(((JSONObject)hCallResult.get("json")).getJSONArray("dixes").getJSONObject(i));
                                hSortedDixes.put(((JSONObject)hCallResult.get("json")).getJSONArray("dixes").getJSONObject(i).getString("figureId"), dixeFigure);
                            } else {
                                Vector dixeFigure = (Vector) hSortedDixes.get(((JSONObject)hCallResult.get("json")).getJSONArray("dixes").getJSONObject(i).getString("figureId"));
                                dixeFigure.add(((JSONObject)hCallResult.get("json")).getJSONArray("dixes").getJSONObject(i));
                            }
                        }
                        for (Enumeration e = hSortedDixes.keys(); e.hasMoreElements();) {
                            String figureId = (String) e.nextElement();
                            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                            RelativeLayout rl = new RelativeLayout(mContext);
                            rl.setLayoutParams(lp1);
                            ImageView iv = new ImageView(mContext);
                            iv.setAdjustViewBounds(true);
                            iv.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Column image side is a third of the figure area height: 900 px gives
                            // 300 px.
                            iv.setLayoutParams(new RelativeLayout.LayoutParams(mFigures.getHeight()/3, mFigures.getHeight()/3));
                            rl.addView(iv);

                            // A count badge appears only when the figure has several dixes: three
                            // give "3", and a single dixe shows no badge.
                            if (((Vector)hSortedDixes.get(figureId)).size() != 1) {
                                TextView tv = new TextView(mContext);
                                tv.setText(String.valueOf(((Vector)hSortedDixes.get(figureId)).size()));
                                tv.setTypeface(null, Typeface.BOLD);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                                rl.addView(tv);
                            }
                            LinearLayout ll0 = new LinearLayout(mContext);
                            ll0.setOrientation(LinearLayout.VERTICAL);
                            ll0.addView(rl);
                            // ll1, inside the scroll view, receives the dixe tables when the
                            // column is expanded; it is passed to ImageCallTask as linearLayout.
                            ScrollView sv0 = new ScrollView(mContext);
                            LinearLayout ll1 = new LinearLayout(mContext);
                            ll1.setOrientation(LinearLayout.VERTICAL);
                            ll1.setLayoutParams(new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                                    ));
                            sv0.addView(ll1);
                            sv0.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
                            ll0.addView(sv0);
                            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                            );
                            ll0.setOrientation(LinearLayout.VERTICAL);
                            ll0.setLayoutParams(lp2);
                            mFigures.addView(ll0);
                            Hashtable hCallParams = new Hashtable();
                            hCallParams.put("dixe", (Vector)hSortedDixes.get(figureId));
                            // Name and image come from the first dixe of the group; all dixes in
                            // it share the figureId.
                            hCallParams.put("figureName", ((JSONObject)((Vector) hSortedDixes.get(figureId)).elementAt(0)).getString("figureName"));
                            hCallParams.put("figureImage", ((JSONObject)((Vector) hSortedDixes.get(figureId)).elementAt(0)).getString("figureImage"));
                            hCallParams.put("figureId", figureId);
                            hCallParams.put("imageView", iv);
                            hCallParams.put("linearLayout", ll1);
                            new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hCallParams);
                        }
                    }
                    // Reached on both ok and offline paths, so the progress bar is hidden once the
                    // page has data.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

            } catch (Exception exPost) {
                // An unexpected error shows a dialog whose OK leaves through history; if the
                // dialog itself fails, the screen is left directly.
                exPost.printStackTrace();
                try {
                    new android.app.AlertDialog.Builder(DeckActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(DeckActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    goHistory(DeckActivity.this);

                }
            }
        }
    }
}
