/*
 * Runs a player search screen: the button handler packs the trimmed mail, identifier and level
 * fields into a Hashtable and hands it to SearchTask, whose background step checks them against
 * three patterns and queries the /search endpoint with the account's jwt token, retrying once
 * after a token timeout. Its UI step rebuilds tPlayers with one row per distinct rank in numeric
 * order. For each row it shows a cached avatar or starts an ImageCallTask or UserCallTask that
 * downloads, stores and displays the picture. The working flag, pbGlobal and network_msg are
 * shared by the activity and these tasks, and reconnect runs from onCreate, onResume and the
 * search whenever DataHolder reports connected with no account held.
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
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members inherited from ParentMenuActivity: font_grunge, font_quicksand_bold, getPage,
 * getBackground, getOptions, reconnect, simpleReconnect, getJSONObjectFromURI, readFirstLine and
 * onMenuCreate.
 */
public class SearchActivity extends ParentMenuActivity {

    private ImageView ivSearch;
    private TextView tvSearch;
    private TableLayout tPlayers;
    private TextView tAlert;
    private ProgressBar pbGlobal;
    /**
     * Becomes visible only when a reconnect attempt throws; its click listener then opens a dialog
     * showing network_msg.
     */
    private ImageView ivDisconnected = null;
    /**
     * Text for the disconnected dialog. The listener reads this field when tapped, so whichever
     * failure wrote it last (onCreate, onResume or a search result) decides what is shown.
     */
    private String network_msg = null;
    private EditText tGmail;
    private EditText tIdentifier;
    private EditText tLevel;
    /**
     * Each pattern is anchored and ends in *, so an empty field matches. NAME_PATTERN accepts word
     * characters, dot, plus and hyphen, MAIL_PATTERN also accepts @, and LEVEL_PATTERN accepts
     * only digits. For example "a.b@c" passes MAIL_PATTERN but fails NAME_PATTERN because of the
     * @.
     */
    private static final String NAME_PATTERN = "^[\\w.+\\-\\.]*$";
    private static final String MAIL_PATTERN = "^[\\w.+\\-\\.\\@]*$";
    private static final String LEVEL_PATTERN = "^[0-9]*$";

    /**
     * True while a SearchTask request is in flight. It is set in doInBackground once the input
     * validates and cleared in onPostExecute or its catch. A task that finds it already set
     * reports "working" and leaves it alone.
     */
    private boolean working;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        TextView tTitle = (TextView) findViewById(R.id.textView_title);
        tTitle.setTypeface(font_grunge);
        tTitle.setTextColor(Color.parseColor("#99660000"));
        tTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        pbGlobal.setVisibility(View.INVISIBLE);
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        tGmail = (EditText) findViewById(R.id.editText_mail);
        tIdentifier = (EditText) findViewById(R.id.editText_id);
        tLevel = (EditText) findViewById(R.id.editText_level);
        ivSearch = (ImageView) findViewById(R.id.button_search);
        tvSearch = (TextView) findViewById(R.id.button_searchTxt);
        tPlayers = (TableLayout) findViewById(R.id.tableLayout_players);
        tAlert = (TextView) findViewById(R.id.textView_alert);

