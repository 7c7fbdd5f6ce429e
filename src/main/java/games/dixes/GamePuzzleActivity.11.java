package games.dixes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleActivity extends ParentActivity  {

    private String network_msg ;
    public static Boolean bMusic = false;

    private ProgressBar pbGlobal;

    private String gameKey;
    private TextView tvNumberDixes;

    ConstraintLayout rootContainer;
    ZoomableConstraintLayout clPuzzle;

    private ConstraintLayout.LayoutParams layoutParams41, layoutParams410, layoutParams5;

    private int size ;
    private JSONArray jDixes, jPuzzle;
    private ArrayList<PuzzleDixe> alDixes;
    private TextView tvAlert;
    private ImageView ivBlink;
    private Bitmap mbCubes;

    BroadcastReceiver receiver;


    private Chronometer simpleChronometer;




    private HashMap<String, Bitmap> hmFigures;
    private HashMap<String, Bitmap> hmEffects;

    private ImageView reflect1, reflect2, reflect3;

    private ImageView ivMiniFigure;

    private Intent serviceIntent;

    private MediaPlayer mPlayer;




    public class ReflectScaleInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float v) {

            // Maps 0..1 onto -1..1, cubes it and shifts back, so f(0)=0, f(0.5)=0.5 and f(1)=1;
            // the slope is zero at the midpoint. For example, v=0.25 gives -0.5, then -0.125, then
            // 0.4375, so motion is quick at both ends and slows in the middle.
            v = 2 * v - 1.0f;
            return (v*v*v + 1.0f) * 0.5f;
        }
    }


    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {


        private Context mContext;

        public NetworkCallTask(Context c) { this.mContext = c; }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(String... params) {
            Hashtable result = new Hashtable();
            try {
                // Starts as "ok". Later steps overwrite it with "ko", and "network_failure"
                // carries the message shown to the user.
                result.put("result", "ok");

                try {
                    // A failed reconnect is only recorded here. The check below still decides
                    // whether to go on.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result","ko");
                }

                // Ends with "ko" and no "network_failure". onPostExecute then takes the else
                // branch, where the missing "puzzle_found" makes the Boolean unboxing throw, and
                // the unknown-error dialog is shown.
                if(isCancelled() || !DataHolder.connected || DataHolder.account == null ) {
                    result.put("result","ko");
                    return result;
                }

                JSONObject jsPuzzle = null;
                JSONObject jsOptions = null;
                Hashtable<String, String> headers = new Hashtable<>();
                headers.put("jwt-token", DataHolder.account.getIdToken());

                try {
                    jsPuzzle = getJSONObjectFromURI("/get-puzzle?key=" + gameKey , headers);
                    // An expired token gets one reconnect and one retry. A second "token_timeout"
                    // is not retried.
                    if (jsPuzzle.optString("result").equals("token_timeout"))
                    {
                        Log.d("MiniGameBuildActivity", "disconnected");
                        simpleReconnect();
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        jsPuzzle = getJSONObjectFromURI("/get-puzzle?key=" + gameKey , headers);
                    }

                    // These fields are written on the worker thread and read in onPostExecute. A
                    // missing key lands in the catch as a network failure.
                    jDixes = jsPuzzle.getJSONArray("dixes");
                    jPuzzle = jsPuzzle.getJSONArray("puzzle");

                }
                catch(Exception e) {
                    result.put("network_failure", e.getMessage());
                    result.put("result","ko");
                }


                ContextWrapper cw = new ContextWrapper(mContext);
                File dirFigures = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File f;
                Bitmap b;
                String sKey;

                // Figure bitmaps come from two id ranges of 20 each, 3000001-3000020 and
                // 3000101-3000120, named by id in the private dir. BitmapFactory.decodeFile
                // returns null for a missing file, so a null may be stored.
                for (int i = 3000001; i<=3000020; i++)
                {
                    f = new File(dirFigures,String.valueOf(i));
                    b  = BitmapFactory.decodeFile(f.toString());
                    hmFigures.put(String.valueOf(i), b);
                }

                for (int i = 3000101; i<=3000120; i++)
                {
                    f = new File(dirFigures,String.valueOf(i));
                    b = BitmapFactory.decodeFile(f.toString());
                    hmFigures.put(String.valueOf(i), b);
                }

                File dirEffects = cw.getDir("puzzle_effects", Context.MODE_PRIVATE);
                List<File> files = new ArrayList<File>();
                listf(dirEffects,files);
                for (File file : files){
                    // Effects are keyed by plain file name, so files with the same name in
                    // subfolders overwrite each other.
                    sKey = file.getName();
                    b = BitmapFactory.decodeFile(file.toString());
                    hmEffects.put(sKey, b);
                }

                // Set even after a failed puzzle fetch. onPostExecute checks "ko" plus
                // "network_failure" first, so the error dialog still wins.
                result.put("jsPuzzle",jsPuzzle);
                result.put("puzzle_found",true);


                try
                {
                    jsOptions = getJSONObjectFromURI("/get-options" , headers);
                    if (jsOptions.optString("result").equals("token_timeout"))
                    {
                        simpleReconnect();
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        jsOptions = getJSONObjectFromURI("/get-options" , headers);
                    }

                }
                catch(Exception e) {
                }

                if (jsOptions!=null)
                {

                    // getInt throws if "puzzle_music" is absent. The outer catch then skips the
                    // service, but the result is still returned.
                    int iMusic = jsOptions.getInt("puzzle_music");
                    Log.d("GamePuzzleActivity","iMusic : " + String.valueOf(iMusic));

                    if (iMusic == 1)
                        bMusic = true;
                    else
                        bMusic = false;

                    serviceIntent = new Intent(GamePuzzleActivity.this, GamePuzzleService.class);
                    serviceIntent.putExtra("gameKey",gameKey);
                    startService(serviceIntent);
                    // The receiver is only registered when options loaded, together with the
                    // service start.
                    LocalBroadcastManager.getInstance(GamePuzzleActivity.this).registerReceiver(
                            receiver, new IntentFilter("REQUEST_PROCESSED")
                    );

                }
            }
            catch(Exception e) {
                e.printStackTrace();

            }
            return result;
        }

        protected void onProgressUpdate(String... msg) {

        }

        protected void onPostExecute(Hashtable result) {
            try{
                if(isCancelled()) return;
                // A value of "network" or "google" picks a specific message; any other failure
                // text shows the generic page error.
                if(result.get("result").equals("ko") && result.containsKey("network_failure")) {

                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(GamePuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))

                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleActivity.this);

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)

                            .show();
                }
                else {

                    // Casting to Boolean throws when the key is absent, which sends control to the
                    // catch's unknown-error dialog.
                    if ( (Boolean) result.get("puzzle_found") )
                    {

                        tvNumberDixes.setText(String.valueOf(jPuzzle.length()));
                        showResponse(false);


                        // Cell edge is 13% of the container width, for example 1080 px gives 140
                        // px. Every layout size below is a multiple of it.
                        size = (int) (rootContainer.getWidth() * 0.13f);

                        layoutParams41 = new ConstraintLayout.LayoutParams(size, size);
                        layoutParams410 = new ConstraintLayout.LayoutParams(size * 10, size * 10);

                        ivBlink = new ImageView(GamePuzzleActivity.this);
                        ivBlink.setImageBitmap(mbCubes);
                        ivBlink.setLayoutParams(layoutParams41);
                        ivBlink.setScaleType(ImageView.ScaleType.FIT_XY);

                        layoutParams5 = new ConstraintLayout.LayoutParams(size * 1, size * 1);


                        reflect1.setLayoutParams(layoutParams41);
                        reflect2.setLayoutParams(layoutParams41);
                        reflect3.setLayoutParams(layoutParams41);

                        // Coordinates are treated as 1-based, so starting at 0 means an empty
                        // puzzle skips every loop below.
                        int maxX = 0;
                        int maxZ = 0;
                        int maxY = 0;

                        for (int n = 0; n < jPuzzle.length(); n++) {

                            if (maxX < jPuzzle.getJSONObject(n).getInt("x"))
                                maxX = jPuzzle.getJSONObject(n).getInt("x");
                            if (maxY < jPuzzle.getJSONObject(n).getInt("y"))
                                maxY = jPuzzle.getJSONObject(n).getInt("y");
                            if (maxZ < jPuzzle.getJSONObject(n).getInt("z"))
                                maxZ = jPuzzle.getJSONObject(n).getInt("z");
                        }


                        // For each column, store the highest z in its (x, y) line and the highest y in its (x, z) line
                        int maxFront, maxUp;
                        // Each (x, y) line's maximum is recomputed for every z, and each (x, z)
                        // line's for every y. The results are the same, so only the cost repeats,
                        // about maxX*maxY*maxZ*n lookups.
                        for (int z = 1; z <= maxZ; z++)
                            for (int y = 1; y <= maxY; y++)
                                for (int x = maxX; x >= 1; x--) {

                                    maxUp = 1;
                                    maxFront = 1;

                                    for (int n = 0; n < jPuzzle.length(); n++) {


                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("y") == y)
                                            if (maxFront < jPuzzle.getJSONObject(n).getInt("z"))
                                                maxFront = jPuzzle.getJSONObject(n).getInt("z");

                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("z") == z)
                                            if (maxUp < jPuzzle.getJSONObject(n).getInt("y"))
                                                maxUp = jPuzzle.getJSONObject(n).getInt("y");
                                    }

                                    for (int n = 0; n < jPuzzle.length(); n++) {
                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("y") == y)
                                            jPuzzle.getJSONObject(n).put("maxFront", maxFront);

                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("z") == z)
                                            jPuzzle.getJSONObject(n).put("maxUp", maxUp);
                                    }
                                }


                        // Views are appended in this order, so later ones draw on top: higher z
                        // above lower z, higher y above lower y, and lower x above higher x.
                        // Changing the loop order changes the overlap.
                        for (int z = 1; z <= maxZ; z++)
                            for (int y = 1; y <= maxY; y++)
                                for (int x = maxX; x >= 1; x--) {
                                    for (int n = 0; n < jPuzzle.length(); n++) {
                                        if (jPuzzle.getJSONObject(n).getInt("x") == x && jPuzzle.getJSONObject(n).getInt("y") == y && jPuzzle.getJSONObject(n).getInt("z") == z) {

                                            JSONObject joDixe = jPuzzle.getJSONObject(n);
                                            String sId = joDixe.getString("id");
                                            Log.d("MiniGameBuildActivity","id : " + sId);
                                            for (int m=0; m < jDixes.length(); m++)
                                            {
                                                Log.d("MiniGameBuildActivity", "cur id : " + jDixes.getJSONObject(m).getString("id"));
                                                if (sId.equals(jDixes.getJSONObject(m).getString("id")))
                                                {

                                                    Log.d("MiniGameBuildActivity", "id : found");

                                                    if (x==1 && y==1 && z==1)
                                                    {
                                                        // The reflects are only added when the puzzle has an
                                                        // entry at (1, 1, 1); otherwise they never join
                                                        // clPuzzle.
                                                        clPuzzle.addView(reflect1, clPuzzle.getChildCount());
                                                        clPuzzle.addView(reflect2, clPuzzle.getChildCount());
                                                        clPuzzle.addView(reflect3, clPuzzle.getChildCount());

                                                        changeReflects(1, 1, 1);



                                                        ivMiniFigure = new ImageView(GamePuzzleActivity.this);
                                                        ivMiniFigure.setVisibility(View.INVISIBLE);
                                                        ivMiniFigure.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                        ivMiniFigure.setLayoutParams(layoutParams5);
                                                        // Positioned in cell units, for example size 140
                                                        // puts it at (770, 420).
                                                        ivMiniFigure.setX(size * 5.5f);
                                                        ivMiniFigure.setY(size * 3);

                                                        rootContainer.addView(ivMiniFigure, clPuzzle.getChildCount());

                                                        Hashtable data = new Hashtable();
                                                        data.put("figureImage", jDixes.getJSONObject(m).getString("figure_image"));
                                                        data.put("imageView", ivMiniFigure);
                                                        data.put("figureId", jDixes.getJSONObject(m).getString("figure"));
                                                        data.put("symb", "minifigure");
                                                        // Runs on the thread pool so the image load does not
                                                        // wait behind other AsyncTasks on the default serial
                                                        // executor.
                                                        new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Hashtable[]{data});





                                                    }

                                                    ImageView dixeTemp = createDixe("normal", joDixe.getString("first"), joDixe.getString("second"), joDixe.getString("up"), m, x, y, z);

                                                    // The three reflect views were just appended, so
                                                    // index count-3 puts this dixe directly beneath
                                                    // them. This needs the reflects to be added first.
                                                    if (x==1 && y==1 && z==1)
                                                        clPuzzle.addView(dixeTemp, clPuzzle.getChildCount() - 3);
                                                    else
                                                        clPuzzle.addView(dixeTemp, clPuzzle.getChildCount());
                                                    // Each matching entry in jDixes adds a view and a
                                                    // PuzzleDixe, so a duplicated id yields stacked
                                                    // dixes.
                                                    PuzzleDixe td = new PuzzleDixe(jDixes.getJSONObject(m).getString("id"), dixeTemp, joDixe.getString("first"), joDixe.getString("second"), joDixe.getString("up") ,x, y, z, 1,  jDixes.getJSONObject(m).getString("figure"), jDixes.getJSONObject(m).getString("figure_image"));
                                                    alDixes.add(td);
                                                    dixeTemp.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                                                }
                                            }

                                        }
                                    }

                                }





                    }
                    else
                    {
                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleCreationProblem));
                        tvAlert.setVisibility(View.VISIBLE);

                    }

                    pbGlobal.setVisibility(View.INVISIBLE);

                    // The timer counts from zero at this moment and starts even when no puzzle was
                    // found.
                    simpleChronometer.setBase(SystemClock.elapsedRealtime());
                    simpleChronometer.start();

                    Log.i("GamePuzzleActivity", "SDK_INT : " + String.valueOf(Build.VERSION.SDK_INT));

                    if (bMusic) {


                        Log.i("GamePuzzleActivity", "bMusic");
                        mPlayer = new MediaPlayer();
                        Log.i("GamePuzzleActivity", "MANUFAC : " + Build.MANUFACTURER);
                        // One manufacturer plays through the system stream; every other device
                        // uses the music stream.
                        if (Build.MANUFACTURER.equals("Zound Industries Smartphones AB")) {
                            mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                        } else {
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        }
                        Log.i("GamePuzzleActivity","setLooping");
                        mPlayer.setLooping(true);
                        Log.i("GamePuzzleActivity","setDataSource");
                        mPlayer.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://"+ getPackageName() +"/"+R.raw.puzzle));
                        Log.i("GamePuzzleActivity","prepare");
                        Log.i("GamePuzzleActivity","start");

                        mPlayer.prepareAsync();
                        // The listener can be set after prepareAsync: preparation is reported
                        // through the main looper, and this method is already running on it.
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                    }

                }
            }
            catch(Exception e) {
                e.printStackTrace();
                // If the dialog itself cannot be shown, the user is sent back through goHistory
                // directly.
                try {
                    new android.app.AlertDialog.Builder(GamePuzzleActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch(Exception e1) {
                    e1.printStackTrace();
                    goHistory(GamePuzzleActivity.this);
                }
            }
        }
    }
}
