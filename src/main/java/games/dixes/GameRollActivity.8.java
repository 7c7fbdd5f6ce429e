package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Loads the account, the game's default deck and, for each dixe, its data and game figure. Every
 * JSON response is cached as one line in private files, and the game starts only once at least 10
 * dixes are ready.
 */
public class GameRollActivity extends ParentActivity {

    private ProgressBar pbGlobal;
    private ImageView ivDisconnected;

    private JSONObject jDeck;
    private JSONObject jAccount;

    private File fDeck;
    private File fAccount;

    /**
     * Filled by the background task with one Hashtable per usable dixe. onPostExecute reads its
     * size.
     */
    private Vector vDixes;

    /**
     * Set in onPostExecute and read later when the disconnected icon is clicked, so it holds the
     * message of the last completed run.
     */
    private String network_msg;

    /**
     * This task refresh game file if network available and update UI
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;


        public NetworkCallTask(Context context) {
            mContext = context;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * @param params: params[0] : id de la partie
         */
        @Override
        protected Hashtable doInBackground(String... params) {
            // The "result" key holds "ok", "ko" (live data missing, cache possibly used) or
            // "unknown" (the online block threw). The "network_failure" key holds an exception
            // message or "true".
            Hashtable result = new Hashtable();
            result.put("result", "ok");

            // params[0] is the game id. It goes into the deck URL, the game-figure URL and the
            // game-figure file name.
            String id = params[0];

            Log.d("GameRollActivity", "doInBackground");

            Boolean reloadNeeded = false;


            try {
                File cacheFile;
                SimpleDateFormat sdf;
                Date aujourdhui;
                JSONObject jInfo;
                cacheFile = null;
                sdf = null;
                aujourdhui = null;
                jInfo = null;

                try {
                    // A reconnect is attempted only when connected but without an account. Its
                    // failure message is recorded and processing continues; if the account is
                    // still null, the check below takes the offline branch.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                }
                catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                }

                {
                    // The online path needs both a connection and an account. Otherwise only the
                    // cached files are used.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                        Hashtable header = new Hashtable();
                        header.put("jwt-token", DataHolder.account.getIdToken());

                        try {
                            try {
                                // Both are cleared before fetching. A failed request then leaves
                                // them null and the code below falls back to the cache, instead of
                                // reusing objects left over from an earlier run.
                                jDeck = null;
                                jAccount = null;
                                // Get Account Info and dixes
                                jAccount = getJSONObjectFromURI("/account-id?account=" + DataHolder.email + "&locale=" + DataHolder.locale, header);

                                // A "token_timeout" reply triggers one simpleReconnect and one
                                // retry with the new token. A second timeout is not retried and is
                                // handled as a non-ok result below.
                                if (jAccount.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");

                                    simpleReconnect();

                                    // The header still carries the expired token, so it must be
                                    // replaced before the retry.
                                    header.put("jwt-token", DataHolder.account.getIdToken());
                                    jAccount = getJSONObjectFromURI("/account-id?account=" + DataHolder.email + "&locale=" + DataHolder.locale, header);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                result.put("network_failure", e.getMessage());
                            }

                            // sauvegarde si plus récent ou absent
                            if (jAccount != null && jAccount.getString("result").equals("ok")) {
                                result.put("result", "ok");

                                Boolean write_need = false;
                                // need to update the cache file ( if not exist or not equal )
                                if (fAccount == null || !fAccount.exists()) {
                                    write_need = true;
                                }
                                else {
                                    // check the content and write according to the result
                                    FileReader frAccount = new FileReader(fAccount);
                                    BufferedReader brAccount = new BufferedReader(frAccount);
                                    String theParameterString = brAccount.readLine();

                                    if (!jAccount.toString().equals(theParameterString)) {
                                        write_need = true;
                                    }
                                }

                                if (write_need) {
                                    FileWriter fw = new FileWriter(fAccount);

                                    fw.write(jAccount.toString());
                                    fw.flush();
                                    fw.close();
                                }
                                else {
                                    fAccount.setLastModified(new Date().getTime());
                                }
                            }
                            else {
                                // A non-ok or failed fetch takes the account from the cache file
                                // if its first line is non-empty. "result" stays "ko" even then,
                                // which onPostExecute shows as the disconnected icon rather than
                                // an error.
                                jAccount = null;
                                result.put("result", "ko");

                                if (fAccount != null && fAccount.exists()) {
                                    // check the content
                                    FileReader frAccount = new FileReader(fAccount);
                                    BufferedReader brAccount = new BufferedReader(frAccount);
                                    String theParameterString = brAccount.readLine();

                                    if (theParameterString != null && !theParameterString.equals("")) {

                                        jAccount = new JSONObject(theParameterString);
                                    }
                                }
                            }


                            try {
                                // The token is read again because the account fetch above may have
                                // reconnected and replaced DataHolder.account.
                                header.put("jwt-token", DataHolder.account.getIdToken());

                                jDeck = getJSONObjectFromURI("/get-deck?id=" + id + "&deckname=default&locale=" + DataHolder.locale, header);

                                if (jDeck.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");

                                    simpleReconnect();

                                    header.put("jwt-token", DataHolder.account.getIdToken());
                                    jDeck = getJSONObjectFromURI("/get-deck?id=" + id + "&deckname=default&locale=" + DataHolder.locale, header);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                result.put("network_failure", e.getMessage());
                            }


                            // sauvegarde si plus récent ou absent
                            if (jDeck != null && jDeck.getString("result").equals("ok")) {
                                // This overwrites a "ko" set by the account step, so after both
                                // fetches "result" reflects the deck alone. An account failure
                                // only stays visible through "network_failure", and only when it
                                // came from an exception.
                                result.put("result", "ok");

                                Boolean write_need = false;
                                // need to update the cache file ( if not exist or not equal )
                                if (fDeck == null || !fDeck.exists()) {
                                    write_need = true;
                                }
                                else {
                                    // check the content and write according to the result
                                    FileReader frAccount = new FileReader(fDeck);
                                    BufferedReader brAccount = new BufferedReader(frAccount);
                                    String theParameterString = brAccount.readLine();

                                    if (!jDeck.toString().equals(theParameterString)) {
                                        write_need = true;
                                    }
                                }

                                if (write_need) {
                                    FileWriter fw = new FileWriter(fDeck);

                                    fw.write(jDeck.toString());
                                    fw.flush();
                                    fw.close();
                                }
                                else {
                                    fDeck.setLastModified(new Date().getTime());
                                }
                            }
                            else {
                                // Same fallback as for the account: the cached deck is used if
                                // present and non-empty, and "result" is set to "ko".
                                jDeck = null;
                                result.put("result", "ko");

                                if (fDeck != null && fDeck.exists()) {
                                    // check the content
                                    FileReader frAccount = new FileReader(fDeck);
                                    BufferedReader brAccount = new BufferedReader(frAccount);
                                    String theParameterString = brAccount.readLine();

                                    if (theParameterString != null && !theParameterString.equals("")) {

                                        jDeck = new JSONObject(theParameterString);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any exception in the online block, such as cache I/O or JSON
                            // parsing, discards both objects and returns "unknown". onPostExecute
                            // turns that into an error dialog leading back to history.
                            e.printStackTrace();
                            result.put("result", "unknown");
                            jDeck = null;
                            jAccount = null;
                            return result;
                        }


                    }
                    else {
                        // Offline path: the deck is read before the account. A missing or empty
                        // file for either ends the task with "network_failure" set to "true", and
                        // the object that could not be read is left unset.
                        result.put("result", "ko");

                        if (!isCancelled()) {
                            if (fDeck == null || !fDeck.exists()) {
                                result.put("network_failure", "true");
                                return result;
                            }

                            // check the content
                            FileReader frAccount = new FileReader(fDeck);
                            BufferedReader brAccount = new BufferedReader(frAccount);
                            String theParameterString = brAccount.readLine();

                            if (theParameterString != null && !theParameterString.equals("")) {

                                jDeck = new JSONObject(theParameterString);
                            }
                            else {
                                result.put("network_failure", "true");
                                return result;
                            }

                            if (fAccount == null || !fAccount.exists()) {
                                result.put("network_failure", "true");
                                return result;
                            }

                            // check the content
                            FileReader frAccount1 = new FileReader(fAccount);
                            BufferedReader brAccount1 = new BufferedReader(frAccount1);
                            String theParameterString1 = brAccount1.readLine();

                            if (theParameterString1 != null && !theParameterString1.equals("")) {

                                jAccount = new JSONObject(theParameterString1);
                            }
                            else {
                                result.put("network_failure", "true");
                                return result;
                            }
                        }
                    }

                }


                // Stop before the per-dixe loop if the task was cancelled during the fetches.
                if (isCancelled()) return result;


                String[] dixesId;
                String[] notowned;
                JSONObject jFigureLocale;

                // Sized from the account's dixes, which is only used in the "no default" branch.
                // The other branch replaces the array with the split deck string.
                dixesId = new String[jAccount.getJSONArray("dixes").length()];

                // Status "no default" means every dixe the account holds is used and none is
                // excluded.
                if (jDeck.has("status") && jDeck.getString("status").equals("no default")) {
                    // get all account.dixes.dixeId
                    for (int i = 0; i < jAccount.getJSONArray("dixes").length(); i++) {
                        dixesId[i] = jAccount.getJSONArray("dixes").getJSONObject(i).getString("dixeId");
                    }
                    notowned = null;
                }
                else {
                    // Both fields are comma-separated lists, so "a,b,c" gives three ids. An empty
                    // "notOwned" still yields one empty-string entry.
                    dixesId = jDeck.getString("dixesId").split(",");
                    notowned = jDeck.getString("notOwned").split(",");
                }

                // Get all figure of account
                for (int i = 0; i < dixesId.length; i++) {

                    // Dixes listed in the deck's "notOwned" are skipped. In the "no default"
                    // branch notowned is null, so nothing is excluded.
                    if ((isCancelled() || notowned != null) && Arrays.asList(notowned).contains(dixesId[i])) {
                        Log.d("GameRollActivity", "not owned");
                        continue;
                    }

                    ContextWrapper cw = new ContextWrapper(GameRollActivity.this);
                    // Per-locale private caches. Dixe data is keyed by dixe id. Game figures are
                    // keyed by game id and dixe id, so game "42" with dixe "7" is stored as file
                    // "42-7" in "game-figure-<locale>".
                    File directory = cw.getDir("dixe-" + DataHolder.locale, Context.MODE_PRIVATE);

                    cacheFile = new File(directory, dixesId[i]);

                    directory = cw.getDir("game-figure-" + DataHolder.locale, Context.MODE_PRIVATE);

                    File gameFile = new File(directory, id + "-" + dixesId[i]);

                    // Freshness is judged by calendar day. "ddMMyyyy" formats both lastModified
                    // and now, so a file touched at 23:59 counts as stale after midnight.
                    // DataHolder.reloadJSON forces a fetch whatever the date.
                    sdf = new SimpleDateFormat("ddMMyyyy");
                    aujourdhui = new Date();

                    if (!isCancelled() && DataHolder.connected &&
                            (!cacheFile.exists() || !sdf.format((long) cacheFile.lastModified()).equals(sdf.format(aujourdhui)) || DataHolder.reloadJSON)
                            ) {
                        jInfo = null;
                        // Get the content from remote
                        try {
                            jInfo = getJSONObjectFromURI("/dixe?id=" + dixesId[i] + "&locale=" + DataHolder.locale);


                            // sauvegarde si plus récent ou absent
                            reloadNeeded = false;
                            // A response whose "result" is not "ok" leaves jInfo null, and the
                            // dixe is dropped further down. Only an exception falls back to the
                            // cached copy.
                            if (jInfo != null && jInfo.getString("result").equals("ok")) {
                                if (!cacheFile.exists()) {
                                    reloadNeeded = true;
                                }

                                if (!reloadNeeded) {
                                    // check the content and write according to the result
                                    FileReader fr = new FileReader(cacheFile);
                                    BufferedReader br = new BufferedReader(fr);
                                    String theParameterString = br.readLine();

                                    if (!jInfo.toString().equals(theParameterString)) {
                                        reloadNeeded = true;
                                    }
                                }
                            }
                            else {
                                jInfo = null;
                            }

                            if (reloadNeeded) {
                                FileWriter fw = new FileWriter(cacheFile);

                                fw.write(jInfo.toString());
                                fw.flush();
                                fw.close();
                            }
                            else {
                                cacheFile.setLastModified(new Date().getTime());
                            }
                        }
                        catch (Exception e) {
                            // On an exception the cached line is used if it is non-empty.
                            // Otherwise jInfo stays null from the reset above and the dixe is
                            // skipped.
                            Log.d("GameRollActivity", "exception");

                            // fall back on the cached content
                            if (cacheFile.exists()) {
                                FileReader fr = new FileReader(cacheFile);
                                BufferedReader br = new BufferedReader(fr);
                                String theParameterString = br.readLine();

                                if (theParameterString != null && !theParameterString.equals("")) {

                                    jInfo = new JSONObject(theParameterString);
                                }
                            }
                        }
                    }
                    else {
                        // check the content
                        if (!isCancelled() && cacheFile.exists()) {
                            // This path is taken when offline, when cancelled, or when the cache
                            // was already checked today.
                            FileReader fr = new FileReader(cacheFile);
                            BufferedReader br = new BufferedReader(fr);
                            String theParameterString = br.readLine();

                            if (theParameterString != null && !theParameterString.equals("")) {

                                jInfo = new JSONObject(theParameterString);
                            }
                            else {
                                jInfo = null;
                            }
                        }
                        else {
                            jInfo = null;
                        }
                    }

                    if (!isCancelled() && DataHolder.connected &&
                            (!gameFile.exists() || !sdf.format((long) gameFile.lastModified()).equals(sdf.format(aujourdhui)) || DataHolder.reloadJSON)
                            ) {
                        jFigureLocale = null;
                        // Get the content from remote
                        try {
                            // The game-figure request uses the dixe's "identifiant" taken from
                            // jInfo, so it depends on the dixe data loaded just above.
                            jFigureLocale = getJSONObjectFromURI("/game-figure?id=" + jInfo.getString("identifiant") + "&gameId=" + id + "&locale=" + DataHolder.locale);


                            // sauvegarde si plus récent ou absent
                            reloadNeeded = false;
                            if (jFigureLocale != null && jFigureLocale.getString("result").equals("ok")) {
                                if (!gameFile.exists()) {
                                    reloadNeeded = true;
                                }

                                if (!reloadNeeded) {
                                    // check the content and write according to the result
                                    FileReader fr = new FileReader(gameFile);
                                    BufferedReader br = new BufferedReader(fr);
                                    String theParameterString = br.readLine();

                                    if (!jFigureLocale.toString().equals(theParameterString)) {
                                        reloadNeeded = true;
                                    }
                                }
                            }
                            else {
                                jFigureLocale = null;
                            }

                            if (reloadNeeded) {
                                FileWriter fw = new FileWriter(gameFile);

                                fw.write(jFigureLocale.toString());
                                fw.flush();
                                fw.close();
                            }
                            else {
                                gameFile.setLastModified(new Date().getTime());
                            }
                        }
                        catch (Exception e) {
                            // The same cache fallback applies to the game figure.
                            Log.d("GameRollActivity", "exception");

                            // fall back on the cached content
                            if (gameFile.exists()) {
                                FileReader fr = new FileReader(gameFile);
                                BufferedReader br = new BufferedReader(fr);
                                String theParameterString = br.readLine();

                                if (theParameterString != null && !theParameterString.equals("")) {

                                    jFigureLocale = new JSONObject(theParameterString);
                                }
                            }
                        }
                    }
                    else {
                        // check the content
                        if (!isCancelled() && gameFile.exists()) {
                            FileReader fr = new FileReader(gameFile);
                            BufferedReader br = new BufferedReader(fr);
                            String theParameterString = br.readLine();

                            if (theParameterString != null && !theParameterString.equals("")) {

                                jFigureLocale = new JSONObject(theParameterString);
                            }
                            else {
                                jFigureLocale = null;
                            }
                        }
                        else {
                            jFigureLocale = null;
                        }
                    }


                    // A dixe is added only when both its data and its game figure are available.
                    // Otherwise it is skipped silently, which can bring the count below the 10
                    // that onPostExecute requires.
                    if (!isCancelled() && jInfo != null && jFigureLocale != null) {
                        // The symb1..symb5 values are stored one lower than received, so a
                        // received 1 becomes 0. Label, images and skill fields are copied as
                        // strings, and a missing key throws into the outer catch.
                        Hashtable figure = new Hashtable();

                        // id de la dixe
                        figure.put("dixeId", dixesId[i]);

                        // le nom de la dixe
                        figure.put("label", jInfo.getString("Label"));
                        // le niveau de rareté de la dixe
                        figure.put("level", jInfo.getString("level"));
                        // l'id de la figure associé
                        figure.put("figureId", jInfo.getString("identifiant"));

                        // l'image de la dixe
                        figure.put("figureImage", jInfo.getString("Image"));
                        // l'image du skill sur la dixe
                        figure.put("figureImageSkill", jInfo.getString("perso_skills"));

                        // le symbole 1
                        figure.put("symb1", jInfo.getInt("symb1") - 1);
                        // le symbole 2
                        figure.put("symb2", jInfo.getInt("symb2") - 1);
                        // le symbole 3
                        figure.put("symb3", jInfo.getInt("symb3") - 1);
                        // le symbole 4
                        figure.put("symb4", jInfo.getInt("symb4") - 1);
                        // le symbole 5
                        figure.put("symb5", jInfo.getInt("symb5") - 1);

                        // le skill associé à la figure
                        figure.put("figureSkill", jFigureLocale.getString("skillLabel"));
                        figure.put("figureSkillType", jFigureLocale.getString("skillType"));

                        Log.d("GameRollActivity", "add dixe : " + dixesId[i]);

                        vDixes.add(figure);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Exceptions from the per-dixe loop, such as a missing JSON key, are only printed. The
            // dixes collected so far stay in vDixes and "result" keeps its earlier value.
            return result;
        }

        @Override
        protected void onPostExecute(Hashtable result) {

            try {
                if (!isCancelled()) {

                    // The order of checks matters. First "unknown", then a missing account or
                    // deck, then network problems, which only show the icon and do not start the
                    // game. Next come fewer than 10 dixes, and only otherwise does the game start.
                    if (result.get("result").equals("unknown")) {
                        new AlertDialog.Builder(GameRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    else if (jAccount == null || jDeck == null) {
                        new AlertDialog.Builder(GameRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    else if (result.containsKey("network_failure") || result.get("result").equals("ko")) {
                        // The default message is the not-connected one. A "network_failure" equal
                        // to "network" or "google" selects the matching with-cache message, and
                        // any other value, such as "true" or an exception text, keeps the default.
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                        if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                        }
                        if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                        }

                        // In this branch the game is not started. Clicking the icon shows the
                        // message, and "reload" finishes the activity and starts it again with the
                        // same intent.
                        ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                        ivDisconnected.setVisibility(View.VISIBLE);
                        ivDisconnected.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                new AlertDialog.Builder(GameRollActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(network_msg)
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                                startActivity(getIntent());
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();

                            }
                        });
                    }
                    else if (vDixes.size() < 10) {
                        // At least 10 usable dixes are needed before startNewGame is called.
                        new AlertDialog.Builder(GameRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    else {
                        startNewGame();
                    }

                    // Not reached on the exception path, which leaves through goHistory instead.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();

                // If even the error dialog cannot be shown, the activity goes to history directly.
                try {
                    new AlertDialog.Builder(GameRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
                catch (Exception e2) {
                    e2.printStackTrace();

                    goHistory(GameRollActivity.this);
                }
            }
        }


        @Override
        protected void onPreExecute() {
        }
    }
}
