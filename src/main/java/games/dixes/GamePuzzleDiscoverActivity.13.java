package games.dixes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.Tag;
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

public class GamePuzzleDiscoverActivity extends ParentActivity {
    public static Boolean bMusic = false;
    private Animation blinkAnimation;
    private CountDownTimerView cdtView1;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;
    ZoomableConstraintLayout clPuzzle;
    private ImageView ivBad1;
    private ImageView ivBlink;
    private ImageView ivBonus1;
    private ImageView ivBonus2;
    private ImageView ivBonus3;
    private ImageView ivFigures;
    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ImageView ivMenu;
    private ImageView ivOtherBonus1;
    private ImageView ivOtherBonus2;
    private ImageView ivOtherBonus3;
    private ImageView ivSymboles;
    private int level;
    private ProgressBar pbGlobal;
    BroadcastReceiver receiver;
    private Intent serviceIntent;
    private Chronometer simpleChronometer;
    private int size;
    private String text_ko;
    private String text_ok;
    private TextView tvDescription;
    private TextView tvFigures;
    private TextView tvMenu;
    private TextView tvNumber;
    private TextView tvNumberDixes;
    private TextView tvSymboles;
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
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    private ImageView ivMiniFigure = null;
    private MediaPlayer mPlayer = null;
    private boolean bonus302 = false;
    private boolean bonus401 = false;
    private ImageView[] ivResponse = new ImageView[90];

