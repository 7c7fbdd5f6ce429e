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

public class GamePuzzleDiscoverActivity extends ParentActivity {

    private NfcAdapter mNfcAdapter;
    ZoomableConstraintLayout clPuzzle;

    private ArrayList<PuzzleDixe> alDixes = new ArrayList<PuzzleDixe>();

    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ImageView ivBad1;
    private ImageView ivSymb1 = null;
    private ImageView ivSymb2 = null;
    private ImageView ivSymb3 = null;
    private ImageView ivSymb4 = null;
    private ImageView ivSymb5 = null;
    private ImageView ivSymb6 = null;
    private ImageView ivSymb7 = null;
    private ImageView ivSymb8 = null;
    private ImageView ivSymb9 = null;

    private String network_msg = null;
    /**
     * Pixel unit for all offsets computed in fall.
     */
    private int size;

    private MediaPlayer mPlayer = null;

    private boolean bonus204 = false;
    private boolean bonus305 = false;

    /**
     * Static, so the music setting is shared by every instance of this activity.
     */
    public static Boolean bMusic = false;

    private String gameId;

    private AsyncTask networkCall = null;

    private Intent serviceIntent;

    BroadcastReceiver receiver;

    /**
     * Plays one piece's drop into its grid slot. When dixeTrash is given, the animation runs on
     * the trash piece's image instead. When it ends, that image fades and is removed, and
     * dixeFall's image is shown in its place.
     */
    private void fall(final PuzzleDixe dixeFall, final PuzzleDixe dixeTrash, int priority, int priorityColumn) {

        ImageView ivAnim = dixeFall.image;
        if(dixeTrash != null) ivAnim = dixeTrash.image;

        // Turns grid coordinates into a pixel offset, with size as the unit. With size=100, x=0,
        // y=6 and z=0 give decX=150 and decY=-410. x=1, y=5 and z=1 give decX=48.5 and
        // decY=-346.5.
        float decX = size * (float) ((1.5 - ((double) dixeFall.x * 0.52) - ((double) dixeFall.z * 0.495)));
        float decY = size * (float) ((-4.1 - ((double) dixeFall.x * 0.28) + ((double) (6 - dixeFall.y) * 0.655) + ((double) dixeFall.z * 0.26)));

        AnimationSet as = new AnimationSet(true);

        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (dixeTrash != null) {
                    Log.d("GamePuzzleDiscover", "depth max : " + GamePuzzleDiscoverActivity.this.clPuzzle.getChildCount());
                    final Runnable r = new Runnable() {
                        public void run() {
                            // remove old image
                            GamePuzzleDiscoverActivity.this.clPuzzle.removeView(dixeTrash.image);
                            // remove dixe from all dipes array list
                            Iterator<PuzzleDixe> iterator = alDixes.iterator();
                            while (iterator.hasNext()) {
                                PuzzleDixe pieceDixe = iterator.next();
                                // Removes every depth-0 entry at dixeFall's x, y and z; entries at
                                // other depths stay. Iterator.remove is used because removing
                                // through the list inside this loop would throw
                                // ConcurrentModificationException.
                                if (pieceDixe.x == dixeFall.x && pieceDixe.y == dixeFall.y && pieceDixe.z == dixeFall.z && pieceDixe.depth == 0) {
                                    iterator.remove();
                                }
                            }
                        }
                    };
                    // The view and list cleanup runs as the end action of a 1 ms fade, so it
                    // happens after the fade rather than inside this callback.
                    dixeTrash.image.animate()
                            .alpha(0.0f).setDuration(1)
                            .withEndAction(r)
                            .start();
                    // The new image is shown right away, before the old one has been removed.
                    dixeFall.image.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ivAnim.setVisibility(View.VISIBLE);

        AlphaAnimation aaDE = new AlphaAnimation(0, 1);
        aaDE.setDuration(1);
        as.addAnimation(aaDE);

        ScaleAnimation scaleDescT1 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        // Every step below starts from the same delay: priorityColumn*500 + y*200 + 0..199 ms.
        // Column 2 with y=3 starts between 1600 and 1799 ms. Columns therefore land in order and
        // pieces in a column are staggered by height. The formula is repeated in each start
        // offset, so change all of them together.
        int randomTemps1 = new Random().nextInt(200);
        // The scale-in lasts exactly the delay, so the piece grows from nothing and reaches full
        // size just as its drop starts.
        scaleDescT1.setDuration((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1);
        as.addAnimation(scaleDescT1);

        // Drops 2.7*size from the computed slot over 500 ms. Before its start offset the set holds
        // the piece at decX, decY while it scales in.
        TranslateAnimation taChuteDE = new TranslateAnimation(TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decY, TranslateAnimation.ABSOLUTE, decY + 2.7f * size);
        taChuteDE.setInterpolator(new BounceInterpolator());
        taChuteDE.setDuration(500);
        taChuteDE.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1);
        as.addAnimation(taChuteDE);

        // The later translations add to the drop. The vertical offset at rest is decY + (2.7 + 0.1
        // - 0.62 + 0.35)*size, which is decY + 2.53*size.
        TranslateAnimation taRebondDE = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0.1f * size);
        taRebondDE.setInterpolator(new BounceInterpolator());
        taRebondDE.setDuration(250);
        taRebondDE.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 500);
        as.addAnimation(taRebondDE);

