package games.dixes;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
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

/**
 * Screen that lays out a puzzle from jPuzzle, matching each cube to a jDixes entry by id, then
 * reads NFC tag ids and sends each one to the server as a proposed answer.
 */
public class GamePuzzleDiscoverActivity extends ParentActivity {

    /**
     * Uppercase hex digits indexed by nibble value 0 to 15; bytesToHex relies on this order.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Static, so the setting is shared by every instance of this screen.
     */
    public static Boolean bMusic = false;
    ZoomableConstraintLayout clPuzzle;
    private String description;
    private String gameKey;
    private ImageView ivFigures;
    private ImageView ivInfo;
    private ImageView ivSymboles;
    private ConstraintLayout.LayoutParams layoutParams41;
    private ConstraintLayout.LayoutParams layoutParams410;
    private ConstraintLayout.LayoutParams layoutParams5;
    private int level;
    private Bitmap mbCubes;
    private ProgressBar pbGlobal;
    ConstraintLayout rootContainer;
    private Chronometer simpleChronometer;
    private int size;
    private float startFocusX;
    private float startFocusY;
    private TextView tvAlert;
    private TextView tvFigures;
    private TextView tvNumberDixes;
    private TextView tvSymboles;
    private JSONArray jDixes = null;
    private JSONArray jPuzzle = null;
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();

