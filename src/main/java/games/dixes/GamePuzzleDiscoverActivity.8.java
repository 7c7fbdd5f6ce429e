package games.dixes;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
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

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;


public class GamePuzzleDiscoverActivity extends ParentActivity {

    private JSONArray jDixes = null;
    private ArrayList<PuzzleDixe> alDixes=new ArrayList<>();
    private MediaPlayer mPlayer = null;
    private int size;
    private boolean bonus302 = false;
    private boolean bonus304 = false;
    private boolean bonus305 = false;
    private boolean bonus401 = false;
    public static Boolean bMusic=false;
    private TextView tvNumberDixes;
    private CountDownTimerView  cdtView1, cdtView2, cdtView3;
    ZoomableConstraintLayout clPuzzle;
    private TextView tvFigures, tvSymboles, tvMenu, tvDescription;
    private ImageView ivSymboles, ivFigures, ivMiniFigure, ivMenu;
    private ImageView ivAlertUp, ivAlertBottom, ivAlertLeft, ivAlertRight;
    private ImageView ivBlink;
    private Animation blinkAnimation;
    private Chronometer simpleChronometer;
    private ImageView ivBonus1,ivBonus2, ivBonus3;
    private ImageView ivOtherBonus1,ivOtherBonus2, ivOtherBonus3;
    private ImageView ivOldStar1 = null;
    private ImageView ivOldStar2 = null;
    private ImageView ivOldStar3 = null;
    private ImageView ivNewStar1 = null;
    private ImageView ivNewStar2 = null;
    private ImageView ivNewStar3 = null;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    private ImageView[] ivResponse= new ImageView[90];
    private ProgressBar pbGlobal;
    private Intent serviceIntent;
    private String text_ok;

    BroadcastReceiver receiver;


    /**
     * Handles a bonus request result keyed by "result", "json" and "bonusEffect". onPostExecute
     * runs on the main thread, so views are changed directly.
     */
    private class BonusCallTask extends AsyncTask<Hashtable,Void,Hashtable> {


        @Override
        protected void onPostExecute(final Hashtable ht) {
            try {
                Log.d("GamePuzzleDiscover", "Bonus : check result");
                JSONObject json = (JSONObject) ht.get("json");

                // On "ko" the busy flag is cleared and the progress bar hidden. On "working" both
                // are left as they are, so the bar stays visible.
                if (ht.get("result").equals("ko")) {
                    DataHolder.working=false;
                    pbGlobal.setVisibility(INVISIBLE);
                } else if (ht.get("result").equals("working")) {

                } else {

                    // jouons le son
                    MediaPlayer temp_Player = new MediaPlayer();
                    temp_Player.setAudioStreamType(AudioManager.STREAM_RING);

                    temp_Player.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558417"));
                    // The prepared callback comes back through the main looper. Because
                    // onPostExecute runs on that thread, the listeners set just below are in place
                    // before the callback fires.
                    temp_Player.prepareAsync(); // prepare async to not block main thread

                    temp_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer temp_Player) {
                            temp_Player.start();
                        }
                    });

