package games.dixes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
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
import android.support.v7.app.AlertDialog;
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
import java.util.Iterator;
import java.util.Random;

/**
 * Puzzle screen: animates each dixe falling into its slot, shows the good/bad feedback icons with
 * a sound, and reads NFC tags while in the foreground.
 */
public class GamePuzzleActivity extends ParentActivity {
    private ImageView ivSymb1;
    private ImageView ivSymb2;
    private ImageView ivSymb3;
    private ImageView ivSymb4;
    private ImageView ivSymb5;
    private ImageView ivSymb6;
    private ImageView ivSymb7;
    private ImageView ivSymb8;
    private ImageView ivSymb9;
    private ArrayList<PuzzleDixe> alDixes;
    private int size;
    ZoomableConstraintLayout clPuzzle;
    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ImageView ivBad1;
    /**
     * Static, so the value is shared by every instance of this activity and survives it.
     */
    public static Boolean bMusic = false;
    private MediaPlayer mPlayer;
    private Intent serviceIntent;
    BroadcastReceiver receiver;
    private NfcAdapter mNfcAdapter;
    private boolean bonus204;
    private boolean bonus305;
    private String gameId;
    private String network_msg;
    private AsyncTask networkCall;

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this activity. It only starts
        // GameInitPuzzleActivity for the same gameId on top.
        Intent myIntent = new Intent(GamePuzzleActivity.this, GameInitPuzzleActivity.class);
        myIntent.putExtra("gameId", gameId);
        GamePuzzleActivity.this.startActivity(myIntent);
    }

    /**
     * Drops one dixe into place. When dixeTemp is non-null, its image does the fall and
     * puzzleDixe's own image is shown only once the fall ends. j is the stack index: each step of
     * j delays the start by 500 ms.
     */
    private void fall(PuzzleDixe puzzleDixe, PuzzleDixe dixeTemp, int i, int j) {
            ImageView iv;
        if (dixeTemp == null)
        iv = puzzleDixe.image;
        else
            iv = dixeTemp.image;
        // Screen offset from the slot coordinates, scaled by size. Example with size=100:
        // x=0,y=6,z=0 gives gapX=150, gapY=-410. x=1,y=0,z=1 gives gapX=48.5, gapY=-19.
        float gapX = size * (float) (1.5 - (puzzleDixe.x * 0.52) -(puzzleDixe.z * 0.495));
        float gapY = size * (float) ((-4.1) - (puzzleDixe.x * 0.28) +((6 - puzzleDixe.y) * 0.655) + (puzzleDixe.z * 0.26));
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
            // A null dixeTemp needs no swap, because the animated image already belongs to
            // puzzleDixe.
            if(dixeTemp!=null) {
                Log.d("GamePuzzleActivity", "depth max : "+clPuzzle.getChildCount());
                Runnable doWhenDone = new Runnable() {
                    @Override
                    public void run() {
                        clPuzzle.removeView(dixeTemp.image);
                        // Every depth-0 entry at the same x,y,z is dropped, not just dixeTemp.
                        // Iterator.remove keeps the loop free of ConcurrentModificationException.
                        Iterator<PuzzleDixe> it = alDixes.iterator();
                        while (it.hasNext()) {
                            PuzzleDixe currentDixe = it.next();
                            if (currentDixe.x == puzzleDixe.x && currentDixe.y == puzzleDixe.y && currentDixe.z == puzzleDixe.z && currentDixe.depth==0)
                                it.remove();
                        }
                    }
                };
                // The view is removed and the list pruned only in this end action, after the 1 ms
                // fade has run, not directly inside the listener callback.
                dixeTemp.image.animate().alpha(0.f).setDuration(1).withEndAction(doWhenDone).start();
                puzzleDixe.image.setVisibility(View.VISIBLE);
            }
            }
        });


        iv.setVisibility(View.VISIBLE);


        AlphaAnimation animation1;
        animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(1);
        animationSet.addAnimation(animation1);

        ScaleAnimation scaleAnimation0 = new ScaleAnimation(
                0, 1.0f, 0, 1.0f, // Start X, end X, start Y, end Y
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of X scaling, Y scaling
        // One random value in [0,199] is shared by every phase below, so the phases stay aligned
        // with each other while stacks stay slightly out of step.
        Random rand = new Random();
        int randomInt = rand.nextInt(200);
        int stackTime = 500;
        int dixeTime = 200;
        // Start delay = j*500 + y*200 + random. Example: j=1, y=2, random=50 gives 950 ms. The
        // dixe grows from nothing at its centre for exactly that delay. Every later phase is
        // offset from this same sum.
        scaleAnimation0.setDuration(j*stackTime+puzzleDixe.y*dixeTime+randomInt);
        animationSet.addAnimation(scaleAnimation0);

        // Child transforms in an AnimationSet are combined. This translate places the view at
        // gapX,gapY from the start and drops it by 2.7*size, so the later translates are relative
        // to it. Net final drop is 2.7+0.1-0.62+0.35 = 2.53*size, e.g. 253 px at size=100.
        TranslateAnimation animation3 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, gapX,TranslateAnimation.ABSOLUTE, gapX,
                TranslateAnimation.ABSOLUTE, gapY, TranslateAnimation.ABSOLUTE, gapY + size*2.7f);
        animation3.setInterpolator(new BounceInterpolator());
        animation3.setDuration(500);
        animation3.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt);
        animationSet.addAnimation(animation3);

        TranslateAnimation animation31 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, size*0.1f);
        animation31.setInterpolator(new BounceInterpolator());
        animation31.setDuration(250);
        // Starts exactly when the 500 ms fall ends.
        animation31.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+500);
        animationSet.addAnimation(animation31);


        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 1.0f, 1.0f, 0.80f, // Start X, end X, start Y, end Y
                Animation.ABSOLUTE, gapX, Animation.ABSOLUTE, gapY + size*7.7f); // Pivot point of X scaling, Y scaling
        scaleAnimation.setDuration(350);
        // Starts 300 ms into the fall, so the squash overlaps its last 200 ms.
        scaleAnimation.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+300);
        animationSet.addAnimation(scaleAnimation);

        // The Y scales multiply: 0.80*1.3*0.96 ≈ 0.998, so the dixe ends at about its full height.
        ScaleAnimation scaleAnimation1 = new ScaleAnimation(
                1.0f, 1.0f, 1.0f, 1.3f, // Start X, end X, start Y, end Y
                Animation.ABSOLUTE, gapX, Animation.ABSOLUTE, gapY + size*7.2f); // Pivot point of X scaling, Y scaling
        scaleAnimation1.setDuration(400);
        scaleAnimation1.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+750);
        animationSet.addAnimation(scaleAnimation1);

        TranslateAnimation animation41 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -size*0.62f);
        animation41.setInterpolator(new BounceInterpolator());
        animation41.setDuration(400);
        animation41.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+750);
        animationSet.addAnimation(animation41);


        ScaleAnimation scaleAnimation2 = new ScaleAnimation(
                1.0f, 1.0f, 1.0f, 0.96f, // Start X, end X, start Y, end Y
                Animation.ABSOLUTE, gapX, Animation.ABSOLUTE, gapY + size*7.7f); // Pivot point of X scaling, Y scaling
        scaleAnimation2.setDuration(400);
        scaleAnimation2.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+1150);
        animationSet.addAnimation(scaleAnimation2);


        TranslateAnimation animation5 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, size*0.35f);
        animation5.setInterpolator(new BounceInterpolator());
        animation5.setDuration(400);
        animation5.setStartOffset(j*stackTime+puzzleDixe.y*dixeTime+randomInt+1150);
        animationSet.addAnimation(animation5);



        // Keeps the final combined transform after the set ends. The view's layout position itself
        // never moves.
        animationSet.setFillAfter(true);
        iv.startAnimation(animationSet);

    }

    @Override
    protected void onStart() {
        Log.d("GamePuzzleActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // Reads the static bMusic, so the music flag set by any instance applies here.
        if(bMusic && mPlayer!=null)
            mPlayer.stop();
        if(ivSymb1!=null)
            ivSymb1.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb2!=null)
            ivSymb2.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb3!=null)
            ivSymb3.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb4!=null)
            ivSymb4.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb5!=null)
            ivSymb5.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb6!=null)
            ivSymb6.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb7!=null)
            ivSymb7.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb8!=null)
            ivSymb8.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb9!=null)
            ivSymb9.setImageBitmap(null); /// free mem in your ivSymb
        if(ivSymb1!=null)
            ivSymb1.setOnClickListener(null);
        if(ivSymb2!=null)
            ivSymb2.setOnClickListener(null);
        if(ivSymb3!=null)
            ivSymb3.setOnClickListener(null);
        if(ivSymb4!=null)
            ivSymb4.setOnClickListener(null);
        if(ivSymb5!=null)
            ivSymb5.setOnClickListener(null);
        if(ivSymb6!=null)
            ivSymb6.setOnClickListener(null);
        if(ivSymb7!=null)
            ivSymb7.setOnClickListener(null);
        if(ivSymb8!=null)
            ivSymb8.setOnClickListener(null);
        if(ivSymb9!=null)
            ivSymb9.setOnClickListener(null);
        // From here on these fields are null. Any later use must null-check them.
        ivSymb1=null;
        ivSymb2=null;
        ivSymb3=null;
        ivSymb4=null;
        ivSymb5=null;
        ivSymb6=null;
        ivSymb7=null;
        ivSymb8=null;
        ivSymb9=null;
        Log.d("GamePuzzleActivity", "onStop");
        // Views leave the layout before their bitmaps are recycled, so nothing draws a recycled
        // bitmap. The cast requires every dixe drawable to be a BitmapDrawable.
        clPuzzle.removeAllViews();
        Iterator<PuzzleDixe> it = alDixes.iterator();
        while (it.hasNext()) {
            PuzzleDixe currentDixe = it.next();
            if(currentDixe.image.getDrawable()!=null)
                ((BitmapDrawable)(currentDixe.image).getDrawable()).getBitmap().recycle();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if(serviceIntent!=null)
            stopService(serviceIntent);
        super.onStop();
        // Runs after super.onStop(). cancel(true) may interrupt the task's background thread.
        if(networkCall!=null)
            networkCall.cancel(true);
    }

    @Override
    protected void onDestroy(){
        if(bMusic && mPlayer!=null)
            mPlayer.stop();
        // Also done in onStop. LocalBroadcastManager ignores unregistering a receiver it no longer
        // holds.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if(serviceIntent!=null)
            stopService(serviceIntent);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reconnects only when the session is marked connected but the account is gone. The
        // exception message picks the text: "network" or "google" select specific messages,
        // anything else gets the generic one. OK leads to the history screen.
        if(DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            }
            catch(Exception e){
                  network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res
                            .getString(R.string.msg_error_networkKO);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res
                            .getString(R.string.msg_error_googleKO);
                new android.app.AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(network_msg)
                        .setPositiveButton(
                                DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        ParentActivity.goHistory(GamePuzzleActivity.this);
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
            }
        }
        // Foreground dispatch may only be enabled while resumed. onPause disables it, keeping the
        // two calls paired.
        try {
            if(mNfcAdapter!=null)
                setupForegroundDispatch(this, mNfcAdapter);
        }
        catch(Exception e)
        {/*not supporting NFC*/}
    }

    @Override
    protected void onPause()
    {
        try {
            if(mNfcAdapter!=null)
                stopForegroundDispatch(this, mNfcAdapter);
        }
        catch(Exception e)
        {/*not supporting NFC*/}
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Tag intents arrive here because the dispatch PendingIntent uses
        // FLAG_ACTIVITY_SINGLE_TOP, reusing the running instance.
        handleIntent(intent);
    }

        private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // NDEF intents are read only for text/plain. TECH intents are read only when the tag lists
        // Ndef, and at most once thanks to the break.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                (new NdefReaderTask(GamePuzzleActivity.this)).execute(tag);
            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                String type = intent.getType();
                if ("text/plain".equals(type)) {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    (new NdefReaderTask(GamePuzzleActivity.this)).execute(tag);
                } else {
                    Log.d("DeckActivity", "Wrong mime type: " + type);
                }
            } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                String[] techList = tag.getTechList();
                String searchedTech = Ndef.class.getName();
                for (String aTechList : techList) {
                    if (searchedTech.equals(aTechList)) {
                        (new NdefReaderTask(GamePuzzleActivity.this)).execute(tag);
                        break;
                    }
                }
            }
        }

        public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
            final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

            final IntentFilter[] filters = new IntentFilter[1];
            // With an empty tech list and this single filter, dispatch matches
            // ACTION_TAG_DISCOVERED only.
            final String[][] techList = new String[][]{};

            filters[0] = new IntentFilter();
            filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            filters[0].addCategory(Intent.CATEGORY_DEFAULT);


            adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        }

        public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
            adapter.disableForegroundDispatch(activity);
        }

    /**
     * Shows nb good icons (1, 2, or 3 for any nb >= 3) and hides the bad icon. nb <= 0 does
     * nothing. Each call builds its own MediaPlayer, which is released once playback completes.
     */
    private void setGoods(int nb) {
        try {
            if (nb == 1) {
                MediaPlayer player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setDataSource(GamePuzzleActivity.this, Uri
                        .parse("android.resource://"
                                + this.getPackageName() + "/2131558404"));
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();

                    }
                });
                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.INVISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);

                ivBad1.setVisibility(View.INVISIBLE);
                // clearAnimation only stops a View Animation. The scale-to-1 below then replaces
                // any running shrink on the same properties. Each icon snaps back to full size,
                // then shrinks over 10 s.
                ivGood1.clearAnimation();
                Runnable doWhenDone = new Runnable() {
                    @Override
                    public void run() {
                        // For nb 1 and 2, an active bonus204 or bonus305 keeps the icon at full
                        // size. For nb >= 3 the shrink always runs.
                        if(!bonus204 && !bonus305)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone).start();
            } else if (nb == 2) {
                MediaPlayer player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setDataSource(GamePuzzleActivity.this, Uri
                        .parse("android.resource://"
                                + this.getPackageName() + "/2131558404"));
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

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
                Runnable doWhenDone = new Runnable() {
                    @Override
                    public void run() {
                        if(!bonus204 && !bonus305)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone).start();
                ivGood2.clearAnimation();
                Runnable doWhenDone2 = new Runnable() {
                    @Override
                    public void run() {
                        if(!bonus204 && !bonus305)
                            ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood2.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone2).start();
            } else if (nb >= 3) {
                MediaPlayer player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setDataSource(GamePuzzleActivity.this, Uri
                        .parse("android.resource://"
                                + this.getPackageName() + "/2131558406"));
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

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
                Runnable doWhenDone = new Runnable() {
                    @Override
                    public void run() {
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone).start();
                ivGood2.clearAnimation();
                Runnable doWhenDone2 = new Runnable() {
                    @Override
                    public void run() {
                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood2.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone2).start();
                ivGood3.clearAnimation();
                Runnable doWhenDone3 = new Runnable() {
                    @Override
                    public void run() {
                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood3.animate().scaleX(1).scaleY(1).setDuration(1).withEndAction(doWhenDone3).start();
            }
        }catch (Exception e){}
    }
}
