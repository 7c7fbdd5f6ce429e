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
import android.view.ViewPropertyAnimator;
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

public class GamePuzzleDiscoverActivity extends ParentActivity {

    private int level;
    private Chronometer simpleChronometer;
    private TextView tvNumber;
    private TextView tvDescription;
    private TextView tvNumberDixes;
    private TextView tvMenu;
    private TextView tvSymboles;
    private TextView tvFigures;
    private ImageView ivFigures;
    private ImageView ivSymboles;
    ZoomableConstraintLayout clPuzzle;
    private JSONArray jDixes = null;
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();
    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;
    private ImageView ivOldStar1 = null;
    private ImageView ivOldStar2 = null;
    private ImageView ivOldStar3 = null;
    private ImageView ivNewStar1 = null;
    private ImageView ivNewStar2 = null;
    private ImageView ivNewStar3 = null;
    private ImageView ivAlertUp = null;
    private ImageView ivAlertBottom = null;
    private ImageView ivAlertLeft = null;
    private ImageView ivAlertRight = null;
    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    private ImageView ivBad1;
    private ImageView ivBonus1;
    private ImageView ivBonus2;
    private ImageView ivBonus3;
    private CountDownTimerView cdtView1;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;
    private ImageView ivMiniFigure = null;
    private MediaPlayer mPlayer = null;
    BroadcastReceiver receiver;
    public static Boolean bMusic = false;
    private Intent serviceIntent;
    private boolean bonus302 = false;
    private boolean bonus401 = false;
    private Animation blinkAnimation;
    private ImageView ivBlink;
    private ImageView ivMenu;
    private int size;
    private ImageView ivOtherBonus1;
    private ImageView ivOtherBonus2;
    private ImageView ivOtherBonus3;
    private String text_ok;
    private String text_ko;
    private ImageView[] ivResponse=new ImageView[90];
    private ProgressBar pbGlobal;


