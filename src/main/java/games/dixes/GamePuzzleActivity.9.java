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
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleActivity extends ParentActivity {

    ZoomableConstraintLayout clPuzzle;
    private boolean bonus302;
    private boolean bonus401;
    private int size;
    private int bonus1;
    private int bonus2;
    private int bonus3;
    private ProgressBar pbGlobal;
    private ArrayList<PuzzleDixe> alDixes;
    private TextView tvNumber;
    private JSONArray jDixes;
    private ImageView ivBad1;
    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private CountDownTimerView cdtView1;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;
    private ImageView ivBonus1;
    private ImageView ivBonus2;
    private ImageView ivBonus3;
    private ImageView ivAlertRight;
    private ImageView ivAlertBottom;
    private ImageView ivAlertUp;
    private ImageView ivAlertLeft;
    private TextView tvNumberDixes;
    private ImageView ivBlink;
    private ImageView reflect1;
    private ImageView reflect2;
    private ImageView reflect3;
    private String gameKey;
    private Animation blinkAnimation;
    private ImageView ivMiniFigure;

    /**
     * Sends a symbol proposal to the server and applies the reply to the board, the bonus slots
     * and the alerts.
     */
    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ResponseCallTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            // The bar is left alone while another request runs, because that request hides it when
            // it finishes.
            if (!DataHolder.working) {
                pbGlobal.setVisibility(ProgressBar.VISIBLE);
            }
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable<String, Object> hInfos = new Hashtable<>();

            String proposed = (String) params[0].get("proposed");
            Hashtable<String, Object> hParams = new Hashtable<>();

            try {
                hInfos.put("result", "ok");
                // DataHolder.working lets only one request run at a time. A second task returns
                // "working" and leaves the flag and the progress bar to the running one. Every
                // other outcome clears the flag in onPostExecute.
                if (DataHolder.working) {
                    hInfos.put("result", "working");
                    Log.d("GamePuzzleActivity", "working");
                    return hInfos;
                }
                DataHolder.working = true;

                try {
                    // The reconnect is tried only when connected without an account. If it throws,
                    // the failure is recorded, and the check below still decides whether to go on.
                    if ((DataHolder.connected && DataHolder.account == null)) {
                        reconnect();
                    }
                } catch (Exception e) {
                    hInfos.put("network_failure", e.getMessage());
                    hInfos.put("result", "ko");
                }

                // No request can be sent without a connection and an account, because the token
                // comes from the account.
                if (!DataHolder.connected || DataHolder.account == null) {
                    hInfos.put("result", "ko");
                    return hInfos;
                }

                hParams.put("jwt-token", DataHolder.account.getIdToken());

            } catch (Exception e) {
                e.printStackTrace();
                hInfos.put("result", "ko");
                return hInfos;
            }

            try {
                JSONObject jResult = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=symbole&proposed=" + proposed, hParams);
                // On a token timeout the app reconnects once, refreshes the token and repeats the
                // same request once. The second reply is used whatever its result.
                if (jResult.optString("result").equals("token_timeout")) {
                    Log.d("MainActivity", "disconnected");
                    simpleReconnect();
                    hParams.put("jwt-token", DataHolder.account.getIdToken());
                    jResult = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=symbole&proposed=" + proposed, hParams);
                }

                hInfos.put("result", jResult.getString("result"));
                Log.d("GamePuzzleActivity", "jResult puzzle-response : " + jResult.toString());
                hInfos.put("json", jResult);
            } catch (Exception e) {
            }

            return hInfos;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable hInfos) {
            try {
                int minX;
                // A "ko" reply frees the busy flag. A "working" reply changes nothing, because the
                // flag belongs to the request that set it.
                if (hInfos.get("result").equals("ko")) {
                    DataHolder.working = false;
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                } else if (hInfos.get("result").equals("working")) {

                } else {
                    JSONObject jResponse = (JSONObject) hInfos.get("json");

                    if (jResponse.getString("found").equals("true")) {
                        setGoods(jResponse.getInt("goods"));
                        minX = jResponse.getInt("minX");
                        // The counter shows minX - 1.
                        tvNumber.setText(String.valueOf(minX - 1));

                        if (bonus302) {
                            for (final PuzzleDixe dixe : alDixes) {
                                if (dixe.x == minX) {
                                    dixe.image.setAlpha((float) 0.4);
                                }
                            }
                        }

                        int countDepth = 0;
                        for (final PuzzleDixe dixe : alDixes) {
                            if (minX < dixe.x) {
                                countDepth++;
                            }
                        }
                        // The blink goes one index past the dixes with a greater x, so all of them
                        // are drawn before it.
                        int depth = countDepth + 1;

                        if (bonus401) {
                            ivBlink.clearAnimation();
                            blinkAnimation.cancel();
                            blinkAnimation.reset();

                            // A view that still has a parent cannot be added again, so the blink
                            // is detached before it is re-inserted at its new index.
                            clPuzzle.removeView(ivBlink);
                            // The blink's position is linear in minX: each step of minX moves it
                            // 0.52*size left and 0.28*size up. The slide below uses the same step
                            // in the opposite direction. For example, size 100 and minX 3 give X =
                            // 100*(6 - 1.56 - 0.495) = 394.5 and Y = 100*(3.1 - 0.84 + 3.275 +
                            // 0.26) = 579.5.
                            ivBlink.setX((float) size * (float) (6 - (0.52 * minX) - 0.495));
                            ivBlink.setY((float) size * (float) (3.1 - (0.28 * minX) + 3.2750000000000004 + 0.26));
                            ivBlink.startAnimation(blinkAnimation);
                            Log.d("GamePuzzleDiscover", "depth : " + depth);
                            clPuzzle.addView(ivBlink, depth);
                        }

                        for (Iterator<PuzzleDixe> iterator = alDixes.iterator(); iterator.hasNext(); ) {
                            PuzzleDixe dixe = iterator.next();

                            // Every dixe at or below minX, including the answered row, is shrunk
                            // to 10%.
                            if (dixe.x <= minX) {
                                dixe.image.setScaleX(0.1f);
                                dixe.image.setScaleY(0.1f);
                            }

                            // Only the dixe at the answered (minX, y, z) loads its figure into the
                            // mini figure view.
                            if (dixe.x == minX && (dixe.y == jResponse.getInt("y")) && (dixe.z == jResponse.getInt("z"))) {
                                Hashtable<String, Object> hImage = new Hashtable<>();
                                hImage.put("figureImage", dixe.figureImage);
                                hImage.put("imageView", ivMiniFigure);
                                hImage.put("figureId", dixe.figureId);
                                hImage.put("symb", "minifigure");
                                new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Hashtable[]{hImage});
                            }
                            // The alpha test makes each dixe slide only once. Its alpha is set to
                            // 0.4 just before the slide, so later replies skip it. A dixe already
                            // faded by the bonus302 pass above will not slide either.
                            if (dixe.x <= minX - 1 && dixe.image.getAlpha() != (float) 0.4) {
                                dixe.image.setAlpha((float) 0.4);
                                dixe.image.animate().x((float) (dixe.image.getX() + (double) size * 0.52)).y((float) (dixe.image.getY() + (double) size * 0.28)).setDuration(200).start();
                            }
                            // Dixes four or more steps below minX leave both the layout and the
                            // list. The iterator removal avoids a ConcurrentModificationException,
                            // and clearing the drawable drops the reference to its image.
                            if (dixe.x <= minX - 4) {
                                clPuzzle.removeView(dixe.image);
                                iterator.remove();
                                dixe.image.setImageDrawable(null);
                            }
                        }

                        clPuzzle.removeView(reflect1);
                        clPuzzle.removeView(reflect2);
                        clPuzzle.removeView(reflect3);
                        int reflectDepth = 0;
                        for (final PuzzleDixe dixe : alDixes) {
                            // Draw order of the board: a dixe comes earlier if its x is greater.
                            // With the same x, it comes earlier if its z is smaller. With the same
                            // x and z, it comes earlier if its y is smaller. The count of dixes
                            // ahead of the answered position, plus one, is the child index for the
                            // reflects.
                            if (minX < dixe.x || ((minX == dixe.x) && jResponse.getInt("z") > dixe.z) || ((minX == dixe.x) && (jResponse.getInt("z") == dixe.z) && jResponse.getInt("y") > dixe.y)) {
                                reflectDepth++;
                            }
                        }
                        reflectDepth = reflectDepth + 1;
                        changeReflects(minX, jResponse.getInt("y"), jResponse.getInt("z"));
                        // All three reflects are inserted at the same index, so each insert pushes
                        // the earlier ones up. reflect3 ends at reflectDepth and is drawn first.
                        // reflect1 ends two above it and is drawn on top.
                        clPuzzle.addView(reflect1, reflectDepth);
                        clPuzzle.addView(reflect2, reflectDepth);
                        clPuzzle.addView(reflect3, reflectDepth);

                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);

                    } else if (jResponse.getString("found").equals("tooManyBonus")) {
                        // The replaced dixe is re-inserted at the same draw-order index the
                        // reflects use, so it keeps its place among its neighbours.
                        int depth = 0;
                        for (final PuzzleDixe dixe : alDixes) {
                            if (jResponse.getInt("minX") < dixe.x || ((jResponse.getInt("minX") == dixe.x) && jResponse.getInt("z") > dixe.z) || ((jResponse.getInt("minX") == dixe.x) && (jResponse.getInt("z") == dixe.z) && jResponse.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        for (final PuzzleDixe dixe : alDixes) {
                            if (dixe.x == jResponse.getInt("minX")) {
                                if (dixe.y == jResponse.getInt("y")) {
                                    if (dixe.z == jResponse.getInt("z")) {
                                        // The index of the matching id in jDixes is what
                                        // createDixe receives.
                                        for (int i = 0; i < jDixes.length(); i++) {
                                            if (dixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                                ImageView ivDixe = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, i, dixe.x, dixe.y, dixe.z);
                                                clPuzzle.removeView(dixe.image);
                                                dixe.image = ivDixe;
                                                clPuzzle.addView(ivDixe, depth);
                                                ivDixe.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    } else if (jResponse.getString("found").equals("bonus")) {
                        Log.d("GamePuzzleActivity", ">>>>> BONUS !!!");
                        int depth = 0;
                        for (final PuzzleDixe dixe : alDixes) {
                            if (jResponse.getInt("x") < dixe.x || ((jResponse.getInt("x") == dixe.x) && jResponse.getInt("z") > dixe.z) || ((jResponse.getInt("x") == dixe.x) && (jResponse.getInt("z") == dixe.z) && jResponse.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        for (final PuzzleDixe dixe : alDixes) {
                            if (dixe.x == jResponse.getInt("x")) {
                                if (dixe.y == jResponse.getInt("y")) {
                                    if (dixe.z == jResponse.getInt("z")) {
                                        for (int i = 0; i < jDixes.length(); i++) {
                                            if (dixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                                ImageView ivDixe = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, i, dixe.x, dixe.y, dixe.z);
                                                Log.d("GamePuzzleActivity", "changement du DiXe");
                                                clPuzzle.removeView(dixe.image);
                                                dixe.image = ivDixe;
                                                clPuzzle.addView(ivDixe, depth);
                                                ivDixe.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        int bonusEffect = jResponse.getInt("bonusEffect");
                        Log.d("GamePuzzleActivity", "bonusEffect : " + bonusEffect);
                        // A bonus takes the first slot holding -1. When all three are taken, the
                        // bonus is only logged and not shown.
                        if (bonus1 == -1) {
                            setBonus(bonusEffect, ivBonus1, cdtView1, jResponse.getInt("minX"), "bonus1");
                        } else if (bonus2 == -1) {
                            setBonus(bonusEffect, ivBonus2, cdtView2, jResponse.getInt("minX"), "bonus2");
                        } else if (bonus3 == -1) {
                            setBonus(bonusEffect, ivBonus3, cdtView3, jResponse.getInt("minX"), "bonus3");
                        } else {
                            Log.d("GamePuzzleActivity", "cant find bonus place !!!!");
                            Log.d("GamePuzzleActivity", "bonus1 : " + bonus1);
                            Log.d("GamePuzzleActivity", "bonus2 : " + bonus2);
                            Log.d("GamePuzzleActivity", "bonus3 : " + bonus3);
                        }
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    } else if (jResponse.getString("found").equals("bonus103")) {
                        // Only the first slot holding 103 is freed, and it is freed at once. Its
                        // icon shrinks over 3 s, then is hidden and rescaled to 1 so the slot
                        // shows at full size when reused.
                        if (bonus1 == 103) {
                            Runnable myRun = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus1.setVisibility(ImageView.INVISIBLE);
                                    ivBonus1.setScaleX(1f);
                                    ivBonus1.setScaleY(1f);
                                }
                            };
                            ivBonus1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(myRun).start();
                            bonus1 = -1;
                        } else if (bonus2 == 103) {
                            Runnable myRun = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus2.setVisibility(ImageView.INVISIBLE);
                                    ivBonus2.setScaleX(1f);
                                    ivBonus2.setScaleY(1f);
                                }
                            };
                            ivBonus2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(myRun).start();
                            bonus2 = -1;
                        } else if (bonus3 == 103) {
                            Runnable myRun = new Runnable() {
                                @Override
                                public void run() {
                                    ivBonus3.setVisibility(ImageView.INVISIBLE);
                                    ivBonus3.setScaleX(1f);
                                    ivBonus3.setScaleY(1f);
                                }
                            };
                            ivBonus3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(myRun).start();
                            bonus3 = -1;
                        }
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    } else if (jResponse.getString("found").equals("bonus305")) {
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    } else {
                        // Any other "found" value counts as a wrong answer: a sound plays, the
                        // good marks are hidden and the bad mark is shown.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mediaPlayer.setDataSource(GamePuzzleActivity.this, Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
                        mediaPlayer.prepareAsync();
                        // MediaPlayer posts its prepared event through the looper, so a listener
                        // set right after prepareAsync on this thread still receives it.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                // The player is released once playback completes, so each wrong
                                // answer creates and frees its own player.
                                mediaPlayer.release();
                            }
                        });

                        ivGood1.setVisibility(ImageView.INVISIBLE);
                        ivGood2.setVisibility(ImageView.INVISIBLE);
                        ivGood3.setVisibility(ImageView.INVISIBLE);
                        ivBad1.setVisibility(ImageView.VISIBLE);
                        ivBad1.clearAnimation();
                        Runnable myRun = new Runnable() {
                            @Override
                            public void run() {
                                ivBad1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                            }
                        };
                        // The 1 ms scale back to full size makes the 10 s shrink always start from
                        // full size, even when a previous shrink was still running.
                        ivBad1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(myRun).start();
                        DataHolder.working = false;
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                    }
                }

                // This count runs after every branch, including "ko" and "working". It counts list
                // entries whose depth is not 0.
                int sum = 0;
                for (Iterator<PuzzleDixe> iterator = alDixes.iterator(); iterator.hasNext(); ) {
                    PuzzleDixe dixe = iterator.next();
                    if (dixe.depth != 0) {
                        sum++;
                    }
                }
                tvNumberDixes.setText(String.valueOf(sum));
                // Alerts clear only while the count is below both jDixes.length() - 1 and 29. With
                // 20 entries in jDixes, a count of 18 clears them and 19 shows them.
                if (sum < jDixes.length() - 1 && sum < 29) {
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

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
