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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import org.json.JSONObject;

public class GamePuzzleActivity extends ParentActivity {
    ZoomableConstraintLayout clPuzzle;

    //reflets
    private ImageView reflect1, reflect2, reflect3;
    private Bitmap bReflect;
    Random rand;
    private ConstraintLayout.LayoutParams layoutParams41;
    private AnimationSet as1, as2, as3;
    private int size;

    /**
     * Loads a figure image into an ImageView. Images are cached as PNG files named by figure id in
     * the private "figures_skills" directory. A cached file is decoded directly, so the network is
     * used only on a cache miss.
     */
    private class Image3CallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public Image3CallTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... paramss) {
            // Only the first Hashtable is read. It must hold "figureId" and "imageView".
            Hashtable params = paramss[0], ht = new Hashtable();
            JSONObject jsonObject;
            String sFigureId = String.valueOf(params.get("figureId")), perso_skills = null;
            Bitmap img = null;
            ht.put("imageView", (ImageView) params.get("imageView"));
            ContextWrapper cw = new ContextWrapper(mContext);
            File figuresDir = cw.getDir("figures_skills", Context.MODE_PRIVATE);
            File fExt = new File(figuresDir, sFigureId);
            if (!fExt.exists()) {
                try {
                    jsonObject = getJSONObjectFromURI("/figure-id?id=" + sFigureId + "&locale=" + DataHolder.locale);
                    // The image is fetched and cached only when the server answers "ok". Any other
                    // answer, or any exception, leaves img null.
                    if (jsonObject.getString("result").equals("ok")) {
                        perso_skills = jsonObject.getString("perso_skills");
                        String dixeIOUrl = DataHolder.dixeIO + "/dixes-media/" + perso_skills;
                        img = BitmapFactory.decodeStream((InputStream) new URL(dixeIOUrl).getContent());
                        FileOutputStream out = new FileOutputStream(fExt);
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                img = BitmapFactory.decodeFile(fExt.toString());
            }
            if (img == null){
                Log.d("SkillsActivity", "img null - figureid : " + sFigureId + "; figureImage : " + perso_skills);
            }
            // img may be null here. The ImageView then gets a null bitmap.
            ht.put("img", img);
            ht.put("figureId", sFigureId);
            return ht;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable ht) {
            ImageView imageView;
            try {
                imageView = (ImageView) ht.get("imageView");
                imageView.setImageBitmap((Bitmap) ht.get("img"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            clPuzzle.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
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

    private void changeReflects(int index, int indexGauche, int indexDroit) {

        reflect1.clearAnimation();
        reflect2.clearAnimation();
        reflect3.clearAnimation();
        // Listeners are detached before cancel and reset. Otherwise the old chain could fire
        // onAnimationEnd and start a set this call is about to replace.
        if (as1 != null) {
            as1.setAnimationListener(null);
            as1.cancel();
            as1.reset();
        }
        if (as2 != null) {
            as2.setAnimationListener(null);
            as2.cancel();
            as2.reset();
        }
        if (as3 != null) {
            as3.setAnimationListener(null);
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

        // All three views share one LayoutParams instance.
        reflect1.setLayoutParams(layoutParams41);
        reflect2.setLayoutParams(layoutParams41);
        reflect3.setLayoutParams(layoutParams41);

        // placed off screen; the translations below bring them back into view
        reflect1.setX(10000);
        reflect1.setY(0);
        reflect2.setX(10000);
        reflect2.setY(0);
        reflect3.setX(10000);
        reflect3.setY(0);


        //reflet AS1
        float fromlx1, fromly1, width1, tolx1, toly1, fromlx2, fromly2, width2, tolx2, toly2, fromlx3, fromly3, width3, tolx3, toly3;
        // All positions are multiples of size. Each step of index moves the sweep 0.28·size down
        // and 0.52·size left. Each step of indexDroit moves it 0.26·size down and 0.495·size left.
        // Each step of indexGauche below 6 moves it 0.655·size down.
        fromly1 = size * (float) (2.8 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        toly1 = fromly1;
        fromlx1 = size * (float) (6.05 - index * 0.52 - indexDroit * 0.495);
        width1 = size * 0.80f;
        tolx1 = fromlx1 + width1;

        reflect1.setVisibility(View.VISIBLE);
        reflect2.setVisibility(View.VISIBLE);
        reflect3.setVisibility(View.VISIBLE);
        as1 = new AnimationSet(true);
        as2 = new AnimationSet(true);
        as3 = new AnimationSet(true);
        as1.setFillAfter(false);
        as2.setFillAfter(false);
        as3.setFillAfter(false);


        // The three sets form a loop: as1 ends and starts as2, as2 starts as3, and as3 restarts
        // as1. The loop only stops when these listeners are detached at the top of the next call.
        as1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Draws a random start offset of 0 to 5999 ms for this set. It replaces any offset
                // set before, so the pauses between sweeps vary.
                animation.setStartOffset(rand.nextInt(6000));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect2.startAnimation(as2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // as1 timeline in ms: fade in 2000–2300, stretch 2000–2600, shrink 2600–3200, slide
        // 2000–3200, fade out 2900–3200. The fade-out must finish with the slide, or the view
        // would vanish while still opaque.
        AlphaAnimation aa1 = new AlphaAnimation(0f, 0.5f);
        aa1.setDuration(300);
        aa1.setStartOffset(2000);
        as1.addAnimation(aa1);

        ScaleAnimation sa1 = new ScaleAnimation(1f, 1f, 0.1f, 0.62f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa1.setDuration(600);
        sa1.setStartOffset(2000);
        as1.addAnimation(sa1);

        ScaleAnimation sa2 = new ScaleAnimation(1f, 1f, 0.62f, 0.1f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(600);
        sa2.setStartOffset(2600);
        as1.addAnimation(sa2);


        // Example with size = 100, index = 0, indexGauche = 6, indexDroit = 0: fromly1 = 280,
        // fromlx1 = 605 and tolx1 = 685. The view is drawn sliding from x 605 to 685 at y 280.
        TranslateAnimation ta1 = new TranslateAnimation(Animation.ABSOLUTE, fromlx1 - 10000, Animation.ABSOLUTE, tolx1 - 10000, Animation.ABSOLUTE, fromly1, Animation.ABSOLUTE, toly1);
        ta1.setInterpolator(new BounceInterpolator());
        ta1.setDuration(1200);
        ta1.setStartOffset(2000);
        as1.addAnimation(ta1);


        AlphaAnimation aa2 = new AlphaAnimation(0.5f, 0f);
        aa2.setDuration(300);
        aa2.setStartOffset(2900);
        as1.addAnimation(aa2);

        //reflet AS2
        fromly2 = size * (float) (3.075 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        // Unlike the first sweep, this one also moves down by 0.291·size as it slides.
        toly2 = size * (float) (3.366 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        fromlx2 = size * (float) (5.90 - index * 0.52 - indexDroit * 0.495);
        width2 = size * 0.52f;
        tolx2 = fromlx2 + width2;

        as2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animation.setStartOffset(rand.nextInt(6000));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect3.startAnimation(as3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // as2 and as3 share one timeline: fade in 2000–2300, stretch 2000–2450, shrink 2450–2900,
        // slide 2000–2900, fade out 2600–2900.
        AlphaAnimation aa3 = new AlphaAnimation(0f, 0.5f);
        aa3.setDuration(300);
        aa3.setStartOffset(2000);
        as2.addAnimation(aa3);

        ScaleAnimation sa3 = new ScaleAnimation(1f, 1f, 0.1f, 0.82f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa3.setDuration(450);
        sa3.setStartOffset(2000);
        as2.addAnimation(sa3);

        ScaleAnimation sa4 = new ScaleAnimation(1f, 1f, 0.82f, 0.1f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa4.setDuration(450);
        sa4.setStartOffset(2450);
        as2.addAnimation(sa4);


        TranslateAnimation ta2 = new TranslateAnimation(Animation.ABSOLUTE, fromlx2 - 10000, Animation.ABSOLUTE, tolx2 - 10000, Animation.ABSOLUTE, fromly2, Animation.ABSOLUTE, toly2);
        ta2.setInterpolator(new BounceInterpolator());
        ta2.setDuration(900);
        ta2.setStartOffset(2000);
        as2.addAnimation(ta2);


        AlphaAnimation aa4 = new AlphaAnimation(0.5f, 0f);
        aa4.setDuration(300);
        aa4.setStartOffset(2600);
        as2.addAnimation(aa4);


        //reflet AS3
        fromly3 = size * (float) (3.350 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        // This sweep moves up by 0.22·size as it slides.
        toly3 = size * (float) (3.130 - index * 0.28 + (6 - indexGauche) * 0.655 + indexDroit * 0.26);
        fromlx3 = size * (float) (6.5 - index * 0.52 - indexDroit * 0.495);
        width3 = size * 0.44f;
        tolx3 = fromlx3 + width3;


        as3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animation.setStartOffset(rand.nextInt(6000));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reflect1.startAnimation(as1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }); // fin du listener

        AlphaAnimation aa5 = new AlphaAnimation(0f, 0.5f);
        aa5.setDuration(300);
        aa5.setStartOffset(2000);
        as3.addAnimation(aa5);

        ScaleAnimation sa5 = new ScaleAnimation(1f, 1f, 0.3f, 0.82f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa5.setDuration(450);
        sa5.setStartOffset(2000);
        as3.addAnimation(sa5);

        ScaleAnimation sa6 = new ScaleAnimation(1f, 1f, 0.82f, 0.2f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        sa6.setDuration(450);
        sa6.setStartOffset(2450);
        as3.addAnimation(sa6);

        TranslateAnimation ta3 = new TranslateAnimation(Animation.ABSOLUTE, fromlx3 - 10000, Animation.ABSOLUTE, tolx3 - 10000, Animation.ABSOLUTE, fromly3, Animation.ABSOLUTE, toly3);
        ta3.setInterpolator(new BounceInterpolator());
        ta3.setDuration(900);
        ta3.setStartOffset(2000);
        as3.addAnimation(ta3);


        AlphaAnimation aa6 = new AlphaAnimation(0.5f, 0f);
        aa6.setDuration(300);
        aa6.setStartOffset(2600);
        as3.addAnimation(aa6);

        reflect1.startAnimation(as1);
    }
}
