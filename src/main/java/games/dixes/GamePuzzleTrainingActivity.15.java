package games.dixes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Training variant of the puzzle screen. The static fields below keep their values across
 * instances of this activity, so a new game inherits bonuses, counters and minX unless they are
 * reset elsewhere.
 */
public class GamePuzzleTrainingActivity extends ParentActivity {

    /**
     * Must be set before a tag result arrives, because every result reads its length. If it is
     * null, the exception is caught and the alert views are left unchanged.
     */
    public static JSONArray jDixes = null;
    private int size;
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<PuzzleDixe>();
    ZoomableConstraintLayout clPuzzle;
    private int yToFind = 1, zToFind = 1;
    public static int minX = 1;

    private ImageView ivMiniFigure = null;

    private TextView tvNumber, tvNumberDixes;

    private CountDownTimerView cdtView1, cdtView2, cdtView3;

    private Animation blinkAnimation;

    private ImageView ivBlink, ivAlertUp = null, ivAlertBottom = null, ivAlertLeft = null, ivAlertRight = null;
    private ImageView reflect1 = null, reflect2 = null, reflect3 = null;

    // bonus
    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;
    private ImageView ivBonus1, ivBonus2, ivBonus3;
    private ImageView ivGood1, ivGood2, ivGood3, ivBad1;
    public static Date bonus104 = null;
    public static Date bonus202 = null;
    public static Date bonus302 = null;
    public static Date bonus303 = null;
    public static Date bonus201 = null;
    public static Date bonus203 = null;
    public static Date bonus204 = null;
    public static Date bonus304 = null;
    public static Date bonus305 = null;
    public static Date bonus401started = null;
    private ProgressBar pbGlobal;
    /**
     * Counts good finds toward the next bonus and goes back to 0 when it reaches 3.
     */
    public static int goods = 0;

    public static Vector bonusEffects;

    Random rand = new Random();
    private int maxBonus = 3;
    private int bonusTypeElite = 90;
    private int bonusTypeRare = 70;

