package games.dixes;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;

public class GamePuzzleActivity extends ParentActivity {

    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private JSONArray jDixes;
    private ArrayList<PuzzleDixe> alDixes;
    private int bonus1;
    private int bonus2;
    private int bonus3;
    private ImageView ivMiniFigure;
    private HashMap<String, Bitmap> hmEffects;
    private boolean bonus104;
    private boolean bonus202;
    private boolean bonus204;
    private boolean bonus302;
    private boolean bonus304;
    private boolean bonus305;
    private boolean otherbonus504;
    private ImageView[] ivResponse;
    private int[] idResponse;

    private void setBonus(int bonusEffect, ImageView ivBonus, CountDownTimerView cdtView, int minX, final String sBonus) {
        // A slot may be reused after a fade to 0.5 alpha or a shrink to near-zero scale, so both
        // are reset before the new effect shows.
        ivBonus.setAlpha(1f);
        ivBonus.setScaleX(1.0f);
        ivBonus.setScaleY(1.0f);
        // Effect icons are keyed by 15000000 plus the effect code, so effect 104 reads "15000104";
        // a missing key gives a null bitmap and an empty icon.
        ivBonus.setImageBitmap(hmEffects.get(String.valueOf(15000000 + bonusEffect)));
        ivBonus.setVisibility(View.VISIBLE);
        ivBonus.setAdjustViewBounds(true);

        // The hundreds digit picks the entrance animation; codes of 500 and above get none.
        if (bonusEffect >= 100 && bonusEffect < 200) {
            ivBonus.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
        } else if (bonusEffect >= 200 && bonusEffect < 300) {
            animateBonusRare(ivBonus);
        } else if (bonusEffect >= 300 && bonusEffect < 400) {
            animateBonusElite(ivBonus);
        } else if (bonusEffect >= 400 && bonusEffect < 500) {
            ivBonus.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
        }

        // These four effects start their countdown as soon as they are set, without a tap; s is
        // the length in seconds.
        if (bonusEffect == 104 || bonusEffect == 201 || bonusEffect == 202 || bonusEffect == 204) {
            cdtView.setVisibility(View.VISIBLE);
            int s = 0;
            if (bonusEffect == 104) {
                s = 180;
            } else if (bonusEffect == 201) {
                s = 30;
            } else if (bonusEffect == 202) {
                s = 60;
            } else if (bonusEffect == 204) {
                s = 120;
            }
            cdtView.start(s);
            if(bonusEffect==104) {
                try {
                    bonus104 = true;
                    // The half of ivResponse now showing (0-29 or 30-59) decides which figure
                    // range is checked, 3000001-3000020 or 3000101-3000120; answers whose figure
                    // is not among jDixes are hidden.
                    if (ivResponse[0].getVisibility() == View.VISIBLE) {
                        for (int i = 3000001; i <= 3000020; i++) {
                            boolean bFound = false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    bFound = true;
                                }
                            }
                            if (!bFound) {
                                for(int k=0;k<idResponse.length;k++) {
                                    if(idResponse[k]==i) {
                                        ivResponse[k].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    } else if (ivResponse[30].getVisibility() == View.VISIBLE) {
                        for (int i = 3000101; i <= 3000120; i++) {
                            boolean bFound = false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    bFound = true;
                                }
                            }
                            if (!bFound) {
                                for(int k=0;k<idResponse.length;k++) {
                                    if(idResponse[k]==i) {
                                        ivResponse[k].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }else if (bonusEffect==202) {
                bonus202=true;
                for(PuzzleDixe dixe:alDixes) {
                    // Dims every die at or right of minX except the one at y 1, z 1.
                    if(dixe.x>=minX && !(dixe.y==1&&dixe.z==1)) {
                        dixe.image.setAlpha(0.4f);
                    }
                }
            }else if(bonusEffect==204) {
                bonus204 = true;
            }
            final int bonusFinal = bonusEffect;
            Runnable end_of_animation = new Runnable() {
                public void run() {
                    if(sBonus.equals("bonus1")) {
                        bonus1 = -1;
                    }else if(sBonus.equals("bonus2")) {
                        bonus2 = -1;
                    }else if(sBonus.equals("bonus3")) {
                        bonus3 = -1;
                    }
                    cdtView.setVisibility(View.INVISIBLE);
                    ivBonus.setVisibility(View.INVISIBLE);
                    if (bonusFinal==104) {
                        bonus104 = false;
                        // Ending 104 shows all 30 answers again in whichever half is still
                        // visible.
                        if(ivResponse[0].getVisibility()==View.VISIBLE) {
                            for (int i = 0; i < 30; i++) {
                                ivResponse[i].setVisibility(View.VISIBLE);
                            }
                        }else if(ivResponse[30].getVisibility()==View.VISIBLE) {
                            for(int i=30;i<60;i++) {
                                ivResponse[i].setVisibility(View.VISIBLE);
                            }
                        }
                    }else if(bonusFinal==202) {
                        bonus202=false;
                    }else if(bonusFinal==204) {
                        bonus204 = false;
                        int duration = 10000;
                        // After 204 ends, the three good markers shrink away over 10 seconds.
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(duration).start();
                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(duration).start();
                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(duration).start();
                    }
                }
            };
            // The fade runs for the whole countdown, so the end action fires with the timer, e.g.
            // 180 s gives 180000 ms.
            ivBonus.animate().alpha(0.5f).setDuration(s*1000).withEndAction(end_of_animation).start();
        }

        if (bonusEffect == 100 || bonusEffect == 101 || bonusEffect == 102
                || bonusEffect == 200 || bonusEffect == 203
                || bonusEffect == 300 || bonusEffect == 301 || bonusEffect == 302 || bonusEffect == 303 || bonusEffect == 304 || bonusEffect == 305
                || bonusEffect == 400 || bonusEffect == 401 || bonusEffect == 402 || bonusEffect == 403 || bonusEffect == 404
                || bonusEffect == 500 || bonusEffect == 501 || bonusEffect == 502 || bonusEffect == 503 || bonusEffect == 505
                || bonusEffect == 600 || bonusEffect == 601 || bonusEffect == 602) {

            // Only these codes wait for a tap; the timed codes above start on their own.
            ivBonus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // While otherbonus504 is set, taps do nothing and the listener stays, so the
                    // bonus can still be used later.
                    if(!otherbonus504) {
                        // The listener is removed first so a second tap cannot fire the effect
                        // twice.
                        ivBonus.setOnClickListener(null);

                        if(bonusEffect==203 || bonusEffect==204 || (bonusEffect>=302&&bonusEffect<=305) || (bonusEffect>=401&&bonusEffect<=404) || (bonusEffect>=501&&bonusEffect<=503) || bonusEffect==600 || bonusEffect==601 || bonusEffect==602 || bonusEffect==603) {
                            int s = 0;
                            if(bonusEffect==304||bonusEffect==403) {
                                s = 180;
                            }else if(bonusEffect==203||bonusEffect==303||bonusEffect==305||bonusEffect==401||bonusEffect==402||bonusEffect==404||bonusEffect==501||bonusEffect==502||bonusEffect==600||bonusEffect==602||bonusEffect==603) {
                                s = 60;
                            }else if(bonusEffect==302) {
                                s = 10;
                            }else if(bonusEffect==503) {
                                s = 120;
                            }else if(bonusEffect==601) {
                                s = 300;
                            }
                            ivBonus.setAdjustViewBounds(true);
                            cdtView.setVisibility(View.VISIBLE);
                            cdtView.start(s);
                            Runnable end_of_animation = new Runnable() {
                                public void run() {
                                    if(sBonus.equals("bonus1")) {
                                        bonus1 = -1;
                                    }else if(sBonus.equals("bonus2")) {
                                        bonus2 = -1;
                                    }else if(sBonus.equals("bonus3")) {
                                        bonus3 = -1;
                                    }
                                    cdtView.setVisibility(View.INVISIBLE);
                                    ivBonus.setVisibility(View.INVISIBLE);
                                    if(bonusEffect==303) {
                                        ivMiniFigure.setVisibility(View.INVISIBLE);
                                    }
                                    if(bonusEffect==302) {
                                        bonus302=false;
                                    }
                                    if(bonusEffect==304) {
                                        bonus304=false;
                                    }
                                    if(bonusEffect==305) {
                                        bonus305=false;
                                    }
                                }
                            };
                            // As above, the end action clears the slot and the effect's flag when
                            // the countdown ends.
                            ivBonus.animate().alpha(0.5f).setDuration(s*1000).withEndAction(end_of_animation).start();
                        }else {
                            if(sBonus.equals("bonus1")) {
                                bonus1 = -1;
                            }else if(sBonus.equals("bonus2")) {
                                bonus2 = -1;
                            }else if(sBonus.equals("bonus3")) {
                                bonus3 = -1;
                            }
                            // Effects with no duration free their slot at once, and the icon
                            // shrinks out over 3 seconds.
                            ivBonus.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).start();
                        }
                        Hashtable<String,Integer> hParam = new Hashtable<>();
                        hParam.put("bonusEffect",bonusEffect);
                        // The thread-pool executor lets this run alongside other AsyncTasks
                        // instead of queuing behind them.
                        new BonusCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,hParam);
                    }
                }
            });
        }
        // The slot holds the active effect code until an end action or an instant use sets it back
        // to -1, which marks it as free.
        if(sBonus.equals("bonus1")) {
            bonus1 = bonusEffect;
        }else if(sBonus.equals("bonus2")) {
            bonus2 = bonusEffect;
        }else if(sBonus.equals("bonus3")) {
            bonus3 = bonusEffect;
        }
    }

    /**
     * src and dst each hold four x,y corner pairs (8 floats), and corner i of src maps to corner i
     * of dst. After this call, srcBitmap must not be used again.
     */
    private static Bitmap cornerPin(Bitmap srcBitmap, float[] src, float[] dst) {
        final Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        final Bitmap retBitmap = Bitmap.createBitmap(
                srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
                matrix, true);
        // The source bitmap is released once the transformed copy is made
        srcBitmap.recycle();

        return retBitmap;
    }
}