    /**
     * Builds the puzzle views once the data is ready. onPostExecute reads the keys "result",
     * "network_failure" and "puzzle_found" from the returned map.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable > {
        private Context mContext;

        NetworkCallTask(Context c){
            mContext = c;
        }

        @Override
        protected
        Hashtable doInBackground(String... params) {
            Hashtable c = new Hashtable();
            c.put("result","ko");
            return c;
        }

        @Override
        protected
        void onPostExecute(Hashtable result) {
            try {
                if(!isCancelled()){
                    // The error dialog appears only when a "ko" result also names a
                    // network_failure. A plain "ko" falls through to the layout branch.
                    if(result.get("result").equals("ko") && result.containsKey("network_failure")){
                        // Page error is the default message. The "network" and "google" values
                        // replace it with a more specific one.
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if(result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        if(result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        new android.app.AlertDialog.Builder(GamePuzzleDiscoverActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GamePuzzleDiscoverActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    } else {
                        // Zoom focus sits at the horizontal centre and 47.5% of the height, e.g.
                        // 1080x1920 gives (540, 912).
                        startFocusX = rootContainer.getWidth() * 0.50f;
                        startFocusY = rootContainer.getHeight() * 0.475f;
                        if ((Boolean) result.get("puzzle_found")) {
                            ivInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new android.app.AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(description)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                            tvNumberDixes.setText(""+jPuzzle.length());
                            showResponse(false);
                            // Cube edge is 13% of the container width, truncated to int, e.g. 1080
                            // * 0.13 = 140.4 gives 140 px.
                            size = (int) (rootContainer.getWidth() * 0.13f);
                            layoutParams41 = new ConstraintLayout.LayoutParams(size, size);
                            layoutParams410 = new ConstraintLayout.LayoutParams(10*size, 10*size);

                            ivBlink = new ImageView(GamePuzzleDiscoverActivity.this);
                            ivBlink.setImageBitmap(mbCubes);
                            ivBlink.setLayoutParams(layoutParams41);
                            ivBlink.setScaleType(ImageView.ScaleType.FIT_XY);

                            layoutParams5 = new ConstraintLayout.LayoutParams(1*size, 1*size);

                            reflect1.setLayoutParams(layoutParams41);
                            reflect2.setLayoutParams(layoutParams41);
                            reflect3.setLayoutParams(layoutParams41);

                            // Bounds start at 0 and the layout loops start at 1, so entries with a
                            // coordinate below 1 are never placed. The per-column maxima start at
                            // 1, so an empty column reports 1.
                            int mX = 0,mY = 0,mZ = 0,mMaxFront = 1,mMaxUp = 1;

                            for(int i = 0;i < jPuzzle.length();i++){
                                if(mX < jPuzzle.getJSONObject(i).getInt("x"))
                                    mX = jPuzzle.getJSONObject(i).getInt("x");
                                if(mY < jPuzzle.getJSONObject(i).getInt("y"))
                                    mY = jPuzzle.getJSONObject(i).getInt("y");
                                if(mZ < jPuzzle.getJSONObject(i).getInt("z"))
                                    mZ = jPuzzle.getJSONObject(i).getInt("z");
                            }

                            // For each column and row, store the highest z (front) and highest y (up) reached
                            for(int z = 1;z <= mZ;z++){
                                for(int y = 1;y <= mY;y++){

                                    for(int x = mX;x >= 1;x--){

                                        mMaxFront = 1;mMaxUp = 1;

                                        // mMaxFront is the largest z among cubes sharing this x
                                        // and y. mMaxUp is the largest y among cubes sharing this
                                        // x and z. Each pass rescans the whole puzzle.
                                        for(int i = 0;i < jPuzzle.length();i++){
                                            if(jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("y") == y) {
                                                if (jPuzzle.getJSONObject(i).getInt("z") > mMaxFront)
                                                    mMaxFront = jPuzzle.getJSONObject(i).getInt("z");
                                            }
                                            if(jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("z") == z) {
                                                if (jPuzzle.getJSONObject(i).getInt("y") > mMaxUp)
                                                    mMaxUp = jPuzzle.getJSONObject(i).getInt("y");
                                            }
                                        }

                                        // Stores the maxima directly on the jPuzzle entries as
                                        // "maxFront" and "maxUp".
                                        for(int i = 0;i < jPuzzle.length();i++){
                                            if(jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("y") == y) {
                                                jPuzzle.getJSONObject(i).put("maxFront",mMaxFront);
                                            }
                                            if(jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("z") == z) {
                                                jPuzzle.getJSONObject(i).put("maxUp",mMaxUp);
                                            }
                                        }
                                    }
                                }
                            }

                            // Views added later draw on top. Placing z and y ascending and x
                            // descending therefore draws nearer, higher and lower-x cubes over the
                            // others.
                            for(int z = 1;z <= mZ;z++){
                                for(int y = 1;y <= mY;y++){
                                for(int x = mX;x >= 1;x--){

                                        // Every puzzle entry at this cell gets its own view, so
                                        // duplicate entries at the same cell all appear.
                                        for(int idjp = 0;idjp < jPuzzle.length();idjp++){
                                            if(jPuzzle.getJSONObject(idjp).getInt("x") == x
                                                    && jPuzzle.getJSONObject(idjp).getInt("y") == y
                                                    && jPuzzle.getJSONObject(idjp).getInt("z") == z){

                                                JSONObject jd = GamePuzzleDiscoverActivity.this.jPuzzle.getJSONObject(idjp);
                                                String id = jd.getString("id");
                                                Log.d("MiniGameBuildActivity","id : "+id);

                                                for(int i = 0;i < GamePuzzleDiscoverActivity.this.jDixes.length();i++) {

                                                    Log.d("MiniGameBuildActivity","cur id : "+ GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("id"));
                                                    // A puzzle id with no match in jDixes adds nothing.
                                                    // Each matching jDixes entry adds one view.
                                                    if( id.equals(GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("id")) ){

                                                        Log.d("MiniGameBuildActivity","id : found");

                                                        // Only the cube at (1,1,1) brings in the reflects
                                                        // and the mini figure. Without a cube there, none of
                                                        // them are added.
                                                        if (x == 1 && y == 1 && z == 1) {

                                                            clPuzzle.addView(reflect1,clPuzzle.getChildCount());
                                                            clPuzzle.addView(reflect2,clPuzzle.getChildCount());
                                                            clPuzzle.addView(reflect3,clPuzzle.getChildCount());
                                                            changeReflects(1, 1, 1);

                                                            ivMiniFigure = new ImageView(GamePuzzleDiscoverActivity.this);
                                                            ivMiniFigure.setVisibility(View.INVISIBLE);
                                                            ivMiniFigure.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                            ivMiniFigure.setLayoutParams(layoutParams5);
                                                            // Positioned from the cube size, e.g. size 140 puts
                                                            // it at (770, 420).
                                                            ivMiniFigure.setX(size * 5.5f);
                                                            ivMiniFigure.setY(size * 3);
                                                            rootContainer.addView(ivMiniFigure,clPuzzle.getChildCount());

                                                            Hashtable<String, Object> params = new Hashtable<>();
                                                            params.put("figureImage",GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("figure_image"));
                                                            params.put("imageView",ivMiniFigure);
                                                            params.put("figureId",GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("figure"));
                                                            params.put("symb","minifigure");
                                                            // Runs on the thread pool so the image load does not
                                                            // wait behind other tasks on the default serial
                                                            // executor.
                                                            new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

                                                        }

                                                        ImageView iv = GamePuzzleDiscoverActivity.this.createDixe(
                                                                "normal",
                                                                jd.getString("first"),
                                                                jd.getString("second"),
                                                                jd.getString("up"),
                                                                i,x,y,z);

                                                        // The first dixe goes below the three reflects
                                                        if (x == 1 && y == 1 && z == 1) {
                                                            // Valid only because the three reflects were
                                                            // appended just above and are still the last
                                                            // children.
                                                            clPuzzle.addView(iv,clPuzzle.getChildCount() - 3);
                                                        } else
                                                            clPuzzle.addView(iv,clPuzzle.getChildCount());

                                                        PuzzleDixe pd = new PuzzleDixe(jDixes.getJSONObject(i).getString("id"),iv,jd.getString("first"),jd.getString("second"),jd.getString("up"),x,y,z,1,GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("figure"),GamePuzzleDiscoverActivity.this.jDixes.getJSONObject(i).getString("figure_image"));
                                                        alDixes.add(pd);

                                                        // A hardware layer caches the rendered view, so
                                                        // later transform or alpha changes do not redraw its
                                                        // content.
                                                        iv.setLayerType(View.LAYER_TYPE_HARDWARE,null);

                                                    }

                                                }

                                            }

                                        }

                                    }
                                }
                            }

                        } else {
                            // No puzzle was found: the symbol and figure hints are hidden and only
                            // the alert is shown.
                            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleCreationProblem));
                            tvSymboles.setVisibility(View.INVISIBLE);
                            ivSymboles.setVisibility(View.INVISIBLE);
                            tvFigures.setVisibility(View.INVISIBLE);
                            ivFigures.setVisibility(View.INVISIBLE);
                            tvAlert.setVisibility(View.VISIBLE);
                        }
                        // Runs for both found and not-found puzzles. The chronometer restarts from
                        // zero.
                        pbGlobal.setVisibility(View.INVISIBLE);
                        simpleChronometer.setBase(SystemClock.elapsedRealtime());
                        simpleChronometer.start();

                        if(bMusic) {
                            try {
                                mPlayer = new MediaPlayer();
                                if (Build.MANUFACTURER.equals("Zound Industries Smartphones AB"))
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                                else
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mPlayer.setLooping(true);
                                mPlayer.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558408"));
                                // Setting the listener after prepareAsync works because this code
                                // runs on the main thread. The prepared callback is delivered on
                                // that thread's looper only after this method returns.
                                mPlayer.prepareAsync();
                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer player) {
                                        player.start();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // Any exception in the layout, such as a missing JSON key, ends with the generic
                // error dialog and a return to history.
                e.printStackTrace();
                try {
                    new android.app.AlertDialog.Builder(GamePuzzleDiscoverActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GamePuzzleDiscoverActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the dialog itself cannot be shown, the screen goes back to history
                    // directly.
                    ParentActivity.goHistory(GamePuzzleDiscoverActivity.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    private ImageView ivBlink;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;

    /**
     * Time curve for the reflect scaling animation.
     */
    public class ReflectScaleInterpolator implements Interpolator {

