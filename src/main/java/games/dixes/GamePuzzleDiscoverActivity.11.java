package games.dixes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**************************************************************
 * GAME ACTIVITY
 */
public class GamePuzzleDiscoverActivity extends ParentActivity {

    private JSONArray jDixes = null;
    private JSONArray jPuzzle = null;
    private HashMap<String,Bitmap> hmEffects = new HashMap<>();
    private HashMap<String,Bitmap> hmFigures = new HashMap<>();

    private int level;
    private String text;
    private String text_ko;
    private String text_ok;
    private String description;
    private String gameKey;
    private Intent serviceIntent;

    /**
     * This is static, so it is shared by every instance and outlives this activity.
     */
    public static Boolean bMusic = false;

    BroadcastReceiver receiver;

    // ***************************************************************
    // Loads the puzzle, the cached images and the options, then starts the background service
    // ***************************************************************
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }
        protected Hashtable doInBackground(String... params) {
            Hashtable h = new Hashtable();
            JSONObject jsPuzzle = null;
            Hashtable postParams;
            // on failure the options are skipped, but the service is still started
            load: {
                try {
                    // "result" starts as "ok" and is switched to "ko" by any network failure.
                    // "puzzle_found" is set only after the puzzle and all images have loaded.
                    h.put("result", "ok");
                    try {
                        if (!isCancelled() && DataHolder.connected && DataHolder.account == null) reconnect();
                    }catch (Exception e) {
                        h.put("network_failure", e.getMessage());
                        h.put("result", "ko");
                    }
                    // This is checked again after the reconnect attempt. If the account is still
                    // missing, both the puzzle and the options requests are skipped.
                    if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                        h.put("result", "ko");
                        break load;
                    }
                    postParams = new Hashtable();
                    postParams.put("jwt-token",DataHolder.account.getIdToken());
                    try {
                        jsPuzzle = getJSONObjectFromURI("/get-puzzle?key=" + gameKey + "&level=" + level + "&locale=" + DataHolder.locale, postParams);
                        // A "token_timeout" reply gets exactly one retry with a fresh token. A
                        // second timeout is parsed as an ordinary puzzle reply.
                        if (jsPuzzle.optString("result").equals("token_timeout")) {
                            Log.d("MiniGameBuildActivity", "disconnected");
                            simpleReconnect();
                            postParams.put("jwt-token", DataHolder.account.getIdToken());
                            jsPuzzle = getJSONObjectFromURI("/get-puzzle?key=" + gameKey + "&level=" + level + "&locale=" + DataHolder.locale, postParams);
                        }
                    } catch (Exception e) {
                        h.put("network_failure", e.getMessage());
                        h.put("result", "ko");
                    }
                    // This is null only when the request threw. In that case "result" is already
                    // "ko", and the options request is skipped too.
                    if (null == jsPuzzle) {
                        break load;
                    }
                    jDixes = jsPuzzle.getJSONArray("dixes");
                    jPuzzle = jsPuzzle.getJSONArray("puzzle");
                    if (jsPuzzle.has("text_ko")) text_ko = jsPuzzle.getString("text_ko");
                    else text_ko = "";
                    if (jsPuzzle.has("text_ok")) text_ok = jsPuzzle.getString("text_ok");
                    else text_ok = "";
                    text = jsPuzzle.getString("text");
                    // Below level 4, description is not read and keeps whatever value it had
                    // before.
                    if (level >= 4) description = jsPuzzle.getString("description");

                    ContextWrapper cw = new ContextWrapper(mContext);
                    File figuresSkills = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                    File imgFile;
                    Bitmap b;
                    // This covers two ranges of 20 ids each, 40 entries in all. A missing or
                    // undecodable file still gets an entry, with a null bitmap.
                    for (int i = 3000001; i <= 3000020; i++) {
                        imgFile = new File(figuresSkills,String.valueOf(i));
                        b = BitmapFactory.decodeFile(imgFile.toString());
                        hmFigures.put(String.valueOf(i),b);
                    }
                    for (int i = 3000101; i <= 3000120; i++) {
                        imgFile = new File(figuresSkills,String.valueOf(i));
                        b = BitmapFactory.decodeFile(imgFile.toString());
                        hmFigures.put(String.valueOf(i),b);
                    }
                    File puzzleEffects = cw.getDir("puzzle_effects", Context.MODE_PRIVATE);
                    List<File> fileList = new ArrayList<>();
                    listf(puzzleEffects,fileList);
                    for (File file : fileList) {
                        // Keys are bare file names, so two files with the same name end up sharing
                        // one entry, and the last one read wins.
                        String sKey = file.getName();
                        b = BitmapFactory.decodeFile(file.toString());
                        hmEffects.put(sKey,b);
                    }
                    h.put("jsPuzzle", jsPuzzle);
                    h.put("puzzle_found",true);
                } catch (Exception e) {
                    e.printStackTrace();
                    break load;
                }
                JSONObject jsOptions = null;
                try {
                    jsOptions = getJSONObjectFromURI("/get-options", postParams);
                    if (jsOptions.optString("result").equals("token_timeout")) {
                        simpleReconnect();
                        postParams.put("jwt-token", DataHolder.account.getIdToken());
                        jsOptions = getJSONObjectFromURI("/get-options", postParams);
                    }
                    // Any failure reading the options leaves the static bMusic unchanged. Only a
                    // value of exactly 1 turns music on.
                    int iMusic = jsOptions.getInt("puzzle_music");
                    Log.d("GamePuzzleActivity", "iMusic : "+String.valueOf(iMusic));
                    if (iMusic == 1) bMusic = true;
                    else bMusic = false;
                }
                catch (Exception e) {

                }
            }
            // Every break out of the load block lands here, so the service starts and the receiver
            // is registered even when the puzzle failed to load. Only cancellation skips them.
            if (isCancelled()) return h;
            // Starts the background service
            serviceIntent = new Intent(GamePuzzleDiscoverActivity.this, GamePuzzleDiscoverService.class);
            serviceIntent.putExtra("gameKey",gameKey);
            serviceIntent.putExtra("level",level);
            startService(serviceIntent);
            LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).registerReceiver(receiver, new IntentFilter("REQUEST_PROCESSED"));
            return h;
        }
    }
    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        protected Hashtable doInBackground(Hashtable... objs) {
            // This returns its first argument unchanged.
            return objs[0];
        }

        protected void onProgressUpdate(String... progress) {
        }
    }

    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        protected Hashtable doInBackground(Hashtable... objs) {
            Hashtable aret = new Hashtable();
            Hashtable a = (Hashtable) objs[0];
            try {
                aret.put("imageView", (ImageView) a.get("imageView"));
                aret.put("symb", a.get("symb"));
                String url = (String) a.get("figureImage");
                String figureId = (String) a.get("figureId");
                Bitmap img = null;
                ContextWrapper cw = new ContextWrapper(mContext);
                File figuresSkills = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File imgFile = new File(figuresSkills,figureId);

                // use the cached figure if it decodes, otherwise download and cache it
                if (imgFile.exists() && BitmapFactory.decodeFile(imgFile.toString())!=null) {
                    img = BitmapFactory.decodeFile(imgFile.toString());
                }
                else {
                    String fullUrl = DataHolder.dixeIO + "/dixes-media/" + url;
                    try {
                        InputStream in = (InputStream) new URL(fullUrl).getContent();
                        img = BitmapFactory.decodeStream(in);
                        FileOutputStream out = new FileOutputStream(imgFile);
                        // PNG is lossless, so the quality value of 100 has no effect here.
                        img.compress(Bitmap.CompressFormat.PNG,100,out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // img is still null if the download failed. The "front" and "first" branches then
                // throw, the catch below swallows it, and the view is left as it was.
                aret.put("img",img);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return aret;
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute (Hashtable b) {
            try {
                ImageView imgView = (ImageView) b.get("imageView");
                Bitmap img = (Bitmap) b.get("img");
                String symb = (String) b.get("symb");
                Bitmap img2;
                if (symb.equals("front")) {
                    int w = img.getWidth() ;
                    int h = img.getHeight();
                    // The first array lists the corners as top-left, bottom-left, bottom-right,
                    // top-right. In the second array the left edge stays where it is, while the
                    // right edge spans 0.6h to 1.8h. For a 100-pixel-high image that is 60 to 180.
                    img2 = cornerPin(img, new float[] { 0.0f,0.0f, 0.0f,(float) h, (float) w, (float) h, (float) w,0.0f },
                            new float[] { 0.0f,0.0f, 0.0f,(float) h * 1.2f, (float) w * 1.0f, (float) h * 1.8f, (float) w, (float) h * 0.6f });
                    imgView.setImageBitmap(img2);
                } else if (symb.equals("first")) {
                    int w = img.getWidth() ;
                    int h = img.getHeight();
                    // Here the right edge spans -0.65h to 0.45h, so the top-right point lies above
                    // the image. For h = 100 that is -65 to 45.
                    img2 = cornerPin(img, new float[] { 0.0f,0.0f, 0.0f,(float) h, (float) w, (float) h, (float) w,0.0f },
                            new float[] { 0.0f,0.0f, 0.0f,(float) h, (float) w, (float) h * 0.45f, (float) w, (float) h * -0.65f });
                    imgView.setImageBitmap(img2);
                }
                else {
                    // Any other symb value shows the bitmap unchanged. A null symb throws above
                    // and is ignored.
                    imgView.setImageBitmap((Bitmap) b.get("img"));
                }
            }
            catch (Exception e) {

            }
        }
    }

}