    /**
     * Receives the server reply for a move. hRes holds "result" ("ko", "working" or anything else)
     * and, in the last case, a "json" object. onPostExecute runs on the UI thread, so it may touch
     * the views directly.
     */
    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        @Override
        protected void onPostExecute(Hashtable hRes) {
            int nbMoved=0;
            try {
                Log.d("GamePuzzleDiscover", "Response onPostExecute");
                JSONObject jRes;
                // On "ko" the busy flag is cleared and the progress bar hidden, so another request
                // can be sent.
                if (hRes.get("result").equals("ko")) {
                    DataHolder.working=false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                } else if (hRes.get("result").equals("working")) {
                    // Rien à faire : le serveur travaille
                } else {
                    tvDescription.setText("");
                    jRes = (JSONObject) hRes.get("json");
                    // "found" is one of "true", "tooManyBonus", "bonus", "bonus103" or "bonus305".
                    // Any other value is handled as a wrong answer in the last branch.
                    if (jRes.getString("found").equals("true")) {
                        Log.d("GamePuzzleDiscover", "Response onPostExecute found true");
                        // Winning: the receiver and the service are shut down before the
                        // congratulations sound plays.
                        if (jRes.has("win")) {
                            LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);
                            stopService(serviceIntent);
                            if (bMusic && mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stop();
                            }
                            // A new player is created for each win and releases itself when
                            // playback ends.
                            MediaPlayer mediaPlayerWin = new MediaPlayer();
                            mediaPlayerWin.setAudioStreamType(AudioManager.STREAM_RING);
                            mediaPlayerWin.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.congratulations));
                            mediaPlayerWin.prepareAsync();
                            mediaPlayerWin.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            mediaPlayerWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            tvDescription.setText(text_ok);
                            ivMenu.setVisibility(View.VISIBLE);
                            tvMenu.setVisibility(View.VISIBLE);
                            tvSymboles.setVisibility(View.INVISIBLE);
                            ivSymboles.setVisibility(View.INVISIBLE);
                            tvFigures.setVisibility(View.INVISIBLE);
                            ivFigures.setVisibility(View.INVISIBLE);
                            ivMiniFigure.setVisibility(View.INVISIBLE);
                            // 90 matches the length of ivResponse.
                            for(int k=0;k<90;k++){
                                ivResponse[k].setVisibility(View.INVISIBLE);
                            }

                            ivBonus1.setVisibility(View.INVISIBLE);
                            ivBonus2.setVisibility(View.INVISIBLE);
                            ivBonus3.setVisibility(View.INVISIBLE);
                            cdtView1.setVisibility(View.INVISIBLE);
                            cdtView2.setVisibility(View.INVISIBLE);
                            cdtView3.setVisibility(View.INVISIBLE);
                            if (ivOtherBonus1 != null) {
                                ivOtherBonus1.setVisibility(View.INVISIBLE);
                            }
                            if (ivOtherBonus2 != null) {
                                ivOtherBonus2.setVisibility(View.INVISIBLE);
                            }
                            if (ivOtherBonus3 != null) {
                                ivOtherBonus3.setVisibility(View.INVISIBLE);
                            }
                            // time is in seconds, so 125 shows as "02:05".
                            int time = jRes.getInt("time");
                            String min = String.format("%02d", time / 60);
                            int sec = jRes.getInt("time") % 60;
                            simpleChronometer.stop();
                            simpleChronometer.setText(min + ":" + String.format("%02d", sec));
                            int oldStars = jRes.getInt("oldStars");
                            ivOldStar1.setVisibility(View.VISIBLE);
                            ivOldStar2.setVisibility(View.VISIBLE);
                            ivOldStar3.setVisibility(View.VISIBLE);

                            // Stars already held appear at once. Only newly earned stars are
                            // animated below.
                            if (oldStars >= 1) {
                                ivNewStar1.setVisibility(View.VISIBLE);
                            }
                            if (oldStars >= 2) {
                                ivNewStar2.setVisibility(View.VISIBLE);
                            }
                            if (oldStars == 3) {
                                ivNewStar3.setVisibility(View.VISIBLE);
                            }
                            int newStars = jRes.getInt("newStars");

                            // Star i animates only when oldStars < i <= newStars. With old 1 and
                            // new 3, stars 2 and 3 animate.
                            if (oldStars == 0 && newStars >= 1) {
                                Runnable monRunnable = new Runnable() {
                                    public void run() {
                                        ivNewStar1.setVisibility(View.VISIBLE);
                                        ivNewStar1.animate()
                                                .setDuration(2000)
                                                .scaleX(1)
                                                .scaleY(1).start();
                                    }
                                };
                                // The 1 ms step jumps the star to scale 4. The end action then
                                // shrinks it back to 1 over 2000 ms.
                                ivNewStar1.animate()
                                        .setDuration(1)
                                        .scaleX(4)
                                        .scaleY(4)
                                        .withEndAction(monRunnable).start();
                            }
                            if (oldStars <= 1 && newStars >= 2) {
                                Runnable monRunnable = new Runnable() {
                                    public void run() {
                                        ivNewStar2.setVisibility(View.VISIBLE);
                                        ivNewStar2.animate()
                                                .setDuration(2000)
                                                .scaleX(1)
                                                .scaleY(1).start();
                                    }
                                };
                                ivNewStar2.animate()
                                        .setDuration(1)
                                        .scaleX(4)
                                        .scaleY(4)
                                        .withEndAction(monRunnable).start();
                            }
                            if (oldStars <= 2 && newStars == 3) {
                                Runnable monRunnable = new Runnable() {
                                    public void run() {
                                        ivNewStar3.setVisibility(View.VISIBLE);
                                        ivNewStar3.animate()
                                                .setDuration(2000)
                                                .scaleX(1)
                                                .scaleY(1).start();
                                    }
                                };
                                ivNewStar3.animate()
                                        .setDuration(1)
                                        .scaleX(4)
                                        .scaleY(4)
                                        .withEndAction(monRunnable).start();
                            }
                            // On a win every remaining dixe is dimmed.
                            Iterator<PuzzleDixe> it = alDixes.iterator();
                            while (it.hasNext()) {
                                PuzzleDixe dixe = it.next();
                                dixe.image.setAlpha((float) 0.4);
                            }
                        } else {
                            tvDescription.setText("");
                            setGoods(jRes.getInt("goods"));
                            int contentX = jRes.getInt("minX");
                            // The counter shows minX minus one.
                            tvNumber.setText(String.valueOf(contentX - 1));

                            Iterator<PuzzleDixe> it;
                            // With bonus302 active, the whole column at contentX is dimmed.
                            if (bonus302 == true) {
                                it = alDixes.iterator();
                                while (it.hasNext()) {
                                    PuzzleDixe dixe = it.next();
                                    if (dixe.x == contentX) {
                                        dixe.image.setAlpha((float) 0.4);
                                    }
                                }
                            }
                            it = alDixes.iterator();

                            // Counts dixes in columns beyond contentX. The blink is inserted at
                            // that count plus one, so it draws above those columns.
                            while (it.hasNext()) {
                                PuzzleDixe dixe = it.next();
                                if (contentX < dixe.x) {
                                    nbMoved += 1;
                                }
                            }
                            int depth = nbMoved + 1;

                            if (bonus401 == true) {
                                // The blink is stopped and the view detached before it is
                                // repositioned and added again, because addView throws on a view
                                // that already has a parent.
                                ivBlink.clearAnimation();
                                blinkAnimation.cancel();
                                blinkAnimation.reset();
                                clPuzzle.removeView(ivBlink);
                                // Same 0.52/0.28 per-column step as the slide. With contentX 2 and
                                // size 100: X = 100*(6-1.04-0.495) = 446.5 and Y =
                                // 100*(3.1-0.56+3.275+0.26) = 607.5.
                                ivBlink.setX(size * (float) (6 - contentX * 0.52 - 0.495));
                                ivBlink.setY(size * (float) (3.1 - contentX * 0.28 + 3.2750000000000004 + 0.26));
                                ivBlink.startAnimation(blinkAnimation);
                                Log.d("GamePuzzleDiscover", "depth : " + depth);
                                // Child index in clPuzzle: lower indices are drawn first, so they
                                // sit behind.
                                clPuzzle.addView(ivBlink, depth);
                            }

                            it = alDixes.iterator();

                            while (it.hasNext()) {
                                PuzzleDixe dixe = it.next();
                                // Every dixe in column contentX shrinks to a tenth of its size.
                                if (dixe.x == contentX) {
                                    dixe.image.setScaleX((float) 0.1);
                                    dixe.image.setScaleY((float) 0.1);
                                }
                                // The dixe at the exact (x, y, z) of the reply loads its figure
                                // into the mini view on the thread pool.
                                if (dixe.x == contentX && dixe.y == jRes.getInt("y") && dixe.z == jRes.getInt("z")) {
                                    Hashtable hashData = new Hashtable();
                                    hashData.put("figureImage", dixe.figureImage);
                                    hashData.put("imageView", ivMiniFigure);
                                    hashData.put("figureId", dixe.figureId);
                                    hashData.put("symb", "minifigure");
                                    new ImageCallTask(mContext).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            hashData);
                                }
                                // An alpha of exactly 0.4 marks a dixe that has already slid one
                                // step, so each one moves only once. Any other code that sets 0.4,
                                // such as the win and bonus302 dimming, also stops that dixe from
                                // sliding later.
                                if (dixe.x <= (contentX - 1) && dixe.image.getAlpha()!=(float)0.4) {
                                    dixe.image.setAlpha((float) 0.4);
                                    ViewPropertyAnimator vpa = dixe.image.animate();
                                    // Slides one diagonal step: +0.52*size in x and +0.28*size in
                                    // y. With size 100 that is 52 px right and 28 px down over 200
                                    // ms.
                                    vpa
                                            .x((float) (dixe.image.getX() + 0.52 * size))
                                            .y((float) (dixe.image.getY() + 0.28 * size))
                                            .setDuration(200)
                                            .start();
                                }
                                // Dixes four or more columns behind contentX are dropped. With
                                // contentX 6, x 2 and below go. it.remove() keeps the iterator
                                // valid, and clearing the drawable drops the bitmap reference.
                                if (dixe.x <= (contentX - 4)) {
                                    clPuzzle.removeView(dixe.image);
                                    it.remove();
                                    dixe.image.setImageDrawable(null);
                                }
                            }
                            Log.d("GamePuzzleDiscover", "Response onPostExecute après le while");
                            // The reflects are detached first because addView throws if a view
                            // still has a parent.
                            clPuzzle.removeView(reflect1);
                            clPuzzle.removeView(reflect2);
                            clPuzzle.removeView(reflect3);
                            changeReflects(contentX, jRes.getInt("y"), jRes.getInt("z"));
                            Log.d("GamePuzzleDiscover", "Response onPostExecute après le changereflect");
                            // depth is reused here for the reflect index.
                            depth = 0;
                            it = alDixes.iterator();
                            // Counts dixes drawn before the target: larger x, or same x with
                            // smaller z, or same x and z with smaller y. The target cell is
                            // (contentX, y, z) from the response.
                            while (it.hasNext()) {
                                PuzzleDixe dixe = it.next();
                                if (contentX < dixe.x || (contentX == dixe.x && jRes.getInt("z") > dixe.z) ||
                                        (contentX == dixe.x && jRes.getInt("z") == dixe.z && jRes.getInt("y") > dixe.y)) {
                                    depth += 1;
                                }
                            }
                            depth = depth + 1;
                            // All three reflects go in at the same index, so each pushes the one
                            // before it up a slot: the final order is reflect3, reflect2,
                            // reflect1, all drawn just above the dixes counted before the target.
                            clPuzzle.addView(reflect1, depth);
                            clPuzzle.addView(reflect2, depth);
                            clPuzzle.addView(reflect3, depth);
                            Log.d("GamePuzzleDiscover", "Response onPostExecute apres reflect");

                        }
                    } else if (jRes.getString("found").equals("tooManyBonus")) {
                        int nb = 0;
                        // Same draw-order count as for the reflects, but used without the +1. The
                        // replacement image goes in at index nb, where the old one stood.
                        Iterator<PuzzleDixe> it = alDixes.iterator();
                        while (it.hasNext()) {
                            PuzzleDixe dixe = it.next();
                            if (jRes.getInt("x") < dixe.x || (jRes.getInt("x") == dixe.x && jRes.getInt("z") > dixe.z) ||
                                    (jRes.getInt("x") == dixe.x && jRes.getInt("z") == dixe.z && jRes.getInt("y") > dixe.y)   ) {
                                nb += 1;
                            }
                        }
                        Iterator<PuzzleDixe> itDixe = alDixes.iterator();
                        while (itDixe.hasNext()) {
                            PuzzleDixe dixe = itDixe.next();
                            if ((dixe.x == jRes.getInt("x") && dixe.y == jRes.getInt("y") &&
                                    dixe.z == jRes.getInt("z"))) {
                                // The index j of the dixe in jDixes, matched by id, is passed to
                                // createDixe. The old view is removed before the new one is added
                                // at the same depth.
                                for (int j = 0; j < jDixes.length(); j++) {
                                    if (dixe.id.equals(jDixes.getJSONObject(j).getString("id"))) {
                                        ImageView image = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, j, dixe.x, dixe.y, dixe.z);
                                        clPuzzle.removeView(dixe.image);
                                        dixe.image = image;
                                        clPuzzle.addView(image, nb);
                                        image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                    } else if (jRes.getString("found").equals("bonus")) {
                        Log.d("GamePuzzleActivity", ">>>>> BONUS !!!");
                        int nb = 0;
                        Iterator<PuzzleDixe> it = alDixes.iterator();
                        while (it.hasNext()) {
                            PuzzleDixe dixe = it.next();
                            if (jRes.getInt("x") < dixe.x || (jRes.getInt("x") == dixe.x && jRes.getInt("z") > dixe.z) ||
                                    (jRes.getInt("x") == dixe.x && jRes.getInt("z") == dixe.z && jRes.getInt("y") > dixe.y)) {
                                nb += 1;
                            }
                        }
                        Iterator<PuzzleDixe> itDixe = alDixes.iterator();
                        while (itDixe.hasNext()) {
                            PuzzleDixe dixe = itDixe.next();
                            if ((dixe.x == jRes.getInt("x") && dixe.y == jRes.getInt("y") &&
                                    dixe.z == jRes.getInt("z"))) {
                                for (int j = 0; j < jDixes.length(); j++) {
                                    if (dixe.id.equals(jDixes.getJSONObject(j).getString("id"))) {
                                        ImageView image = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, j, dixe.x, dixe.y, dixe.z);
                                        clPuzzle.removeView(dixe.image);
                                        dixe.image = image;
                                        clPuzzle.addView(image, nb);
                                        image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                        int bonusEffect = jRes.getInt("bonusEffect");
                        Log.d("GamePuzzleActivity", "bonusEffect : " + bonusEffect);
                        // A bonus takes the first free slot, where -1 means free. When all three
                        // slots are taken, it is only logged and nothing is shown.
                        if (bonus1 == -1) {
                            setBonus(bonusEffect, ivBonus1, cdtView1, jRes.getInt("minX"), "bonus1");
                        } else if (bonus2 == -1) {
                            setBonus(bonusEffect, ivBonus2, cdtView2, jRes.getInt("minX"), "bonus2");
                        } else if (bonus3 == -1) {
                            setBonus(bonusEffect, ivBonus3, cdtView3, jRes.getInt("minX"), "bonus3");
                        } else {
                            Log.d("GamePuzzleActivity", "cant find bonus place !!!!");
                            Log.d("GamePuzzleActivity", "bonus1 : " + bonus1);
                            Log.d("GamePuzzleActivity", "bonus1 : " + bonus2);
                            Log.d("GamePuzzleActivity", "bonus1 : " + bonus3);

                        }
                    } else if (jRes.getString("found").equals("bonus103")) {
                        // Only the first slot holding 103 is cleared. The slot is freed at once,
                        // but the view keeps shrinking for 3000 ms before it is hidden and reset
                        // to scale 1 for reuse.
                        if (bonus1 == 103) {
                            Runnable monRunnable = new Runnable() {
                                public void run() {
                                    ivBonus1.setVisibility(View.INVISIBLE);
                                    ivBonus1.setScaleX(1);
                                    ivBonus1.setScaleY(1);
                                }
                            };
                            ivBonus1.animate()
                                    .scaleX((float) 0.00001)
                                    .scaleY((float) 0.00001)
                                    .setDuration(3000)
                                    .withEndAction(monRunnable).start();
                            bonus1 = -1;
                        } else if (bonus2 == 103) {
                            Runnable monRunnable = new Runnable() {
                                public void run() {
                                    ivBonus2.setVisibility(View.INVISIBLE);
                                    ivBonus2.setScaleX(1);
                                    ivBonus2.setScaleY(1);
                                }
                            };
                            ivBonus2.animate()
                                    .scaleX((float) 0.00001)
                                    .scaleY((float) 0.00001)
                                    .setDuration(3000)
                                    .withEndAction(monRunnable).start();
                            bonus2 = -1;
                        } else if (bonus3 == 103) {
                            Runnable monRunnable = new Runnable() {
                                public void run() {
                                    ivBonus3.setVisibility(View.INVISIBLE);
                                    ivBonus3.setScaleX(1);
                                    ivBonus3.setScaleY(1);
                                }
                            };
                            ivBonus3.animate()
                                    .scaleX((float) 0.00001)
                                    .scaleY((float) 0.00001)
                                    .setDuration(3000)
                                    .withEndAction(monRunnable).start();
                            bonus3 = -1;
                        }
                    } else if (jRes.getString("found").equals("bonus305")) {

                    } else {
                        // The text only appears below level 8. The beep and the bad mark always
                        // play.
                        if (level<8) {
                            tvDescription.setText(text_ko);
                        }
                        // A new player is made for each wrong answer and releases itself when
                        // done.
                        MediaPlayer mediaPlayerBeep = new MediaPlayer();
                        mediaPlayerBeep.setAudioStreamType(AudioManager.STREAM_RING);
                        mediaPlayerBeep.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beeping));
                        mediaPlayerBeep.prepareAsync();
                        mediaPlayerBeep.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayerBeep) {
                                mediaPlayerBeep.start();
                            }
                        });
                        mediaPlayerBeep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayerBeep) {
                                mediaPlayerBeep.release();
                            }
                        });
                        ivGood1.setVisibility(View.INVISIBLE);
                        ivGood2.setVisibility(View.INVISIBLE);
                        ivGood3.setVisibility(View.INVISIBLE);
                        ivBad1.setVisibility(View.VISIBLE);
                        ivBad1.clearAnimation();
                        Runnable monRunnable = new Runnable() {
                            public void run() {
                                ivBad1.animate().scaleX((float) 0.00001)
                                        .scaleY((float) 0.00001)
                                        .setDuration(10000).start();

                            }
                        };
                        // The mark snaps back to full size in 1 ms, then shrinks over 10 s.
                        // Clearing its animation first restarts it on every wrong answer.
                        ivBad1.animate().scaleX(1).scaleY(1)
                                .setDuration(1)
                                .withEndAction(monRunnable).start();
                    }
                    // Reached for every found outcome, including bonus305 and a wrong answer. A
                    // "working" result leaves the flag and the progress bar as they are.
                    DataHolder.working=false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                // If anything above throws, including a missing "result" key or json field, the
                // method returns here. DataHolder.working then keeps its value and the dixe
                // counter is not refreshed.
                e.printStackTrace();
                return;
            }
            try {
                int nbDixes = 0;
                Iterator<PuzzleDixe> it = alDixes.iterator();
                while (it.hasNext()) {
                    PuzzleDixe dixe = it.next();
                    // Only dixes with a non-zero depth are counted.
                    if (dixe.depth != 0) {
                        nbDixes += 1;
                    }
                }
                tvNumberDixes.setText(String.valueOf(nbDixes));
                // The alert shows once the count reaches jDixes.length()-1 or 29, whichever comes
                // first. With 20 dixes in jDixes, it shows from 19.
                if (nbDixes >= jDixes.length()-1 || nbDixes >= 29) {
                    // The bitmaps are decoded again on every call while the alert shows. Otherwise
                    // the four edges are set to transparent.
                    ivAlertBottom.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.alert_ko_left));
                } else {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
