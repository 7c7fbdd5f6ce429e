package games.dixes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class GamePuzzleTrainingActivity extends ParentActivity  {

    ZoomableConstraintLayout clPuzzle ;
    private ArrayList<PuzzleDixe> alDixes         = new ArrayList<>();

    private NfcAdapter    mNfcAdapter;
    private int           size ;
    private String        gameId;

    public  static Boolean bMusic  = false;
    public  static Date    startGameDate;
    public  static int     minX    = 1  ;
    public  static boolean firstBonus = false;
    public  static Date    bonus204   = null ;
    public  static Date    bonus305   = null ;

    public  static int     goods      = 0 ;
    public  static int     error      = 0 ;

    public  static Vector   otherBonusEffects   ;
    public  static Vector   bonusEffects        ;

    private ImageView       ivGood1         ;
    private ImageView       ivGood2         ;
    private ImageView       ivGood3         ;
    private ImageView       ivBad1          ;

    BroadcastReceiver receiver              ;

    private Intent serviceIntent            ;

    private MediaPlayer     mPlayer   = null ;

    private ImageView ivSymb1  = null ;
    private ImageView ivSymb2  = null ;
    private ImageView ivSymb3  = null ;
    private ImageView ivSymb4  = null ;
    private ImageView ivSymb5  = null ;
    private ImageView ivSymb6  = null ;
    private ImageView ivSymb7  = null ;
    private ImageView ivSymb8  = null ;
    private ImageView ivSymb9  = null ;

    private AsyncTask networkCall = null ;

    @Override
    public void onBackPressed(){
        // super is not called, so this activity is not finished. The init screen is opened for the
        // same gameId.
        Intent newIntent = new Intent(GamePuzzleTrainingActivity.this, GameInitPuzzleActivity.class);
        newIntent.putExtra("gameId",gameId);
        startActivity(newIntent);
    }

    /**
     * Plays the drop-and-bounce animation for dixe. When dixeUnder is given, the animation runs on
     * dixeUnder's image instead, and dixe's image is only made visible after it ends.
     */
    private void fall (final PuzzleDixe dixe, final PuzzleDixe dixeUnder, int duration, int delayIndex){
         ImageView imgView ;
        if ( dixeUnder == null )
        {
            imgView = dixe.image;
        }
        else
        {
            imgView = dixeUnder.image ;

        }

        // Screen offset from the grid coordinates, scaled by size. For x=0, y=0, z=0 and size=100
        // this gives x1 = 150 and y1 = (3.93 - 4.1) * 100 = -17.
        float x1 = (float) ( (-0.52 * dixe.x) - (0.495 * dixe.z) + 1.5 ) * size;
        float y1 = (float) ( (0.655 * (6-dixe.y) ) + (0.26 * dixe.z) - (0.28 * dixe.x) - 4.1 ) * size;

        AnimationSet animationSet   = new AnimationSet(true);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                if ( dixeUnder != null  )
                {
                    Log.d("GamePuzzleActivity", "depth max : " + clPuzzle.getChildCount()) ;

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            // Runs only after the 1 ms fade, so the under piece is invisible
                            // before it leaves the layout. The iterator's own remove is needed to
                            // drop entries while looping; removing from alDixes directly would
                            // throw ConcurrentModificationException. Every entry at dixe's x, y, z
                            // with depth 0 is dropped, not only dixeUnder.
                            clPuzzle.removeView(dixeUnder.image);
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe dixeudapte = iterator.next();
                                if (dixeudapte.x == dixe.x && dixeudapte.y == dixe.y && dixeudapte.z == dixe.z && dixeudapte.depth == 0) {
                                    iterator.remove();
                                }
                            }
                        }
                    };

                    dixeUnder.image.animate().alpha(0f).setDuration(1).withEndAction(runnable).start();

                    dixe.image.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        imgView.setVisibility(View.VISIBLE);

        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(1);
        animationSet.addAnimation(alpha);

        Animation scale = new ScaleAnimation(0f, 1f,0f, 1f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                .5f);
        Random rand = new Random();

        int rand2 = rand.nextInt(200) ;
        // Every later step starts at the same base, delayIndex*500 + y*200 + rand2, where rand2 is
        // 0..199. For delayIndex=1, y=2, rand2=50 the drop starts at 950 ms. The scale-up lasts
        // exactly that long, so the piece finishes growing when the drop begins.
        int delay = delayIndex * 500 ;
        scale.setDuration(dixe.y * 200 + delay + rand2);
        animationSet.addAnimation(scale);

        // Drops the piece by 2.7*size over 500 ms. The later squash, stretch and settle steps are
        // offset +300, +500, +750 and +1150 ms from the same base, so changing one offset shifts
        // the bounce out of step with the others.
        Animation translation = new TranslateAnimation(Animation.ABSOLUTE,  x1,   Animation.ABSOLUTE,  x1,   Animation.ABSOLUTE,   y1,   Animation.ABSOLUTE,   y1 + 2.7f * size);
        translation.setInterpolator(new BounceInterpolator());
        translation.setDuration(500);
        translation.setStartOffset(delay + dixe.y * 200 + rand2);
        animationSet.addAnimation(translation);

        translation = new TranslateAnimation(Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,   0,   Animation.ABSOLUTE,   0 + 0.1f * size);
        translation.setInterpolator(new BounceInterpolator());
        translation.setDuration(250);
        translation.setStartOffset(delay + dixe.y * 200 + rand2 + 500);
        animationSet.addAnimation(translation);



        scale = new ScaleAnimation(1f, 1f,1f, 0.8f,
                Animation.ABSOLUTE, x1,
                Animation.ABSOLUTE, y1 + 7.7f*size);
        scale.setDuration(350);
        scale.setStartOffset(delay + dixe.y * 200 + rand2 + 300);
        animationSet.addAnimation(scale);

        scale = new ScaleAnimation(1f, 1f,1f, 1.3f,
                Animation.ABSOLUTE, x1,
                Animation.ABSOLUTE, y1 + 7.2f*size);
        scale.setDuration(400);
        scale.setStartOffset(delay + dixe.y * 200 + rand2 + 750);
        animationSet.addAnimation(scale);


        translation = new TranslateAnimation(Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,   0,   Animation.ABSOLUTE,   0 + -0.62f * size);
        translation.setInterpolator(new BounceInterpolator());
        translation.setDuration(400);
        translation.setStartOffset(delay + dixe.y * 200 + rand2 + 750);
        animationSet.addAnimation(translation);


        scale = new ScaleAnimation(1f, 1f,1f, 0.96f,
                Animation.ABSOLUTE, x1,
                Animation.ABSOLUTE, y1 + 7.7f*size);
        scale.setDuration(400);
        scale.setStartOffset(delay + dixe.y * 200 + rand2 + 1150);
        animationSet.addAnimation(scale);


        translation = new TranslateAnimation(Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,  0,   Animation.ABSOLUTE,   0,   Animation.ABSOLUTE,   0 + 0.35f * size);
        translation.setInterpolator(new BounceInterpolator());
        translation.setDuration(400);
        translation.setStartOffset(delay + dixe.y * 200 + rand2 + 1150);
        animationSet.addAnimation(translation);


        // Keeps the last transform; without it the view snaps back to its layout position once the
        // set ends.
        animationSet.setFillAfter(true);

        imgView.startAnimation(animationSet);
    }

    @Override
    protected void onStart()
    {
        Log.d("GamePuzzleActivity", "onStart");
        super.onStart();

        Date now = new Date() ;

        // These statics are reset each time the activity becomes visible, so coming back from the
        // background restarts the game clock, the counters and the bonus lists.
        startGameDate = now ;
        minX = 1 ;
        goods= 0 ;
        error= 0 ;
        otherBonusEffects = new Vector();
        bonusEffects       = new Vector();

        firstBonus = false ;
    }

    @Override
    protected void onStop() {

        if (bMusic)
            if ( mPlayer != null )
                mPlayer.stop();

        // Images and listeners are cleared and the references dropped so the symbol views hold no
        // bitmaps or callbacks once the activity is stopped.
        if ( ivSymb1 != null ) ivSymb1.setImageBitmap(null);
        if ( ivSymb2 != null ) ivSymb2.setImageBitmap(null);
        if ( ivSymb3 != null ) ivSymb3.setImageBitmap(null);
        if ( ivSymb4 != null ) ivSymb4.setImageBitmap(null);
        if ( ivSymb5 != null ) ivSymb5.setImageBitmap(null);
        if ( ivSymb6 != null ) ivSymb6.setImageBitmap(null);
        if ( ivSymb7 != null ) ivSymb7.setImageBitmap(null);
        if ( ivSymb8 != null ) ivSymb8.setImageBitmap(null);
        if ( ivSymb9 != null ) ivSymb9.setImageBitmap(null);

        if ( ivSymb1 != null ) ivSymb1.setOnClickListener(null);
        if ( ivSymb2 != null ) ivSymb2.setOnClickListener(null);
        if ( ivSymb3 != null ) ivSymb3.setOnClickListener(null);
        if ( ivSymb4 != null ) ivSymb4.setOnClickListener(null);
        if ( ivSymb5 != null ) ivSymb5.setOnClickListener(null);
        if ( ivSymb6 != null ) ivSymb6.setOnClickListener(null);
        if ( ivSymb7 != null ) ivSymb7.setOnClickListener(null);
        if ( ivSymb8 != null ) ivSymb8.setOnClickListener(null);
        if ( ivSymb9 != null ) ivSymb9.setOnClickListener(null);

        ivSymb1 = null ;
        ivSymb2 = null ;
        ivSymb3 = null ;
        ivSymb4 = null ;
        ivSymb5 = null ;
        ivSymb6 = null ;
        ivSymb7 = null ;
        ivSymb8 = null ;
        ivSymb9 = null ;

        Log.d("GamePuzzleActivity", "onStop");

        // Views are detached before their bitmaps are recycled so no view draws a recycled bitmap.
        // The cast requires every piece's drawable to be a BitmapDrawable.
        clPuzzle.removeAllViews();
        for ( PuzzleDixe dixe : alDixes ) {
            if ( dixe.image.getDrawable() != null )
                ((BitmapDrawable) dixe.image.getDrawable()).getBitmap().recycle();
        }

        // Also done in onDestroy, so music and the service are stopped whichever of the two runs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (serviceIntent != null)
            stopService(serviceIntent);

        super.onStop();

        // Runs after super.onStop; true interrupts the task's thread if it is running.
        if ( networkCall != null )
            networkCall.cancel(true);

    }

    @Override
    protected void onDestroy() {

        if (bMusic)
            if ( mPlayer != null )
                mPlayer.stop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (serviceIntent != null)
            stopService(serviceIntent);

        super.onDestroy();



    }


    @Override
    protected void onResume() {

        super.onResume();

        try {
            // Foreground dispatch may only be active while the activity is resumed; it is paired
            // with the disable in onPause. A null adapter leaves NFC reading off, and any failure
            // is ignored.
            if ( mNfcAdapter != null)
                GamePuzzleTrainingActivity.setupForegroundDispatch(this, mNfcAdapter);
        }   catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {

        try {
            if ( mNfcAdapter != null) {

                // Must run before super.onPause, while the activity is still in the foreground.
                GamePuzzleTrainingActivity.stopForegroundDispatch(this, mNfcAdapter);
            }
        }catch (Exception e) {

        }

        super.onPause();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        /**
         * This method gets called, when a new Intent gets associated with the current activity instance.
         * Instead of creating a new activity, onNewIntent will be called.
         *
         * In our case this method gets called, when the user attaches an Tag to the device.
         */

        handleIntent(intent);

    }

    private void handleIntent(Intent intent) {

        String action = intent.getAction();
        // A null or unrelated action matches no branch and is ignored. NDEF intents are only read
        // for text/plain, and tech intents only when the tag lists Ndef.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            new NdefReaderTask(this).execute(tag);

        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            if ("text/plain".equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask(this).execute(tag);
            } else {
                Log.d("DeckActivity", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask(this).execute(tag);
                    break;
                }
            }
        }
    }





    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        // SINGLE_TOP makes a scanned tag reach this running instance through onNewIntent instead
        // of starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        // The empty tech list together with the TAG_DISCOVERED filter lets any tag reach this
        // activity while it is in the foreground.
        String[][] filterArray = new String[0][];

        IntentFilter[] filters = new IntentFilter[1];
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, filterArray);
    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }



    /**
     * Shows one, two or three good marks for goods = 1, 2 or 3 and above, hides the bad mark, and
     * plays a sound. Zero or a negative count changes nothing.
     */
    private void setGoods() {

        try {
            if (goods == 1) {

                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                // Each tap gets its own player, which is released when playback completes. If
                // setDataSource throws, the catch below skips every icon update that follows.
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.brique));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.INVISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        // Resets the mark to full size in 1 ms, then shrinks it to almost nothing
                        // over 10 seconds, but only while neither bonus is active.
                        if (bonus204 == null && bonus305 == null)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f)
                                .setDuration(10000).start();

                    }
                };

                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(
                        1).withEndAction(runnable).start();


            } else if (goods == 2) {

                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.brique));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        if (bonus204 == null && bonus305 == null)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f)
                                    .setDuration(10000).start();

                    }
                };
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();
                ivGood2.clearAnimation();

                runnable = new Runnable() {
                    @Override
                    public void run() {

                        if (bonus204 == null && bonus305 == null)
                            ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f)
                                    .setDuration(10000).start();

                    }
                };

                ivGood2.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();

            } else if (goods >= 3) {

                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.ling_qun));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.VISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        // At three or more goods the marks shrink whatever the bonus state.
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f)
                                .setDuration(10000).start();

                    }
                };
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();
                ivGood2.clearAnimation();

                runnable = new Runnable() {
                    @Override
                    public void run() {

                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f)
                                .setDuration(10000).start();

                    }
                };

                ivGood2.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();

                ivGood3.clearAnimation();

                runnable = new Runnable() {
                    @Override
                    public void run() {

                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f)
                                .setDuration(10000).start();

                    }
                };

                ivGood3.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(runnable).start();

            }
        } catch ( Exception e ) {

        }

    }




}