                    // Releasing in onCompletion frees each one-shot player once its sound ends.
                    temp_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer temp_Player) {
                            // stop player
                            temp_Player.release();
                        }
                    });

                    // The sound above plays for every non-error result. The bonus effect itself is
                    // applied only when effect is "ok".
                    if (json.get("effect").equals("ok")) {

                        // The Object taken from ht is cast to int, so bonusEffect must be stored
                        // as an Integer.
                        if ((int) ht.get("bonusEffect") == 100) {
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes.next();
                                // All dixes with exactly these x, y, z coordinates are removed,
                                // not just the first one found.
                                if ((puzzledixe.x == json.getInt("x")) && (puzzledixe.y == json.getInt("y")) && (puzzledixe.z == json.getInt("z"))) {
                                    final ImageView ivDixe = puzzledixe.image;
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            clPuzzle.removeView(ivDixe);

                                        }
                                    };

                                    // The image shrinks to almost nothing over 1 s, and only then
                                    // is it removed from the layout.
                                    ivDixe.animate()
                                            .scaleX(1e-05f)
                                            .scaleY(1e-05f)
                                            .setDuration(1000)
                                            .withEndAction(endAction)
                                            .start();
                                    // Removing through the iterator keeps the loop valid. The list
                                    // entry goes at once, while the view stays in clPuzzle until
                                    // its 1 s shrink ends.
                                    itDixes.remove();
                                }
                            }
                        } else if ((int) ht.get("bonusEffect") == 101) {


                            Log.d("GamePuzzleActivity", "bonusEffect == 1");
                            int minX = json.getInt("minX");
                            Log.d("GamePuzzleActivity", "minX=" + String.valueOf(minX));
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {

                                PuzzleDixe puzzledixe = itDixes.next();
                                // For example, with minX = 5, dixes at x ≤ 4 are dimmed and
                                // shifted, and those at x ≤ 1 are also removed from the layout and
                                // the list at once.
                                if (puzzledixe.x <= minX - 1) {
                                    // The alpha check makes the dim-and-shift happen only once per
                                    // dixe. Without it, repeated 101 results would push the same
                                    // image further each time.
                                    if (puzzledixe.image.getAlpha() != .4f) {
                                        puzzledixe.image.setAlpha(.4f);
                                        // The shift is a fixed fraction of size. For example, with
                                        // size = 100 the image moves 52 px right and 28 px down
                                        // over 200 ms.
                                        puzzledixe.image.animate()
                                                .x((float) (puzzledixe.image.getX() + (0.52 * size)))
                                                .y((float) (puzzledixe.image.getY() + (0.28 * size)))
                                                .setDuration(200)
                                                .start();
                                    }
                                }
                                if (puzzledixe.x <= minX - 4) {
                                    clPuzzle.removeView(puzzledixe.image);
                                    itDixes.remove();
                                }
                            }
                            // fin du jeu
                            if (json.has("win")) {

                                // Unregistering first means no more broadcasts reach this activity
                                // while the end screen is built.
                                LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);

                                // Stop service
                                stopService(serviceIntent);

                                if ((bMusic) && (mPlayer != null) && (mPlayer.isPlaying())) {
                                    mPlayer.stop();
                                }


                                MediaPlayer mPlayer = new MediaPlayer();
                                mPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                                mPlayer.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558419"));
                                mPlayer.prepareAsync(); // prepare async to not block main thread

                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mPlayer) {
                                        mPlayer.start();
                                    }
                                });

                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mPlayer) {
                                        // stop player
                                        mPlayer.release();
                                    }
                                });

                                tvDescription.setText(text_ok);
                                ivMenu.setVisibility(VISIBLE);
                                tvMenu.setVisibility(VISIBLE);
                                tvSymboles.setVisibility(INVISIBLE);
                                ivSymboles.setVisibility(INVISIBLE);
                                tvFigures.setVisibility(INVISIBLE);
                                ivFigures.setVisibility(INVISIBLE);
                                ivMiniFigure.setVisibility(INVISIBLE);

                                // Every one of the 90 slots must hold a view here. A null slot
                                // throws and stops the rest of the end screen.
                                for (int i = 0; i < 90; i++) {
                                    ivResponse[i].setVisibility(INVISIBLE);
                                }
                                ivBonus1.setVisibility(INVISIBLE);
                                ivBonus2.setVisibility(INVISIBLE);
                                ivBonus3.setVisibility(INVISIBLE);

                                cdtView1.setVisibility(INVISIBLE);
                                cdtView2.setVisibility(INVISIBLE);
                                cdtView3.setVisibility(INVISIBLE);

                                // Unlike ivBonus1–3, these views may be null, so each one is
                                // checked before use.
                                if (ivOtherBonus1 != null) {
                                    ivOtherBonus1.setVisibility(INVISIBLE);
                                }
                                if (ivOtherBonus2 != null) {
                                    ivOtherBonus2.setVisibility(INVISIBLE);
                                }
                                if (ivOtherBonus3 != null) {
                                    ivOtherBonus3.setVisibility(INVISIBLE);
                                }

                                ivAlertBottom.setImageResource(android.R.color.transparent);
                                ivAlertUp.setImageResource(android.R.color.transparent);
                                ivAlertRight.setImageResource(android.R.color.transparent);
                                ivAlertLeft.setImageResource(android.R.color.transparent);

                                // time is in seconds. For example, 125 becomes "02" and "05",
                                // shown as 02:05.
                                String sMinutes = String.format("%02d",json.getInt("time") / 60);
                                String sSeconds = String.format("%02d",json.getInt("time") % 60);
                                simpleChronometer.stop();
                                simpleChronometer.setText(sMinutes + ":" + sSeconds);

                                int oldStars = json.getInt("oldStars");
                                ivOldStar1.setVisibility(VISIBLE);
                                ivOldStar2.setVisibility(VISIBLE);
                                ivOldStar3.setVisibility(VISIBLE);
                                // Stars already earned are shown at once. For example, with
                                // oldStars = 1, only ivNewStar1 appears here.
                                if (oldStars >= 1) {
                                    ivNewStar1.setVisibility(VISIBLE);
                                }
                                if (oldStars >= 2) {
                                    ivNewStar2.setVisibility(VISIBLE);
                                }
                                if (oldStars == 3) {
                                    ivNewStar3.setVisibility(VISIBLE);
                                }

                                // Only stars beyond oldStars are animated. For example, oldStars =
                                // 1 and newStars = 3 animates stars 2 and 3.
                                int newStars = json.getInt("newStars");
                                if ((oldStars == 0) && (newStars >= 1)) {

                                    final Runnable endAction1 = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivNewStar1.setVisibility(VISIBLE);
                                            ivNewStar1.animate()
                                                    .setDuration(2000)
                                                    .scaleX(1.0f)
                                                    .scaleY(1.0f)
                                                    .start();
                                        }
                                    };

                                    // The 1 ms step jumps the star to 4× scale. The end action
                                    // then makes it visible and shrinks it back to 1× over 2 s.
                                    ivNewStar1.animate()
                                            .setDuration(1)
                                            .scaleX(4.0f)
                                            .scaleY(4.0f)
                                            .withEndAction(endAction1)
                                            .start();
                                }
                                if ((oldStars <= 1) && (newStars >= 2)) {

                                    final Runnable endAction1 = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivNewStar2.setVisibility(VISIBLE);
                                            ivNewStar2.animate()
                                                    .setDuration(2000)
                                                    .scaleX(1.0f)
                                                    .scaleY(1.0f)
                                                    .start();
                                        }
                                    };

                                    ivNewStar2.animate()
                                            .setDuration(1)
                                            .scaleX(4.0f)
                                            .scaleY(4.0f)
                                            .withEndAction(endAction1)
                                            .start();
                                }
                                if ((oldStars <= 2) && (newStars == 3)) {

                                    final Runnable endAction1 = new Runnable() {
                                        @Override
                                        public void run() {
                                            ivNewStar3.setVisibility(VISIBLE);
                                            ivNewStar3.animate()
                                                    .setDuration(2000)
                                                    .scaleX(1.0f)
                                                    .scaleY(1.0f)
                                                    .start();
                                        }
                                    };

                                    ivNewStar3.animate()
                                            .setDuration(1)
                                            .scaleX(4.0f)
                                            .scaleY(4.0f)
                                            .withEndAction(endAction1)
                                            .start();
                                }


                                Iterator<PuzzleDixe> itDixes1 = alDixes.iterator();
                                while (itDixes1.hasNext()) {

                                    PuzzleDixe puzzledixe = itDixes1.next();
                                    // On a win, every remaining dixe is dimmed to 0.4 alpha.
                                    puzzledixe.image.setAlpha(.4f);
                                }

                            } else {

                                Iterator<PuzzleDixe> itDixes1 = alDixes.iterator();
                                int i = 0;
                                while (itDixes1.hasNext()) {
                                    PuzzleDixe puzzledixe = itDixes1.next();
                                    // Only dixes strictly beyond minX are counted.
                                    if (minX < puzzledixe.x) {
                                        i++;
                                    }
                                }
                                // l is one more than the number of dixes lying beyond minX, and it
                                // is used as the child index for the insertions below. For
                                // example, with 5 such dixes the views go in at index 6, so they
                                // are drawn after the first six children and under the rest.
                                final int l = i + 1;

                                // The blink is moved only when bonus401 is set. The animation is
                                // cleared, cancelled and reset so it restarts from the beginning
                                // at the new place.
                                if (bonus401) {
                                    ivBlink.clearAnimation();
                                    blinkAnimation.cancel();
                                    blinkAnimation.reset();
                                    // ivBlink is detached and re-added, not just moved, so that
                                    // its drawing position among the dixes follows the new index
                                    // l.
                                    clPuzzle.removeView(ivBlink);

                                    // This works out to g = 6.635 − 0.28·minX. For example, minX =
                                    // 2 gives 6.075, which is then multiplied by size.
                                    double g = 3.1 - 0.28 * minX + 3.2750000000000004 + 0.26;
                                    // For example, minX = 2 gives (6 − 1.04 − 0.495) = 4.465,
                                    // times size.
                                    ivBlink.setX((float) (6 - 0.52 * minX - 0.495) * size);
                                    ivBlink.setY( (float) g * size);
                                    ivBlink.startAnimation(blinkAnimation);
                                    clPuzzle.addView(ivBlink, l);
                                }

                                // ajouter l'ombre du reflect
                                clPuzzle.removeView(reflect1);
                                // A view that still has a parent cannot be passed to addView
                                // again, so every reflect must be detached before being re-added
                                // at the new index.
                                clPuzzle.removeView(reflect2);
                                clPuzzle.removeView(reflect3);

                                changeReflects(minX,1,1);
                                // All three reflects are inserted at the same index l, so each
                                // later one pushes the earlier ones up. The final order is
                                // reflect3, reflect2, reflect1 at l, l+1 and l+2.
                                clPuzzle.addView(reflect1, l);
                                clPuzzle.addView(reflect2, l);
                                clPuzzle.addView(reflect3, l);
                                Log.d("GamePuzzleActivity", "end bonusEffect 1");

                            }
                        } else if ((int) ht.get("bonusEffect") == 102) {

                            // suppression des dixes les plus loins verticalement
                            int maxX = 0;

                            // maxX starts at 0. With an empty list, or with no x above 0, it stays
                            // 0 and only dixes at x = 0 are candidates.
                            for (int i = 0; i < (alDixes.size()); i++) {

                                if (maxX < alDixes.get(i).x) {
                                    maxX = alDixes.get(i).x;
                                }
                            }

                            Log.d("GamePuzzleActivity", "maxX : " + String.valueOf(maxX));
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes.next();
                                // The dixe at y = 1, z = 1 is always kept, even when it lies at
                                // maxX.
                                if ((puzzledixe.x == maxX) && ((puzzledixe.y != 1) || (puzzledixe.z != 1))) {

                                     final ImageView ivDixe = puzzledixe.image;

                                    Log.d("GamePuzzleActivity", "remove dixe : x=" + String.valueOf(puzzledixe.x) + ";y=" + String.valueOf(puzzledixe.y)+ ";z=" + String.valueOf(puzzledixe.z));

                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            clPuzzle.removeView(ivDixe);
                                        }
                                    };

                                    ivDixe.animate()
                                            .scaleX(1e-05f)
                                            .scaleY(1e-05f)
                                            .setDuration(1000)
                                            .withEndAction(endAction)
                                            .start();
                                    itDixes.remove();
                                }
                            }
                        } else if ((int) ht.get("bonusEffect") == 200) {
                            int minX = json.getInt("minX");
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes.next();
                                // These are the same dixes that 101 dims (x ≤ minX − 1), but here
                                // they are all removed after shrinking.
                                if (puzzledixe.x < minX) {
                                    final ImageView ivDixe = puzzledixe.image;
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            clPuzzle.removeView(ivDixe);
                                        }
                                    };

                                    ivDixe.animate()
                                            .scaleX(1e-05f)
                                            .scaleY(1e-05f)
                                            .setDuration(1000)
                                            .withEndAction(endAction)
                                            .start();
                                    itDixes.remove();
                                }
                            }
                        } else if ((int) ht.get("bonusEffect") == 300) {
                            Log.d("GamePuzzleDiscover", "bonusEffect 300");
                            int minX = json.getInt("minX");
                            Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                            while (itDixes.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes.next();
                                // As in 102, the dixe at y = 1, z = 1 survives, and every other
                                // dixe at x ≥ minX is shrunk and removed.
                                if ((puzzledixe.x >= minX) && ((puzzledixe.y != 1) || (puzzledixe.z != 1))) {

                                    final ImageView ivDixe = puzzledixe.image;
                                    Runnable endAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            clPuzzle.removeView(ivDixe);
                                        }
                                    };

                                    // Here the list entry is removed before the animation starts.
                                    // The image is captured in ivDixe, so the order makes no
                                    // difference to the view.
                                    itDixes.remove();

                                    ivDixe.animate()
                                            .scaleX(1e-05f)
                                            .scaleY(1e-05f)
                                            .setDuration(1000)
                                            .withEndAction(endAction)
                                            .start();
                                }
                            }

                            // ajouter l'ombre du reflect
                            Iterator<PuzzleDixe> itDixes1 = alDixes.iterator();
                            int i=0;
                            while (itDixes1.hasNext()) {
                                PuzzleDixe puzzledixe = itDixes1.next();
                                if (minX < puzzledixe.x) {
                                    i++;
                                }
                            }
                            final int l = i+1;

                            clPuzzle.removeView(reflect1);
                            clPuzzle.removeView(reflect2);
                            clPuzzle.removeView(reflect3);
                            changeReflects(minX,1,1);
                            clPuzzle.addView(reflect1, l);
                            clPuzzle.addView(reflect2, l);
                            clPuzzle.addView(reflect3, l);
                            Log.d("GamePuzzleDiscover", "fin bonusEffect 300");
                        } else if ((int) ht.get("bonusEffect") == 301) {
                                    int minX = json.getInt("minX");
                                    Iterator<PuzzleDixe> itDixes = alDixes.iterator();
                                    while (itDixes.hasNext()) {
                                        PuzzleDixe puzzledixe = itDixes.next();
                                        // For example, with minX = 4, dixes at x ≥ 7 are removed.
                                        if ((puzzledixe.x - minX) >= 3) {

                                            final ImageView ivDixe = puzzledixe.image;
                                            Runnable endAction = new Runnable() {
                                                @Override
                                                public void run() {
                                                    clPuzzle.removeView(ivDixe);
                                                }
                                            };

                                            ivDixe.animate()
                                                    .scaleX(1e-05f)
                                                    .scaleY(1e-05f)
                                                    .setDuration(1000)
                                                    .withEndAction(endAction)
                                                    .start();
                                            itDixes.remove();
                                        }
                                    }
                                } else if ((int) ht.get("bonusEffect") == 302) {
                                    int minX = json.getInt("minX");
                                    // This only sets the flag. Its effect is read elsewhere.
                                    bonus302 = true;
                                    for (PuzzleDixe puzzledixe : alDixes) {
                                        // Only the row at exactly minX is dimmed, and nothing is
                                        // removed.
                                        if (puzzledixe.x == minX) {
                                            puzzledixe.image.setAlpha((float).4);
                                        }
                                    }
                                } else if ((int) ht.get("bonusEffect") == 303) {
                                    ivMiniFigure.setVisibility(VISIBLE);
                                } else if ((int) ht.get("bonusEffect") == 304) {
                                    bonus304 = true;
                                } else if ((int) ht.get("bonusEffect") == 305) {
                                    bonus305 = true;
                                }

                    }

                    // This is reached for every result other than "ko" and "working", whether or
                    // not the effect was "ok". It is skipped if anything above throws.
                    DataHolder.working = false;
                    pbGlobal.setVisibility(INVISIBLE);

                }
                // The dixe count is refreshed after the ko branch as well as after a success.
                tvNumberDixes.setText(String.valueOf(alDixes.size()));

                // The alert frames appear once the remaining dixes reach one less than the jDixes
                // length. For example, with 10 entries the alerts show at 9 or more dixes. jDixes
                // must already be set here, or the call throws and is caught below.
                if (alDixes.size() >= (jDixes.length()-1)) {
                    ivAlertBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.alert_ko_bottom));
                    ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.alert_ko_up));
                    ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.alert_ko_right));
                    ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.alert_ko_left));
                } else {
                    ivAlertBottom.setImageResource(android.R.color.transparent);
                    ivAlertUp.setImageResource(android.R.color.transparent);
                    ivAlertRight.setImageResource(android.R.color.transparent);
                    ivAlertLeft.setImageResource(android.R.color.transparent);

                }

                } catch(Exception e){
                    e.printStackTrace();
                }


            }
        }

}
