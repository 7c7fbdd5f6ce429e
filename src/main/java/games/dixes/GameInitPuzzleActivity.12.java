package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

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

public class GameInitPuzzleActivity extends ParentMenuActivity {

    private ProgressBar pbGlobal;

    private ImageView bPlay;
    private ImageView bPlayGrey;

    private RadioGroup rgMode;

    private ImageView ivDisconnected;

    private Context mContext;
    private CheckBox cbSound;

    private Boolean updated;
    private Boolean loaded;

    private Boolean gamesLoaded;
    private Boolean optionsLoaded;
    private Boolean visibleLoaded;

    private File fPuzzleEffects;
    private File fOptions;

    private String network_msg;

    private JSONObject jOptions;

    /**
     * Makes sure the figure, customisation and puzzle-effect images are in private storage,
     * downloading what is missing when connected. Reports "result" as "ok" or "ko", plus "reason"
     * and/or "network_failure" for onPostExecute.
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

                    if (fFuguredir.exists() && !DataHolder.reloadJSON) {

                        Bitmap b = BitmapFactory.decodeFile(fFuguredir.toString());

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

                                    Bitmap b = BitmapFactory.decodeStream((InputStream)iImageURL.getContent());

                                    FileOutputStream out = new FileOutputStream(fFuguredir);
                                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();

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

                                    Bitmap b = BitmapFactory.decodeStream((InputStream)iImageURL.getContent());

                                    FileOutputStream out = new FileOutputStream(fPersoSkilldir);
                                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();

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

                // The file is parsed only if its first line is non-empty. bFileIsRead stays false
                // otherwise, which forces a download below when online.
                if (fPuzzleEffects != null && fPuzzleEffects.exists()) {

                    BufferedReader reader = new BufferedReader(new FileReader(fPuzzleEffects));

                    String sContent = reader.readLine();

                    if (sContent != null && ! sContent.equals("")) {

                        jPuzzleEffects = new JSONObject(sContent);

                        bFileIsRead = true;

                    }

                }

                // Refetch only when online and the cache is unusable, from another calendar day,
                // or a reload is forced. lastModified() is reached only when bFileIsRead is true,
                // which requires fPuzzleEffects to be non-null and to exist. With "ddMMyyyy", a
                // file last written at 23:59 and checked at 00:01 gives two different strings, so
                // it is refetched.
                if (DataHolder.connected &&
                        (!bFileIsRead || !sdf.format(fPuzzleEffects.lastModified()).equals(sdf.format(currentDate)) || DataHolder.reloadJSON)) {

                    try {

                        jPuzzleEffects = getJSONObjectFromURI("/get-puzzle-effects?locale=" + DataHolder.locale);

                    } catch (Exception e) {

                        hResult.put("network_failure", e.getMessage());
                        hResult.put("result", "ko");

                    }

                    // Null here means the request threw, or nothing was cached and the device is
                    // offline. The file is then neither rewritten nor restamped.
                    if (jPuzzleEffects != null) {

                        // Spécial puzzle effects, si pas nouveau, on le tamponne

                        Boolean bUpdate = false;

                        if (jPuzzleEffects != null) {
                            if (jPuzzleEffects.getString("result").equals("ok")) {
                                if (fPuzzleEffects!=null && fPuzzleEffects.exists()) {
                                    BufferedReader reader = new BufferedReader(new FileReader(fPuzzleEffects));
                                    // The cache file holds the JSON on a single line, as written
                                    // by toString(), so only the first line is compared. Any other
                                    // file layout always counts as changed.
                                    String sJSONString = reader.readLine();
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

                            FileWriter fLogin = new FileWriter(fPuzzleEffects);
                            fLogin.write(jPuzzleEffects.toString());
                            fLogin.flush();
                            fLogin.close();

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

                    // Each skill's image is cached under its "id" as the file name. Unlike the
                    // figure images, an existing file is kept even when reloadJSON is set, so a
                    // changed image under the same id is not downloaded again.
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

                                    Bitmap b = BitmapFactory.decodeStream((InputStream)iImageURL.getContent());

                                    FileOutputStream out = new FileOutputStream(fPuzzleEffectsFile);
                                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();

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

                    // Reached only when the puzzle-effects JSON is available. Its absence is
                    // reported as a media failure just below.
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

        protected void onPostExecute(Hashtable result) {

            loaded = true;

            // A network failure takes precedence over a media reason. It shows a tappable icon
            // instead of blocking the screen. The exception message is matched against "network"
            // and "google" to choose a more specific text, and any other message keeps the generic
            // one.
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

                // Both challenge and training enable the play button. With no mode checked, both
                // play images stay hidden.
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

            // The spinner hides only once every loader has finished. loaded is not tested because
            // it was set just above. These Boolean fields are unboxed, so each must be non-null
            // before this runs.
            if (visibleLoaded && optionsLoaded && gamesLoaded) {
                pbGlobal.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Fetches the player's options with a JWT, rewrites the local options file only when the
     * content differs, and then updates the sound checkbox.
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
                        // A connection without an account is signed in first, so a token is
                        // available for the options request.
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

                    try {

                        jOptions = getJSONObjectFromURI("/get-options", args);

                        // An expired token is refreshed once and the request repeated once. A
                        // second "token_timeout" is not retried, and its result is not "ok", so
                        // the file is left unchanged.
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
                        // Returning early keeps the existing options file, which the "WithCache"
                        // messages in onPostExecute rely on.
                        return hResult;

                    }

                    hResult.put("result","ok");

                        // On ne met à jour le fichier que si besoin

                        Boolean bUpdate = false;

                        if (jOptions != null) {

                            if (jOptions.getString("result").equals("ok")) {

                                if (fOptions!=null && fOptions.exists()) {

                                    BufferedReader reader = new BufferedReader(new FileReader(fOptions));
                                    String sJSONString = reader.readLine();

                                    // On compare pour voir si on met à jour le fichier

                                    if (! jOptions.toString().equals(sJSONString)) {
                                        bUpdate = true;
                                    }

                                } else {
                                    bUpdate = true;
                                }

                            }
                        }

                        // "reload" is set only when the file was actually rewritten, either
                        // because the content differed or because no file existed.
                        if (bUpdate) {
                            FileWriter fLogin = new FileWriter(fOptions);
                            fLogin.write(jOptions.toString());
                            fLogin.flush();
                            fLogin.close();
                            hResult.put("reload","true");
                        }

                } else {

                    // Offline, cancelled, or still without an account: "ko" with no
                    // "network_failure". onPostExecute then takes neither branch, and
                    // optionsLoaded stays as it was.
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

                // A cancelled task must not touch the views.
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

                        // Only a value of 1 turns sound on. Any other integer leaves it off.
                        if (jOptions.getInt("puzzle_music") == 1) {
                            cbSound.setChecked(true);
                        } else {
                            cbSound.setChecked(false);
                        }

                        optionsLoaded = true;

                        // Progress is hidden only after the options are in and the other loaders
                        // have also reported.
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