        tvSearch.setTypeface(font_grunge);
        tvSearch.setVisibility(View.VISIBLE);
        tvSearch.setTextColor(Color.parseColor("#ffffff"));
        // Captured so the anonymous listener can pass the activity as the Context that SearchTask
        // uses to build table rows.
        final Context mContext = this;
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the pressed button image; SearchTask.onPostExecute restores the normal
                // image as its first step, whatever the outcome.
                ivSearch.setImageResource(R.drawable.bouton_vert_clicked);
                // Values are only trimmed here. Validation happens in SearchTask.doInBackground,
                // so blank fields arrive there as empty strings rather than null.
                Hashtable searchIn = new Hashtable();
                searchIn.put("gmail", tGmail.getText().toString().trim());
                searchIn.put("identifier", tIdentifier.getText().toString().trim());
                searchIn.put("level", tLevel.getText().toString().trim());
                // A new task is created for every click; overlapping searches are kept apart by
                // the working flag, not by disabling the button.
                new SearchActivity.SearchTask(mContext).execute(searchIn);
            }
        });
        // The title text and the background image lookup below use the same page id.
        getPage("7000021", tTitle, null);
        ImageView background;
        background = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000021", background, "");
        getOptions(background);

        // Pushes this activity onto DataHolder.history only on a fresh start, with no saved state
        // from a recreate, and only if the entry at index 0 is not already this class, so coming
        // back to the screen does not stack duplicates. Comparing Class objects with != is an
        // identity check.
        if (savedInstanceState == null
                && (DataHolder.history.size() == 0 || (DataHolder.history.get(0).get("activity")!=this.getClass()))) {
            Hashtable newHistory = new Hashtable();
            newHistory.put("activity",this.getClass());
            DataHolder.history.add(0, newHistory);
        }

        // Tries to restore the account when DataHolder reports connected but holds no account. A
        // failure does not block the page; it only reveals the disconnected icon.
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();

            } catch (final Exception e) {
                // Default text, replaced when the exception message is exactly "network" or
                // "google". A null message keeps the default because the literal is the receiver
                // of equals.
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                // The icon's listener opens an info dialog with network_msg, and its button has no
                // action beyond closing the dialog.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(SearchActivity.this)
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
    public void onWindowFocusChanged(boolean hasFocus) {
        // Builds the menu through the parent each time focus is gained. This fires again whenever
        // the window regains focus, for instance after a dialog is dismissed, so onMenuCreate can
        // run several times per visit.
        if (hasFocus) {
            super.onMenuCreate(this);
        }
    }


    @Override
    protected void onResume() {
        // Repeats the reconnect check from onCreate. onResume also runs right after onCreate on
        // first start and again each time the screen returns to the foreground, so a failed
        // attempt is retried on each return.
        super.onResume();
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();

            } catch (final Exception e) {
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
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(SearchActivity.this)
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
     * Resolves name inside directory and rejects it unless its canonical path lies strictly below
     * the canonical directory. Account ids, figure types and figure ids taken from the server pass
     * through here before any file is read or written.
     */
    private static File fileInDirectory(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String base = directory.getCanonicalPath();
        // The added File.separator makes the check strict. With directory /d/avatars, "../x"
        // resolves to /d/x and "." resolves to /d/avatars itself, and both fail. "../avatarsX"
        // resolves to /d/avatarsX and also fails, even though it shares the string prefix.
        if (!file.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Runs one search, with validation and the network request on the background thread and table
     * building on the UI thread. Input holds gmail, identifier and level strings. Output holds
     * "result" ("ok", "ko" or "working") plus, as applicable, "validated", per-field "err"
     * markers, "network_failure" and "jPlayers".
     */
    private class SearchTask extends AsyncTask<Hashtable, Void, Hashtable> {
        /**
         * Used as the Context for every TableRow and TextView created in onPostExecute.
         */
        private Context mContext;
        public SearchTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // The bar is not shown again when a search is already marked working, because that
            // search owns the bar.
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            // Only the first argument is read. The click handler fills all three values from
            // toString().trim(), so none is null.
            Hashtable mHashtable = hashtables[0];
            Hashtable nHashtable = new Hashtable();

            String gmail = (String) mHashtable.get("gmail");
            String identifier = (String) mHashtable.get("identifier");
            String level  = (String) mHashtable.get("level");
            Hashtable headers = new Hashtable();
            Pattern nPattern = Pattern.compile(NAME_PATTERN);
            Pattern mPattern = Pattern.compile(MAIL_PATTERN);
            Pattern lPattern = Pattern.compile(LEVEL_PATTERN);
            Matcher mMatcher = mPattern.matcher(gmail);
            Matcher nMatcher = nPattern.matcher(identifier);
            Matcher lMatcher = lPattern.matcher(level);
            // Rejects the input without any network call when any field fails its pattern or all
            // three are empty. For example identifier "bob smith" fails NAME_PATTERN because of
            // the space. Three empty fields pass every pattern and fail only the emptiness test,
            // so validated is false but no field is marked.
            if (!mMatcher.matches() || !nMatcher.matches() || !lMatcher.matches() || (level.isEmpty() && gmail.isEmpty() && identifier.isEmpty())) {
                // result stays "ok" so that onPostExecute takes the validation branch and shows a
                // field message instead of a network dialog.
                nHashtable.put("result", "ok");
                nHashtable.put("validated","false");
                // Each failing field gets its own "err" key. Several can be set at once, and
                // onPostExecute decides which message wins.
                if (!mMatcher.matches()) {
                    nHashtable.put("gmail","err");
                }
                if (!lMatcher.matches()) {
                    nHashtable.put("level","err");
                }
                if (!nMatcher.matches()) {
                    nHashtable.put("identifier","err");
                }
                return nHashtable;
            }
            try {
                nHashtable.put("result","ok");
                // The check and set on working happen here on the background thread. A search that
                // arrives while another is in progress gets "working" and makes no request.
                if (!working) {
                    working = true;
                    nHashtable.put("validated","true");
                    // Connect the account, then fetch the search result
                    JSONObject jPlayers = null;
                    try {

                        // Reconnects first if needed. An exception stores its message as
                        // network_failure and marks the result "ko". If the account is still null
                        // afterwards, the else branch below keeps the result "ko".
                        if (DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        nHashtable.put("network_failure", e.getMessage());
                        nHashtable.put("result","ko");
                    }
                    if (DataHolder.connected && DataHolder.account!=null) {
                        // The account's id token is sent in the jwt-token header for the search
                        // request.
                        headers.put("jwt-token",DataHolder.account.getIdToken());
                        try {
                            // gmail and identifier are URL-encoded here. level goes into the
                            // query as entered, restricted to the characters its pattern allows.
                            jPlayers = getJSONObjectFromURI("/search?gmail=" + URLEncoder.encode(gmail,"UTF-8") + "&identifier=" + URLEncoder.encode(identifier,"UTF-8") + "&level=" + level , headers);
                            // A "token_timeout" reply makes simpleReconnect obtain a fresh token,
                            // followed by exactly one retry with the new header. A second timeout
                            // is returned as it is.
                            if (jPlayers.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity","disconnected");
                                simpleReconnect();
                                headers.put("jwt-token",DataHolder.account.getIdToken());
                                jPlayers = getJSONObjectFromURI("/search?gmail=" + URLEncoder.encode(gmail,"UTF-8") + "&identifier=" + URLEncoder.encode(identifier,"UTF-8") + "&level=" + level , headers);
                            }
                        }catch (Exception e) {
                            nHashtable.put("network_failure", e.getMessage());
                            nHashtable.put("result","ko");
                        }
                        nHashtable.put("jPlayers", jPlayers);
                        nHashtable.put("result", "ok");
                    } else {
                        nHashtable.put("result", "ko");
                    }
                } else {
                    // Another search holds working, so this one returns without touching the flag.
                    nHashtable.put("result","working");
                }
            } catch (Exception e) {
                e.printStackTrace();
                nHashtable.put("result", "ko");
            }
            return nHashtable;
        }

        protected void onProgressUpdate(String... progress) {

        }

        /**
         * Runs on the UI thread and dispatches on result. "ko" with network_failure shows a
         * dialog. "ok" either fills the table or shows a validation message. "working" returns
         * untouched, and anything else only resets the bar and flag. Any exception while building
         * the table reaches the catch at the end, which also resets them and shows a generic
         * error.
         */
        protected void onPostExecute(Hashtable nHashtable) {
            try {
                ivSearch.setImageResource(R.drawable.bouton_vert);

                // A "ko" without network_failure, where reconnect returned but no account was
                // held, skips this dialog and falls through to the final branch, which only hides
                // the bar.
                if ((nHashtable.get("result").equals("ko") && nHashtable.containsKey("network_failure"))) {
                    network_msg = DataHolder.res.getString((R.string.msg_error_pageKO));
                    // The dialog text follows the exception message: "network" and "google" map to
                    // specific strings, and anything else keeps the generic page error.
                    if (nHashtable.containsKey("network_failure") && nHashtable.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (nHashtable.containsKey("network_failure") &&  nHashtable.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new AlertDialog.Builder(SearchActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (nHashtable.get("result").equals("ok")) {
                    // The table is cleared for valid and invalid input alike, so a rejected search
                    // also removes the previous results.
                    tPlayers.removeAllViewsInLayout();
                    if (((String)nHashtable.get("validated")).equals("true")) {
                        tAlert.setText("");
                        List<JSONObject> players = new ArrayList<>();
                        // An empty accounts array shows a single message row and returns here.
                        // This path must reset the bar and working itself because it never reaches
                        // the shared reset at the end.
                        if (((JSONObject) nHashtable.get("jPlayers")).getJSONArray("accounts").length()==0) {
                            TableRow nTR = new TableRow(mContext);
                            TextView nVi = new TextView(mContext);
                            nVi.setText(DataHolder.res.getString(R.string.msg_info_searchNoResult));
                            nTR.addView(nVi);
                            tPlayers.addView(nTR);
                            pbGlobal.setVisibility(View.INVISIBLE);
                            working = false;
                            return;
                        }
                        for (int i=0;i<((JSONObject) nHashtable.get("jPlayers")).getJSONArray("accounts").length();i++) {
                            players.add((JSONObject) ((JSONObject) nHashtable.get("jPlayers")).getJSONArray("accounts").get(i));
                        }

                        // Orders the copied list by rank compared as text, so "10" sorts before
                        // "9". The table rows below follow the numeric keys of finals instead.
                        Collections.sort(players, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject lhs, JSONObject rhs) {
                                String lC = "";
                                String rC = "";

                                try {
                                    lC = String.valueOf(lhs.get("rank"));
                                    rC = String.valueOf(rhs.get("rank"));
                                } catch (JSONException e) {

                                }

                                return lC.compareTo(rC);
                            }
                        });

                        // Add header
                        TableRow nTR = new TableRow(mContext);
                        TextView rTV = new TextView(mContext);
                        rTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        rTV.setText(DataHolder.res.getString(R.string.msg_list_player) + "  ");
                        rTV.setTypeface(font_quicksand_bold);
                        TextView siTV = new TextView(mContext);
                        siTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        siTV.setText(DataHolder.res.getString(R.string.msg_list_avatar) + "  ");
                        siTV.setTypeface(font_quicksand_bold);
                        TextView sTV = new TextView(mContext);
                        sTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        sTV.setText(DataHolder.res.getString(R.string.msg_list_rank) + "  ");
                        sTV.setTypeface(font_quicksand_bold);
                        TextView lvTV = new TextView(mContext);
                        lvTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        lvTV.setText(DataHolder.res.getString(R.string.msg_list_level));
                        lvTV.setTypeface(font_quicksand_bold);
                        // Columns are added as rank, player, avatar, level. Each data row below
                        // adds its cells in the same order so they line up under this header.
                        nTR.addView(sTV);
                        nTR.addView(rTV);
                        nTR.addView(siTV);
                        nTR.addView(lvTV);
                        tPlayers.addView(nTR);
                        // Keys rows by integer rank so that sorting the keys gives numeric order:
                        // ranks 10, 2 and 9 display as 2, 9, 10. An account with the same rank as
                        // an earlier one replaces it, so only the last account for each rank is
                        // shown. A rank that is not an integer makes parseInt throw into the outer
                        // catch.
                        Hashtable<Integer, JSONObject> finals = new Hashtable<Integer, JSONObject>();
                        for (int i=0;i<((JSONObject) nHashtable.get("jPlayers")).getJSONArray("accounts").length();i++) {
                            finals.put(Integer.parseInt(((JSONObject) nHashtable.get("jPlayers")).getJSONArray("accounts").getJSONObject(i).getString("rank")), ((JSONObject) nHashtable.get("jPlayers")).getJSONArray("accounts").getJSONObject(i));
                        }
                        List<Integer> keys;
                        keys = Collections.list(finals.keys());
                        Collections.sort(keys);
                        for (final Integer mRank : keys) {
                            String prefix = "";
                            nTR = new TableRow(mContext);
                            rTV = new TextView(mContext);
                            rTV.setText("  " + finals.get(mRank).getString("name"));
                            ImageView avatarIV = new ImageView(mContext);
                            avatarIV.setAdjustViewBounds(true);
                            avatarIV.setScaleType(ImageView.ScaleType.FIT_XY);
                            // The avatar cell is a square 30% of the table's current width, so a
                            // 1000-pixel table gives 300 by 300. The same params size both the
                            // ImageView and its RelativeLayout holder.
                            int avatarWidth = (int) Math.round(tPlayers.getWidth() * 0.3);
                            int avatarHeight = (int) Math.round(tPlayers.getWidth() * 0.3);
                            TableRow.LayoutParams params = new TableRow.LayoutParams(avatarWidth, avatarHeight);
                            avatarIV.setLayoutParams(params);
                            // Placeholder image, replaced later by a cached bitmap or by a
                            // download task's result.
                            avatarIV.setImageResource(R.drawable.common_google_signin_btn_text_dark);
                            // The holder lets the small badge icon be stacked over the
                            // bottom-right corner of the avatar.
                            RelativeLayout mTL = new RelativeLayout(SearchActivity.this);
                            mTL.setLayoutParams(params);
                            mTL.addView(avatarIV);
                            sTV = new TextView(mContext);
                            sTV.setText("  " + finals.get(mRank).getString("rank"));
                            lvTV = new TextView(mContext);
                            lvTV.setText("  " + finals.get(mRank).getString("level"));
                            nTR.addView(sTV);
                            nTR.addView(rTV);
                            nTR.addView(mTL);
                            nTR.addView(lvTV);
                            final String accountId = finals.get(mRank).getString("account");
                            // A row whose account equals DataHolder.email opens ProfileActivity.
                            // Every other row opens GamerActivity with the account id as the
                            // "accountId" extra.
                            if (accountId.equals(DataHolder.email)) {
                                nTR.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(SearchActivity.this, ProfileActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                nTR.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(SearchActivity.this, GamerActivity.class);
                                        intent.putExtra("accountId", accountId);
                                        startActivity(intent);
                                    }
                                });
                            }
                            tPlayers.addView(nTR);
                            // The avatar field is a ;-separated list, and element 0 is its type.
                            // For "google", element 1 is the image URL. Otherwise elements 1, 2
                            // and 3 are the figure type (a private directory name), the figure id
                            // (the file name in it) and the media path to download. For example
                            // "x;t;7;p.png" reads file 7 in directory t and downloads
                            // /dixes-media/p.png. Too few elements throw into the outer catch.
                            String[] avatar = finals.get(mRank).getString("avatar").split(";");
                            String avatarType = avatar[0];
                            ContextWrapper cw = new ContextWrapper(SearchActivity.this);
                            // avatarsURLs keeps the last avatar string seen for each account.
                            // avatars keeps downloaded account pictures as PNG files named by
                            // account.
                            File urlDirectory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                            File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                            String account = finals.get(mRank).getString("account");
                            File avatarURL = fileInDirectory(urlDirectory, account);
                            // ddMMyyyy is used only to compare calendar days: two times give equal
                            // strings exactly when they fall on the same day in the default time
                            // zone.
                            SimpleDateFormat sdg = new SimpleDateFormat("ddMMyyyy");
                            Date currentDate = new Date();
                            // If the stored avatar string equals the current one, only the file's
                            // modification time is refreshed. Otherwise the file is rewritten with
                            // the new string.
                            if (avatarURL.exists() && finals.get(mRank).getString("avatar").equals(readFirstLine(avatarURL))) {
                                avatarURL.setLastModified(new Date().getTime());
                            } else {
                                FileWriter output = new FileWriter(avatarURL);
                                output.write(finals.get(mRank).getString("avatar"));
                                output.flush();
                                output.close();
                            }
                            boolean cachedAvatarShown;
                            if (avatarType.equals("google")) {
                                account = finals.get(mRank).getString("account");
                                File avatarFile = fileInDirectory(directory, account);
                                // Google avatars are only reused when cached today
                                if (avatarFile.exists() && BitmapFactory.decodeFile(avatarFile.toString()) != null && sdg.format(avatarFile.lastModified()).equals(sdg.format(currentDate))) {
                                    // The file is decoded twice, once to confirm it is a readable
                                    // image and once to display it.
                                    avatarIV.setImageBitmap(BitmapFactory.decodeFile(avatarFile.toString()));
                                    ImageView googleIV = new ImageView(SearchActivity.this);
                                    // The badge is a square 5% of the table width (50 pixels for a
                                    // 1000-pixel table), pinned bottom-right with a right margin
                                    // of 3% (30 pixels).
                                    avatarWidth = (int) Math.round(tPlayers.getWidth() * 0.05);
                                    avatarHeight = (int) Math.round(tPlayers.getWidth() * 0.05);
                                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(avatarWidth, avatarHeight);
                                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    iconParams.setMargins(0, 0, (int) Math.round(tPlayers.getWidth() * 0.03), 0);
                                    googleIV.setLayoutParams(iconParams);
                                    googleIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    googleIV.setImageResource(R.drawable.google);
                                    mTL.addView(googleIV);
                                    cachedAvatarShown = true;
                                } else {
                                    cachedAvatarShown = false;
                                }
                            } else {
                                // Figure avatars have no freshness check: any readable cached file
                                // for this type and id is used, however old it is.
                                String figureType = avatar[1];
                                String figureId = avatar[2];
                                File dirImages = cw.getDir(figureType, Context.MODE_PRIVATE);
                                File avatarFile = fileInDirectory(dirImages, figureId);
                                if (avatarFile.exists() && BitmapFactory.decodeFile(avatarFile.toString()) != null) {
                                    avatarIV.setImageBitmap(BitmapFactory.decodeFile(avatarFile.toString()));
                                    cachedAvatarShown = true;
                                } else {
                                    cachedAvatarShown = false;
                                }
                            }
                            // cachedAvatarShown is true when a cached image was shown. Otherwise a download
                            // starts only while connected; offline the placeholder stays. Each
                            // download runs on the thread pool so rows load in parallel rather
                            // than one after another.
                            if (!cachedAvatarShown && DataHolder.connected ) {
                                if (avatarType.equals("google")) {
                                    // The badge is added at once while the picture downloads.
                                    // Unlike the cached case, it has no right margin.
                                    ImageView googleIV = new ImageView(SearchActivity.this);
                                    avatarWidth = (int) Math.round(tPlayers.getWidth() * 0.05);
                                    avatarHeight = (int) Math.round(tPlayers.getWidth() * 0.05);
                                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(avatarWidth, avatarHeight);
                                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    googleIV.setLayoutParams(iconParams);
                                    googleIV.setAdjustViewBounds(true);
                                    googleIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    googleIV.setImageResource(R.drawable.google);
                                    mTL.addView(googleIV);
                                    // For this avatar type, element 1 is the full picture URL that
                                    // UserCallTask opens.
                                    prefix = avatar[1];
                                    Hashtable avatarTable = new Hashtable();
                                    // The task gets the account id so it can store the picture
                                    // under the same file name that the cache lookup above reads.
                                    avatarTable.put("accountId", finals.get(mRank).getString("account"));
                                    avatarTable.put("avatar", prefix);
                                    avatarTable.put("imageView", avatarIV);
                                    new UserCallTask(SearchActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatarTable);
                                } else {
                                    prefix = avatar[1];
                                    Hashtable playerTable = new Hashtable();
                                    // figureImage is the media path. figureType and figureId name
                                    // the directory and file the task writes, which the cached
                                    // branch above reads on later searches.
                                    playerTable.put("figureImage", avatar[3]);
                                    playerTable.put("figureType", prefix);
                                    playerTable.put("figureId", avatar[2]);
                                    playerTable.put("imageView", avatarIV);
                                    new ImageCallTask(SearchActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playerTable);
                                }
                            }


                        }
                    } else {
                        // The checks run in the order mail, identifier, level, and each one
                        // overwrites the previous text, so the last bad field wins: a bad mail and
                        // a bad level shows the level message. When all fields were empty, no key
                        // is set and the alert keeps its previous text.
                        if (nHashtable.containsKey("gmail")) {
                            tAlert.setText(DataHolder.res.getString(R.string.msg_info_problemSearchMail));
                        }
                        if (nHashtable.containsKey("identifier")) {
                            tAlert.setText(DataHolder.res.getString(R.string.msg_info_problemSearchID));
                        }
                        if (nHashtable.containsKey("level")) {
                            tAlert.setText(DataHolder.res.getString(R.string.msg_info_problemSearchLevel));
                        }
                    }
                } else {
                    // A "working" result leaves the table, the progress bar and working to the
                    // search still running. Any other result hides the bar and clears working below.
                    if (nHashtable.get("result").equals("working")) {
                        return;
                    } else {

                    }
                }
                // Shared reset for every path except the empty-result return and "working".
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
            } catch (Exception e) {
                // Any failure while building the table, such as a missing JSON key, a non-integer
                // rank or a file write error, resets the bar and flag and shows a generic error
                // dialog. Showing the dialog is itself wrapped in a try so a failure there is only
                // logged.
                e.printStackTrace();
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
                try {

                    new AlertDialog.Builder(SearchActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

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
     * Downloads a figure avatar from the media server, saves it as PNG in the figure type's
     * directory with the figure id as file name, and shows it in the row's ImageView. It reads the
     * keys figureImage, figureType, figureId and imageView.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Hashtable doInBackground(Hashtable... avatarTables) {
            Hashtable myHashtable = avatarTables[0];
            Hashtable nHashtable = new Hashtable();
            try {
                String figureImage = (String) myHashtable.get("figureImage");
                String figureType = (String) myHashtable.get("figureType");
                String figureId = (String) myHashtable.get("figureId");
                ImageView avatarImage = (ImageView) myHashtable.get("imageView");
                nHashtable.put("imageView", avatarImage);
                ContextWrapper cw = new ContextWrapper(mContext);
                // The file is resolved before the download, so a name rejected by fileInDirectory
                // throws into the outer catch without any network request.
                File dirImages = cw.getDir(figureType, Context.MODE_PRIVATE);
                File avatarFile = fileInDirectory(dirImages, figureId);
                // The media path is appended to DataHolder.dixeIO under /dixes-media/.
                String url = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                Bitmap img = null;
                try {
                    InputStream in = (InputStream) new URL(url).getContent();
                    img = BitmapFactory.decodeStream(in);
                    in.close();
                    // The stream is fully decoded and closed before the PNG is written. The
                    // quality value 100 has no effect because PNG is lossless.
                    FileOutputStream fos = new FileOutputStream(avatarFile);
                    try {
                        img.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    nHashtable.put("network_failure", "true");
                }
                nHashtable.put("img", img);
                nHashtable.put("figureId", figureId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nHashtable;
        }

        protected void onProgressUpdate(String... progress) {

        }

        protected void onPostExecute(Hashtable nTable) {
            try {
                // Each failing download shows its own dialog, so several failed rows give several
                // dialogs. Pressing OK navigates back through ParentActivity.goHistory.
                if (nTable.containsKey("network_failure")) {
                    new android.support.v7.app.AlertDialog.Builder(SearchActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(SearchActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    ((ImageView) nTable.get("imageView")).setImageBitmap((Bitmap) nTable.get("img"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads an account picture from a full URL. It caches the picture in DataHolder.accountImg
     * under the account id and as a PNG named by the account id in the avatars directory, then
     * shows it. Writing the file sets today's modification time, which is what lets SearchTask's
     * google branch reuse it for the rest of the day.
     */
    private class UserCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public UserCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Hashtable doInBackground(Hashtable... avatarTables) {
            Hashtable myHashtable = avatarTables[0];
            Hashtable nHashtable = new Hashtable();
            try {
                nHashtable.put("view", myHashtable.get("imageView"));
                String accountId = (String) myHashtable.get("accountId");
                // The avatar value passed in is the complete URL, not a media path.
                String url = (String) myHashtable.get("avatar");
                InputStream in = (InputStream) new URL(url).getContent();
                Bitmap img = BitmapFactory.decodeStream(in);
                in.close();
                // Hashtable rejects null, so if decoding yields no bitmap this put throws and the
                // memory and file caching steps are skipped.
                nHashtable.put("accountImg", img);
                DataHolder.accountImg.put(accountId,img);
                ContextWrapper cw = new ContextWrapper(SearchActivity.this);
                File dirImages = cw.getDir("avatars", Context.MODE_PRIVATE);
                File avatarFile = fileInDirectory(dirImages, accountId);
                FileOutputStream fos = new FileOutputStream(avatarFile);
                try {
                    img.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nHashtable;
        }

        protected void onPostExecute(Hashtable nTable) {
            // If the background step failed before accountImg was stored, the lookup returns null
            // and that null is passed to setImageBitmap.
            try {
                ((ImageView) nTable.get("view")).setImageBitmap((Bitmap) nTable.get("accountImg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
