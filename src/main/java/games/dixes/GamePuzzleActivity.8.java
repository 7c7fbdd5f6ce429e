package games.dixes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleActivity extends ParentActivity {
    
    private Intent serviceIntent;
    private Chronometer simpleChronometer;
    private ImageView ivMiniFigure;

    private TextView tvNumberDixes;
    private CountDownTimerView cdtView1;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;
    private ProgressBar pbGlobal;

    private ImageView ivBonus1;
    private ImageView ivBonus2;
    private ImageView ivBonus3;

    private ImageView ivOtherBonus1;
    private ImageView ivOtherBonus2;
    private ImageView ivOtherBonus3;

    private ImageView ivAlertUp;
    private ImageView ivAlertBottom;
    private ImageView ivAlertLeft;
    private ImageView ivAlertRight;

    private ImageView reflect1;
    private ImageView reflect2;
    private ImageView reflect3;

    private Animation blinkAnimation;
    private ImageView ivBlink;
    ZoomableConstraintLayout clPuzzle;

    private int size;
    private String gameKey;
    private JSONArray jDixes;

    BroadcastReceiver receiver;

    private ArrayList<PuzzleDixe> alDixes;
    private ImageView[] ivResponse;

    private MediaPlayer mPlayer;
    public static Boolean bMusic = false;

    private boolean bonus302;
    private boolean bonus304;
    private boolean bonus305;
    private boolean bonus401;

    /**
     * Sends one bonus use to the server off the UI thread, then applies its effect to the puzzle.
     * The result table always has "result" ("ok", "ko" or "working") and "bonusEffect", and has
     * "json" only when a reply arrived.
     */
    private class BonusCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public BonusCallTask(Context context){
            mContext=context;
        }

        protected void onPreExecute() {
            if(!DataHolder.working) pbGlobal.setVisibility(View.VISIBLE);
        }

        /**
         * DataHolder.working lets only one request run at a time. A call made while it is set
         * sends nothing and comes back as "working". The flag is cleared in onPostExecute, not
         * here.
         */
        protected Hashtable doInBackground(Hashtable... url) {
            Hashtable param = new Hashtable();
            int bonusEffect = (Integer) url[0].get("bonusEffect");
            param.put("bonusEffect", bonusEffect);

            Hashtable paramHeader =new Hashtable();

            JSONObject json=null;
            try {
                // Starts out as "ok". A failed reconnect sets "ko" and keeps the message, but if
                // an account exists afterwards the request still goes ahead and the result becomes
                // "ok" again.
                param.put("result", "ok");
                if (!DataHolder.working) {
                    DataHolder.working=true;

                    try {
                        if(DataHolder.connected && DataHolder.account==null){
                            reconnect();
                        }
                    } catch(Exception e) {
                        param.put("network_failure", e.getMessage());
                        param.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) { // logged in
                        paramHeader.put("jwt-token",DataHolder.account.getIdToken());
                        json = getJSONObjectFromURI("/puzzle-bonus?type=challenge&key="+gameKey+"&bonus="+bonusEffect, paramHeader);
                        // An expired token gets exactly one retry with a fresh token. A second
                        // "token_timeout" reply is passed on as it is.
                        if(json.optString("result").equals("token_timeout")) { // try one more time if token was expired
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            paramHeader.put("jwt-token",DataHolder.account.getIdToken());
                            json = getJSONObjectFromURI("/puzzle-bonus?type=challenge&key="+gameKey+"&bonus="+bonusEffect, paramHeader);
                        }
                        param.put("result", "ok");
                    } else {
                        param.put("result", "ko");
                    }
                } else {
                    param.put("result", "working");
                }
                // Hashtable does not accept null values
                if (json != null) {
                    param.put("json", json);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                param.put("result", "ko");
            }
            return param;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread. On "ko" it only clears the working flag and hides the progress
         * bar. On "working" it leaves the flag alone, because another task holds it. Both paths
         * still recount the dixes at the end.
         */
        protected void onPostExecute(Hashtable json) {
            try {
                final JSONObject joDixes = (JSONObject) json.get("json");

                if (json.get("result").equals("ko")) {
                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                } else if (!json.get("result").equals("working")) {
                    MediaPlayer player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_RING);
                    player.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558418"));

                    player.prepareAsync();
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(final MediaPlayer player) {
                            player.start();
                        }
                    });
                    // Each sound gets its own player, released once it finishes, so repeated
                    // bonuses do not keep players open.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(final MediaPlayer player) {
                            player.release();
                        }
                    });

                    if (joDixes.get("effect").equals("ok"))  {
                        final int bonusEffect = (Integer) json.get("bonusEffect");

                        if (bonusEffect == 100) {
                            // it.remove() takes a dixe out of the list at once, while its view
                            // only leaves the layout when the 1000 ms shrink ends. Removing
                            // through the iterator avoids a ConcurrentModificationException.
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                if(pd.x == joDixes.getInt("x") && pd.y == joDixes.getInt("y") && pd.z == joDixes.getInt("z")) {
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                        } else if (bonusEffect == 101) {
                            Log.d("GamePuzzleActivity", "bonusEffect == 1");

                            final int minX=joDixes.getInt("minX");
                            Log.d("GamePuzzleActivity", "minX=" + String.valueOf(minX));

                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // With minX = 10, columns 9 and below are dimmed and shifted, and
                                // columns 6 and below are removed.
                                if(pd.x <= minX-1) {
                                    // The alpha check makes the shift happen once per dixe.
                                    // Without it, every later call would move the same images
                                    // again. The float cast gives exactly 0.4f, so the comparison
                                    // holds.
                                    if(pd.image.getAlpha() != 0.4f) {
                                        pd.image.setAlpha((float) 0.4);
                                        pd.image.animate().x((float)(pd.image.getX()+0.52*size)).y((float)(pd.image.getY()+0.28*size)).setDuration(200).start();
                                    }

                                    if(pd.x <= minX-4) {
                                        clPuzzle.removeView(pd.image);
                                        it.remove();
                                    }
                                }
                            }

                            if (joDixes.has("win")) {

                                // A win ends the game here. It stops updates and the service,
                                // stops the music, hides the controls and alerts, stops the clock
                                // and dims every remaining dixe.
                                LocalBroadcastManager.getInstance(GamePuzzleActivity.this).unregisterReceiver(receiver);
                                stopService(serviceIntent);

                                if(bMusic) {
                                    if (mPlayer != null && mPlayer.isPlaying()) {
                                        mPlayer.stop();
                                    }
                                }

                                ivMiniFigure.setVisibility(View.INVISIBLE);

                                // ivResponse must hold at least 90 views.
                                for(int i=0; i<90;i++) {
                                    ivResponse[i].setVisibility(View.INVISIBLE);
                                }
                                ivBonus1.setVisibility(View.INVISIBLE);
                                ivBonus2.setVisibility(View.INVISIBLE);
                                ivBonus3.setVisibility(View.INVISIBLE);
                                cdtView1.setVisibility(View.INVISIBLE);
                                cdtView2.setVisibility(View.INVISIBLE);
                                cdtView3.setVisibility(View.INVISIBLE);
                                // Only the other-bonus views are null-checked, so they may be
                                // unset in this layout.
                                if(ivOtherBonus1!=null) ivOtherBonus1.setVisibility(View.INVISIBLE);
                                if(ivOtherBonus2!=null) ivOtherBonus2.setVisibility(View.INVISIBLE);
                                if(ivOtherBonus3!=null) ivOtherBonus3.setVisibility(View.INVISIBLE);

                                ivAlertBottom.setImageResource(android.R.color.transparent);
                                ivAlertUp.setImageResource(android.R.color.transparent);
                                ivAlertRight.setImageResource(android.R.color.transparent);
                                ivAlertLeft.setImageResource(android.R.color.transparent);

                                simpleChronometer.stop();
                                for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                    PuzzleDixe pd=it.next();
                                    pd.image.setAlpha((float)0.4);
                                }
                            } else {
                                int nDixesFallen=0;
                                for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                    PuzzleDixe pd = it.next();
                                    // Counts dixes in columns above minX. One more than this count
                                    // is the child index where the marker and reflects are put
                                    // back, which sets their drawing order among the dixe views.
                                    if(minX<pd.x) nDixesFallen++;
                                }
                                int id=nDixesFallen+1;

                                if(bonus401) { // move the blinking marker to the new column
                                    // The animation is cleared, cancelled and reset before the
                                    // view is re-added, so the blink restarts at the new spot
                                    // instead of resuming.
                                    ivBlink.clearAnimation();
                                    blinkAnimation.cancel();
                                    blinkAnimation.reset();
                                    clPuzzle.removeView(ivBlink);

                                    // For minX = 2 the marker lands at x = 4.465*size and y =
                                    // 6.075*size. Each column step moves it by -0.52*size in x and
                                    // -0.28*size in y, the same offsets used for the dimmed dixes.
                                    ivBlink.setX(size*(float)(6.0-minX*0.52-0.495));
                                    ivBlink.setY(size*(float)(3.1-0.28*minX+3.2750000000000004+0.26));
                                    ivBlink.startAnimation(blinkAnimation);

                                    // The view must be removed before addView, since a view that
                                    // still has a parent cannot be added again.
                                    clPuzzle.addView(ivBlink,id);
                                }

                                clPuzzle.removeView(reflect1);
                                clPuzzle.removeView(reflect2);
                                clPuzzle.removeView(reflect3);

                                // The reflects are moved while detached and then reinserted at
                                // index id, all three at the same index.
                                changeReflects(minX,1,1);

                                clPuzzle.addView(reflect1,id);
                                clPuzzle.addView(reflect2,id);
                                clPuzzle.addView(reflect3,id);
                            }
                            Log.d("GamePuzzleActivity", "end bonusEffect 1");
                        } else if (bonusEffect == 102) {
                            // Starting at 0 means that when every x is 0 or below, column 0 is
                            // treated as the top.
                            int maxX=0;
                            // search for max x
                            for(int i=0;i<alDixes.size();i++){
                                if(maxX<alDixes.get(i).x) {
                                    maxX=alDixes.get(i).x;
                                }
                            }
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // The dixe at y = 1, z = 1 of the top column stays in place.
                                if(pd.x == maxX && (pd.y!=1 || pd.z!=1)) { // to be removed but stay at the top
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                        } else if (bonusEffect == 200) {
                            final int minX=joDixes.getInt("minX");
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // Removes every column strictly below minX.
                                if(pd.x < minX) {
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                        } else if (bonusEffect == 300) {
                            final int minX=joDixes.getInt("minX");
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // Removes every column from minX upward except y = 1, z = 1. So
                                // the count that follows only finds those kept dixes above minX.
                                if(pd.x >= minX && (pd.y!=1 || pd.z!=1)) {
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                            int nDixesFallen=0;
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd = it.next();
                                if(minX<pd.x) nDixesFallen++;
                            }
                            int id=nDixesFallen+1;

                            clPuzzle.removeView(reflect1);
                            clPuzzle.removeView(reflect2);
                            clPuzzle.removeView(reflect3);

                            changeReflects(minX,1,1);

                            clPuzzle.addView(reflect1,id);
                            clPuzzle.addView(reflect2,id);
                            clPuzzle.addView(reflect3,id);
                        } else if (bonusEffect == 301) {
                            final int minX=joDixes.getInt("minX");
                            for (final Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                                PuzzleDixe pd=it.next();
                                // Removes columns at least three above minX. With minX = 5,
                                // columns 8 and up go.
                                if((pd.x-minX)>=3) {
                                    final ImageView iv = pd.image;
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            clPuzzle.removeView(iv);
                                        }
                                    };
                                    iv.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(1000).withEndAction(r).start();
                                    it.remove();
                                }
                            }
                        } else if (bonusEffect == 302) { // dixes fading away, set alpha 0.4
                            final int minX = joDixes.getInt("minX");

                            // Only sets the flag and dims column minX here. Nothing is removed.
                            bonus302 = true;
                            for(PuzzleDixe dixe : alDixes) {
                                if (dixe.x == minX) {
                                    dixe.image.setAlpha((float)0.4);
                                }
                            }
                        } else if (bonusEffect == 303) { // mini figure is in action
                            ivMiniFigure.setVisibility(View.VISIBLE);
                        } else if (bonusEffect == 304) {
                            // Only flags are set for 304 and 305. Their effect takes place
                            // elsewhere.
                            bonus304 = true;
                        } else if (bonusEffect == 305) {
                            bonus305 = true;
                        }
                    }

                    // Cleared only on the path that applied a server reply, so the next bonus
                    // request can start.
                    DataHolder.working=false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

                // count the dixes still in play
                int nDixes = 0;
                for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                    PuzzleDixe pd=it.next();
                    // Dixes with depth 0 are not counted as in play.
                    if (pd.depth != 0) nDixes++;
                }
                tvNumberDixes.setText(String.valueOf(nDixes));

                // Alerts are shown once the count reaches jDixes.length() - 1 or 29. With 20
                // entries in jDixes, 19 dixes turn them on.
                if (nDixes < jDixes.length() - 1 && nDixes < 29) {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                } else {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