        // The squash starts 300 ms into the 500 ms drop, so it overlaps the landing rather than
        // following it.
        ScaleAnimation scalePliureDE = new ScaleAnimation(1f, 1f, 1f, 0.8f, TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decY + 7.7f * size);
        scalePliureDE.setDuration(350);
        scalePliureDE.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 300);
        as.addAnimation(scalePliureDE);

        ScaleAnimation scaleDetenteDE = new ScaleAnimation(1f, 1f, 1f, 1.3f, TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decY + 7.2f * size);
        scaleDetenteDE.setDuration(400);
        scaleDetenteDE.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 750);
        as.addAnimation(scaleDetenteDE);

        TranslateAnimation taChuteDE2 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -0.62f * size);
        taChuteDE2.setInterpolator(new BounceInterpolator());
        taChuteDE2.setDuration(400);
        taChuteDE2.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 750);
        as.addAnimation(taChuteDE2);

        ScaleAnimation scalePliureDE2 = new ScaleAnimation(1f, 1f, 1f, 0.96f, TranslateAnimation.ABSOLUTE, decX, TranslateAnimation.ABSOLUTE, decY + 7.7f * size);
        scalePliureDE2.setDuration(400);
        scalePliureDE2.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 1150);
        as.addAnimation(scalePliureDE2);

        TranslateAnimation taRebondDE2 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0.35f * size);
        taRebondDE2.setInterpolator(new BounceInterpolator());
        taRebondDE2.setDuration(400);
        taRebondDE2.setStartOffset((priorityColumn * 500) + (dixeFall.y * 200) + randomTemps1 + 1150);
        as.addAnimation(taRebondDE2);

        // Keeps the final transform once the set ends; without it the image would snap back to its
        // layout position.
        as.setFillAfter(true);
        ivAnim.startAnimation(as);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Back opens GameInitPuzzleActivity for the same game instead of the default behaviour.
        // super is not called, so back does not finish this activity.
        Intent intent = new Intent(this, GameInitPuzzleActivity.class);
        intent.putExtra("gameId", gameId);
        startActivity(intent);
    }

    @Override
    protected void onStop() {

        // The player is stopped only when music is on.
        if (bMusic && mPlayer != null) mPlayer.stop();
        if (ivSymb1 != null) ivSymb1.setImageBitmap(null);
        if (ivSymb2 != null) ivSymb2.setImageBitmap(null);
        if (ivSymb3 != null) ivSymb3.setImageBitmap(null);
        if (ivSymb4 != null) ivSymb4.setImageBitmap(null);
        if (ivSymb5 != null) ivSymb5.setImageBitmap(null);
        if (ivSymb6 != null) ivSymb6.setImageBitmap(null);
        if (ivSymb7 != null) ivSymb7.setImageBitmap(null);
        if (ivSymb8 != null) ivSymb8.setImageBitmap(null);
        if (ivSymb9 != null) ivSymb9.setImageBitmap(null);
        if (ivSymb1 != null) ivSymb1.setOnClickListener(null);
        if (ivSymb2 != null) ivSymb2.setOnClickListener(null);
        if (ivSymb3 != null) ivSymb3.setOnClickListener(null);
        if (ivSymb4 != null) ivSymb4.setOnClickListener(null);
        if (ivSymb5 != null) ivSymb5.setOnClickListener(null);
        if (ivSymb6 != null) ivSymb6.setOnClickListener(null);
        if (ivSymb7 != null) ivSymb7.setOnClickListener(null);
        if (ivSymb8 != null) ivSymb8.setOnClickListener(null);
        if (ivSymb9 != null) ivSymb9.setOnClickListener(null);

        ivSymb1 = null;
        ivSymb2 = null;
        ivSymb3 = null;
        ivSymb4 = null;
        ivSymb5 = null;
        ivSymb6 = null;
        ivSymb7 = null;
        ivSymb8 = null;
        ivSymb9 = null;

        // Nettoyer toutes les images de fond
        clPuzzle.removeAllViews();

        // On nettoie les images du cache
        for (PuzzleDixe dixe : alDixes) {
            // Each drawable is cast to BitmapDrawable, so any other drawable type throws
            // ClassCastException here. Recycled bitmaps cannot be drawn again, so these images
            // must be reloaded if the screen comes back.
            if (dixe.image.getDrawable() != null)
                ((BitmapDrawable) dixe.image.getDrawable()).getBitmap().recycle();
        }

        LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);

        if (serviceIntent != null) stopService(serviceIntent);

        super.onStop();

        // On arrete l'asynchro si elle était lancé
        if (networkCall != null) networkCall.cancel(true);
    }

    @Override
    protected void onDestroy() {

        if (bMusic && mPlayer != null) mPlayer.stop();

        LocalBroadcastManager.getInstance(GamePuzzleDiscoverActivity.this).unregisterReceiver(receiver);

        if (serviceIntent != null) stopService(serviceIntent);

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reconnects only when the flag says connected but no account is held.
        if (DataHolder.connected && !(DataHolder.account != null)) {
            try {
                reconnect();
            } catch (Exception e) {

                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                // The exception message picks the text: "network" and "google" have their own
                // messages, and anything else keeps the not-connected one. Pressing OK leads to
                // goHistory.
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);

                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                new android.app.AlertDialog.Builder(this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg)
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GamePuzzleDiscoverActivity.this);
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
            }
        }

        // Foreground dispatch is enabled here and disabled in onPause. The platform allows it only
        // while the activity is resumed, so the two calls must stay paired. Failures are ignored
        // so the screen still opens.
        try {
            if (mNfcAdapter != null)
                setupForegroundDispatch(GamePuzzleDiscoverActivity.this, mNfcAdapter);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        try {
            if (mNfcAdapter != null)
                stopForegroundDispatch(GamePuzzleDiscoverActivity.this, mNfcAdapter);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        String action = intent.getAction();

        // A tag can arrive through any of three actions, and each one ends in the same
        // NdefReaderTask.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            new NdefReaderTask(GamePuzzleDiscoverActivity.this).execute(tag);
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            // Only plain-text NDEF messages are read; other MIME types are logged and dropped.
            if ("text/plain".equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask(GamePuzzleDiscoverActivity.this).execute(tag);
            } else {
                Log.d("DeckActivity", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // For tech intents the tag is read only if it lists Ndef among its technologies.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask(GamePuzzleDiscoverActivity.this).execute(tag);
                    break;
                }
            }
        }
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {

        // SINGLE_TOP with the activity's own class delivers tag intents to this instance through
        // onNewIntent instead of starting a new one.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());

        int fla = Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.setFlags(fla);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        // A single filter for ACTION_TAG_DISCOVERED with the default category, plus an empty tech
        // list.
        final IntentFilter[] filters = new IntentFilter[1];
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
     * Shows as many good icons as the combo, up to three, and plays a sound. A combo of 0 or less
     * changes nothing.
     */
    private void setGoods(int combo) {

        // Any exception, such as from setDataSource, is swallowed. If it happens before the
        // visibility changes, the icons stay as they were.
        try {

            if (combo == 1) {
                // A new player is built on every call. It starts once the asynchronous prepare
                // completes and releases itself on completion, so quick repeated calls play
                // overlapping sounds.
                final MediaPlayer mpGood = new MediaPlayer();
                mpGood.setAudioStreamType(AudioManager.STREAM_RING);
                mpGood.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/2131558403"));
                mpGood.prepareAsync();
                mpGood.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mpGood.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mpGood.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.INVISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();
                final Runnable r = new Runnable() {
                    public void run() {
                        // With one or two goods, the 10 s shrink is skipped while either bonus
                        // flag is set, so the icons stay at full size.
                        if (!bonus204 && !bonus305)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                // Resets the scale to 1 in 1 ms, then the end action starts a 10 s shrink to
                // almost nothing.
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r).start();
            }
            else if (combo == 2) {
                final MediaPlayer mpGood = new MediaPlayer();
                mpGood.setAudioStreamType(AudioManager.STREAM_RING);
                mpGood.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/2131558403"));
                mpGood.prepareAsync();
                mpGood.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mpGood.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mpGood.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.INVISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();
                final Runnable r1 = new Runnable() {
                    public void run() {
                        if (!bonus204 && !bonus305)
                            ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r1).start();

                ivGood2.clearAnimation();
                final Runnable r2 = new Runnable() {
                    public void run() {
                        if (!bonus204 && !bonus305)
                            ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood2.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r2).start();
            }
            else if (combo >= 3) {
                final MediaPlayer mpGood = new MediaPlayer();
                mpGood.setAudioStreamType(AudioManager.STREAM_RING);
                mpGood.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName() + "/2131558405"));
                mpGood.prepareAsync();
                mpGood.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mpGood.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mpGood.release();
                    }
                });

                ivGood1.setVisibility(View.VISIBLE);
                ivGood2.setVisibility(View.VISIBLE);
                ivGood3.setVisibility(View.VISIBLE);
                ivBad1.setVisibility(View.INVISIBLE);

                ivGood1.clearAnimation();
                final Runnable r3 = new Runnable() {
                    public void run() {
                        ivGood1.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood1.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r3).start();

                ivGood2.clearAnimation();
                final Runnable r4 = new Runnable() {
                    public void run() {
                        ivGood2.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood2.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r4).start();

                ivGood3.clearAnimation();
                final Runnable r5 = new Runnable() {
                    public void run() {
                        ivGood3.animate().scaleX(0.00001f).scaleY(0.00001f).setDuration(10000).start();
                    }
                };
                ivGood3.animate().scaleX(1f).scaleY(1f).setDuration(1).withEndAction(r5).start();
            }
        } catch (Exception e) {
        }
    }
}
