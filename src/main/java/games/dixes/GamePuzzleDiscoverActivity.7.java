package games.dixes;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import org.json.JSONObject;

public class GamePuzzleDiscoverActivity extends ParentActivity {

    ZoomableConstraintLayout clPuzzle;
    private float startFocusX;
    private float startFocusY;

    float mScaleFactor = 1.f;
    private ProgressBar pbGlobal;
    private int level;
    private String gameKey;
    private int size;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    private AnimationSet as1;
    private AnimationSet as2;

    private ConstraintLayout.LayoutParams layoutParams41;

    private Bitmap bReflect;
    private AnimationSet as3;
    Random rand = new Random();

    private void changeReflects(int figuresRemaining, int missed, int bonusEffect){
        // Listeners are detached before cancelling, so the old chain's onAnimationEnd cannot start
        // the next reflect and run alongside the new chain.
        if (as1 != null) { as1.setAnimationListener(null); as1.cancel(); as1.reset(); }
        if (as2 != null) { as2.setAnimationListener(null); as2.cancel(); as2.reset(); }
        if (as3 != null) { as3.setAnimationListener(null); as3.cancel(); as3.reset(); }

        // reflect1..3 start as null, so they must be set before the first call; otherwise these
        // calls throw.
        reflect1.clearAnimation();
        reflect2.clearAnimation();
        reflect3.clearAnimation();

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

        // Reflects are placed far off to the side; the translations below bring them back by the same offset.
        reflect1.setX(10000.f);
        reflect1.setY(0.f);
        // Worked example with size 100, figuresRemaining 5, missed 2, bonusEffect 0: y01 = 100 *
        // (2.80 - 1.40 + 4 * 0.655) = 402 and x01 = 100 * (6.05 - 2.60) = 345. Each remaining
        // figure moves the reflect up by 0.28 * size and left by 0.52 * size.
        float y01 = (float) size * (float) (2.80 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float x01 = (float) size * (float) (6.05 - (0.52 * figuresRemaining) - (0.495 *  bonusEffect));
        float x11 = (float) size * 0.8f;
        reflect1.setVisibility(View.VISIBLE);

        as1 = new AnimationSet(true);
        as2 = new AnimationSet(true);
        as3 = new AnimationSet(true);

        // Each reflect starts the next one when it ends, looping 1 -> 2 -> 3 -> 1 with a random delay.
        as1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Draws a new delay of 0 to 5999 ms each time this set starts, so the loop has no
                // fixed rhythm.
                int delay = rand.nextInt(6000);
                animation.setStartOffset(delay);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect2.startAnimation(as2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Timeline after the 2000 ms offset: fade in by 2300, grow until 2600, shrink until 3200,
        // fade out from 2900. Every child ends at 3200, so onAnimationEnd fires after the
        // fade-out.
        AlphaAnimation alpha = new AlphaAnimation(0.f, 0.5f);
        alpha.setDuration(300);
        alpha.setStartOffset(2000);
        as1.addAnimation(alpha);

        // Only the height scales (X stays at 1), around the view centre, from 0.1 to 0.62 and
        // back.
        ScaleAnimation scale = new ScaleAnimation(1.f, 1.f, 0.1f, 0.62f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(600);
        scale.setStartOffset(2000);

        as1.addAnimation(scale);

        scale = new ScaleAnimation(1.f, 1.f, 0.62f, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(600);
        scale.setStartOffset(2600);

        as1.addAnimation(scale);

        // View X is 10000, so an ABSOLUTE delta of x01 - 10000 draws the reflect at x01. In the
        // example it slides from 345 to 425 (x11 = 80) at the fixed height y01 = 402.
        TranslateAnimation trans = new TranslateAnimation(
                Animation.ABSOLUTE, x01 -10000.f,
                Animation.ABSOLUTE, x01+x11-10000.f,
                Animation.ABSOLUTE, y01,
                Animation.ABSOLUTE, y01);

        trans.setInterpolator(new BounceInterpolator());
        trans.setDuration(1200);
        trans.setStartOffset(2000);

        as1.addAnimation(trans);

        alpha = new AlphaAnimation(0.5f, 0.0f);
        alpha.setDuration(300);
        alpha.setStartOffset(2900);
        as1.addAnimation(alpha);

        reflect2.setX(10000.f);
        reflect2.setY(0.f);
        float y02 = (float) size * (float) (3.075 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float y12 = (float) size * (float) (3.366 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float x02 = (float) size * (float) (5.90 - (0.52 * figuresRemaining) - (0.495 *  bonusEffect));
        float x12 = (float) size * 0.52f;
        reflect2.setVisibility(View.VISIBLE);

        as2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                int delay = rand.nextInt(6000);
                animation.setStartOffset(delay);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect3.startAnimation(as3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Shorter cycle than as1: everything ends at 2900, and the fade-out starts at 2600.
        alpha = new AlphaAnimation(0.f, 0.5f);
        alpha.setDuration(300);
        alpha.setStartOffset(2000);
        as2.addAnimation(alpha);

        scale = new ScaleAnimation(1.f, 1.f, 0.1f, 0.82f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(450);
        scale.setStartOffset(2000);

        as2.addAnimation(scale);

        scale = new ScaleAnimation(1.f, 1.f, 0.82f, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(450);
        scale.setStartOffset(2450);

        as2.addAnimation(scale);

        // Unlike as1, this one also drifts downward, from y02 to y12.
        trans = new TranslateAnimation(
                Animation.ABSOLUTE, x02 -10000.f,
                Animation.ABSOLUTE, x02+x12-10000.f,
                Animation.ABSOLUTE, y02,
                Animation.ABSOLUTE, y12);

        trans.setInterpolator(new BounceInterpolator());
        trans.setDuration(900);
        trans.setStartOffset(2000);

        as2.addAnimation(trans);

        alpha = new AlphaAnimation(0.5f, 0.0f);
        alpha.setDuration(300);
        alpha.setStartOffset(2600);
        as2.addAnimation(alpha);

        reflect3.setX(10000.f);
        reflect3.setY(0.f);
        float y03 = (float) size * (float) (3.13 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float y13 = (float) size * (float) (3.35 - (0.28 * figuresRemaining) + (6-missed) * 0.655 + 0.26 * bonusEffect);
        float x03 = (float) size * (float) (6.50 - (0.52 * figuresRemaining) - (0.495 *  bonusEffect));
        float x13 = (float) size * 0.44f;
        reflect3.setVisibility(View.VISIBLE);

        as3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                int delay = rand.nextInt(6000);
                animation.setStartOffset(delay);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect1.startAnimation(as1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        alpha = new AlphaAnimation(0.f, 0.5f);
        alpha.setDuration(300);
        alpha.setStartOffset(2000);

        as3.addAnimation(alpha);

        scale = new ScaleAnimation(1f, 1f, 0.3f, 0.82f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(450);
        scale.setStartOffset(2000);

        as3.addAnimation(scale);

        scale = new ScaleAnimation(1.f, 1.f, 0.82f, 0.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(450);
        scale.setStartOffset(2450);

        as3.addAnimation(scale);

        // The Y values are swapped relative to as2, so this reflect moves up, from y13 to y03.
        trans = new TranslateAnimation(
                Animation.ABSOLUTE, x03 -10000.f,
                Animation.ABSOLUTE, x03+x13-10000.f,
                Animation.ABSOLUTE, y13,
                Animation.ABSOLUTE, y03);

        trans.setInterpolator(new BounceInterpolator());
        trans.setDuration(900);
        trans.setStartOffset(2000);

        as3.addAnimation(trans);

        alpha = new AlphaAnimation(0.5f, 0.0f);
        alpha.setDuration(300);
        alpha.setStartOffset(2600);
        as3.addAnimation(alpha);

        // Only the first set is started here; as2 and as3 are started by the previous set's
        // onAnimationEnd.
        reflect1.startAnimation(as1);
    }

    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float endSpan;
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d("GamePuzzle", "onScaleBegin ; startFocusX : " + startFocusX + "; startFocusY : " + startFocusY);
            // Returning true is needed for the detector to deliver the onScale events that follow.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            Log.d("GamePuzzle", "OnPinch - onScale - mScaleFactor before : " + mScaleFactor);

            Log.d("GamePuzzleDiscover", "startFocusX : " + startFocusX + "; startFocusY : " + startFocusY);

            clPuzzle.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

            // Returning true makes the next getScaleFactor relative to this event, so
            // clPuzzle.scale receives step-by-step factors rather than the total since the pinch
            // began.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d("GamePuzzle", "OnPinch - onScaleEnd");
        }
    }

    /**
     * Loads a figure image for an ImageView. The input table needs "figureId" and "imageView". It
     * looks in the app-private "figures_skills" directory first, using a file named after the
     * figure id.
     */
    private class Image3CallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public Image3CallTask(Context context){
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(Hashtable... hts) {

            Hashtable output = new Hashtable();

            Hashtable input = hts[0];
            String figureId = String.valueOf(input.get("figureId"));

            output.put("imageView", (ImageView) input.get("imageView"));

            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);

            File figuresPath = new File(directory, figureId);

            String figureImage = null;
            Bitmap img = null;
            // Download and cache the figure image when it is not stored locally yet
            if (! figuresPath.exists()) {

                try {
                    JSONObject json = getJSONObjectFromURI("/figure-id?id=" + figureId + "&locale=" + DataHolder.locale);

                    if(json.getString("result").equals("ok")) {
                        figureImage = json.getString("perso_skills");

                        String pictureUri = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                        img = BitmapFactory.decodeStream((InputStream) new URL(pictureUri).getContent());

                        FileOutputStream fos = new FileOutputStream(figuresPath);

                        // PNG ignores the quality argument; the 100 only satisfies the signature.
                        img.compress(Bitmap.CompressFormat.PNG, 100, fos);

                        fos.flush();
                        fos.close();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {

                img = BitmapFactory.decodeFile(figuresPath.toString());
            }

            if (img == null) {
                Log.d("SkillsActivity", "img null - figureid : " + figureId + "; figureImage : " + figureImage);
            }
            output.put("img", img);

            output.put("figureId", figureId);

            return output;
        }

        protected void onProgressUpdate(String... things) {

        }

        /**
         * Runs on the UI thread. A missing view or a wrong type there is logged rather than
         * thrown.
         */
        protected void onPostExecute(Hashtable things) {

            try {

                ImageView imageView = (ImageView) things.get("imageView");

                imageView.setImageBitmap((Bitmap) things.get("img"));

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the bonus to "/puzzle-bonus". DataHolder.working guards against overlapping requests:
     * a call made while it is set returns result "working" and sends nothing.
     */
    private class BonusCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public BonusCallTask(Context context){
            mContext = context;
        }

        protected void onPreExecute() {

            // The progress bar is shown only when no other request is running.
            if (! DataHolder.working) {

                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        protected Hashtable doInBackground(Hashtable... hts) {

            Hashtable output = new Hashtable<>();
            JSONObject json = null;

            Hashtable input = hts[0];

            // The unboxing cast sits outside any try, so a missing or non-Integer "bonusEffect"
            // ends the task with an exception.
            int bonus = (int) input.get("bonusEffect");

            output.put("bonusEffect", bonus);

            Hashtable<String, String> headers = new Hashtable<>();

            try {

                // Starts as "ok". The branches below overwrite it with "ko" or "working".
                output.put("result", "ok");

                if (! DataHolder.working) {

                    DataHolder.working = true;

                    try {
                        if (DataHolder.connected && DataHolder.account == null) {

                            reconnect();
                        }

                    } catch (Exception e) {

                        output.put("network_failure", e.getMessage());
                        output.put("result", "ko");
                    }

                    if (DataHolder.connected && DataHolder.account != null) {

                        headers.put("jwt-token", DataHolder.account.getIdToken());

                        try {

                            // The token is sent as a header, not in the query string. The query
                            // also carries level, key and bonus.
                            json = getJSONObjectFromURI("/puzzle-bonus?" + "type=discover&" + "level=" + level + "&key=" + gameKey + "&bonus=" + bonus, headers);

                            // Expired token: reconnect once and retry the request
                            if (json.optString("result").equals("token_timeout")) {

                                Log.d("MainActivity", "disconnected");

                                simpleReconnect();

                                // After simpleReconnect, the retry uses a freshly read token. Only
                                // one retry is made.
                                headers.put("jwt-token", DataHolder.account.getIdToken());

                                json = getJSONObjectFromURI("/puzzle-bonus?" + "type=discover&" + "level=" + level + "&key=" + gameKey + "&bonus=" + bonus, headers);
                            }

                            output.put("result", "ok");

                        } catch (Exception e) {}

                    } else {

                        output.put("result", "ko");
                    }
                } else {

                    output.put("result", "working");
                }

                // Hashtable rejects null values. A null json (the request failed or was skipped)
                // therefore throws here, and the catch below sets the result to "ko".
                output.put("json", json);

            } catch (Exception e) {

                e.printStackTrace();

                output.put("result", "ko");
            }

            return output;
        }
    }

}
