package games.dixes;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;

public class GamePuzzleDiscoverActivity extends ParentActivity {
    ConstraintLayout clOtherPuzzle;

    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ImageView ivOtherBonus1;
    private ImageView ivOtherBonus2;
    private ImageView ivOtherBonus3;
    private int size;

    private JSONArray jDixes = null;
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();
    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;
    private ImageView ivMiniFigure = null;
    private HashMap<String, Bitmap> hmEffects = new HashMap<>();

    private boolean bonus104 = false;
    private boolean bonus202 = false;
    private boolean bonus204 = false;
    private boolean bonus302 = false;
    private boolean bonus304 = false;
    private boolean bonus305 = false;
    private boolean bonus401 = false;
    private boolean bonus600 = false;
    private boolean otherbonus504 = false;

    private ImageView ivResponse[] = new ImageView[90];
    private int idResponse[] = new int[90];

    /**
     * Shows the bonus effect in the given slot, starts its timer or wires its click handling,
     * and stores the effect in the slot named by sBonus.
     */
    private void setBonus(final int bonusEffect, final ImageView ivBonus, final CountDownTimerView cdtView, final int minX, final String sBonus) {
        ivBonus.setAlpha(1f);
        ivBonus.setScaleX(1f);
        ivBonus.setScaleY(1f);
        // Effect bitmaps are keyed by 15000000 plus the effect code, so effect 202 looks up
        // "15000202"; a missing key gives a null image.
        ivBonus.setImageBitmap(hmEffects.get(String.valueOf(15000000+bonusEffect)));
        ivBonus.setVisibility(View.VISIBLE);
        ivBonus.setAdjustViewBounds(true);
        // The hundreds digit picks the animation tier; codes 500 and above get no entry animation.
        if (bonusEffect >= 100 && bonusEffect < 200)
            ivBonus.animate().scaleX(1f).scaleY(1F).setDuration(100).start();
        else if (bonusEffect >= 200 && bonusEffect < 300)
            animateBonusRare(ivBonus);
        else if (bonusEffect >= 300 && bonusEffect < 400)
            animateBonusElite(ivBonus);
        else if (bonusEffect >= 400 && bonusEffect < 500)
            ivBonus.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
        // These four effects start their countdown as soon as they are shown; the rest start only
        // when clicked.
        if (bonusEffect == 104 || bonusEffect == 201 || bonusEffect == 202 || bonusEffect == 204) {
            cdtView.setVisibility(View.VISIBLE);
            int seconds = 0;
            if (bonusEffect == 104) seconds = 180;
            else if (bonusEffect == 201) seconds = 30;
            else if (bonusEffect == 202) seconds = 60;
            else if (bonusEffect == 204) seconds = 120;
            cdtView.start(seconds);
            if (bonusEffect == 104) {
                // Any exception while hiding responses is swallowed, but bonus104 stays true and
                // the countdown still runs.
                try {
                    bonus104 = true;
                    // Whichever response group is visible decides the figure ids checked: 3000001
                    // to 3000020 when slot 0 shows, 3000101 to 3000120 when slot 30 shows.
                    if (ivResponse[0].getVisibility() == View.VISIBLE) {
                        for (int i = 3000001; i <= 3000020; i++) {
                            boolean found = false;
                            for (int k = 0; k < jDixes.length(); k++) {
                                if (jDixes.getJSONObject(k).getString("figure").equals(String.valueOf(i))) found = true;
                            }
                            // A figure id that appears in no jDixes "figure" value has every
                            // response holding that id hidden.
                            if (!found) {
                                for (int k = 0; k < idResponse.length; k++) {
                                    if (idResponse[k] == i)
                                        ivResponse[k].setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    } else if (ivResponse[30].getVisibility() == View.VISIBLE) {
                        for (int i = 3000101; i <= 3000120; i++) {
                            boolean found = false;
                            for (int k = 0; k < jDixes.length(); k++) {
                                if (jDixes.getJSONObject(k).getString("figure").equals(String.valueOf(i))) found = true;
                            }
                            if (!found) {
                                for (int k = 0; k < idResponse.length; k++) {
                                    if (idResponse[k] == i)
                                        ivResponse[k].setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            } else if (bonusEffect == 202) {
                bonus202 = true;
                for (PuzzleDixe pd : alDixes) {
                    // Every dixe at or right of minX is dimmed, except the one with y == 1 and z
                    // == 1.
                    if (pd.x >= minX && (pd.y != 1 || pd.z != 1))
                        pd.image.setAlpha(0.4f);
                }
            } else if (bonusEffect == 204) {
                bonus204 = true;
            }
            // Runs when the fade ends, so the slot is freed and the flags are reset only after the
            // full duration.
            Runnable end = new Runnable(){
                @Override
                public void run() {
                    if (sBonus.equals("bonus1")) bonus1 = -1;
                    else if (sBonus.equals("bonus2")) bonus2 = -1;
                    else if (sBonus.equals("bonus3")) bonus3 = -1;
                    cdtView.setVisibility(View.INVISIBLE);
                    ivBonus.setVisibility(View.INVISIBLE);
                    if (bonusEffect == 104) {
                        bonus104 = false;
                        // Only the first 30 responses are made visible again.
                        for(int i=0; i<30; i++)
                            ivResponse[i].setVisibility(View.VISIBLE);
                    } else if (bonusEffect == 202) bonus202 = false;
                    else if (bonusEffect == 204) {
                        bonus204 = false;
                        // Shrinking to a near-zero scale over 10 s keeps the scale above zero.
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                }
            };
            // The fade lasts as long as the countdown, for example 120 s gives 120000 ms.
            ivBonus.animate().alpha(0.5f).setDuration(seconds * 1000).withEndAction(end).start();
        }
                if (bonusEffect == 100 || bonusEffect == 101 || bonusEffect == 102 || bonusEffect == 200 || bonusEffect == 203 || bonusEffect == 300 || bonusEffect == 301 || bonusEffect == 302 || bonusEffect == 303 || bonusEffect == 304 || bonusEffect == 305 || bonusEffect == 400 || bonusEffect == 401 || bonusEffect == 402 || bonusEffect == 403 || bonusEffect == 404 || bonusEffect == 500 || bonusEffect == 501 || bonusEffect == 502 || bonusEffect == 503 || bonusEffect == 505 || bonusEffect == 600 || bonusEffect == 601 || bonusEffect == 602) ivBonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While otherbonus504 is set, a click does nothing and the listener stays
                // attached, so the bonus can be clicked later.
                if (!otherbonus504) {
                    // Removing the listener first makes each bonus usable only once.
                    ivBonus.setOnClickListener(null);
                    int seconds = 0;
                    // Codes in this list run on a timer; all other clicked codes take effect at
                    // once and free their slot immediately.
                    if (bonusEffect == 203 || bonusEffect == 204 || bonusEffect == 302 || bonusEffect == 303 || bonusEffect == 304 || bonusEffect == 305 || bonusEffect == 401 || bonusEffect == 402 || bonusEffect == 403 || bonusEffect == 404 || bonusEffect == 501 || bonusEffect == 502 || bonusEffect == 503 || bonusEffect == 600 || bonusEffect == 601 || bonusEffect == 602 || bonusEffect == 603) {
                        if (bonusEffect == 304 || bonusEffect == 403) seconds = 180;
                        else if (bonusEffect == 203 || bonusEffect == 303 || bonusEffect == 305 || bonusEffect == 401 || bonusEffect == 402 || bonusEffect == 404 || bonusEffect == 501 || bonusEffect == 502 || bonusEffect == 600 || bonusEffect == 602 || bonusEffect == 603)
                            seconds = 60;
                        else if (bonusEffect == 302) seconds = 10;
                        else if (bonusEffect == 503) seconds = 120;
                        else if (bonusEffect == 601) seconds = 300;
                        ivBonus.setAdjustViewBounds(true);
                        cdtView.setVisibility(View.VISIBLE);
                        cdtView.start(seconds);
                        Runnable end = new Runnable(){
                            @Override
                            public void run() {
                                if (sBonus.equals("bonus1")) bonus1 = -1;
                                else if (sBonus.equals("bonus2")) bonus2 = -1;
                                else if (sBonus.equals("bonus3")) bonus3 = -1;
                                cdtView.setVisibility(View.INVISIBLE);
                                ivBonus.setVisibility(View.INVISIBLE);
                                if (bonusEffect == 303)
                                    ivMiniFigure.setVisibility(View.INVISIBLE);
                                if (bonusEffect == 302)
                                    bonus302 = false;
                                if (bonusEffect == 304)
                                    bonus304 = false;
                                if (bonusEffect == 305)
                                    bonus305 = false;
                            }
                        };
                        ivBonus.animate().alpha(0.5f).setDuration(seconds * 1000).withEndAction(end).start();
                    } else {
                        if (bonusEffect == 505) {
                            clOtherPuzzle.setVisibility(View.VISIBLE);
                            ivOtherBonus1.setVisibility(View.VISIBLE);
                            ivOtherBonus2.setVisibility(View.VISIBLE);
                            ivOtherBonus3.setVisibility(View.VISIBLE);
                            for (int i = 0; i < alDixes.size(); i++) {
                                // Unlike effect 202, this uses a strict x > minX, so the dixe at
                                // minX keeps its scale.
                                if (alDixes.get(i).x > minX) {
                                    // The shrink is to 10% of full size.
                                    alDixes.get(i).image.setScaleX(0.10f);
                                    alDixes.get(i).image.setScaleY(0.10f);
                                }
                            }
                            bonus600 = false;
                            bonus401 = false;
                            showResponse(false);
                        }
                        if (sBonus.equals("bonus1"))
                            bonus1 = -1;
                        else if (sBonus.equals("bonus2"))
                            bonus2 = -1;
                        else if (sBonus.equals("bonus3"))
                            bonus3 = -1;
                        ivBonus.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).start();
                    }
                    // The effect code goes to BonusCallTask on the shared thread pool for both
                    // timed and instant effects.
                    Hashtable hashtable = new Hashtable<>();
                    hashtable.put("bonusEffect", bonusEffect);
                    new BonusCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hashtable);
                }
            }
        });
        // The slot holds the active effect code and -1 when empty; an sBonus other than the three
        // names stores nothing.
        if (sBonus.equals("bonus1"))
            bonus1 = bonusEffect;
        else if (sBonus.equals("bonus2"))
            bonus2 = bonusEffect;
        else if (sBonus.equals("bonus3"))
            bonus3 = bonusEffect;
    }

    // Warps the bitmap so that the four source points map onto the four destination points.
    private static Bitmap cornerPin(Bitmap src, float[] src_pnts, float[] dst_pnts) {
        int width  = src.getWidth();
        int height = src.getHeight();

        Matrix matrix = new Matrix();
        // With four point pairs this is a perspective mapping, so each array needs at least 8
        // floats in x, y order.
        matrix.setPolyToPoly(src_pnts, 0, dst_pnts, 0, 4);
        // Filtering is on, so the warped pixels are smoothed.
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        // The source is recycled here, so the caller must not use src after this call.
        src.recycle();
        return bitmap;
    }

}
