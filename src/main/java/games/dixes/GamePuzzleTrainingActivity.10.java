package games.dixes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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

public class GamePuzzleTrainingActivity extends ParentActivity {

    //listes & arrays
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();
    public static JSONArray jDixes = null;

    //bonus stuff
    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;
    public static Vector bonusEffects;
    public static Date bonus104 = null, bonus202 = null, bonus302 = null, bonus303 = null, bonus201 = null, bonus203 = null,
        bonus204 = null, bonus304 = null, bonus305 = null, bonus401started = null;


    public static int goods = 0, minX=1;

    Random rand = new Random();
    private TextView tvNumber, tvNumberDixes;
    private ImageView ivGood1,ivGood2,ivGood3, ivBad1;
    private ImageView ivBonus1,ivBonus2,ivBonus3;
    private CountDownTimerView cdtView1, cdtView2, cdtView3;

    ZoomableConstraintLayout clPuzzle;
    private int size,yToFind=1,zToFind=1;
    private ImageView ivAlertUp = null, ivAlertBottom = null, ivAlertLeft=null, ivAlertRight=null;
    private ImageView reflect1=null, reflect2=null, reflect3=null, ivMiniFigure=null;

    private Animation blinkAnimation;
    private ImageView ivBlink;

    private ProgressBar pbGlobal;

