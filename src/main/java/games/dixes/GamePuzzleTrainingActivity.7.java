package games.dixes;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleTrainingActivity extends ParentActivity {
    ZoomableConstraintLayout clPuzzle;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    Random rand = new Random();
    private int size;
    private Bitmap bReflect;
    private ConstraintLayout.LayoutParams layoutParams41;

    private int yToFind = 1;
    private int zToFind = 1;
    /*JSON array of pieces with x, y, z coordinates, in the form {"x":1, "y":2, "z":3}*/
    public static JSONArray jPuzzle = null;
    /*Available bonus effects*/
    public static Vector bonusEffects;
    /*Whether bonuses 501 and 603 are active*/
    public static boolean bonus501started = false;
    public static boolean bonus603started = false;
    private ProgressBar pbGlobal;
    public static Date bonus302 = null;
    public static Date bonus303 = null;
    public static Date bonus203 = null;
    public static Date bonus304 = null;
    public static Date bonus305 = null;
    public static int minX = 1;
    private AnimationSet as1;
    private AnimationSet as2;
    private AnimationSet as3;

    /**
     * Change reflects to indicate a specific position
     * @param xToFind Value of X coordinate of the point to mark
     * @param yToFind Value of Y coordinate of the point to mark
     * @param zToFind Value of Z coordinate of the point to mark
     */
    private void changeReflects(int xToFind, int yToFind, int zToFind) {
        reflect1.clearAnimation();
        reflect2.clearAnimation();
        reflect3.clearAnimation();
        if (as1 != null) {
            // The three listeners read the fields reflect2, as2, reflect3, as3 and reflect1, as1,
            // not the values they had when they were created. A listener left on an old set would
            // start the new sets, and two chains would then run at once.
            as1.setAnimationListener(null); // need this to stop animation chain
            as1.cancel();
            as1.reset();
        }
        if (as2 != null) {
            as2.setAnimationListener(null); // need this to stop animation chain
            as2.cancel();
            as2.reset();
        }
        if (as3 != null) {
            as3.setAnimationListener(null); // need this to stop animation chain
            as3.cancel();
            as3.reset();
        }
        reflect1 = new ImageView(this);
        reflect1.setImageBitmap(bReflect);
        reflect1.setScaleType(ImageView.ScaleType.FIT_START);
        reflect1.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        reflect2 = new ImageView(this);
        reflect2.setImageBitmap(bReflect);
        reflect2.setScaleType(ImageView.ScaleType.FIT_START);
        reflect2.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        reflect3 = new ImageView(this);
        reflect3.setImageBitmap(bReflect);
        reflect3.setScaleType(ImageView.ScaleType.FIT_START);
        reflect3.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        reflect1.setLayoutParams(layoutParams41);
        reflect2.setLayoutParams(layoutParams41);
        reflect3.setLayoutParams(layoutParams41);

        // The views are parked at x = 10000, which keeps them off-screen while idle. Each
        // TranslateAnimation subtracts 10000 from its X values, so while a set runs the view is
        // drawn at xPosRef instead.
        reflect1.setX(10000f);
        reflect1.setY(0);
        reflect2.setX(10000f);
        reflect2.setY(0);
        reflect3.setX(10000f);
        reflect3.setY(0);

        /*Calculate initial Y position for reflections*/
        float yPosRef1 = (float) size * (float) (2.8 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate initial X position for reflections*/
        float xPosRef1 = (float) size * (float) (6.05 - (0.52 * (double) xToFind) - (0.495 * (double) zToFind));
        float xPosRefEnd1 = (float) size * (float) 0.8;

        reflect1.setVisibility(View.VISIBLE);
        reflect2.setVisibility(View.VISIBLE);
        reflect3.setVisibility(View.VISIBLE);

        as1 = new AnimationSet(true);
        as2 = new AnimationSet(true);
        as3 = new AnimationSet(true);

        // With no fill-after, the view falls back to x = 10000 after every run, so it stays hidden
        // between runs of the chain.
        as1.setFillAfter(false);
        as2.setFillAfter(false);
        as3.setFillAfter(false);

        // The sets chain in a ring: as1 ending starts as2 on reflect2, as2 starts as3, and as3
        // starts as1 again. The loop runs until the listeners are cleared at the top of this
        // method.
        as1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Sets a random start offset of 0 to 5999 ms on the set as it starts, so the
                // glints do not repeat on a fixed rhythm.
                animation.setStartOffset(rand.nextInt(6000));
            }

            public void onAnimationEnd(Animation animation) {
                reflect2.startAnimation(as2);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Timeline of as1: fade in over 2000 to 2300 ms, stretch Y from 0.1 to 0.62 by 2600 ms,
        // shrink back by 3200 ms, slide 0.8 * size right over 2000 to 3200 ms, and fade out over
        // 2900 to 3200 ms.
        AlphaAnimation al = new AlphaAnimation(0, 0.5f);
        al.setDuration(300);
        al.setStartOffset(2000);
        as1.addAnimation(al);
        ScaleAnimation sa2 = new ScaleAnimation(1, 1, (float) 0.1, (float) 0.62, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(600);
        sa2.setStartOffset(2000);
        as1.addAnimation(sa2);
        sa2 = new ScaleAnimation(1, 1, (float) 0.62, (float) 0.1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(600);
        sa2.setStartOffset(2600);
        as1.addAnimation(sa2);
        TranslateAnimation ta1 = new TranslateAnimation(
                Animation.ABSOLUTE, xPosRef1 - 10000,
                Animation.ABSOLUTE, xPosRef1 + xPosRefEnd1 - 10000,
                Animation.ABSOLUTE, yPosRef1,
                Animation.ABSOLUTE, yPosRef1);
        ta1.setInterpolator(new BounceInterpolator());
        ta1.setDuration(1200);
        ta1.setStartOffset(2000);
        as1.addAnimation(ta1);
        al = new AlphaAnimation(0.5f, 0.0f);
        al.setDuration(300);
        al.setStartOffset(2900);
        as1.addAnimation(al);


        /*Calculate Y initial position of second reflections*/
        float yPosRef2 = (float) size * (float) (3.075 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate Y final position of second reflections*/
        float yPosRefEnd2 = (float) size * (float) (3.366 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate X position of second reflections*/
        float xPosRef2 = (float) size * (float) (5.9 - (0.52 * (double) xToFind) - (0.495 * (double) zToFind));
        float xPosRefEnd2 = (float) size * (float) 0.52;

        as2.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                animation.setStartOffset(rand.nextInt(6000));
            }

            public void onAnimationEnd(Animation animation) {
                reflect3.startAnimation(as3);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        al = new AlphaAnimation(0, 0.5f);
        al.setDuration(300);
        al.setStartOffset(2000);
        as2.addAnimation(al);
        sa2 = new ScaleAnimation(1, 1, (float) 0.1, (float) 0.82, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(450);
        sa2.setStartOffset(2000);
        as2.addAnimation(sa2);
        sa2 = new ScaleAnimation(1, 1, (float) 0.82, (float) 0.1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(450);
        sa2.setStartOffset(2450);
        as2.addAnimation(sa2);
        TranslateAnimation ta2 = new TranslateAnimation(
                Animation.ABSOLUTE, xPosRef2 - 10000,
                Animation.ABSOLUTE, xPosRef2 + xPosRefEnd2 - 10000,
                Animation.ABSOLUTE, yPosRef2,
                Animation.ABSOLUTE, yPosRefEnd2);
        ta2.setInterpolator(new BounceInterpolator());
        ta2.setDuration(900);
        ta2.setStartOffset(2000);
        as2.addAnimation(ta2);
        al = new AlphaAnimation(0.5f, 0.0f);
        al.setDuration(300);
        al.setStartOffset(2600);
        as2.addAnimation(al);

        /*Calculate Y final position of third reflections*/
        float yPosRefEnd3 = (float) size * (float) (3.13 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate Y initial position of third reflections*/
        float yPosRef3 = (float) size * (float) (3.35 - (0.28 * (double) xToFind) + (0.655 * (double) (6 - yToFind)) + (0.26 * (double) zToFind));
        /*Calculate X position of third reflections*/
        float xPosRef3 = (float) size * (float) (6.5 - (0.52 * (double) xToFind) - (0.495 * (double) zToFind));
        float xPosRefEnd3 = (float) size * (float) 0.44;

        as3.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                animation.setStartOffset(rand.nextInt(6000));
            }

            public void onAnimationEnd(Animation animation) {
                reflect1.startAnimation(as1);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        al = new AlphaAnimation(0, 0.5f);
        al.setDuration(300);
        al.setStartOffset(2000);
        as3.addAnimation(al);
        sa2 = new ScaleAnimation(1, 1, (float) 0.3, (float) 0.82, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(450);
        sa2.setStartOffset(2000);
        as3.addAnimation(sa2);
        sa2 = new ScaleAnimation(1, 1, (float) 0.82, (float) 0.2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(450);
        sa2.setStartOffset(2450);
        as3.addAnimation(sa2);
        TranslateAnimation ta3 = new TranslateAnimation(
                Animation.ABSOLUTE, xPosRef3 - 10000,
                Animation.ABSOLUTE, xPosRef3 + xPosRefEnd3 - 10000,
                Animation.ABSOLUTE, yPosRef3,
                Animation.ABSOLUTE, yPosRefEnd3);
        ta3.setInterpolator(new BounceInterpolator());
        ta3.setDuration(900);
        ta3.setStartOffset(2000);
        as3.addAnimation(ta3);
        al = new AlphaAnimation(0.5f, 0.0f);
        al.setDuration(300);
        al.setStartOffset(2600);
        as3.addAnimation(al);

        reflect1.startAnimation(as1);
    }


    /**
     * Class for pinch reduction/expansion of puzzle
     */
    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            clPuzzle.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            // Returning true makes the next scale factor relative to this event, so clPuzzle.scale
            // receives small step-by-step factors.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

    }

private class BonusCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
    private Context mContext;

    public BonusCallTask (Context context){
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        if (!DataHolder.working){
            pbGlobal.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Hashtable doInBackground(Hashtable[] data) {
        Hashtable dataIn = data[0];
        Hashtable<String,Object> dataOut = new Hashtable<>();
        // dataIn must map "bonusEffect" to an Integer. The cast runs before the try block, so a
        // failure here is not turned into a "ko" result.
        int bonus = (int) dataIn.get("bonusEffect");
        Log.d("GamePuzzleTraining", "bonus : " + String.valueOf(bonus));
        dataOut.put("bonusEffect", bonus);
        Hashtable<String, Object> addMap = new Hashtable<>();
        JSONObject json = new JSONObject();
        try {
            // While DataHolder.working is set, the task answers "working" and changes nothing.
            // This method sets the flag and does not clear it.
            if (!DataHolder.working) {
                DataHolder.working = true;
                int bonusIndex = bonusEffects.indexOf(bonus);
                if (bonusIndex > -1) {
                    dataOut.put("result", "ok");
                    boolean deleteBonus = false;
                    // While bonus 603 is active, any bonus of 400 or above is used up and reported
                    // as "ko603", and none of its effect is applied.
                    if ((bonus603started) && (bonus >= 400)) {
                        dataOut.put("result", "ok");
                        // remove(int) drops the element at bonusIndex, not the value equal to
                        // bonus; the bonus is an int here, so the index overload is the one
                        // called. Every consuming branch relies on this to spend exactly one copy
                        // of the bonus.
                        bonusEffects.remove(bonusIndex);
                        json.put("effect", "ko603");
                    } else if (bonus == 100) {//Remove the entries with max Y (or else max Z) in column minX
                        bonusEffects.remove(bonusIndex);
                        //Find max value of Y and Z in column minX
                        int yMax = 1;
                        int zMax = 1;
                        for (int i = 0; i < jPuzzle.length(); i++) {
                            if (jPuzzle.getJSONObject(i).getInt("x") == minX) {
                                //Check max Y
                                if (jPuzzle.getJSONObject(i).getInt("y") > yMax) {
                                    yMax = jPuzzle.getJSONObject(i).getInt("y");
                                }
                                //Check max Z
                                if (jPuzzle.getJSONObject(i).getInt("z") > zMax) {
                                    zMax = jPuzzle.getJSONObject(i).getInt("z");
                                }
                            }
                        }

                        //Delete entries of column minX with max Y if max Y is not 1
                        if (yMax != 1) {
                            JSONArray tempArray = new JSONArray();
                            int y = 1;
                            int z = 1;
                            // The loop walks jPuzzle from the end and appends forward, so
                            // tempArray comes out in reverse order. Every filtering branch below
                            // does the same, so each applied bonus reverses the surviving entries.
                            for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                                if (jPuzzle.getJSONObject(i).getInt("x") == minX) {
                                    if (jPuzzle.getJSONObject(i).getInt("y") == yMax) {
                                        deleteBonus = true;
                                        // The reply carries y = yMax with z left at 1. In the Z
                                        // branch below it carries z = zMax with y left at 1.
                                        y = yMax;
                                        //Discard current JSONObject
                                    } else {
                                        tempArray.put(jPuzzle.getJSONObject(i));
                                    }
                                } else {
                                    tempArray.put(jPuzzle.getJSONObject(i));
                                }
                            }
                            jPuzzle = tempArray;
                            if (deleteBonus) {
                                json.put("effect", "ok");
                                json.put("y", y);
                                json.put("z", z);
                            } else {
                                json.put("effect", "ko");
                            }

                            //Otherwise delete entries of column minX with max Z if max Z is not 1
                        } else if (zMax != 1) {
                            JSONArray tempArray = new JSONArray();
                            int y = 1;
                            int z = 1;
                            for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                                if (jPuzzle.getJSONObject(i).getInt("x") == minX) {
                                    if (jPuzzle.getJSONObject(i).getInt("z") == zMax) {
                                        deleteBonus = true;
                                        z = zMax;
                                        //Discard current JSONObject
                                    } else {
                                        tempArray.put(jPuzzle.getJSONObject(i));
                                    }
                                } else {
                                    tempArray.put(jPuzzle.getJSONObject(i));
                                }
                            }
                            jPuzzle = tempArray;
                            if (deleteBonus) {
                                json.put("effect", "ok");
                                json.put("y", y);
                                json.put("z", z);
                            } else {
                                json.put("effect", "ko");
                            }
                        } else {
                            json.put("effect", "ko");
                        }
                    } else if (bonus == 101) {//Remove column minX when it holds a single entry
                        bonusEffects.remove(bonusIndex);
                        //Count entries in column minX
                        int colX = 0;
                        for (int i = 0; i < jPuzzle.length(); i++) {
                            if (jPuzzle.getJSONObject(i).getInt("x") == minX) {
                                colX += 1;
                            }
                        }

                        //Delete column minX
                        if (colX == 1) {
                            JSONArray tempArray = new JSONArray();
                            for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                                if (jPuzzle.getJSONObject(i).getInt("x") != minX) {
                                    tempArray.put(jPuzzle.getJSONObject(i));
                                }
                            }
                            jPuzzle = tempArray;
                            minX+=1;
                            json.put("effect", "ok");
                            /*Updating y and z to find*/
                            if (bonus501started) {
                                yToFind = 1;
                                zToFind = 1;
                            }
                        } else {
                            json.put("effect", "ko");
                        }
                    } else if (bonus == 102) {//Remove max x with all y and z excepting 1,1
                        bonusEffects.remove(bonusIndex);
                        //Find max x
                        int maxX = 0;
                        for (int i = 0; i < jPuzzle.length(); i++) {
                            if (jPuzzle.getJSONObject(i).getInt("x") > maxX) {
                                maxX = jPuzzle.getJSONObject(i).getInt("x");
                            }
                        }
                        //Remove all y and z except 1,1 for max x
                        JSONArray tempArray = new JSONArray();
                        for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                            if (jPuzzle.getJSONObject(i).getInt("x") != maxX) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            } else if ((jPuzzle.getJSONObject(i).getInt("y") == 1) && (jPuzzle.getJSONObject(i).getInt("z") == 1)) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            }
                        }
                        jPuzzle = tempArray;
                        json.put("effect", "ok");
                    } else if (bonus == 200) {//Remove all at left from minX
                        bonusEffects.remove(bonusIndex);
                        //Remove all x < minX
                        JSONArray tempArray = new JSONArray();
                        for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                            if (jPuzzle.getJSONObject(i).getInt("x") >= minX) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            }
                        }
                        jPuzzle = tempArray;
                        json.put("effect", "ok");
                    } else if (bonus == 203) {//Timed bonus, start time recorded
                        // Timed bonuses only record their start time. They are not removed from
                        // bonusEffects, so the same bonus can be triggered again.
                        bonus203 = new Date();
                        json.put("effect", "ok");

                    } else if (bonus == 303) {//Timed bonus, start time recorded
                        bonus303 = new Date();
                        json.put("effect", "ok");

                    } else if (bonus == 304) {//Timed bonus, start time recorded
                        bonus304 = new Date();
                    } else if (bonus == 300) {
                        bonusEffects.remove(bonusIndex);
                        //Keep all x < minX and the 1,1 entries, remove the rest
                        JSONArray tempArray = new JSONArray();
                        for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                            // Keeps everything left of minX, plus every entry with y = 1 and z = 1
                            // from minX onward.
                            if (jPuzzle.getJSONObject(i).getInt("x") < minX) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            } else if ((jPuzzle.getJSONObject(i).getInt("y") == 1) && (jPuzzle.getJSONObject(i).getInt("z") == 1)) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            }
                        }
                        jPuzzle = tempArray;
                        /*Updating y and z to find*/
                        if (bonus501started) {
                            yToFind = 1;
                            zToFind = 1;
                        }
                        json.put("effect", "ok");

                    } else if (bonus == 301) {//Keep only the columns closer than 3 to minX
                        bonusEffects.remove(bonusIndex);
                        JSONArray tempArray = new JSONArray();
                        for (int i = jPuzzle.length() - 1; i >= 0; i--) {
                            // Entries left of minX give a negative difference and are always kept.
                            // For example, with minX = 4, columns up to x = 6 survive.
                            if ((jPuzzle.getJSONObject(i).getInt("x") - minX) < 3) {
                                tempArray.put(jPuzzle.getJSONObject(i));
                            }
                        }
                        jPuzzle = tempArray;
                        json.put("effect", "ok");
                    } else if (bonus == 302) {//Timed bonus, start time recorded
                        bonus302 = new Date();
                        json.put("effect", "ok");
                    } else if (bonus == 305) {//Timed bonus, start time recorded
                        bonus305 = new Date();
                        json.put("effect", "ok");
                    }
                } else {
                    // The bonus is not in bonusEffects, so nothing is applied.
                    dataOut.put("result", "ko");
                }
            } else {
                dataOut.put("result", "working");
            }
            dataOut.put("json", json);
        } catch (Exception e) {
            e.printStackTrace();
            dataOut.put("result", "ko");
        }
        return dataOut;
    }
}

}
