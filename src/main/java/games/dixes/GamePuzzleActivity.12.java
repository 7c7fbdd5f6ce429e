package games.dixes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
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

    protected static final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F'};
    private Animation blinkAnimation;
    private CountDownTimerView cdtView1;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;
    ZoomableConstraintLayout clPuzzle;
    private String gameKey;
    private ImageView ivBad1;
    private ImageView ivBlink;
    private ImageView ivBonus1;
    private ImageView ivBonus2;
    private ImageView ivBonus3;
    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ProgressBar pbGlobal;
    private int size;
    private TextView tvNumber;
    private TextView tvNumberDixes;
    private JSONArray jDixes;
    private ArrayList<PuzzleDixe> alDixes;
    /**
     * Bonus slots hold -1 when free, otherwise the effect code given to setBonus.
     */
    private int bonus1;
    private int bonus2;
    private int bonus3;
    private ImageView ivAlertUp;
    private ImageView ivAlertBottom;
    private ImageView ivAlertLeft;
    private ImageView ivAlertRight;
    private ImageView reflect1;
    private ImageView reflect2;
    private ImageView reflect3;
    private ImageView ivMiniFigure;
    private boolean bonus302;
    private boolean bonus401;

    /**
     * Reads a scanned NFC tag, sends its id to the server as a puzzle answer and updates the board
     * from the reply.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {

        private Context mContext ;

        public NdefReaderTask(Context context) {
            mContext = context;
        }

        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking gives the unsigned value, so byte -1 becomes 255 and prints as "FF".
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        protected void onPreExecute() {
            // The progress bar is shown only when no other request is running.
            if(!DataHolder.working)
                pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Tag... params) {
            Tag tag = params[0];
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }

            byte[] dixeId = tag.getId();

            String dixeText = new String();
            Hashtable data = new Hashtable();
            Hashtable headers = new Hashtable();

            // The hex form of the tag id is what gets sent as proposedId.
            data.put("dixeId", bytesToHex(dixeId));

            data.put("result", "ok");
            try {
                // DataHolder.working is a single busy flag shared by all requests. Only the
                // request that sets it here clears it in onPostExecute. A request that finds it
                // set returns "working", and that result leaves the flag and the progress bar
                // alone.
                if(!DataHolder.working) {
                    DataHolder.working = true;
                    try {

                        // Determine if a reconnection is needed before sending request to server
                        if(DataHolder.connected && DataHolder.account==null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        data.put("network_failure", e.getMessage());
                        data.put("result", "ko");
                    }
                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        Log.d("DeckActivity", "dixes-id : " + bytesToHex(dixeId));
                        try {
                            JSONObject jResult = getJSONObjectFromURI("/puzzle-response?key="+ gameKey + "&type=dixe&proposedId=" + bytesToHex(dixeId), headers);
                            // Determine if we likely have a token problem
                            if (jResult.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jResult = getJSONObjectFromURI("/puzzle-response?key="+ gameKey + "&type=dixe&proposedId=" + bytesToHex(dixeId), headers);
                            }

                            data.put("json", jResult);
                            data.put("result", jResult.getString("result"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        data.put("result", "ko");
                    }
                } else {
                    data.put("result", "working");
                }
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                data.put("result", "ko");
                return null;
            }
        }

        @Override
        protected void onPostExecute(Hashtable data) {
            try {
                if (data.get("result").equals("ko")) {
                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);
                } else if(data.get("result").equals("working")) {
                } else {
                    JSONObject jResult = (JSONObject) data.get("json");
                    if(jResult.has("already")) {
                    } else if(jResult.getString("found").equals("true")) {
                        setGoods(jResult.getInt("goods"));
                        int minX = jResult.getInt("minX");
                        tvNumber.setText(String.valueOf(minX - 1));
                        if(bonus302) {
                            for (PuzzleDixe dixe : alDixes) {
                                if (dixe.x == minX)
                                dixe.image.setAlpha(0.4f); // TODO animez ici pour bonus 302 ???
                            }
                        }
                        // Child index is one past the number of dixes with a larger x. ViewGroup
                        // draws children in index order, so ivBlink is drawn after those entries.
                        int depth = 0;
                        for(PuzzleDixe dixe : alDixes) {
                            if(minX < dixe.x)
                                depth++;
                        }
                        depth++;
                        if(bonus401) {

                            // The animation must be stopped and rewound before the view moves, so
                            // the blink restarts from its first frame at the new spot.
                            ivBlink.clearAnimation();
                            blinkAnimation.cancel();
                            blinkAnimation.reset();

                            clPuzzle.removeView(ivBlink);
                            // With size 100 and minX 2: x = 100 * (6 - 1.04 - 0.495) = 446.5 and y
                            // = 100 * (3.1 - 0.56 + 3.275 + 0.26) = 607.5. Each step of minX moves
                            // it by -0.52 * size and -0.28 * size.
                            ivBlink.setX(size * (float)(6f - 0.52 * minX - 0.495));
                            ivBlink.setY(size * (float)(3.1 - 0.28 * minX + 3.2750000000000004 + 0.26));
                            ivBlink.startAnimation(blinkAnimation);

                            Log.d("GamePuzzleDiscover", "depth : " + depth);
                            clPuzzle.addView(ivBlink, depth);
                        }
                        // Uses an explicit iterator so dixes can be removed from alDixes inside
                        // the loop without a ConcurrentModificationException.
                        Iterator<PuzzleDixe> iterator = alDixes.iterator();
                        while(iterator.hasNext()) {
                            PuzzleDixe dixe = iterator.next();
                            if(dixe.x == minX)
                                dixe.image.setScaleX(0.1f);
                            if(dixe.x == minX)
                                dixe.image.setScaleY(0.1f);
                            // Only the dixe at the x, y, z the server reported loads its miniature
                            // into ivMiniFigure. The thread pool lets it run alongside other
                            // AsyncTasks instead of queuing behind them.
                            if(dixe.x == minX && dixe.y == jResult.getInt("y") && dixe.z == jResult.getInt("z")) {
                                // Chargement de la miniature
                                Hashtable hashPassName = new Hashtable();
                                hashPassName.put("figureImage", dixe.figureImage);
                                hashPassName.put("imageView", ivMiniFigure);
                                hashPassName.put("figureId", dixe.figureId);
                                hashPassName.put("symb", "minifigure");
                                new GamePuzzleActivity.ImageCallTask(mContext).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,  hashPassName);
                            }
                            // Dims and slides each dixe in the columns behind minX only once. The
                            // alpha test stops a repeat result from sliding it again, and it works
                            // because the same float literal is set and compared. With size 100
                            // the slide is 52 px right and 28 px down over 200 ms.
                            if(dixe.x <= minX - 1 && dixe.image.getAlpha() != 0.4f) {
                                dixe.image.setAlpha(0.4f);
                                dixe.image.animate().x((float) (dixe.image.getX() + size * 0.52)).y((float) (dixe.image.getY() + size * 0.28)).setDuration(200).start();
                            }
                            // Dixes four or more columns behind minX leave both the layout and the
                            // list, and their drawable is cleared. This runs after the slide test
                            // on the same dixe.
                            if(dixe.x <= minX - 4) {
                                clPuzzle.removeView(dixe.image);
                                iterator.remove();
                                dixe.image.setImageDrawable(null);
                            }
                        }
                        clPuzzle.removeView(reflect1);
                        clPuzzle.removeView(reflect2);
                        clPuzzle.removeView(reflect3);
                        changeReflects(minX, jResult.getInt("y"), jResult.getInt("z"));
                        // Recount after the loop above, because dixes four or more columns back
                        // have just been dropped from alDixes.
                        depth = 0;
                        for(PuzzleDixe dixe : alDixes) {
                            // Counts the dixes drawn before the reported one: a larger x, or the
                            // same x with a smaller z, or the same x and z with a smaller y. The
                            // reflects go right after them.
                            if(minX < dixe.x || (minX == dixe.x && jResult.getInt("z") > dixe.z) || (minX == dixe.x && jResult.getInt("z") == dixe.z && jResult.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        depth++;
                        // All three reflects are inserted at the same index, so each insert pushes
                        // the previous ones up. The final order is reflect3, reflect2, reflect1,
                        // and reflect1 is drawn last, on top.
                        clPuzzle.addView(reflect1, depth);
                        clPuzzle.addView(reflect2, depth);
                        clPuzzle.addView(reflect3, depth);
                    } else if(jResult.getString("found").equals("tooManyBonus")) {
                        int depth = 0;
                        for(PuzzleDixe dixe : alDixes) {
                            if(jResult.getInt("minX") < dixe.x || (jResult.getInt("minX") == dixe.x && jResult.getInt("z") > dixe.z) || (jResult.getInt("minX") == dixe.x && jResult.getInt("z") == dixe.z && jResult.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        for(PuzzleDixe dixe : alDixes) {
                            if(dixe.x == jResult.getInt("minX") && dixe.y == jResult.getInt("y") && dixe.z == jResult.getInt("z")) {
                                for(int i = 0; i < jDixes.length(); i ++) {
                                    // The position i of the dixe in jDixes is what gets passed to
                                    // createDixe, so match by id.
                                    if(dixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        ImageView iv = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, i, dixe.x, dixe.y, dixe.z);
                                        clPuzzle.removeView(dixe.image);
                                        dixe.image = iv;
                                        // The replacement view takes the same place in drawing
                                        // order, computed above, as the view it replaces.
                                        clPuzzle.addView(iv, depth);
                                        iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                    } else if(jResult.getString("found").equals("bonus")) {
                        Log.d("GamePuzzleActivity", ">>>>> BONUS !!!");
                        int depth = 0;
                        for(PuzzleDixe dixe : alDixes) {
                            if(jResult.getInt("minX") < dixe.x || (jResult.getInt("minX") == dixe.x && jResult.getInt("z") > dixe.z) || (jResult.getInt("minX") == dixe.x && jResult.getInt("z") == dixe.z && jResult.getInt("y") > dixe.y)) {
                                depth++;
                            }
                        }
                        for(PuzzleDixe dixe : alDixes) {
                            if(dixe.x == jResult.getInt("minX") && dixe.y == jResult.getInt("y") && dixe.z == jResult.getInt("z")) {
                                for(int i = 0; i < jDixes.length(); i ++) {
                                    if(dixe.id.equals(jDixes.getJSONObject(i).getString("id"))) {
                                        ImageView iv = createDixe("bonus_ok", dixe.first, dixe.second, dixe.up, i, dixe.x, dixe.y, dixe.z);
                                        clPuzzle.removeView(dixe.image);
                                        dixe.image = iv;
                                        clPuzzle.addView(iv, depth);
                                        iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                        int bonusEffect = jResult.getInt("bonusEffect");
                        // A slot holding -1 is free, and the new bonus takes the first free one.
                        // If all three are taken, the effect is not shown.
                        if(bonus1 == -1) {
                            setBonus(bonusEffect, ivBonus1, cdtView1, jResult.getInt("minX"), "bonus1");
                        } else if(bonus2 == -1) {
                            setBonus(bonusEffect, ivBonus2, cdtView2, jResult.getInt("minX"), "bonus2");
                        } else if(bonus3 == -1) {
                            setBonus(bonusEffect, ivBonus3, cdtView3, jResult.getInt("minX"), "bonus3");
                        }
                    } else if(jResult.getString("found").equals("bonus103")) {
                        // Frees the first slot holding effect 103. The slot is marked free at once
                        // while the icon shrinks for 3 s. Scale is then reset to 1 so the view can
                        // be reused.
                        if(bonus1 == 103) {
                            Runnable runAfterBonus = new Runnable() {
                                public void run() {
                                    ivBonus1.setVisibility(View.INVISIBLE);
                                    ivBonus1.setScaleX(1);
                                    ivBonus1.setScaleY(1);
                                }
                            };
                            ivBonus1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(runAfterBonus).start();
                            bonus1 = -1;
                        } else if(bonus2 == 103) {
                            Runnable runAfterBonus = new Runnable() {
                                public void run() {
                                    ivBonus2.setVisibility(View.INVISIBLE);
                                    ivBonus2.setScaleX(1);
                                    ivBonus2.setScaleY(1);
                                }
                            };
                            ivBonus2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(runAfterBonus).start();
                            bonus2 = -1;
                        } else if(bonus3 == 103) {
                            Runnable runAfterBonus = new Runnable() {
                                public void run() {
                                    ivBonus3.setVisibility(View.INVISIBLE);
                                    ivBonus3.setScaleX(1);
                                    ivBonus3.setScaleY(1);
                                }
                            };
                            ivBonus3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(3000).withEndAction(runAfterBonus).start();
                            bonus3 = -1;
                        }
                    } else if(jResult.getString("found").equals("bonus305")) {
                    } else {
                        MediaPlayer mPlayer = new MediaPlayer();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        // The player releases itself when playback completes.
                        mPlayer.setDataSource(GamePuzzleActivity.this,Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
                        mPlayer.prepareAsync();
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });

                        ivGood1.setVisibility(View.INVISIBLE);
                        ivGood2.setVisibility(View.INVISIBLE);
                        ivGood3.setVisibility(View.INVISIBLE);
                        ivBad1.setVisibility(View.VISIBLE);
                        ivBad1.clearAnimation();
                        Runnable runAfterBad= new Runnable() {
                            public void run() {
                                ivBad1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                            }
                        };
                        // The 1 ms scale back to full size undoes any shrink still left from an
                        // earlier miss before the 10 s shrink starts.
                        ivBad1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runAfterBad).start();
                    }

                    DataHolder.working = false;
                    pbGlobal.setVisibility(View.INVISIBLE);

                }
                int inErrorCount = 0;
                for(PuzzleDixe dixe : alDixes) {
                    if(dixe.depth == 0)
                        continue;
                    inErrorCount++;
                }
                tvNumberDixes.setText(String.valueOf(inErrorCount));
                // Alert frames show once the count of dixes with nonzero depth reaches one less
                // than the number of dixes, or 29. For example, with 20 dixes the alert shows at
                // 19.
                if(inErrorCount >= jDixes.length() -1 || inErrorCount >= 29) {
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
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
