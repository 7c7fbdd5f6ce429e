package games.dixes;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {
    private String deckname;
    private JSONObject jDeck = null;
    private JSONObject[] jDixe;
    private JSONObject[] jSkill;
    private JSONObject[] jRandomSkill;
    private int[] iFigure;
    private JSONObject[] jRollDixe;
    File[] fFigure;
    File[] fFigureZoom;
    private boolean bRandom;
    private File fDeck;
    private File directory3;
    private File[] fDixe;
    private File directory4;
    private File[] fRollDixe;
    private File directory5;
    private File[] fSkill;
    private File[] fRandomSkill;
    private File directoryZoom;
    private File directorySkill;

//------- requêtes JSON + images
        private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {

            @Override
            protected HashMap doInBackground(Void... voids) {
                final HashMap mapResult = new HashMap();
                String[] sDixes = new String[6];
                Hashtable<String, String> headers;

                try {
                    headers = new Hashtable<>();
                    // The result starts as "ok", and every failing step below overwrites it with
                    // "ko".
                    mapResult.put("result", "ok");

                    //token
                    try {
                        // A reconnect is attempted only when the session is marked connected but
                        // has no account. The check that follows decides whether a token is really
                        // available.
                        if (!isCancelled() && DataHolder.connected && DataHolder.account==null) {
                            // relance la connexion pour resynchronisation du token
                            reconnect();
                        }
                    } catch (Exception e) {
                        mapResult.put("network_failure", e.getMessage());
                        mapResult.put("result", "ko");
                    }
                    // Without an account there is no token for the headers, so the task stops
                    // here. A cancelled task stops here too.
                    if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                        // pas de token : on abandonne
                        mapResult.put("result", "ko");
                        return mapResult;
                    }
                    headers.put("jwt-token", DataHolder.account.getIdToken()) ;
                } catch (Exception e) {
                    e.printStackTrace();
                    mapResult.put("result", "ko");
                    return mapResult;
                }

                try {
                    Log.d("GameOnCard", "deckname : " + deckname);
                    // The two starter decks are fetched by fixed family ids without the token
                    // header. Every other deck name goes through the authenticated /get-deck call.
                    if (deckname.equals("000start_wakan") || deckname.equals("000start_hortus")) {
                        Log.d("GameOnCard", "dans les starter");
                        String idLegende;
                        if (deckname.equals("000start_wakan")){
                            idLegende="1000001";
                        }else{
                            idLegende="1000002";
                        }
                        // Starter dixes are addressed by position 1 to 6 in the URI but stored at
                        // index 0 to 5.
                        for (int i=1; i<=6; i++) {
                            try {
                                String uriCall = "/starter-dixe?family="+idLegende+"&id="+i+"&locale="+DataHolder.locale;
                                jDixe[i-1] = getJSONObjectFromURI(uriCall);
                                // "identifiant" is read before "result" is checked. A response
                                // without it throws here, and the catch stops the loop for all
                                // remaining dixes.
                                sDixes[i-1] = jDixe[i-1].getString("identifiant");
                                // Starter dixe files are named from the family id and a 0-based
                                // index, e.g. "1000001-0" to "1000001-5".
                                fDixe[i - 1] = new File(directory3, idLegende+"-"+(i - 1));
                                boolean boolChangeFile = false;
                                if ((jDixe[i - 1] != null) && (jDixe[i - 1].getString("result").equals("ok"))) {
                                    Log.d("GameOnCard", "save file : json ok");
                                    if ((fDixe[i - 1] != null) && (fDixe[i - 1].exists())) {
                                        Log.d("GameOnCard", "fDeck not null");
                                        BufferedReader br = new BufferedReader(new FileReader(fDixe[i - 1]));
                                        String oldjson = br.readLine();
                                        // JSONObject.toString() escapes newlines, so the cache
                                        // file holds one line and readLine() reads it whole. The
                                        // file is rewritten only when that line differs from the
                                        // fresh JSON.
                                        if (!jDixe[i - 1].toString().equals(oldjson))
                                            boolChangeFile = true;
                                    } else {
                                        boolChangeFile = true;
                                    }
                                    if (boolChangeFile) {
                                        Log.d("GameOnCard", "save file !");
                                        FileWriter writerDeck = new FileWriter(fDixe[i - 1]);
                                        writerDeck.write(jDixe[i - 1].toString());
                                        writerDeck.flush();
                                        writerDeck.close();
                                    }
                                }
                            } catch (Exception e) {
                                // on arrête au premier échec
                                mapResult.put("network_failure", e.getMessage());
                                mapResult.put("result", "ko");
                                break;
                            }
                        }
                        // This loop reads the ids collected by the loop above. If that loop
                        // stopped early, the entries after the stop are still null when they are
                        // used here.
                        for (int i = 1; i<=6; i++)  {
                            try {
                                String uriCall = "/starter-rolldixe-id?id="+sDixes[i-1]+"&locale="+DataHolder.locale;
                                jRollDixe[i-1] = getJSONObjectFromURI(uriCall);
                                // Starter roll-dixe files are named by "identifiant", the same
                                // value that was sent in the URI.
                                fRollDixe[i - 1] = new File(directory4, sDixes[i-1]);
                                boolean boolChangeFile = false;
                                if ((jRollDixe[i - 1] != null) && (jRollDixe[i - 1].getString("result").equals("ok"))) {
                                    if ((fRollDixe[i - 1] != null) && (fRollDixe[i - 1].exists())) {
                                        BufferedReader br = new BufferedReader(new FileReader(fRollDixe[i - 1]));
                                        String oldjson = br.readLine();
                                        if (!jRollDixe[i - 1].toString().equals(oldjson))
                                            boolChangeFile = true;
                                    } else {
                                        boolChangeFile = true;
                                    }
                                    if (boolChangeFile) {
                                        FileWriter writerDeck = new FileWriter(fRollDixe[i - 1]);
                                        writerDeck.write(jRollDixe[i - 1].toString());
                                        writerDeck.flush();
                                        writerDeck.close();
                                    }
                                }
                            } catch (Exception e) {
                                mapResult.put("network_failure", e.getMessage());
                                mapResult.put("result", "ko");
                                break;
                            }
                        }
                    }else {       // PAS DE STARTER
                        // This is the only URI that URL-encodes its value, because deckname is
                        // free text. Only this call and the roll-dixe call below send the
                        // jwt-token header.
                        String uriCall = "/get-deck?id=4000009&deckname="+URLEncoder.encode(deckname, "UTF-8")+"&locale=" + DataHolder.locale;
                        jDeck = getJSONObjectFromURI(uriCall, headers);
                        Log.d("GameOnCard", "jDeck : " + jDeck.toString());
                        // A timed-out token is refreshed once, and the deck is requested once more
                        // with the new token. The second answer is not checked for a timeout
                        // again.
                        if (jDeck.optString("result").equals("token_timeout")) {
                            // token expiré : on redemande une connexion
                            simpleReconnect();
                            // retente l'appel du deck
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jDeck = getJSONObjectFromURI("/get-deck?id=4000009&deckname="+URLEncoder.encode(deckname, "UTF-8")+"&locale=" +DataHolder.locale, headers);
                        }

                        boolean boolChangeFile = false;
                        // The deck is cached only when "result" is "ok". dixesId is still read
                        // below even when the deck is not cached.
                        if ((jDeck != null) && (jDeck.getString("result").equals("ok"))) {
                            if ((fDeck != null) && (fDeck.exists())) {
                                BufferedReader br = new BufferedReader(new FileReader(fDeck));
                                String oldjson = br.readLine();
                                if (!jDeck.toString().equals(oldjson))
                                    boolChangeFile = true;
                            } else {
                                boolChangeFile = true;
                            }
                            if (boolChangeFile) {
                                FileWriter writerDeck = new FileWriter(fDeck);
                                writerDeck.write(jDeck.toString());
                                writerDeck.flush();
                                writerDeck.close();
                            }
                        }


                        // dixesId must hold at least six comma-separated ids, e.g.
                        // "11,12,13,14,15,16". With fewer ids, sdixesId[i] throws inside the loop
                        // and the loop stops. A missing key throws here instead, outside the inner
                        // try, and the method returns "ko" at once.
                        String dixesId = jDeck.getString("dixesId");
                        String[] sdixesId = dixesId.split(",");

                        for (int i = 0; i <= 5; i++) {
                            try {
                                uriCall = "/dixe?id="+sdixesId[i]+"&locale="+DataHolder.locale;
                                jDixe[i] = getJSONObjectFromURI(uriCall);
                                sDixes[i] = jDixe[i].getString("identifiant");
                                // Outside the starter branch, dixe and roll-dixe cache files are
                                // named by the deck's dixesId entry, not by "identifiant".
                                fDixe[i] = new File(directory3, sdixesId[i]);
                                boolChangeFile = false;
                                if ((jDixe[i] != null) && (jDixe[i].getString("result").equals("ok"))) {
                                    if ((fDixe[i] != null) && (fDixe[i].exists())) {
                                        BufferedReader br = new BufferedReader(new FileReader(fDixe[i]));
                                        String oldjson = br.readLine();
                                        if (!jDixe[i].toString().equals(oldjson))
                                            boolChangeFile = true;
                                    } else {
                                        boolChangeFile = true;
                                    }
                                    if (boolChangeFile) {
                                        FileWriter writerDeck = new FileWriter(fDixe[i]);
                                        writerDeck.write(jDixe[i].toString());
                                        writerDeck.flush();
                                        writerDeck.close();
                                    }
                                }
                            } catch (Exception e) {
                                mapResult.put("network_failure", e.getMessage());
                                mapResult.put("result", "ko");
                                break;
                            }
                        }


                        for (int i = 0; i <= 5; i++) {
                            try {
                                uriCall = "/rolldixe-id?id="+sdixesId[i]+"&locale="+DataHolder.locale;
                                jRollDixe[i] = getJSONObjectFromURI(uriCall, headers);
                                fRollDixe[i] = new File(directory4, sdixesId[i]);
                                boolChangeFile = false;
                                if ((jRollDixe[i] != null) && (jRollDixe[i].getString("result").equals("ok"))) {
                                    if ((fRollDixe[i] != null) && (fRollDixe[i].exists())) {
                                        BufferedReader br = new BufferedReader(new FileReader(fRollDixe[i]));
                                        String oldjson = br.readLine();
                                        if (!jRollDixe[i].toString().equals(oldjson))
                                            boolChangeFile = true;
                                    } else {
                                        boolChangeFile = true;
                                    }
                                    if (boolChangeFile) {
                                        FileWriter writerDeck = new FileWriter(fRollDixe[i]);
                                        writerDeck.write(jRollDixe[i].toString());
                                        writerDeck.flush();
                                        writerDeck.close();
                                    }
                                }
                            } catch (Exception e) {
                                mapResult.put("network_failure", e.getMessage());
                                mapResult.put("result", "ko");
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mapResult.put("network_failure", e.getMessage());
                    mapResult.put("result", "ko");
                    return mapResult;
                }

                // This loop runs even when an earlier loop set "ko", because inner failures only
                // break their own loop. A null sDixes entry goes into the URI as the text "null".
                for (int i = 0; i <= 5; i++) {
                    try {
                        //appel de la fiche personnage dixe personnalisé au deck
                        String uriCall = "/game-figure?id="+sDixes[i]+"&gameId=4000009&locale="+DataHolder.locale;
                        jSkill[i] = getJSONObjectFromURI(uriCall);
                        // Figure sheets from both branches share directory5 and are keyed by
                        // figure id, so one cached file can serve a dixe sheet and a random sheet
                        // for the same id.
                        fSkill[i] = new File(directory5, String.valueOf(sDixes[i]));
                        // save du code json en local (cache)
                        boolean boolChangeFile = false;
                        if ((jSkill[i] != null) && (jSkill[i].getString("result").equals("ok"))) {
                            if ((fSkill[i] != null) && (fSkill[i].exists())) {
                                BufferedReader br2 = new BufferedReader(new FileReader(fSkill[i]));
                                String oldjson2 = br2.readLine();
                                if (!jSkill[i].toString().equals(oldjson2))
                                    boolChangeFile = true;
                            } else {
                                boolChangeFile = true;
                            }
                            if (boolChangeFile) {
                                FileWriter writerSkill = new FileWriter(fSkill[i]);
                                writerSkill.write(jSkill[i].toString());
                                writerSkill.flush();
                                writerSkill.close();
                            }
                        }


                        // In random mode, iFigure must already hold six figure ids before this
                        // task runs, because each id selects the sheet that is fetched and cached.
                        if (bRandom) {
                            //appel de la fiche personnage tirée au hasard
                            uriCall = "/game-figure?id="+iFigure[i]+"&gameId=4000009&locale="+DataHolder.locale;
                            jRandomSkill[i] = getJSONObjectFromURI(uriCall);
                            fRandomSkill[i] = new File(directory5, String.valueOf(iFigure[i]));
                            // save du code json en local (cache)
                            boolChangeFile = false;
                            if ((jRandomSkill[i] != null) && (jRandomSkill[i].getString("result").equals("ok"))) {
                                if ((fRandomSkill[i] != null) && (fRandomSkill[i].exists())) {
                                    BufferedReader br = new BufferedReader(new FileReader(fRandomSkill[i]));
                                    String oldjson2 = br.readLine();
                                    if (!jRandomSkill[i].toString().equals(oldjson2))
                                        boolChangeFile = true;
                                } else {
                                    boolChangeFile = true;
                                }
                                if (boolChangeFile) {
                                    FileWriter writerSkill = new FileWriter(fRandomSkill[i]);
                                    writerSkill.write(jRandomSkill[i].toString());
                                    writerSkill.flush();
                                    writerSkill.close();
                                }
                            }
                        } else {
                            // Without random mode, the figure id is the dixe's own "identifiant",
                            // so that value must parse as an int. Otherwise Integer.valueOf throws
                            // and the loop stops.
                            iFigure[i] = Integer.valueOf(sDixes[i]);                                }

                    } catch (Exception e) {
                        mapResult.put("network_failure", e.getMessage());
                        mapResult.put("result", "ko");
                        break;
                    }
                }

                try {
                    // Image file names come from iFigure. If the loop above stopped before
                    // reaching some index, that entry keeps whatever value it held before.
                    for (int i = 0; i <= 5; i++) {
                        fFigureZoom[i] = new File(directoryZoom,String.valueOf(iFigure[i]));
                        Bitmap imageFigureZoom;
                        // A cached image is fetched again when its file is missing or when
                        // BitmapFactory.decodeFile returns null because the file does not decode
                        // as an image. This means a truncated PNG left by an interrupted earlier
                        // write gets replaced.
                        if (fFigureZoom[i]==null || !fFigureZoom[i].exists()
                                || BitmapFactory.decodeFile(fFigureZoom[i].toString())==null)   {
                            // The image source follows the same choice as iFigure: the random
                            // sheet in random mode, otherwise the dixe's own sheet. "perso_back"
                            // feeds the zoom view.
                            String dFigureZoomWeb = bRandom
                                    ? DataHolder.dixeIO + "/dixes-media/" + jRandomSkill[i].getString("perso_back")
                                    : DataHolder.dixeIO + "/dixes-media/" + jSkill[i].getString("perso_back");
                            InputStream isFigureZoomWeb = (InputStream) (new URL(dFigureZoomWeb)).getContent();
                            // decodeStream returns null when the content is not an image. compress
                            // then throws, and the catch below reports "ko".
                            imageFigureZoom = BitmapFactory.decodeStream(isFigureZoomWeb);
                            FileOutputStream stream = new FileOutputStream(fFigureZoom[i]);
                            // Images are always stored as PNG. PNG is lossless, so the quality
                            // argument of 100 has no effect.
                            imageFigureZoom.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.flush();
                            stream.close();
                        }
                    }

                    //------ visuel allégé
                    for (int i = 0; i <= 5; i++) {
                        fFigure[i] = new File(directorySkill,String.valueOf(iFigure[i]));
                        Bitmap imageFigure;
                        if (fFigure[i] == null || !fFigure[i].exists()
                                || BitmapFactory.decodeFile(fFigure[i].toString())==null) {
                            // "perso_skills" is the lighter skill visual. It is cached under
                            // directorySkill and keyed like the zoom image.
                            String dFigureWeb = bRandom
                                    ? DataHolder.dixeIO + "/dixes-media/" + jRandomSkill[i].getString("perso_skills")
                                    : DataHolder.dixeIO + "/dixes-media/" + jSkill[i].getString("perso_skills");
                            InputStream isFigure = (InputStream) (new URL(dFigureWeb)).getContent();
                            imageFigure = BitmapFactory.decodeStream(isFigure);
                            FileOutputStream stream = new FileOutputStream(fFigure[i]);
                            imageFigure.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.flush();
                            stream.close();
                        }
                    }
                } catch (Exception e) {
                    mapResult.put("network_failure", e.getMessage());
                    mapResult.put("result", "ko");
                }
                return mapResult;
            }
        }
}