    private int maxBonus = 3, bonusTypeElite = 90, bonusTypeRare = 70;

    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        @Override
        protected void onPostExecute(Hashtable result) {
            try {


                // "ko" clears the busy flag and hides the progress bar, while "working" leaves
                // both untouched. All other results clear them after handling.
                if (result.get("result").equals("ko")){
                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }else if (result.get("result").equals("working")){
                    //do nothing
                } else {



                    JSONObject json = (JSONObject)result.get("json");
                    if (json.getString("found").equals("true")){


                        setGoods();

                        tvNumber.setText(String.valueOf(minX - 1));
                        if (bonus302 != null){
                            for (PuzzleDixe dixe : alDixes) {
                                if (dixe.x == minX) {
                                    dixe.image.setAlpha(0.4f);
                                }
                            }
                        }

                        // z is the number of dixes beyond the current row plus one. It is used
                        // below as the child index of ivBlink, so ivBlink is drawn over the first
                        // z children of the layout. For example, with five dixes where x > minX,
                        // ivBlink goes in at index 6.
                        int z = 0;
                        for (PuzzleDixe dixe : alDixes) {
                            if (minX  < dixe.x) {
                                z++;
                            }
                        }
                        z++;

                        if (bonus401started != null ){

                            /*
                                move ivBlink to the current row
                             */

                            ivBlink.clearAnimation();
                            blinkAnimation.cancel();
                            blinkAnimation.reset();
                            clPuzzle.removeView(ivBlink);

                            // Worked example with size 100 and minX 1: y = 100 × (3.1 − 0.28 +
                            // 3.275 + 0.26) = 635.5 and x = 100 × (6 − 0.52 − 0.495) = 498.5. Each
                            // step of minX moves the blink 0.28 × size up and 0.52 × size left,
                            // the same steps used below to shift passed dixes.
                            float y = size * (float)(3.1 - (minX*0.28) + 3.2750000000000004 + 0.26), x = size * (float)(6d - (minX*0.52) - 0.495);
                            ivBlink.setX(x);
                            ivBlink.setY(y);

                            ivBlink.startAnimation(blinkAnimation);
                            Log.d("GamePuzzleDiscover", "depth : "+z);
                            clPuzzle.addView(ivBlink,z);

                        }

                        PuzzleDixe dixe;
                        for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext(); ) {
                            dixe = it.next();

                            if (dixe.x <= minX) {

                                /** reduce scale of dixes already passed
                                 */

                                dixe.image.setScaleX(0.1f);
                                dixe.image.setScaleY(0.1f);
                            }

                            //set minifigure
                            if ((dixe.x == minX) && (dixe.y == yToFind) && (dixe.z == zToFind)){
                                Hashtable tgparams = new Hashtable();
                                tgparams.put("figureImage", dixe.figureImage);
                                tgparams.put("imageView", ivMiniFigure);
                                tgparams.put("figureId", dixe.figureId);
                                tgparams.put("symb", "minifigure");
                                new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tgparams);
                            }


                            /**
                             * dim passed dixes and shift them away
                             */

                            if (dixe.x <= (minX - 1))
                                if (dixe.image.getAlpha() != 0.4f) {
                                dixe.image.setAlpha(0.4f);

                                    dixe.image.animate()
                                            .x((float)(dixe.image.getX()+(0.52*(double)size)))
                                            .y((float)(dixe.image.getY()+(0.28*(double)size))).setDuration(200).start();
                            }

                            // Dixes four or more rows behind minX leave both the layout and
                            // alDixes. The iterator's remove keeps the loop valid while the list
                            // shrinks.
                            if (dixe.x <= (minX - 4)) {
                                clPuzzle.removeView(dixe.image);
                                it.remove();

                                dixe.image.setImageDrawable(null);
                            }

                        }

                        // Detach the reflects before re-adding them at new indexes, since a view
                        // that has a parent cannot be added again.
                        clPuzzle.removeView(reflect1);
                        clPuzzle.removeView(reflect2);
                        clPuzzle.removeView(reflect3);

                        changeReflects(minX, yToFind, zToFind);

                        int f = 0;
                        for (PuzzleDixe d : alDixes) {
                            // f counts dixes that come before the target when ordered by x
                            // descending, then z ascending, then y ascending. All three reflects
                            // go in at f + 1, so each insert pushes the previous one up: reflect3
                            // ends at f + 1, reflect2 at f + 2 and reflect1 at f + 3, drawn on
                            // top.
                            if ((minX  < d.x) || ((minX  == d.x) && (zToFind  > d.z)) || ((minX  == d.x)&& (zToFind  == d.z) && (yToFind  > d.y))) {
                                f++;
                            }
                        }
                        clPuzzle.addView(reflect1, f + 1);
                        clPuzzle.addView(reflect2, f + 1);
                        clPuzzle.addView(reflect3, f + 1);

                        /**
                            GOODS BONUS USE
                         */

                        if (GamePuzzleTrainingActivity.goods == 3) {
                            GamePuzzleTrainingActivity.goods = 0;

                            if (bonusEffects.size() < maxBonus){
                                boolean found = false;
                                int number = 0;
                                // Roll 0 to 100. A roll of 90 and above (11 of 101) draws from 300
                                // to 305, 70 to 89 draws from 200 to 204, and the rest draw from
                                // 100 to 104. A draw is kept only if it is in the list below and
                                // not already held. Seven listed values can be drawn and at most
                                // two are held here, so the loop always ends.
                                while (found == false) {
                                    number = rand.nextInt(101);
                                    if (number >= bonusTypeElite) {
                                        number = rand.nextInt(6) + 300;
                                    } else if (number >= bonusTypeRare){
                                        number = rand.nextInt(5) + 200;
                                    } else{
                                        number = rand.nextInt(5) + 100;
                                    }

                                    if ((number == 100) || (number == 101)|| (number == 102)|| (number == 103)
                                    ||(number == 200)|| (number == 300)|| (number == 301)|| (number == 400)|| (number == 505)){
                                        if (bonusEffects.indexOf(number) == -1) {
                                            found = true;
                                        }
                                    }

                                }

                                if (number == 104) {
                                    bonus104 = new Date();
                                }
                                if (number == 201) {
                                    bonus201 = new Date();
                                }
                                if (number == 202) {
                                    bonus202 = new Date();
                                }
                                if (number == 203) {
                                    bonus203 = new Date();
                                }
                                if (number == 204) {
                                    bonus204 = new Date();
                                }
                                if (number == 302) {
                                    bonus302 = new Date();
                                }
                                if (number == 303) {
                                    bonus303 = new Date();
                                }
                                if (number == 304) {
                                    bonus304 = new Date();
                                }
                                if (number == 305) {
                                    bonus305 = new Date();
                                }

                                bonusEffects.add(number);

                                // A slot value of -1 means empty. The bonus goes to the first free
                                // slot; with all three filled it is only logged.
                                if (bonus1 == -1) {
                                    setBonus(number, ivBonus1, cdtView1,minX,"bonus1");
                                } else if (bonus2 == -1) {
                                    setBonus(number, ivBonus2, cdtView2,minX,"bonus2");
                                } else if (bonus3 == -1) {
                                    setBonus(number, ivBonus3, cdtView3,minX,"bonus3");
                                } else {
                                    Log.d("GamePuzzleActivity", "cant find bonus place !!!!");
                                }
                            }

                        }

                    } else if (json.getString("found").equals("bonus103")){
                        // A "bonus103" answer empties the first slot holding 103. The icon shrinks
                        // over 3 seconds, then is hidden with its scale restored so the slot can
                        // show a later bonus.
                        if (bonus1 == 103){
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus1.setVisibility(View.INVISIBLE);
                                    ivBonus1.setScaleX(1);
                                    ivBonus1.setScaleY(1);
                                }
                            };

                            ivBonus1.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(3000).withEndAction(endAction).start();

                            bonus1 = -1;
                        } else if (bonus2 == 103) {
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus2.setVisibility(View.INVISIBLE);
                                    ivBonus2.setScaleX(1);
                                    ivBonus2.setScaleY(1);
                                }
                            };

                            ivBonus2.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(3000).withEndAction(endAction).start();
                            bonus2 = -1;
                        } else if (bonus3 == 103) {
                            Runnable endAction = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus3.setVisibility(View.INVISIBLE);
                                    ivBonus3.setScaleX(1);
                                    ivBonus3.setScaleY(1);
                                }
                            };
                            ivBonus3.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(3000).withEndAction(endAction).start();
                            bonus3 = -1;
                        }
                    } else if (json.getString("found").equals("bonus305")){



                    } else {


                        /**
                                MIMIC BAD DIXE
                         */


                        MediaPlayer mp = new MediaPlayer();
                        mp.setAudioStreamType(AudioManager.STREAM_RING);
                        mp.setDataSource(GamePuzzleTrainingActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
                        // Playback starts only once preparation finishes, and the player releases
                        // itself when the sound ends.
                        mp.prepareAsync();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });

                        ivGood1.setVisibility(View.INVISIBLE);
                        ivGood2.setVisibility(View.INVISIBLE);
                        ivGood3.setVisibility(View.INVISIBLE);
                        ivBad1.setVisibility(View.VISIBLE);
                        ivBad1.clearAnimation();

                        Runnable endAction = new Runnable() {
                            @Override
                            public void run() {
                                ivBad1.animate().scaleX((float)0.00001).scaleY((float)0.00001).setDuration(10000).start();
                            }
                        };
                        // Snap ivBad1 to full size in 1 ms, then shrink it over 10 seconds from
                        // the end action, so every bad answer restarts the fade from full size.
                        ivBad1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(endAction).start();

                    }

                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

                // nb counts dixes with a nonzero depth and drives both the counter and the alerts
                // below.
                int nb=0;
                for (PuzzleDixe dixe : alDixes) {
                    if (dixe.depth != 0){
                        nb++;
                    }
                }

                tvNumberDixes.setText(String.valueOf(nb));

                // The alerts show the ko images once nb reaches jDixes.length() − 1 or 29,
                // whichever comes first. Otherwise they are cleared to transparent.
                if ((nb >= jDixes.length()-1)||(nb >= 29)){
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


            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

}