        // Cubic curve through (0.5, 0.5): fast at both ends, slow in the middle
        @Override
        public float getInterpolation(float input) {
            // Maps 0 to 0, 0.25 to (-0.125 + 1) * 0.5 = 0.4375, 0.5 to 0.5 and 1 to 1.
            return (float) (Math.pow(((input - 0.5f) * 2.0f), 3.0f) + 1.0f) * 0.50f;
        }
    }


    private ImageView ivMiniFigure = null;

    private String network_msg = null;

    private MediaPlayer mPlayer = null;

    /**
     * Reads the scanned tag's id and asks the server whether it is the correct dixe for this game
     * and level.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {

        private Context mContext;

        public NdefReaderTask(Context c){
            mContext = c;
        }

        private
        String bytesToHex(byte[] bytes) {
            // Two characters per byte, high nibble first. An empty array gives an empty string.
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking with 0xFF stops negative bytes from sign-extending, e.g. -1 gives "FF"
                // and {0x04, 0xA2} gives "04A2".
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        protected
        void onPreExecute() {
            // The spinner is shown only when no other tag read is in progress.
            if(!DataHolder.working)
                pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected
        Hashtable doInBackground(Tag... params) {
            // Only the first tag passed in is used.
            Tag tag = params[0];

            Ndef ndef = Ndef.get(tag);
            if (ndef == null)
                // NDEF is not supported by this Tag.
                return null;
            byte[] idt = tag.getId();
            String type = new String();
            Hashtable c = new Hashtable();
            String result = new String();
            c.put("dixeId",bytesToHex(idt));
            Hashtable<String, String> val = null;
            val = new Hashtable<>();
            try {
                c.put("result","ok");
                // DataHolder.working is the busy flag. A tap during a running check returns
                // "working" and makes no request.
                if (DataHolder.working) {
                    c.put("result", "working");
                    return c;
                } else
                    DataHolder.working = true;
                try {
                    // Reconnects only when marked connected but no account is held. A failure
                    // records its message and continues to the account check below.
                    if(DataHolder.connected && DataHolder.account == null)
                        reconnect();
                } catch(Exception ex){
                    c.put("network_failure",ex.getMessage());
                    c.put("result","ko");
                }

                // Without an account there is no token, so "ko" is returned before any request is
                // made.
                if (DataHolder.connected && DataHolder.account != null) {
                    val.put("jwt-token", DataHolder.account.getIdToken());
                } else {
                    c.put("result","ko");
                    return c;
                }

                Log.d("DeckActivity","dixes-id : "+bytesToHex(idt));
            } catch (Exception e) {
                e.printStackTrace();
                c.put("result","ko");
                // Failures in this block return null, the same as a tag that does not support
                // NDEF.
                return null;
            }
            JSONObject json = null;
            try {
                // The proposed id is the same uppercase hex string logged above.
                json = getJSONObjectFromURI("/puzzle-response?key="+gameKey+"&type="+"dixe_discover"+"&level="+level+"&proposedId="+bytesToHex(idt), val);
                // An expired token gets one reconnect and one retry with the fresh token. A second
                // timeout is not retried.
                if (json.optString("result").equals("token_timeout")) {
                    Log.d("MainActivity", "disconnected");
                    simpleReconnect();
                    val.put("jwt-token", DataHolder.account.getIdToken());
                    json = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=" + "dixe_discover" + "&level=" + level + "&proposedId=" + bytesToHex(idt), val);
                }
                c.put("json",json);
                c.put("result",json.getString("result"));
            } catch (Exception e2) {

            }
            return c;
        }

    }


}