    /**
     * Handles the outcome of a tag read. onPostExecute runs on the UI thread, so it may touch
     * views directly.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {
        private Context mContext;

        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                    // On "ko" only the busy flag and progress bar are reset. On "working" both are
                    // left as they are, so the bar stays visible.
                    if (hResult.get("result").equals("ko")) {
                        DataHolder.working = false;
                        pbGlobal.setVisibility(View.INVISIBLE);
                    } else if (hResult.get("result").equals("working")) {

                    } else {
                        // A result carrying "already" skips all scoring and only clears the busy
                        // flag.
                        if (!hResult.containsKey("already")) {
                            Log.d("GamePuzzleActivity", "hResult doesnt contain already");
                            JSONObject json = (JSONObject) hResult.get("json");
                            if (json.getString("found").equals("true")) {
                                setGoods();
                                tvNumber.setText(String.valueOf(minX - 1));
                                if (bonus302 != null) {
                                    for (PuzzleDixe pd : alDixes) {
                                        if (pd.x == minX) {
                                            // Pieces already at alpha 0.4 are treated as faded and
                                            // are not shifted again further down.
                                            pd.image.setAlpha((float) 0.4);
                                        }
                                    }
                                }
                                // This index is the number of pieces with x greater than minX,
                                // plus one. Children draw in index order, so the blink view is
                                // drawn after that many children.
                                int depth = 0;
                                for (PuzzleDixe pd : alDixes) {
                                    if (minX < pd.x) {
                                        depth++;
                                    }
                                }
                                depth++;
                                if (bonus401started != null) {
                                    ivBlink.clearAnimation();
                                    blinkAnimation.cancel();
                                    blinkAnimation.reset();
                                    // The view is detached before being added again, because
                                    // addView throws if the view still has a parent.
                                    clPuzzle.removeView(ivBlink);

                                    // Each step of minX moves the blink by -0.28*size in y and
                                    // -0.52*size in x, the same step used when pieces slide below.
                                    // With minX=1 and size=100, y = 6.355*100 = 635.5 and x =
                                    // 4.985*100 = 498.5.
                                    float y = (float) (3.1 - minX * 0.28 + 3.2750000000000004 + 0.26) * size;
                                    float x = (float) (6 - minX * 0.52 - 0.495) * size;

                                    ivBlink.setX(x);
                                    ivBlink.setY(y);
                                    ivBlink.startAnimation(blinkAnimation);
                                    Log.d("GamePuzzleDiscover", "depth : " + depth);
                                    clPuzzle.addView(ivBlink, depth);
                                }
                                // An explicit iterator is needed because pieces are removed while
                                // traversing; removing inside a for-each would throw
                                // ConcurrentModificationException.
                                Iterator<PuzzleDixe> iterator = alDixes.iterator();
                                while (iterator.hasNext()) {
                                    PuzzleDixe pd = iterator.next();
                                    if (pd.x == minX) {
                                        pd.image.setScaleX((float) (0.1));
                                        pd.image.setScaleY((float) (0.1));
                                    }
                                    // Only the piece matching minX, yToFind and zToFind has its
                                    // figure loaded into the mini figure view, on the thread pool.
                                    if (pd.x == minX && pd.y == yToFind && pd.z == zToFind) {
                                        Hashtable data = new Hashtable();
                                        data.put("figureImage", pd.figureImage);
                                        data.put("imageView", ivMiniFigure);
                                        data.put("figureId", pd.figureId);
                                        data.put("symb", "minifigure");
                                        new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                                    }
                                    // Alpha 0.4 doubles as a "done" marker, so each piece fades
                                    // and slides only once.
                                    if (pd.x <= minX - 1 && pd.image.getAlpha() != (float) 0.4) {
                                        pd.image.setAlpha((float) 0.4);
                                        pd.image.animate().x((float) (pd.image.getX() + size * 0.52)).y((float) (pd.image.getY() + size * 0.28)).setDuration(200).start();
                                    }
                                    // Pieces four or more columns behind minX leave both the
                                    // layout and the list. Clearing the drawable drops the view's
                                    // image reference.
                                    if (pd.x <= minX - 4) {
                                        clPuzzle.removeView(pd.image);
                                        iterator.remove();
                                        pd.image.setImageDrawable(null);
                                    }
                                }
                                // The reflects must be detached before being re-added at the new
                                // index.
                                clPuzzle.removeView(reflect1);
                                clPuzzle.removeView(reflect2);
                                clPuzzle.removeView(reflect3);
                                changeReflects(minX, yToFind, zToFind);
                                depth = 0;
                                for (PuzzleDixe pd : alDixes) {
                                    // A piece counts as behind the target if its x is larger, or
                                    // its x is equal and its z is smaller, or x and z are equal
                                    // and its y is smaller.
                                    if (minX < pd.x || (minX == pd.x && zToFind > pd.z) || (minX == pd.x && zToFind == pd.z && yToFind > pd.y)) {
                                        depth++;
                                    }
                                }
                                depth++;
                                // All three views are inserted at the same index, so each later
                                // insert pushes the earlier ones up. reflect1 ends up drawn on top
                                // of reflect2 and reflect3.
                                clPuzzle.addView(reflect1, depth);
                                clPuzzle.addView(reflect2, depth);
                                clPuzzle.addView(reflect3, depth);

                                // Every third good find may grant a bonus, but only while fewer
                                // than maxBonus bonuses are active.
                                if (goods == 3) {
                                    goods = 0;
                                    if (bonusEffects.size() < maxBonus) {
                                        boolean doBonus = false;
                                        int bonusType = 0;
                                        while (doBonus == false) {
                                            // nextInt(101) yields 0..100. Values 90..100 (11 of
                                            // 101) pick a 300-range type, 70..89 (20) a 200-range
                                            // type, and 0..69 (70) a 100-range type.
                                            int bonusId = rand.nextInt(101);
                                            if (bonusId >= bonusTypeElite) {
                                                bonusType = (300 + rand.nextInt(6));
                                            } else if (bonusId >= bonusTypeRare) {
                                                bonusType = (200 + rand.nextInt(5));
                                            } else {
                                                bonusType = (100 + rand.nextInt(5));
                                            }
                                            // The loop redraws until the type is in the accepted
                                            // list and not already active. With at most two
                                            // active, accepted types remain free, so the loop
                                            // ends.
                                            if (((bonusType == 100) || (bonusType == 101) || (bonusType == 102) || (bonusType == 103) || (bonusType == 200) || (bonusType == 300) || (bonusType == 301) || (bonusType == 400) || (bonusType == 505)) && (bonusEffects.indexOf(bonusType) == -1)) {
                                                doBonus = true;
                                            }
                                        }
                                        if (bonusType == 104) {
                                            bonus104 = new Date();
                                        }
                                        if (bonusType == 201) {
                                            bonus201 = new Date();
                                        }
                                        if (bonusType == 202) {
                                            bonus202 = new Date();
                                        }
                                        if (bonusType == 203) {
                                            bonus203 = new Date();
                                        }
                                        if (bonusType == 204) {
                                            bonus204 = new Date();
                                        }
                                        if (bonusType == 302) {
                                            bonus302 = new Date();
                                        }
                                        if (bonusType == 303) {
                                            bonus303 = new Date();
                                        }
                                        if (bonusType == 304) {
                                            bonus304 = new Date();
                                        }
                                        if (bonusType == 305) {
                                            bonus305 = new Date();
                                        }
                                        bonusEffects.add(bonusType);
                                        // -1 marks an empty slot. Slots are filled in the order 1,
                                        // 2, 3.
                                        if (bonus1 == -1) {
                                            setBonus(bonusType, ivBonus1, cdtView1, minX, "bonus1");
                                        } else if (bonus2 == -1) {
                                            setBonus(bonusType, ivBonus2, cdtView2, minX, "bonus2");
                                        } else if (bonus3 == -1) {
                                            setBonus(bonusType, ivBonus3, cdtView3, minX, "bonus3");
                                        } else {
                                            Log.d("GamePuzzleActivity", "cant find bonus place !!!!");
                                        }
                                    }
                                }

                            } else if (json.getString("found").equals("bonus103")) {
                                // A "bonus103" result consumes only the first slot holding 103.
                                // The slot is marked free at once, while the icon is still
                                // shrinking.
                                if (bonus1 == 103) {
                                    // Restoring the scale after hiding the icon lets the same view
                                    // be shown again later at full size.
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivBonus1.setVisibility(View.INVISIBLE);
                                            ivBonus1.setScaleX((float) (1));
                                            ivBonus1.setScaleY((float) (1));
                                        }
                                    };
                                    ivBonus1.animate().scaleX((float) (0.00001)).scaleY((float) (0.00001)).setDuration(3000).withEndAction(endAction).start();
                                    bonus1 = -1;
                                } else if (bonus2 == 103) {
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivBonus2.setVisibility(View.INVISIBLE);
                                            ivBonus2.setScaleX((float) (1));
                                            ivBonus2.setScaleY((float) (1));
                                        }
                                    };
                                    ivBonus2.animate().scaleX((float) (0.00001)).scaleY((float) (0.00001)).setDuration(3000).withEndAction(endAction).start();
                                    bonus2 = -1;
                                } else if (bonus3 == 103) {
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivBonus3.setVisibility(View.INVISIBLE);
                                            ivBonus3.setScaleX((float) (1));
                                            ivBonus3.setScaleY((float) (1));
                                        }
                                    };
                                    ivBonus3.animate().scaleX((float) (0.00001)).scaleY((float) (0.00001)).setDuration(3000).withEndAction(endAction).start();
                                    bonus3 = -1;
                                }

                            } else if (json.getString("found").equals("bonus305")) {

                            } else {
                                // Each miss creates its own player, which releases itself when
                                // playback completes.
                                MediaPlayer player = new MediaPlayer();
                                player.setAudioStreamType(AudioManager.STREAM_RING);
                                // raw sound resource id
                                player.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
                                player.prepareAsync();
                                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    public void onPrepared(MediaPlayer player) {
                                        player.start();
                                    }
                                });
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });
                                // A miss hides all good markers and shows the bad marker.
                                ivGood1.setVisibility(View.INVISIBLE);
                                ivGood2.setVisibility(View.INVISIBLE);
                                ivGood3.setVisibility(View.INVISIBLE);
                                ivBad1.setVisibility(View.VISIBLE);
                                ivBad1.clearAnimation();
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        ivBad1.animate().scaleX((float) (0.00001)).scaleY((float) (0.00001)).setDuration(10000).start();
                                    }
                                };
                                // The 1 ms scale back to full size overrides any shrink still
                                // running from an earlier miss. The end action then shrinks the
                                // marker over 10 s.
                                ivBad1.animate().scaleX((float) (1)).scaleY((float) (1)).setDuration(1).withEndAction(myRunnable).start();

                            }


                        }
                        // Reached for every non-"ko", non-"working" result, including "already".
                        DataHolder.working = false;
                        pbGlobal.setVisibility(View.INVISIBLE);

                    }
                    // Runs for every result, "working" included. It counts pieces whose depth is
                    // not 0.
                    int visible = 0;
                    for (PuzzleDixe pd2 : alDixes) {
                        if (pd2.depth != 0) {
                            visible++;
                        }
                    }
                    tvNumberDixes.setText(String.valueOf(visible));
                    // The alert shows from one below the number of entries in jDixes, or from 29
                    // pieces, whichever comes first. With 30 entries it appears at 29.
                    if(visible >= jDixes.length()-1 || visible >=29) {
                        ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_bottom));
                        ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_up));
                        ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_right));
                        ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_ko_left));
                    } else {
                        ivAlertBottom.setImageResource(android.R.color.transparent);
                        ivAlertUp.setImageResource(android.R.color.transparent);
                        ivAlertRight.setImageResource(android.R.color.transparent);
                        ivAlertLeft.setImageResource(android.R.color.transparent);
                    }
                }
            catch (Exception e) {
                // Any exception, such as a null result or a missing "json" key, is only printed,
                // and the remaining updates of this call are skipped.
                e.printStackTrace();
            }
        }

    }

}
