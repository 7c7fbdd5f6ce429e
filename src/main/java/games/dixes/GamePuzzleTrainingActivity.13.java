package games.dixes;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleTrainingActivity extends ParentActivity {

    /**
     * Static, so shared by every instance; jPuzzle entries are also written to later (maxFront,
     * maxUp), so those keys persist between runs.
     */
    public static JSONArray jDixes = null;
    public static JSONArray jPuzzle = null;

    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();

    private ProgressBar pbGlobal;
    private ImageView ivMiniFigure = null;

    private Chronometer simpleChronometer;
    private TextView tvNumberDixes;
    ZoomableConstraintLayout clPuzzle;
    ConstraintLayout rootContainer;
    private TextView tvAlert;

    public static Boolean bMusic = false;

    private MediaPlayer mPlayer = null;

    private ImageView ivBlink;
    private ConstraintLayout.LayoutParams layoutParams41;
    private ConstraintLayout.LayoutParams layoutParams410;
    private ConstraintLayout.LayoutParams layoutParams5;
    private Bitmap mbCubes;
    private int size;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;

    /**
     * Background step only checks that both static arrays are set; all parsing, view creation and
     * layout happen on the UI thread in onPostExecute.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        protected void onProgressUpdate(String... item) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            // Tells onPostExecute whether puzzle data is available
            Hashtable results = new Hashtable();
            results.put("puzzle_found", jPuzzle != null && jDixes != null);
            return results;
        }

        @Override
        protected void onPostExecute(Hashtable table) {

            try {
                // A cancelled task must not touch views, since the activity may already be gone.
                if (!isCancelled()) {

                    Log.d("GamePuzzleTraining", "start");

                    if ((boolean) table.get("puzzle_found")) {
                        Log.d("GamePuzzleTraining", "puzzle_found");

                        tvNumberDixes.setText(String.valueOf(jPuzzle.length()));

                        showResponse(false);

                        // Runs after layout, so the root width is known; if it were still 0, every
                        // piece would be 0 px. Example: a width of 1080 gives size 140, and
                        // layoutParams410 is 1400 x 1400.
                        size = (int)(rootContainer.getWidth() * 0.13f);

                        layoutParams41 = new ConstraintLayout.LayoutParams(size, size);
                        layoutParams410 = new ConstraintLayout.LayoutParams(size * 10, size * 10);
                        ivBlink = new ImageView(GamePuzzleTrainingActivity.this);
                        ivBlink.setImageBitmap(mbCubes);
                        ivBlink.setLayoutParams(layoutParams41);
                        ivBlink.setScaleType(ImageView.ScaleType.FIT_XY);

                        layoutParams5 = new ConstraintLayout.LayoutParams(size * 1, size * 1);

                        // One LayoutParams object is shared by ivBlink and all three reflects, so
                        // changing it resizes all four views.
                        reflect1.setLayoutParams(layoutParams41);
                        reflect2.setLayoutParams(layoutParams41);
                        reflect3.setLayoutParams(layoutParams41);

                        // Coordinates are treated as 1-based: an entry with x, y or z below 1 is
                        // never placed, and an empty jPuzzle leaves every maximum at 0, so nothing
                        // is drawn.
                        int maxX = 0;
                        int maxY = 0;
                        int maxZ = 0;

                        // A missing or non-integer x, y or z throws JSONException, which reaches
                        // the catch below and shows the error dialog.
                        for (int idxPuz = 0; idxPuz < jPuzzle.length(); idxPuz++) {

                            Log.d("GamePuzzleTraining", "jPuzzle : " + jPuzzle.getJSONObject(idxPuz).toString());


                            if (maxX < jPuzzle.getJSONObject(idxPuz).getInt("x")) {
                                maxX = jPuzzle.getJSONObject(idxPuz).getInt("x");
                            }

                            if (maxY < jPuzzle.getJSONObject(idxPuz).getInt("y")) {
                                maxY = jPuzzle.getJSONObject(idxPuz).getInt("y");
                            }

                            if (maxZ < jPuzzle.getJSONObject(idxPuz).getInt("z")) {
                                maxZ = jPuzzle.getJSONObject(idxPuz).getInt("z");
                            }
                        }
                        // For each cell this stores two values in every entry. maxFront is the
                        // highest z in the same (x, y) column, and maxUp is the highest y in the
                        // same (x, z) column. Both are at least 1. Example: entries at (2,1,1) and
                        // (2,1,3) both get maxFront 3.
                        for (int z = 1; z <= maxZ; z++) {
                            for (int y = 1; y <= maxY; y++) {
                                for (int x = maxX; x >= 1; x--) {
                                    int tmpMaxFront = 1;
                                    int tmpMaxUp = 1;
                                    for (int idxPuz = 0; idxPuz < jPuzzle.length(); idxPuz++) {

                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("y") == y) {
                                            if (jPuzzle.getJSONObject(idxPuz).getInt("z") > tmpMaxFront) {
                                                tmpMaxFront = jPuzzle.getJSONObject(idxPuz).getInt("z");
                                            }
                                        }
                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("z") == z) {
                                            if (jPuzzle.getJSONObject(idxPuz).getInt("y") > tmpMaxUp) {
                                                tmpMaxUp = jPuzzle.getJSONObject(idxPuz).getInt("y");
                                            }
                                        }
                                    }
                                    for (int idxPuz = 0; idxPuz < jPuzzle.length(); idxPuz++) {
                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("y") == y) {
                                            jPuzzle.getJSONObject(idxPuz).put("maxFront", tmpMaxFront);
                                        }
                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("z") == z) {
                                            jPuzzle.getJSONObject(idxPuz).put("maxUp", tmpMaxUp);
                                        }
                                    }
                                }
                            }
                        }



                        // The order of these loops is the order views are added, which is also the
                        // drawing order. Higher z is drawn over lower z. Within a row, x goes
                        // down, so the piece at x = 1 ends up on top.
                        for (int z = 1; z <= maxZ; z++) {
                            for (int y = 1; y <= maxY; y++) {
                                for (int x = maxX; x >= 1; x--) {
                                    for (int idxPuz = 0; idxPuz < jPuzzle.length(); idxPuz++) {

                                        // Each cell rescans the whole array, so the cost is maxX *
                                        // maxY * maxZ * jPuzzle.length().
                                        if (jPuzzle.getJSONObject(idxPuz).getInt("x") == x && jPuzzle.getJSONObject(idxPuz).getInt("y") == y && jPuzzle.getJSONObject(idxPuz).getInt("z") == z) {

                                            JSONObject jon = jPuzzle.getJSONObject(idxPuz);

                                            String PuzzleId = jPuzzle.getJSONObject(idxPuz).getString("id");

                                            Log.d("MiniGameBuildActivity", "id : " + PuzzleId);

                                            // Every jDixes entry with a matching id adds a view.
                                            // An id with no match adds nothing, and a duplicated
                                            // id adds several views.
                                            for (int y2 = 0; y2 < jDixes.length(); y2++) {
                                                Log.d("MiniGameBuildActivity", "cur id : " + jDixes.getJSONObject(y2).getString("id"));
                                                if (PuzzleId.equals(jDixes.getJSONObject(y2).getString("id"))) {
                                                    Log.d("MiniGameBuildActivity", "id : found");

                                                    // The reflects and the mini figure are created only
                                                    // when a matching piece sits at (1,1,1).
                                                    if (x == 1 && y == 1 && z == 1) {

                                                        clPuzzle.addView(reflect1, clPuzzle.getChildCount());
                                                        clPuzzle.addView(reflect2, clPuzzle.getChildCount());
                                                        clPuzzle.addView(reflect3, clPuzzle.getChildCount());

                                                        changeReflects(1,1,1);

                                                        ivMiniFigure = new ImageView(GamePuzzleTrainingActivity.this);
                                                        ivMiniFigure.setVisibility(View.INVISIBLE);
                                                        ivMiniFigure.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                        ivMiniFigure.setLayoutParams(layoutParams5);
                                                        ivMiniFigure.setX(size * 5.5f);
                                                        ivMiniFigure.setY(size * 3);

                                                        rootContainer.addView(ivMiniFigure, clPuzzle.getChildCount());

                                                        Hashtable figureParams = new Hashtable();
                                                        figureParams.put("figureImage", jDixes.getJSONObject(y2).getString("figure_image"));
                                                        figureParams.put("imageView", ivMiniFigure);
                                                        figureParams.put("figureId", jDixes.getJSONObject(y2).getString("figure"));
                                                        figureParams.put("symb", "minifigure");

                                                        // Runs on the thread pool, so the image load does
                                                        // not queue behind other AsyncTasks on the default
                                                        // serial executor.
                                                        new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureParams);
                                                    }

                                                    ImageView ivPuzzleDixe = createDixe("normal", jon.getString("first"), jon.getString("second"), jon.getString("up"), y2, x, y, z);
                                                    // The first dixe goes below the three reflects
                                                    if (x == 1 && y == 1 && z == 1) {
                                                        clPuzzle.addView(ivPuzzleDixe, clPuzzle.getChildCount() - 3);
                                                    } else {
                                                        clPuzzle.addView(ivPuzzleDixe, clPuzzle.getChildCount());
                                                    }

                                                    PuzzleDixe puzzleDixe = new PuzzleDixe(jDixes.getJSONObject(y2).getString("id"), ivPuzzleDixe, jon.getString("first"), jon.getString("second"), jon.getString("up"), x, y, z, 1, jDixes.getJSONObject(y2).getString("figure"), jDixes.getJSONObject(y2).getString("figure_image"));
                                                    alDixes.add(puzzleDixe);
                                                    // Caches the piece as a GPU texture so that
                                                    // transforms and alpha changes can be animated
                                                    // without redrawing it.
                                                    ivPuzzleDixe.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleCreationProblem));
                        tvAlert.setVisibility(View.VISIBLE);
                    }

                    // Runs on both branches, so the timer also starts when the puzzle could not be
                    // loaded.
                    pbGlobal.setVisibility(View.INVISIBLE);

                    simpleChronometer.setBase(SystemClock.elapsedRealtime());
                    simpleChronometer.start();

                    Log.i("GamePuzzleActivity", "SDK_INT : " + String.valueOf(Build.VERSION.SDK_INT));


                    if (bMusic) {
                        Log.i("GamePuzzleActivity", "bMusic");

                        mPlayer = new MediaPlayer();
                        Log.i("GamePuzzleActivity", "MANUFAC : " + Build.MANUFACTURER);

                        // Devices reporting this manufacturer play the music on the system stream
                        // instead of the music stream.
                        if (Build.MANUFACTURER.equals("Zound Industries Smartphones AB")) {
                            mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                        } else {
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        }
                        Log.i("GamePuzzleActivity", "setLooping");
                        mPlayer.setLooping(true);
                        Log.i("GamePuzzleActivity", "setDataSource");
                        // setDataSource can throw IOException, which is handled by the catch
                        // below.
                        mPlayer.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558416"));

                        Log.i("GamePuzzleActivity", "prepare");
                        Log.i("GamePuzzleActivity", "start");
                        mPlayer.prepareAsync();
                        // The listener is set after prepareAsync. This works because the player
                        // posts onPrepared to this UI thread's looper, which only runs it after
                        // this method returns.
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer wplayer) {
                                wplayer.start();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Showing the dialog can itself fail, for example while the activity is finishing;
                // in that case goHistory is called directly.
                try {
                    new android.app.AlertDialog.Builder(GamePuzzleTrainingActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GamePuzzleTrainingActivity.this);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception eEnd) {
                    eEnd.printStackTrace();
                    goHistory(GamePuzzleTrainingActivity.this);
                }
            }

        }

        public NetworkCallTask(Context context) {
            mContext = context;
        }
    }

    // Cubic ease-in-out centered on the middle of the animation
    public class ReflectScaleInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            // Maps the input 0..1 to -1..1 and returns 0 at 0, 0.5 at 0.5 and 1 at 1. The slope is
            // zero at the midpoint and steepest at both ends. Example: 0.25 gives (-0.125 + 1) *
            // 0.5 = 0.4375.
            float shifted = input * 2.0f - 1.0f;
            return (shifted * shifted * shifted + 1.0f) * 0.5f;
        }
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {

        private Context mContext;

        /**
         * Each byte becomes two uppercase hex digits, so {0x0A, (byte) 0xFF} gives "0AFF"; an
         * empty array gives "".
         */
        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // The mask stops sign extension: without it, byte -1 would stay -1, and -1 >>> 4
                // would index far outside hexArray.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        protected void onPreExecute() {
            // The progress bar is shown only while DataHolder.working is false.
            if (!DataHolder.working) {pbGlobal.setVisibility(View.VISIBLE);}
        }

        @Override
        protected Hashtable doInBackground(Tag... params) {
            return null;
        }

        public NdefReaderTask(Context context) {
            mContext = context;
        }
    }
}
