/*
 * Shows the account's Dixes whose sync field is 0, grouped by figure, and rewrites a tapped Dixe's
 * NFC tag with a new secret from the server. Account data is read from a private cache file into
 * loadSecure when the window gains focus. NetworkCallTask then fetches the server copy, rewrites
 * the cache when it differs and reloads the view. Tag taps reach the activity through NFC
 * foreground dispatch and start NdefReaderTask, which reads the tag's UID and stored secret and
 * runs a three-step server exchange: get a new secret, write it to the tag, then commit it. The
 * fields jSecure, updated, networkCall and network_msg are shared by the lifecycle methods, the
 * tasks' UI-thread callbacks and the click listeners.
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
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Relies on inherited fonts and helpers such as reconnect, simpleReconnect and
 * getJSONObjectFromURI. It also uses DataHolder static state: connected, account, email, locale,
 * res, history and symboles.
 */
public class SecureActivity extends ParentMenuActivity {

    /**
     * Latest account data from the server or the cache file. It is null until one of them has
     * supplied data.
     */
    private JSONObject jSecure = null;
    /**
     * Cache file holding the last server answer as one line of JSON. It is set in onCreate and
     * read in onWindowFocusChanged and NetworkCallTask, and only NetworkCallTask rewrites it, when
     * the server copy differs.
     */
    private File fSecure = null;
    private File directory = null;
    /**
     * Warning icon shown when the app is offline or a server call fails. Each failure path
     * replaces its click listener, so the dialog matches the latest cause.
     */
    private ImageView ivDisconnected = null;
    /**
     * Becomes true after the first NetworkCallTask that reports no failure, and onNewIntent
     * ignores tag taps until then. Nothing in this class sets it back to false.
     */
    private Boolean updated = false;
    /**
     * Last NetworkCallTask started from onWindowFocusChanged, kept so that the next focus gain or
     * onStop can cancel it. The task started after a successful tag rewrite is not stored here.
     */
    private AsyncTask networkCall = null;
    /**
     * Text shown by the disconnected-icon dialogs. The listeners read it when clicked, not when
     * registered, so a later failure changes what an existing listener shows.
     */
    private String network_msg = null;
    /**
     * Row that receives one column per figure in loadSecure; its measured height sets every icon
     * size there.
     */
    private LinearLayout mFigures;
    /**
     * Shows the outcome of the last tag operation.
     */
    private TextView mStatus;
    /**
     * Made visible by loadSecure when no Dixe in the data has sync equal to 0.
     */
    private TextView mStatus2;
    private ProgressBar pbGlobal;
    /**
     * Null on devices without NFC; the dispatch calls in onResume and onPause then throw, and the
     * exception is swallowed.
     */
    private NfcAdapter mNfcAdapter;
    private static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String TAG="NfcDemo";
    /**
     * Accepts zero or more word characters, so an empty secret matches. Without flags, Java's \w
     * covers only ASCII letters, digits and underscore.
     */
    private static final String SECRET_PATTERN = "^[\\w]*$";
    /**
     * Maps a 4-bit value to its uppercase hex digit, for bytesToHex.
     */
    protected static final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Sets up views, the cache file path and NFC, but loads no account data. Data is read in
     * onWindowFocusChanged, and loadSecure sizes its icons from mFigures' measured height, which
     * is zero before layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure);

        // ********** Data files
        //
        ContextWrapper cw = new ContextWrapper(this);
        // getDir creates the app-private directory when needed; the cache file inside it may not
        // exist yet.
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);
        fSecure = new File (directory, "secure");

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // Offline mode: the icon's dialog offers a restart through LoginActivity or a plain
        // dismissal.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(SecureActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens LoginActivity without finishing this activity.
                                    Intent startActivity = new Intent(SecureActivity.this, LoginActivity.class);
                                    startActivity(startActivity);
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

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        TextView tvPageTitle = (TextView) findViewById(R.id.textView_title);
        tvPageTitle.setTypeface(font_grunge);
        tvPageTitle.setTextColor(Color.parseColor("#99660000"));
        tvPageTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        // The symbol drawables are loaded once and reused by later instances. Indexes 0 to 8 hold
        // symb1 to symb9 and index 9 the character symbol, matching the 1-based symbN values in
        // the data minus one.
        if (DataHolder.symboles == null) {

            Drawable symb1 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency);
            Drawable symb2 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency);
            Drawable symb3 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency);
            Drawable symb4 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency);
            Drawable symb5 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency);
            Drawable symb6 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency);
            Drawable symb7 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency);
            Drawable symb8 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency);
            Drawable symb9 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency);
            Drawable symbpers =ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage);

            DataHolder.symboles = new Drawable[] {symb1, symb2, symb3, symb4, symb5, symb6, symb7, symb8, symb9, symbpers};
        }

        mFigures = (LinearLayout) findViewById(R.id.linearLayout_Figures);
        mStatus = (TextView) findViewById(R.id.status);
        mStatus.setTypeface(font_quicksand);
        mStatus2 = (TextView) findViewById(R.id.status2);
        mStatus2.setTypeface(font_quicksand);

        // ********** Page content
        //
        getPage("7000013", tvPageTitle, null);
        
        // ********** Background
        //
        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000013", ivBackground, "");

        // ********** Icons & actions
        //
        getOptions(ivBackground);

        // *********************************************************** add page intent to page stack, avoid duplicates
        if ((savedInstanceState == null) && ((DataHolder.history.size() == 0) || (DataHolder.history.get(0).get("activity") != getClass()))) {
            // An entry is pushed only on a fresh start, with no saved state, and only when the top
            // entry is not already this class. Recreation or re-entry therefore does not stack
            // duplicates.
            Hashtable<String,Object> hHistory = new Hashtable<String,Object>();
            hHistory.put("activity", getClass());
            DataHolder.history.add(0, hHistory);
        }

        // Connected but without a sign-in account: reconnect runs synchronously. The exception
        // message picks the text: "network" and "google" get dedicated messages, anything else the
        // generic not-connected one.
        if (DataHolder.connected && (DataHolder.account == null)) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);

                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                // ********** Disconnected icon (network issue)
                //
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(SecureActivity.this)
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

        // NFC initialisation
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Also handles the launching intent, so a tag that started this activity is processed at
        // once. Unlike onNewIntent, this call does not wait for the updated flag.
        handleIntent(getIntent());
    }

    /**
     * Get the JSON file content and load figures and Dixes
     *
     * @param hasFocus boolean
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs on every focus gain, including after a dialog closes, so the cache is reread and a
        // new server fetch starts each time.
        if (hasFocus) {

            super.onMenuCreate(this);

            try {

                // Stays null when the file is missing or empty. A file whose first line is blank
                // gives an empty string: parsing is skipped, but it still counts as content for
                // the offline check below.
                String sSecure = null;

                // ********** Get data files content
                //
                if ((fSecure != null) && fSecure.exists()) {
                    BufferedReader fbrSecure = new BufferedReader(new FileReader(fSecure));
                    sSecure=fbrSecure.readLine();
                    fbrSecure.close();

                    if ((sSecure != null) && !sSecure.equals("")) {
                        // Cached data is drawn first, so the screen fills before the network
                        // answers.
                        jSecure = new JSONObject(sSecure);
                        loadSecure();
                    }
                }

                if (DataHolder.connected) {
                    // Any earlier fetch is cancelled before a new one starts. The thread pool lets
                    // the fetch run beside other AsyncTasks such as image downloads.
                    if (networkCall != null) networkCall.cancel(true);
                    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline with no cache: nothing can be shown, so the dialog sends the user
                    // back through the history.
                    if (sSecure == null) {
                        // ********** File issue
                        //
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ParentActivity.goHistory(SecureActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // The progress bar is hidden here only when offline; when online,
                    // NetworkCallTask hides it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onStop Override
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled AsyncTask does not run onPostExecute. The isCancelled checks in
        // doInBackground also skip the reconnect and fetch if cancellation comes early enough.
        if (networkCall != null) networkCall.cancel(true);
    }

    /**
     * IntentFilters for NFC intents
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Same reconnect check as onCreate, run on every return to the foreground. A failure
        // updates network_msg and switches the icon to the network-failure image.
        if (DataHolder.connected && (DataHolder.account == null)) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);

                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                // ********** Disconnected icon (network issue)
                //
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(SecureActivity.this)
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

        try {
            // Sends tag discoveries to this activity while it is in the foreground. Failures, such
            // as a null adapter, are ignored, so the page still works without NFC.
            setupForegroundDispatch(this, mNfcAdapter);
        } catch(Exception ex) {}
    }

    /**
     * Disable NFC foreground dispatch
     */
    @Override
    protected void onPause() {
        try {
            // Dispatch is disabled before super.onPause, while the activity is still resumed, as
            // the NFC adapter requires.
            stopForegroundDispatch(this, mNfcAdapter);
        } catch(Exception ex) {}

        super.onPause();
    }

    /**
     * Handle a new NFC intent once the page data is up to date
     */
    @Override
    protected void onNewIntent(Intent intent) {

        // Taps before the first successful server fetch are dropped. The progress bar shown here
        // is hidden by NdefReaderTask's onPostExecute.
        if (updated) {
            pbGlobal.setVisibility(View.VISIBLE);
            handleIntent(intent);
        }
    }

    /**
     * operation to be made on NFC tag read
     */
    private void handleIntent(Intent intent) {

        String action = intent.getAction();

        // Only this action starts work, and it is the one the foreground dispatch filter
        // registers. The intent reaches the task inside a Hashtable under the key "intent".
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Hashtable<String,Object> hIntent = new Hashtable<String,Object>();
            hIntent.put("intent", intent);

            new NdefReaderTask(this).execute(hIntent);

        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Log.d(TAG, "ACTION_NDEF");

            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            } else {
                Log.d(TAG, "Wrong mime type: " + type);
            }

        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            Log.d(TAG, "ACTION_TECH");

            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    break;
                }
            }
        }
    }

    /**
     * Intent filters
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {

        // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead
        // of starting a new activity.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        final IntentFilter[] filters = new IntentFilter[1];
        // One TAG_DISCOVERED filter with an empty tech list, so any tag is delivered whatever its
        // technologies.
        final String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * Disable Intent Filters
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Pairs with setupForegroundDispatch on the same activity.
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Write to NFC tag
     */
    public WriteResponse writeTag(NdefMessage message, Tag tag) {

        // Size in bytes of the encoded message, checked against the tag's capacity. For example, a
        // 60-byte message on a tag whose getMaxSize is 46 is refused before any write.
        int size = message.toByteArray().length;

        try {
            // An NDEF-formatted tag is written in place; the finally block closes the connection
            // on every return from this branch.
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {

                if (!ndef.isWritable()) {
                    // Status 0 means failure and 1 success throughout; the message gives a
                    // readable reason.
                    return new WriteResponse(0,"Tag is read-only");
                }
                if (ndef.getMaxSize() < size) {
                    String s = "Tag capacity is " + ndef.getMaxSize() + " bytes, message is " + size + " bytes.";
                    Log.d("SecureDixeActivity", s);
                    return new WriteResponse(0, s);
                }

                ndef.writeNdefMessage(message);
                Log.d("SecureActivity", "Wrote message to pre-formatted tag.");
                return new WriteResponse(1, "Wrote message to pre-formatted tag.");
                } finally {
                    try { ndef.close(); } catch (IOException ce) {}
                }
            }
            else {
                // Unformatted tag: format writes the message as part of formatting, in one step.
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        Log.d("SecureActivity", "Formatted tag and wrote message");
                        return new WriteResponse(1, "Formatted tag and wrote message");
                    } catch (IOException e) {
                        Log.d("SecureActivity", "Failed to format tag.");
                        return new WriteResponse(0, "Failed to format tag.");
                    } finally {
                        try { format.close(); } catch (IOException ce) {}
                    }
                } else {
                    Log.d("USecureActivity", "Tag doesn't support NDEF.");
                    return new WriteResponse(0, "Tag doesn't support NDEF.");
                }
            }
        } catch (Exception e) {
            Log.d("SecureActivity", "Failed to write tag; msg : " + e.getMessage());
            // Any other failure in either branch, such as the tag leaving the field during an NDEF
            // write, ends here with a generic message.
            return new WriteResponse(0,"Failed to write tag");
        }
    }

    /**
     * Check if the techno is supported or not
     */
    static public boolean supportedTechs(String[] techs) {
        // Returns true only when all three are present: MifareUltralight, NfcA, and either Ndef or
        // NdefFormatable. For example, {NfcA, MifareUltralight, NdefFormatable} gives true, while
        // {NfcA, Ndef} gives false because MifareUltralight is missing.
        boolean ultralight = false;
        boolean nfcA = false;
        boolean ndef = false;
        for (String tech : techs) {
            if (tech.equals("android.nfc.tech.MifareUltralight")) {
                ultralight = true;
            } else if (tech.equals("android.nfc.tech.NfcA")) {
                nfcA = true;
            } else if (tech.equals("android.nfc.tech.Ndef") || tech.equals("android.nfc.tech.NdefFormatable")) {
                ndef = true;
            }
        }
        if (ultralight && nfcA && ndef) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Check if it's possible to write to tag or not
     */
    private boolean writableTag(Tag tag) {
        // Returns true only for an NDEF tag that reports itself writable. A tag without NDEF
        // support, or any exception while connecting, gives false.
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                if (!ndef.isWritable()) {
                    ndef.close();
                    return false;
                }
                ndef.close();
                return true;
            }
        } catch (Exception e) {}

        return false;
    }

    /**
     * Build the Ndef message holding the secret
     */
    private NdefMessage getTagAsNdef(String secret) {

        byte[] uriField = secret.getBytes(Charset.forName("US-ASCII"));
        byte[] payload = new byte[uriField.length + 1];
        payload[0] = 0x01;

        System.arraycopy(uriField, 0, payload, 1, uriField.length);

        String mimeType = "application/games.dixes";

        // The secret is encoded as US-ASCII, one byte per character, which matches the reader that
        // rebuilds it byte by byte. Characters outside ASCII become "?" when encoded. For example,
        // "ab1" gives the payload 0x61 0x62 0x31.
        NdefRecord r1 = NdefRecord.createMime(mimeType, secret.getBytes(Charset.forName("US-ASCII")));

        // Android application record naming this package, which lets the system open the app when
        // the tag is scanned outside it.
        NdefRecord nfcForumExternal = NdefRecord.createApplicationRecord("games.dixes");
        // The MIME record must stay first, because NdefReaderTask reads the secret from the first
        // record of the first message.
        NdefMessage message = new NdefMessage(new NdefRecord[] {r1, nfcForumExternal });

        return message;
    }

    /**
     * Load figure and Dixes of the owner
     */
    private void loadSecure() {
        try {
            // Rebuilds the whole figure row on each call, so new data replaces the old columns
            // instead of adding to them.
            mFigures.removeAllViewsInLayout();

            Hashtable<String,Vector<JSONObject>> hNbFigures = new Hashtable<String,Vector<JSONObject>>();
            Boolean figuresSync = true;

            // Groups Dixes whose sync is 0 by figureId; Dixes with any other sync value are not
            // shown. Example: [{A, sync 0}, {A, sync 1}, {B, sync 0}, {A, sync 0}] gives A with
            // two entries and B with one, and figuresSync becomes false.
            for (int i = 0; i < jSecure.getJSONArray("dixes").length(); i++) {
                if (jSecure.getJSONArray("dixes").getJSONObject(i).getInt("sync") == 0) {
                    if (hNbFigures.get(jSecure.getJSONArray("dixes").getJSONObject(i).getString("figureId")) == null) {
                        Vector <JSONObject> jDixeVector = new Vector<JSONObject>();
                        jDixeVector.add(jSecure.getJSONArray("dixes").getJSONObject(i));
                        hNbFigures.put(jSecure.getJSONArray("dixes").getJSONObject(i).getString("figureId"), jDixeVector);
                    }
                    else {
                        hNbFigures.get(jSecure.getJSONArray("dixes").getJSONObject(i).getString("figureId")).add(jSecure.getJSONArray("dixes").getJSONObject(i));
                    }
                    figuresSync = false;
                }
            }

            // mStatus2 is shown only when no Dixe has sync 0, which is also exactly when no figure
            // column is built.
            if (figuresSync) {
                mStatus2.setVisibility(View.VISIBLE);
            }
            else {
                mStatus2.setVisibility(View.INVISIBLE);
            }

            // Hashtable enumeration order is not the JSON order, so figure columns can appear in
            // any order.
            Enumeration<String> p = hNbFigures.keys();

            while (p.hasMoreElements()) {

                String figureId = p.nextElement();

                // ********** Container
                //
                LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                RelativeLayout rlContainer = new RelativeLayout(this);
                rlContainer.setLayoutParams(paramsContainer);

                // ********** ImageView
                //
                ImageView ivUser = new ImageView(this);

                // Sizes are fractions of the row's measured height. With a height of 900 px, the
                // figure image is 300 px square, the sync alert 60, each symbol 50 and the level
                // cell 45.
                RelativeLayout.LayoutParams paramsCLContainer = new RelativeLayout.LayoutParams(mFigures.getHeight() / 3, mFigures.getHeight() / 3);
                ivUser.setLayoutParams(paramsCLContainer);

                ivUser.setAdjustViewBounds(true);
                ivUser.setScaleType(ImageView.ScaleType.FIT_XY);
                rlContainer.addView(ivUser);

                LinearLayout llLayout = new LinearLayout(this);
                llLayout.addView(rlContainer);

                // The count label is added only for figures with two or more Dixes, and is drawn
                // over the figure image at the same size.
                if (hNbFigures.get(figureId).size() != 1) {
                    // ********** Number of Dixes
                    //
                    TextView tvNb = new TextView(this);
                    tvNb.setText(String.valueOf(hNbFigures.get(figureId).size()));
                    tvNb.setTypeface(null, Typeface.BOLD);
                    tvNb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    tvNb.setLayoutParams(paramsCLContainer);
                    rlContainer.addView(tvNb);
                }

                // The scroll view holds the per-Dixe tables that the figure image's click listener
                // adds and removes.
                ScrollView sv = new ScrollView(this);
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                sv.addView(linearLayout);
                sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, .5f));
                llLayout.addView(sv);

                // ********** General
                //
                LinearLayout.LayoutParams paramsLGeneral = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                llLayout.setOrientation(LinearLayout.VERTICAL);
                llLayout.setLayoutParams(paramsLGeneral);

                mFigures.addView(llLayout);

                // ********** Figure sync alert
                //
                ImageView ivslivAlert = new ImageView(this);

                // Bottom-aligned inside the container, so the alert sits over the lower-left
                // corner of the figure image.
                RelativeLayout.LayoutParams paramsAlertIcon = new RelativeLayout.LayoutParams(mFigures.getHeight() / 15, mFigures.getHeight() / 15);
                paramsAlertIcon.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ivslivAlert.setLayoutParams(paramsAlertIcon);

                ivslivAlert.setAdjustViewBounds(true);
                ivslivAlert.setScaleType(ImageView.ScaleType.FIT_XY);
                rlContainer.addView(ivslivAlert);

                Vector<JSONObject> vDixes = hNbFigures.get(figureId);

                // Every Dixe in vDixes was grouped because its sync is 0, so figureSync always
                // ends false here and the alert icon is always set.
                Boolean figureSync = true;

                for (Iterator<JSONObject> it = vDixes.iterator(); it.hasNext(); ) {
                    JSONObject jDixe = it.next();
                    if (jDixe.getInt("sync") == 0) figureSync = false;
                }

                if (!figureSync) {
                    ivslivAlert.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sync_alert));
                }

                // Inside this loop the table holds at least the current key, so every figure image
                // gets the listener.
                if (hNbFigures.size() != 0) {
                    ivUser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a figure toggles its list: an empty list is filled with one
                            // table per Dixe, and a filled list is cleared.
                            if (linearLayout.getChildCount() == 0) {
                                for (int i = 0; i < vDixes.size(); i++) {

                                    // ***************************************** Create a Table Layout
                                    TableLayout tl = new TableLayout(SecureActivity.this);

                                    TableRow tr1 = new TableRow(SecureActivity.this);
                                    TableRow tr2 = new TableRow(SecureActivity.this);
                                    TableRow tr3 = new TableRow(SecureActivity.this);

                                    ImageView ivSymbole1 = new ImageView(SecureActivity.this);
                                    ImageView ivSymbole2 = new ImageView(SecureActivity.this);
                                    ImageView ivSymbole3 = new ImageView(SecureActivity.this);
                                    ImageView ivSymbole4 = new ImageView(SecureActivity.this);
                                    ImageView ivSymbole5 = new ImageView(SecureActivity.this);
                                    ImageView ivSeparation = new ImageView(SecureActivity.this);
                                    ivSeparation.setBackgroundColor(Color.parseColor("#d0ffffff"));

                                    // Shared by every symbol and separator view of one table.
                                    TableRow.LayoutParams lpSymbole = new TableRow.LayoutParams(mFigures.getHeight() / 18, mFigures.getHeight() / 18);

                                    // ********** Dotted line
                                    //
                                    TableRow.LayoutParams lpDotted = new TableRow.LayoutParams(0, 10);
                                    TableRow trDotted1 = new TableRow(SecureActivity.this);
                                    ImageView ivDotted1 = new ImageView(SecureActivity.this);
                                    ivDotted1.setAdjustViewBounds(true);
                                    ivDotted1.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ivDotted1.setLayoutParams(lpDotted);
                                    ivDotted1.setImageResource(android.R.drawable.divider_horizontal_dark);
                                    trDotted1.addView(ivDotted1);
                                    TableRow trDotted2 = new TableRow(SecureActivity.this);
                                    ImageView ivDotted2 = new ImageView(SecureActivity.this);
                                    ivDotted2.setAdjustViewBounds(true);
                                    ivDotted2.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ivDotted2.setLayoutParams(lpDotted);
                                    ivDotted2.setImageResource(android.R.drawable.divider_horizontal_dark);
                                    trDotted2.addView(ivDotted2);

                                    // ********** Frame
                                    //
                                    ImageView ivFrame = new ImageView(SecureActivity.this);
                                    ivFrame.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                                    ivFrame.setAdjustViewBounds(true);
                                    ivFrame.setScaleType(ImageView.ScaleType.FIT_XY);
                                    // lpDotted is one object shared with both dotted images, so
                                    // span 6 applies to all three rows that use it, not only the
                                    // frame.
                                    lpDotted.span = 6;
                                    TableRow trFrame = new TableRow(SecureActivity.this);
                                    ivFrame.setLayoutParams(lpDotted);
                                    trFrame.addView(ivFrame);

                                    // A missing key, or a symbol number outside 1 to 10, throws
                                    // here. The error is logged and the table is still added
                                    // below, possibly empty.
                                    try {
                                        TextView tvLevel = new TextView(SecureActivity.this);
                                        tvLevel.setText("lvl " + vDixes.get(i).getString("level"));
                                        TableRow.LayoutParams lpLvl = new TableRow.LayoutParams(mFigures.getHeight() / 20, mFigures.getHeight() / 20);
                                        lpLvl.span = 4;
                                        tvLevel.setLayoutParams(lpLvl);
                                        tvLevel.setTypeface(font_quicksand_bold);
                                        tr2.addView(tvLevel);

                                        // A Dixe with sync 0 gets an alert beside its level; given
                                        // the grouping above, this covers every listed Dixe.
                                        if (vDixes.get(i).getInt("sync") == 0) {
                                            ImageView ivsdvAlert = new ImageView(SecureActivity.this);
                                            ivsdvAlert.setLayoutParams(lpLvl);
                                            ivsdvAlert.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sync_alert));
                                            ivsdvAlert.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            tr2.addView(ivsdvAlert);
                                        }

                                        // symbN values are 1-based: symb1 = 4 shows
                                        // DataHolder.symboles[3], the symb4 drawable.
                                        ivSymbole1.setImageDrawable(DataHolder.symboles[vDixes.get(i).getInt("symb1") - 1]);
                                        ivSymbole1.setAdjustViewBounds(true);
                                        ivSymbole1.setScaleType(ImageView.ScaleType.FIT_XY);
                                        ivSymbole1.setLayoutParams(lpSymbole);
                                        tr3.addView(ivSymbole1);

                                        ivSeparation.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_separator));
                                        ivSeparation.setAdjustViewBounds(true);
                                        ivSeparation.setScaleType(ImageView.ScaleType.FIT_XY);
                                        ivSeparation.setLayoutParams(lpSymbole);
                                        tr3.addView(ivSeparation);

                                        ivSymbole2.setImageDrawable(DataHolder.symboles[vDixes.get(i).getInt("symb2") - 1]);
                                        ivSymbole2.setAdjustViewBounds(true);
                                        ivSymbole2.setScaleType(ImageView.ScaleType.FIT_XY);
                                        ivSymbole2.setLayoutParams(lpSymbole);
                                        tr3.addView(ivSymbole2);

                                        ivSymbole3.setAdjustViewBounds(true);
                                        ivSymbole3.setScaleType(ImageView.ScaleType.FIT_XY);
                                        ivSymbole3.setLayoutParams(lpSymbole);
                                        ivSymbole3.setImageDrawable(DataHolder.symboles[vDixes.get(i).getInt("symb3") - 1]);
                                        tr3.addView(ivSymbole3);

                                        ivSymbole4.setAdjustViewBounds(true);
                                        ivSymbole4.setScaleType(ImageView.ScaleType.FIT_XY);
                                        ivSymbole4.setLayoutParams(lpSymbole);
                                        ivSymbole4.setImageDrawable(DataHolder.symboles[vDixes.get(i).getInt("symb4") - 1]);
                                        tr3.addView(ivSymbole4);

                                        ivSymbole5.setAdjustViewBounds(true);
                                        ivSymbole5.setScaleType(ImageView.ScaleType.FIT_XY);
                                        ivSymbole5.setLayoutParams(lpSymbole);
                                        ivSymbole5.setImageDrawable(DataHolder.symboles[vDixes.get(i).getInt("symb5") - 1]);
                                        tr3.addView(ivSymbole5);

                                        tl.addView(trDotted1);
                                        tl.addView(trFrame);
                                        tl.addView(trDotted2);
                                        tl.addView(tr2);
                                        tl.addView(tr3);

                                        // dixeId is copied into a final local so that the listener
                                        // opens DixeActivity for this Dixe, not for a later loop
                                        // value.
                                        final String dixeId = vDixes.get(i).getString("dixeId");
                                        tl.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent startActivity = new Intent(SecureActivity.this, DixeActivity.class);
                                                startActivity.putExtra("dixeId", dixeId);
                                                startActivity(startActivity);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    linearLayout.addView(tl);
                                }
                            }
                            else {
                                linearLayout.removeAllViews();
                            }
                        }
                    });
                }

                // ******************************* Retrieve Figure image
                //
                ContextWrapper cw = new ContextWrapper(this);
                // Figure images are cached per figureId in the private "figures" directory, which
                // ImageCallTask fills.
                File figuresDirectory = cw.getDir("figures", Context.MODE_PRIVATE);
                File fFigure = new File(figuresDirectory, figureId);

                // ********** Get data files content
                //
                Boolean keep = false;
                Bitmap bitmap;

                // The cache counts only if the file decodes. An empty or broken file fails
                // decoding and triggers a new download, which overwrites it.
                if (fFigure.exists() && ((bitmap = BitmapFactory.decodeFile(fFigure.toString())) != null)) {
                    ivUser.setImageBitmap(BitmapFactory.decodeFile(fFigure.toString()));
                    keep = true;
                }

                if (!keep) {
                    // The download uses the figureImage name of the first Dixe in the group; the
                    // task sets the result on ivUser.
                    if (DataHolder.connected) {
                        Hashtable<String,Object> hNetworkCall = new Hashtable<String,Object>();
                        hNetworkCall.put("figureImage", (hNbFigures.get(figureId).elementAt(0)).getString("figureImage"));
                        hNetworkCall.put("figureId", figureId);
                        hNetworkCall.put("imageView", ivUser);

                        ImageCallTask imageCall = new ImageCallTask(this);
                        imageCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hNetworkCall);
                    }
                    else {
                        // Offline with no cached image: this dialog appears once per missing
                        // figure, and each one sends the user back through the history.
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ParentActivity.goHistory(SecureActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
            }
        } catch (Exception e) {
            // Any data error, such as a missing "dixes" array or a null jSecure, ends here and
            // leads back through the history. If even the dialog cannot be shown, the history step
            // runs directly.
            e.printStackTrace();

            try {
                // ********** Performance or data issue
                //
                new AlertDialog.Builder(SecureActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ParentActivity.goHistory(SecureActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();

            } catch (Exception ee) {
                ee.printStackTrace();
                ParentActivity.goHistory(SecureActivity.this);
            }
        }
    }

    /**
     * Call image from network
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        /**
         * Used only for getDir; results are applied through the outer activity.
         */
        private Context mContext;

        @Override
        protected void onPreExecute() {
        }

        public ImageCallTask (Context context){
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            // Expects the keys figureImage, figureId and imageView. The ImageView is passed
            // through so that onPostExecute, on the UI thread, can set the bitmap.
            Hashtable<String,Object> hNetworkCall = params[0];
            Hashtable<String,Object> hResult = new Hashtable<String,Object>();

            try {
                hResult.put("imageView", (ImageView) hNetworkCall.get("imageView"));

                String figureImage = (String) hNetworkCall.get("figureImage");
                String figureId = (String) hNetworkCall.get("figureId");

                ContextWrapper cw = new ContextWrapper(mContext);
                File figuresDirectory = cw.getDir("figures", Context.MODE_PRIVATE);
                File fFigure = new File(figuresDirectory, figureId);

                try {
                    // The address is the DataHolder.dixeIO base, then "/dixes-media/", then the
                    // server-given image name.
                    URL imageUrl = new URL(DataHolder.dixeIO + "/dixes-media/" + figureImage);
                    InputStream is = (InputStream)imageUrl.getContent();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                    // Saved as PNG to the same file that loadSecure checks, so later loads skip
                    // the download; PNG ignores the quality value 100.
                    FileOutputStream fos = new FileOutputStream(fFigure);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    hResult.put("img", bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Only I/O errors mark a network failure. Other errors, such as a stream that
                    // does not decode, leave the result with just the ImageView, and onPostExecute
                    // then sets a null bitmap.
                    hResult.put("network_failure", "true");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return hResult;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // A failure leaves the whole page through the history, not just the missing image.
                if (result.containsKey("network_failure")) {

                    new android.support.v7.app.AlertDialog.Builder(SecureActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ParentActivity.goHistory(SecureActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                else {
                    ((ImageView)result.get("imageView")).setImageBitmap((Bitmap)result.get("img"));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Network call to get Secure information
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable<String,String> hHeader = null;

            GoogleSignInAccount acct = DataHolder.account;

            Hashtable<String,Object> hResult = new Hashtable<String,Object>();
            hHeader = new Hashtable<String,String>();
            // The server answer is kept in a local, so the field keeps the data on screen until
            // onPostExecute takes the new one.
            JSONObject jSecure = null;

            try {
                hResult.put("result", "ok");

                // ********** To prevent auth token expiry
                //
                try {
                    // isCancelled is checked before each network step, so a task cancelled by
                    // onStop or a newer focus gain stops early. A reconnect error message is
                    // stored as network_failure for onPostExecute.
                    if (!isCancelled() && DataHolder.connected &&  (DataHolder.account == null)) reconnect();
                } catch (Exception e) {
                    hResult.put("network_failure", e.getMessage());
                    hResult.put("result", "ko");
                }

                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    // The ID token of the sign-in account goes in the jwt-token header of each
                    // request.
                    hHeader.put("jwt-token", DataHolder.account.getIdToken());

                    try {
                        jSecure = getJSONObjectFromURI("/account-id?account=" + acct.getEmail() + "&locale=" + DataHolder.locale, hHeader);
                        // A token_timeout answer triggers one simpleReconnect and a single retry
                        // with the new token; a second timeout is not retried.
                        if (jSecure.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            hHeader.put("jwt-token", DataHolder.account.getIdToken());
                            jSecure = getJSONObjectFromURI("/account-id?account=" + acct.getEmail() + "&locale=" + DataHolder.locale, hHeader);
                        }
                    } catch (Exception e) {
                        hResult.put("network_failure", e.getMessage());
                        hResult.put("result", "ko");
                    }

                    Boolean updateJson = false;

                    // Only an "ok" answer can update the cache. It is compared as text with the
                    // cached first line, so an identical answer causes no file write and no
                    // redraw.
                    if ((jSecure != null) && jSecure.getString("result").equals("ok")) {
                        if ((fSecure != null) && fSecure.exists()) {
                            BufferedReader fbrSecure = new BufferedReader(new FileReader(fSecure));
                            String sSecure = fbrSecure.readLine();
                            fbrSecure.close();

                            if (!jSecure.toString().equals(sSecure)) {
                                updateJson = true;
                            }
                        }
                        else updateJson = true;
                    }
                    
                    if (updateJson) {
                        // Written as a single line, matching the readLine that reads it back.
                        FileWriter fwSecure = new FileWriter(fSecure);
                        fwSecure.write(jSecure.toString());
                        fwSecure.flush();
                        fwSecure.close();

                        // Only "reload" makes onPostExecute redraw; an unchanged answer leaves the
                        // current view as it is.
                        hResult.put("reload", "true");
                        hResult.put("json", jSecure);
                    }
                }
                else hResult.put("result", "ko");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return hResult;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                if (!isCancelled()) {
                    if (result.containsKey("network_failure")) {
                        // The field tells whether anything is on screen. Null means neither cache
                        // nor server has supplied data, so the dialog leaves the page. Otherwise
                        // the cached view stays and only the icon reports the problem.
                        if (jSecure == null) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);

                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                            new AlertDialog.Builder(SecureActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ParentActivity.goHistory(SecureActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();


                        } else {
                            // Data is already shown, so the "WithCache" texts are used and the
                            // user stays on the page.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);

                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                            // ********** Disconnected icon (network issue)
                            //
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new AlertDialog.Builder(SecureActivity.this)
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
                    } else {
                        if (result.containsKey("reload")) {
                            // Assigned here on the UI thread, just before loadSecure reads it.
                            jSecure = (JSONObject) result.get("json");
                            loadSecure();
                        }

                        ivDisconnected.setVisibility(View.INVISIBLE);
                        // Set whenever no failure was reported, even when the answer was not "ok"
                        // or was unchanged. From then on, onNewIntent accepts tags.
                        updated = true;
                    }

                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Same fallback as loadSecure: an unexpected error leaves the page, directly
                    // if the dialog itself fails.
                    new AlertDialog.Builder(SecureActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ParentActivity.goHistory(SecureActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                    ParentActivity.goHistory(SecureActivity.this);
                }
            }
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Async task for Dixes NFC information
     */
    private class NdefReaderTask extends AsyncTask<Hashtable,Void,Hashtable> {

        private Context mContext;

        public NdefReaderTask(Context context){
            mContext = context;
        }

        /**
         * Two uppercase hex digits per byte, high nibble first: the bytes 0x04 0xA1 give "04A1".
         * The 0xFF mask turns negative bytes into 0 to 255 before shifting.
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
        protected Hashtable doInBackground(Hashtable ... hParams) {

            JSONObject jDixeNuid = null;
            Intent intent = (Intent) hParams[0].get("intent");

            Hashtable<String,String> hHeader = null;
            Hashtable<String,Object> hResult = new Hashtable<String,Object>();

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            Ndef ndef = Ndef.get(tag);

            // Tags with neither NDEF nor NDEF-formatable support are not processed, and the task
            // returns a "ko" result without any server call.
            if ((ndef == null) && (NdefFormatable.get(tag) == null)) {
                hResult.put("result", "ko");
                return hResult;
            }

            // The UID in hex identifies the Dixe to the server and is also returned to
            // onPostExecute as dixeId.
            byte[] tagId = tag.getId();
            String sUid = bytesToHex(tagId);
            hResult.put("dixeId", sUid);

            Log.d("SecureActivity", "sUid : " + sUid);

            NdefMessage[] msgs = null;

            // Only the first record of the first message is read as the secret; a tag without NDEF
            // messages leaves the secret empty.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }

            String secret = "";

            if (msgs != null && msgs[0] != null) {
                byte[] payload = msgs[0].getRecords()[0].getPayload();
                for (int b = 0; b < payload.length; b++) {

                    // Each byte becomes one char. A negative byte becomes a char above 0xFF7F,
                    // which fails SECRET_PATTERN.
                    secret += (char)payload[b];
                }
                Log.d("SecureActivity", "inside nfc tag : secret read");
            }

            Log.d("SecureActivity", "secret length : " + secret.length());

            // Check for allowed characters
            Pattern pattern = Pattern.compile(SECRET_PATTERN);
            Matcher match = pattern.matcher(secret);

            // A secret with any character other than a letter, digit or underscore is replaced by
            // an empty string, so only pattern-matching text reaches the query string.
            if (!match.matches()) {
                secret = "";
            }

            try {

                // ********** Information & error management
                //
                hHeader = new Hashtable<String,String>();

                // result starts as "ok" and is overwritten on each failure; onPostExecute needs
                // both "ko" and network_failure to show its error dialog.
                hResult.put("result", "ok");

                // ********** To prevent auth token expiry
                //
                try {
                    if (DataHolder.connected &&  (DataHolder.account == null)) reconnect();
                } catch (Exception e) {
                    hResult.put("network_failure", e.getMessage());
                    hResult.put("result", "ko");
                }

                if (DataHolder.connected && DataHolder.account != null) {

                    hHeader.put("jwt-token", DataHolder.account.getIdToken());

                    // ***** 1 - dixes-id
                    //
                    try {
                        // Step 1 sends the UID and the current secret; the answer says whether the
                        // Dixe is owned, by whom, and whether it is synced.
                        jDixeNuid = getJSONObjectFromURI("/dixes-id?id=" + sUid + "&secret=" + secret + "&locale=" + DataHolder.locale, hHeader);

                        if (jDixeNuid.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");

                            simpleReconnect();

                            hHeader.put("jwt-token", DataHolder.account.getIdToken());
                            jDixeNuid = getJSONObjectFromURI("/dixes-id?id=" + sUid + "&secret=" + secret + "&locale=" + DataHolder.locale, hHeader);
                        }

                    } catch (Exception e) {
                        hResult.put("network_failure", e.getMessage());
                        hResult.put("result", "ko");
                    }

                    // Without an answer the task stops; when the call threw, the catch above has
                    // already set "ko" and network_failure.
                    if (jDixeNuid == null) return hResult;

                    String result = jDixeNuid.getString("result");
                    // The server's result replaces "ok". Any value other than "ok" ends the task
                    // with no status, and onPostExecute then only hides the progress bar.
                    hResult.put("result", result);

                    Log.d("SecureActivity", "apres dixes-id");

                    if (result.equals("ok")) {
                        // if Dixe is owned
                        String owned = jDixeNuid.getString("owned");

                        // Statuses 1 to 3 stop before any tag write: not owned, owned by an
                        // account other than DataHolder.email, or sync not "false".
                        if (!owned.equals("true")) {
                            hResult.put("status", "1");
                            return hResult;
                        }

                        String owner = jDixeNuid.getString("ownerId");
                        if (!owner.equals(DataHolder.email)) {
                            hResult.put("status", "2");
                            return hResult;
                        }

                        String sync = jDixeNuid.getString("sync");
                        if (!sync.equals("false")) {
                            hResult.put("status", "3");
                            return hResult;
                        }

                        JSONObject jUpdateSecretAsked = null;

                        // ***** 2 - update_secret_asked
                        //
                        try {
                            // Step 2 asks the server for a new secret for this UID.
                            jUpdateSecretAsked = getJSONObjectFromURI("/update-secret-asked?id=" + sUid + "&locale=" + DataHolder.locale, hHeader);

                            if (jUpdateSecretAsked.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();

                                hHeader.put("jwt-token", DataHolder.account.getIdToken());
                                jUpdateSecretAsked = getJSONObjectFromURI("/update-secret-asked?id=" + sUid + "&locale=" + DataHolder.locale, hHeader);
                            }

                        } catch (Exception e) {
                            hResult.put("network_failure", e.getMessage());
                            hResult.put("result", "ko");
                        }

                        // If step 2 threw, jUpdateSecretAsked is null and this line throws. The
                        // outer catch then returns the "ko" result with network_failure already
                        // set.
                        String result2 = jUpdateSecretAsked.getString("result");
                        if (result2.equals("ok")) {

                            String newSecret = jUpdateSecretAsked.getString("newSecret");
                            Log.d("SecureActivity", "newSecret received");

                            // The new secret goes onto the tag before the server is asked to
                            // commit it; a failed write ends with status 5 and no commit request.
                            WriteResponse wr = writeTag(getTagAsNdef(newSecret), tag);

                            if (wr.getStatus() == 1) {

                                // ***** 3 - update_secret
                                //
                                JSONObject jUpdateSecret = null;
                                try {
                                // Step 3 asks the server to commit, while the tag already holds
                                // the new secret.
                                jUpdateSecret = getJSONObjectFromURI("/update-secret?id=" + sUid + "&locale=" + DataHolder.locale, hHeader);

                                if (jUpdateSecret.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();

                                    hHeader.put("jwt-token", DataHolder.account.getIdToken());
                                    jUpdateSecret = getJSONObjectFromURI("/update-secret?id=" + sUid + "&locale=" + DataHolder.locale, hHeader);
                                }
                                } catch (Exception e) {
                                    // The commit did not go through: put the previous secret back on the tag
                                    writeTag(getTagAsNdef(secret), tag);
                                    hResult.put("network_failure", e.getMessage());
                                    hResult.put("result", "ko");
                                    return hResult;
                                }

                                // Only an explicit "ko" counts as refusal; any other result is
                                // treated as success, status 0.
                                String result3 = jUpdateSecret.getString("result");
                                if (result3.equals("ko")) {
                                    // Server refused the new secret: put the previous one back on the tag
                                    writeTag(getTagAsNdef(secret), tag);
                                    hResult.put("status", "6");
                                    return hResult;
                                }
                                else {
                                    hResult.put("status", "0");
                                    return hResult;
                                }
                            } else {
                                hResult.put("status", "5");
                                return hResult;
                            }
                        } else {
                            // Status 4: step 2 answered, but not with "ok".
                            hResult.put("status", "4");
                            return hResult;
                        }
                    }
                    else return hResult;
                } else {
                    hResult.put("result", "ko");
                    return hResult;
                }
            } catch (Exception e) {
                // An exception here keeps whatever result and status were set so far. With result
                // "ok" and no status, onPostExecute fails on the status lookup and opens
                // LoginActivity.
                Log.d("SecureActivity", "doInBack exception : " + e.getMessage());
            }

            return hResult;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                // Errors with a failure message show a dialog that keeps the user on the page,
                // unlike the load errors, which go back through the history.
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);

                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(SecureActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result.get("result").equals("ok")) {
                    // Each status maps to one message; statuses 5 and 6 share the same text.
                    if (result.get("status").equals("0")) {

                        mStatus.setText(DataHolder.res.getString(R.string.msg_info_DiXeSecured));

                        // After a successful rewrite the data is fetched again on the default
                        // serial executor; this task is not stored in networkCall, so onStop does
                        // not cancel it.
                        new NetworkCallTask(mContext).execute();
                    }
                    else if (result.get("status").equals("1")) {
                        mStatus.setText(DataHolder.res.getString(R.string.msg_info_DiXeNotOwned));
                    }
                    else if (result.get("status").equals("2")) {
                        mStatus.setText(DataHolder.res.getString(R.string.msg_info_notYourDiXe));
                    }
                    else if (result.get("status").equals("3")) {
                        mStatus.setText(DataHolder.res.getString(R.string.msg_info_alreadySecured));
                    }
                    else if (result.get("status").equals("4")) {
                        mStatus.setText(DataHolder.res.getString(R.string.msg_info_problemNotSecured1));
                    }
                    else if (result.get("status").equals("5")) {
                        mStatus.setText(DataHolder.res.getString(R.string.msg_info_problemNotSecured2));
                    }
                    else if (result.get("status").equals("6")) {
                        mStatus.setText(DataHolder.res.getString(R.string.msg_info_problemNotSecured2));
                    }
                }
                pbGlobal.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                // Any failure while presenting the result, such as a missing status, sends the
                // user to LoginActivity.
                Log.d("SecureActivity", "exception : " + e.getMessage());
                Intent startActivity = new Intent(SecureActivity.this, LoginActivity.class);
                startActivity(startActivity);
            }
        }
    }

    /**
     * Result of writing to NFC tag
     */
    private class WriteResponse{

        /**
         * 1 for a completed write, 0 for any failure.
         */
        int status;
        String message;

        WriteResponse(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }


    }
}