    /**
     * onPostExecute runs on the UI thread, so it can change views directly. mContext is handed on
     * to ImageCallTask.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {
        private Context mContext;

        // Updates the board with the answer received for a scanned tag.
        @Override
        protected void onPostExecute(Hashtable res) {
            // Any exception, such as a missing JSON key or a null res or jDixes, ends the method
            // silently. The steps after it are skipped, including the reset of DataHolder.working
            // and the dixe count.
            try {
            // On "ko" only the busy flag and the progress bar are cleared. On "working" both stay
            // as they are. Both results still reach the dixe count at the end.
            if (res.get("result").equals("ko")) {
                DataHolder.working = false;
                pbGlobal.setVisibility(View.INVISIBLE);
            } else if (!res.get("result").equals("working")) {
                JSONObject json = null;
                int newMinX;
                tvDescription.setText("");
                json = (JSONObject) res.get("json");
                // An "already" answer changes nothing on the board but still clears the busy flag
                // below.
                if (!json.has("already")) {
                    if (json.getString("found").equals("true")) {
                        if (json.has("win")) {
                            // On a win the receiver is unregistered and the service stopped before
                            // the board is frozen. Background music is stopped only when bMusic is
                            // set.
                            LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);
                            stopService(serviceIntent);
                            if (bMusic) {
                                if (mPlayer != null) {
                                    if (mPlayer.isPlaying()) {
                                        mPlayer.stop();
                                    }
                                }
                            }
                            // The win sound is prepared asynchronously, starts when ready and is
                            // released on completion, so the activity keeps no reference to it.
                            MediaPlayer winPlayer = new MediaPlayer();
                            winPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            winPlayer.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.win));
                            winPlayer.prepareAsync();
                            winPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer player) {
                                    player.start();
                                }
                            });
                            winPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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

                            // This assumes all 90 response views exist; the loop bound matches the
                            // array size.
                            for (int i = 0; i < 90; i++) {
                                ivResponse[i].setVisibility(View.INVISIBLE);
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

                            // time is in seconds. For example, 125 shows as "02:05".
                            String minutes = String.format("%02d", json.getInt("time") / 60);
                            int itsec = json.getInt("time") % 60;

                            simpleChronometer.stop();
                            simpleChronometer.setText(minutes + ":" + String.format("%02d", itsec));

                            // Stars already earned appear at once. Each newly earned star first
                            // jumps to 4x scale in 1 ms, then shrinks to normal size over 2 s. For
                            // example, oldStars 1 and newStars 3 animates stars 2 and 3.
                            int oldStars = (int) json.getInt("oldStars");
                            ivOldStar1.setVisibility(View.VISIBLE);
                            ivOldStar2.setVisibility(View.VISIBLE);
                            ivOldStar3.setVisibility(View.VISIBLE);
                            if (oldStars >= 1) {ivNewStar1.setVisibility(View.VISIBLE);}
                            if (oldStars >= 2) {ivNewStar2.setVisibility(View.VISIBLE);}
                            if (oldStars == 3) {ivNewStar3.setVisibility(View.VISIBLE);}

                            int newStars = (int) json.getInt("newStars");
                            if (oldStars == 0 && newStars >= 1) {
                                ivNewStar1.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewStar1.setVisibility(View.VISIBLE);
                                        ivNewStar1.animate().setDuration(2000).scaleX(1).scaleY(1).start();
                                    }
                                }).start();
                            }
                            if (oldStars <= 1 && newStars >= 2) {
                                ivNewStar2.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewStar2.setVisibility(View.VISIBLE);
                                        ivNewStar2.animate().setDuration(2000).scaleX(1).scaleY(1).start();
                                    }
                                }).start();
                            }
                            if (oldStars <= 2 && newStars == 3) {
                                ivNewStar3.animate().setDuration(1).scaleX(4).scaleY(4).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivNewStar3.setVisibility(View.VISIBLE);
                                        ivNewStar3.animate().setDuration(2000).scaleX(1).scaleY(1).start();
                                    }
                                }).start();
                            }

                            // After a win every dixe is dimmed to the same 0.4 alpha used for
                            // passed dixes.
                            for (PuzzleDixe pDixe : alDixes) {
                                pDixe.image.setAlpha(0.4f);
                            }
                        } else {
                            tvDescription.setText("");
                            setGoods(json.getInt("goods"));
                            newMinX = json.getInt("minX");
                            // The counter shows newMinX - 1.
                            tvNumber.setText(String.valueOf(newMinX - 1));
                            // With bonus302 the dixes in the new front column are dimmed as well.
                            if (bonus302) {
                                for (PuzzleDixe pDixe : alDixes) {
                                    if (pDixe.x == newMinX) {
                                        pDixe.image.setAlpha(0.4f);
                                    }
                                }
                            }
                            // depth is one past the number of dixes with a larger x. It is the
                            // child index at which the blink marker is put back, so that marker is
                            // layered among the dixes by column.
                            int sizeView = 0;
                            for (PuzzleDixe pDixe : alDixes) {
                                if (newMinX < pDixe.x) {
                                    sizeView++;
                                }
                            }
                            final int depth = sizeView + 1;
                            if (bonus401) {
                                // The animation is cleared, cancelled and reset, and the view is
                                // removed, before it is moved. Re-adding it at the new depth is
                                // what changes its drawing layer.
                                ivBlink.clearAnimation();
                                blinkAnimation.cancel();
                                blinkAnimation.reset();
                                clPuzzle.removeView(ivBlink);
                                // The blink marker steps 0.52*size left and 0.28*size down for
                                // each unit of newMinX, the same offsets by which passed dixes
                                // slide below. With size 100 and newMinX 2: x = 100*(6-1.04-0.495)
                                // = 446.5 and y = 100*(3.1-0.56+3.275+0.26) = 607.5.
                                ivBlink.setX((float) (size) * (float)(6-(newMinX*0.52)-0.495));
                                ivBlink.setY((float)size * (float)(3.1-(newMinX*0.28)+3.2750000000000004+0.26));
                                ivBlink.startAnimation(blinkAnimation);
                                Log.d("GamePuzzleDiscover","depth : "+depth);
                                clPuzzle.addView(ivBlink,depth);
                            }

                            // An explicit Iterator is used because dixes are removed while
                            // looping. Removing through a for-each would throw
                            // ConcurrentModificationException.
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pDixe = iterator.next();
                                // Dixes in the new front column shrink to a tenth of their size.
                                if (pDixe.x == newMinX) {
                                    pDixe.image.setScaleX(0.1f);
                                    pDixe.image.setScaleY(0.1f);
                                }

                                // The dixe at the answered (newMinX, y, z) has its figure loaded
                                // into ivMiniFigure on the thread pool, so the UI thread does not
                                // wait for it.
                                if (pDixe.x == newMinX && pDixe.y == json.getInt("y") && pDixe.z == json.getInt("z")) {
                                    Hashtable tabParams = new Hashtable();
                                    tabParams.put("figureImage", pDixe.figureImage);
                                    tabParams.put("imageView", ivMiniFigure);
                                    tabParams.put("figureId", pDixe.figureId);
                                    tabParams.put("symb","minifigure");
                                    new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Hashtable[]{tabParams});
                                }

                                // Dixes behind the new front are dimmed and slide down-right by
                                // (0.52, 0.28)*size over 200 ms. Alpha 0.4 marks a dixe as already
                                // done, so each one moves only once.
                                if (pDixe.x <= newMinX - 1) {
                                    if (pDixe.image.getAlpha()!=0.4f) {
                                        pDixe.image.setAlpha(0.4f);
                                        pDixe.image.animate().x((float) (pDixe.image.getX() + (double) size * 0.52)).y((float) (pDixe.image.getY() + (double) size * 0.28)).setDuration(200).start();
                                    }
                                }

                                // Dixes four or more columns behind leave both the layout and
                                // alDixes, and their drawable is cleared. For example, with
                                // newMinX 7 every dixe with x <= 3 goes.
                                if (pDixe.x <= newMinX - 4) {
                                    clPuzzle.removeView(pDixe.image);
                                    iterator.remove();
                                    pDixe.image.setImageDrawable(null);
                                }
                            }

                            // REFLECTS
                            clPuzzle.removeView(reflect1);
                            clPuzzle.removeView(reflect2);
                            clPuzzle.removeView(reflect3);
                            changeReflects(newMinX,json.getInt("y") ,json.getInt("z"));
                            // The reflects go in child order after every dixe with a larger x,
                            // then after those at the same x with a smaller z, then after those at
                            // the same x and z with a smaller y. All three are added at the same
                            // index, so each add pushes the earlier ones back: reflect3 is drawn
                            // first and reflect1 last, on top.
                            sizeView = 0;
                            for (PuzzleDixe pDixe : alDixes) {
                                if (newMinX < pDixe.x) {
                                    sizeView++;
                                } else if (newMinX == pDixe.x) {
                                    if (json.getInt("z") > pDixe.z) {
                                        sizeView++;
                                    } else if (json.getInt("z") == pDixe.z) {
                                        if (json.getInt("y") > pDixe.y) {
                                            sizeView++;
                                        }
                                    }
                                }
                            }

                            clPuzzle.addView(reflect1,sizeView+1);
                            clPuzzle.addView(reflect2,sizeView+1);
                            clPuzzle.addView(reflect3,sizeView+1);
                        }
                    } else if (json.getString("found").equals("tooManyBonus")) {
                        // This uses the same front-to-back ordering as the reflects, but the
                        // replacement image is inserted at sizeView itself.
                        int sizeView = 0;
                        for (PuzzleDixe pDixe : alDixes) {
                            if (json.getInt("x") < pDixe.x || (json.getInt("x") == pDixe.x && json.getInt("z") > pDixe.z) || (json.getInt("x") == pDixe.x && json.getInt("z") == pDixe.z && json.getInt("y") > pDixe.y)) {
                                sizeView++;
                            }
                        }

                        for (PuzzleDixe pDixe : alDixes) {
                            if (pDixe.x == json.getInt("x") && pDixe.y == json.getInt("y") && pDixe.z == json.getInt("z")) {
                                // Only the dixe at the answered (x, y, z) is rebuilt as
                                // "bonus_ok". Its index i in jDixes is passed to createDixe, and
                                // the new view replaces the old one both in the layout and in the
                                // list entry.
                                for (int i = 0; i < jDixes.length(); i++) {
                                    if (pDixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        ImageView ivTemp = createDixe("bonus_ok", pDixe.first, pDixe.second, pDixe.up, i, pDixe.x, pDixe.y, pDixe.z);
                                        clPuzzle.removeView(pDixe.image);
                                        pDixe.image = ivTemp;

                                        clPuzzle.addView(ivTemp, sizeView);
                                        ivTemp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                    } else if (json.getString("found").equals("bonus")) {
                        int sizeView = 0;
                        Log.d("GamePuzzleDiscover", ">>>>> BONUS !!!");
                        for (PuzzleDixe pDixe : alDixes) {
                            if (json.getInt("x") < pDixe.x || (json.getInt("x") == pDixe.x && json.getInt("z") > pDixe.z) || (json.getInt("x") == pDixe.x && json.getInt("z") == pDixe.z && json.getInt("y") > pDixe.y)) {
                                sizeView++;
                            }
                        }

                        for (PuzzleDixe pDixe : alDixes) {
                            if (pDixe.x == json.getInt("x") && pDixe.y == json.getInt("y") && pDixe.z == json.getInt("z")) {

                                for (int i = 0; i < jDixes.length(); i++) {
                                    if (pDixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        ImageView ivTemp = createDixe("bonus_ok", pDixe.first, pDixe.second, pDixe.up, i, pDixe.x, pDixe.y, pDixe.z);
                                        clPuzzle.removeView(pDixe.image);
                                        pDixe.image = ivTemp;

                                        clPuzzle.addView(ivTemp, sizeView);
                                        ivTemp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }

                        // The bonus takes the first free slot, and -1 marks a slot as free. When
                        // all three are taken, nothing is shown.
                        int bonusEffect = json.getInt("bonusEffect");
                        if (bonus1 == -1) {
                            setBonus(bonusEffect, ivBonus1, cdtView1, json.getInt("minX"), "bonus1");
                        } else if (bonus2 == -1) {
                            setBonus(bonusEffect, ivBonus2, cdtView2, json.getInt("minX"), "bonus2");
                        } else if (bonus3 == -1) {
                            setBonus(bonusEffect, ivBonus3, cdtView3, json.getInt("minX"), "bonus3");
                        }

                    } else if (json.getString("found").equals("bonus103")) {
                        // Only the first slot holding 103 is cleared. It is marked free at once,
                        // while its icon still takes 3 s to shrink. The end action restores scale
                        // 1 so the icon can be shown again later.
                        if (bonus1 == 103) {
                            ivBonus1.animate().scaleX((float) 0.00001).scaleY((float) 0.00001).setDuration(3000).withEndAction(new Runnable() {
                                public void run() {
                                    ivBonus1.setVisibility(View.INVISIBLE);
                                    ivBonus1.setScaleX(1);
                                    ivBonus1.setScaleY(1);
                                }
                            }).start();
                            bonus1 = -1;
                        } else if (bonus2 == 103) {
                            ivBonus2.animate().scaleX((float) 0.00001).scaleY((float) 0.00001).setDuration(3000).withEndAction(new Runnable() {
                                public void run() {
                                    ivBonus2.setVisibility(View.INVISIBLE);
                                    ivBonus2.setScaleX(1);
                                    ivBonus2.setScaleY(1);
                                }
                            }).start();
                            bonus2 = -1;
                        } else if (bonus3 == 103) {
                            ivBonus3.animate().scaleX((float) 0.00001).scaleY((float) 0.00001).setDuration(3000).withEndAction(new Runnable() {
                                public void run() {
                                    ivBonus3.setVisibility(View.INVISIBLE);
                                    ivBonus3.setScaleX(1);
                                    ivBonus3.setScaleY(1);
                                }
                            }).start();
                            bonus3 = -1;
                        }
                    } else if (json.getString("found").equals("bonus305")) {
                        // nothing to show for this bonus
                    } else {
                        // Any other found value counts as a miss. The error sound plays once it is
                        // prepared and is released when it completes.
                        MediaPlayer mp = new MediaPlayer();
                        mp.setAudioStreamType(AudioManager.STREAM_RING);
                        mp.setDataSource(GamePuzzleDiscoverActivity.this, Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.error));
                        mp.prepareAsync();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                            }
                        });

                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mpCompletion) {
                                mpCompletion.release();
                            }
                        });
                        // The miss text is shown only below level 8.
                        if (level < 8) {
                            tvDescription.setText(text_ko);
                        }
                        ivGood1.setVisibility(View.INVISIBLE);
                        ivGood2.setVisibility(View.INVISIBLE);
                        ivGood3.setVisibility(View.INVISIBLE);
                        ivBad1.setVisibility(View.VISIBLE);
                        // Good icons hide and the bad icon snaps to full size in 1 ms, then
                        // shrinks over 10 s. clearAnimation comes first so that a new miss
                        // restarts the effect.
                        ivBad1.clearAnimation();
                        ivBad1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(new Runnable() {
                            public void run() {
                                ivBad1.animate().scaleX((float) 0.00001).scaleY((float) 0.00001).setDuration(10000).start();
                            }
                        }).start();

                    }
                }
                DataHolder.working = false;
                pbGlobal.setVisibility(View.INVISIBLE);
            }
                // This count runs for every result. Only dixes with a nonzero depth count. The
                // alert frames switch on when the count reaches jDixes.length()-1 or 29. For
                // example, with 30 entries in jDixes they switch on at 29.
                int sizeDixe = 0;
                for (PuzzleDixe pDixe : alDixes) {
                    if (pDixe.depth!=0) {
                        sizeDixe++;
                    }
                }
                tvNumberDixes.setText(String.valueOf(sizeDixe));
                if (sizeDixe >= jDixes.length()-1 || sizeDixe >= 29) {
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
            } catch(Exception e) {
                // ignored
            }

        }

    }

}
