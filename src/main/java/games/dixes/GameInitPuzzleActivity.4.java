package games.dixes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Puzzle lobby screen: it shows challenges sent and received, reacting to status broadcasts from
 * GameInitPuzzleService, and opens the versus game once a match is playing.
 */
public class GameInitPuzzleActivity extends ParentMenuActivity {

    private String network_msg;

    private Context mContext;

    private Boolean waitChallenge;

    // tv et iv pour challenge (affichage message envoi d'un défi)
    private AppCompatTextView tvChallengeMsg;
    private TextView tvChallengeDismiss;
    private TextView tvChallengeAccept;
    private ImageView ivChallengeAccept;
    private TextView tvChallengeRefuse;
    private ImageView ivChallengeRefuse;
    private ImageView ivChallengeDismiss;
    private ImageView ivDisconnected;

    private Intent myIntent;

    private String gameId;

    private boolean working;

    private AsyncTask networkCall;
    private AsyncTask optionsCall;
    private AsyncTask gamesCall;

    BroadcastReceiver receiver;

    @Override
    protected void onStart(){
        Log.d("GameInitActivity","onStart");

        super.onStart();

        // The service is started on every onStart and stopped in onPause, onStop and onDestroy, so
        // it only polls while this screen is in use.
        myIntent = new Intent(this, GameInitPuzzleService.class);
        startService(myIntent);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                try {
                    // MSG is parsed before STATUS is read, so a missing or malformed MSG throws
                    // into the catch below and drops the broadcast even for "deleted" and
                    // "no_game", which do not use it.
                    final String msg = intent.getStringExtra("MSG");
                    final JSONObject msgJson = new JSONObject(msg);

                    // A missing STATUS throws on equals() and is swallowed by the same catch, so
                    // the broadcast is ignored.
                    final String status = intent.getStringExtra("STATUS");
                    Log.d("GameInitPuzzleA", "status : " + status);

                    // The cancellation popup and the hiding of the challenge views happen only
                    // while this player is waiting on a challenge; otherwise "deleted" is ignored.
                    if (status.equals("deleted")) {
                        if (waitChallenge) {
                            waitChallenge = false;

                            tvChallengeMsg.setVisibility(View.INVISIBLE);

                            ivChallengeAccept.setVisibility(View.INVISIBLE);
                            tvChallengeAccept.setVisibility(View.INVISIBLE);
                            ivChallengeRefuse.setVisibility(View.INVISIBLE);
                            tvChallengeRefuse.setVisibility(View.INVISIBLE);

                            ivChallengeDismiss.setVisibility(View.INVISIBLE);
                            tvChallengeDismiss.setVisibility(View.INVISIBLE);

                            new AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_challengeCanceled))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface
                                                                            dialog, int which) {
                                                }
                                            }).setIcon(android.R
                                    .drawable.ic_dialog_info)
                                    .show();

                        }
                    } else if (status.equals("waiting")) {

                        final String gameKey = msgJson.getString("gameKey");

                        // The no-op listener replaces any dismiss listener left from an earlier
                        // challenge, so tapping during the fade-in sends nothing until the fade
                        // finishes.
                        ivChallengeDismiss.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // dummy listener
                            }
                        });

                        // afficher le message challenge envoyer
                        tvChallengeMsg.setText(DataHolder.res.getString(R.string.msg_info_challengeSent));
                        tvChallengeMsg.setVisibility(View.VISIBLE);

                        // masquer le texte dismiss tant que le bouton n'est pas actif
                        tvChallengeDismiss.setVisibility(View.INVISIBLE);

                        // rendre visible progressivement le bouton dismiss
                        Runnable actionDismiss = new Runnable() {
                            @Override
                            public void run() {
                                Runnable actionGameDismiss = new Runnable() {
                                    @Override
                                    public void run() {
                                        tvChallengeDismiss.setVisibility(View.VISIBLE);
                                        // enable dismiss button
                                        ivChallengeDismiss
                                                .setOnClickListener(new
                                                                            View.OnClickListener() {
                                                                                public void onClick(View v) {
                                                                                    // cancel
                                                                                    // dixes

                                                                                    Hashtable<String, String> requestParams = new Hashtable<String, String>();
                                                                                    requestParams.put("key", gameKey);

                                                                                    new DismissCallTask(mContext).execute(requestParams);

                                                                                }
                                                                            });

                                    }
                                };

                                // A duration of 60000 ms means the player waits one minute after
                                // sending a challenge before it can be cancelled.
                                ivChallengeDismiss.animate().alpha(1.0f).setDuration(60000)
                                        .withEndAction(actionGameDismiss).start();
                            }
                        };
                        ivChallengeDismiss.setVisibility(View.VISIBLE);
                        // The one-millisecond fade to transparent only resets alpha to 0; its end
                        // action then starts the slow fade back in, so the dismiss button always
                        // reappears from fully transparent.
                        ivChallengeDismiss.animate().alpha(0.0f).setDuration(1)
                                .withEndAction(actionDismiss).start();


                    } else if(status.equals("refused")){

                        Log.d("GameInitPuzzle","status refused; working : "+working);

                        // The service may report the same status more than once; working lets only
                        // the first "refused" or "playing" broadcast send a delete or start the
                        // game.
                        if(!working){

                            final String gameKey = msgJson.getString("gameKey");

                            // quitter le jeu
                            Log.d("GameInitPuzzle","working true 2");
                            working = true;

                            Hashtable<String, String> requestParams = new Hashtable<String, String>();
                            requestParams.put("key", gameKey);

                            new DeleteCallTask(mContext).execute(requestParams);

                        }

                    } else if(status.equals("playing")){

                        // Same guard as for "refused": it keeps repeated "playing" broadcasts from
                        // opening the versus screen several times.
                        if(!working){

                            final String gameKey = msgJson.getString("gameKey");

                            // lancer le jeu
                            Log.d("GameInitPuzzle","working true 3");
                            working = true;
                            // The versus screen receives both the key of this match and the puzzle
                            // id chosen here.
                            Intent intent2 = new Intent(GameInitPuzzleActivity.this, GamePuzzleVersusActivity.class);
                            intent2.putExtra("gameKey", gameKey);
                            intent2.putExtra("gameId", gameId);
                            startActivity(intent2);

                        }

                    } else if (status.equals("creating_public")) {

                        // getString throws on any missing field, which drops the whole invitation,
                        // so the accept and refuse buttons stay hidden.
                        final String gameKey = msgJson.getString("gameKey");

                        // afficher msg invite
                        tvChallengeMsg.setText(msgJson.getString("player") + " ("
                                + msgJson.getString
                                ("nbDixes") + " - " + msgJson.getString("wins")
                                + "/" + msgJson
                                .getString
                                        ("loose") + " - " + msgJson.getString
                                ("rank") + ") "
                                + DataHolder.res.getString(R.string.msg_info_challengedYou));
                        tvChallengeMsg.setVisibility(View.VISIBLE);

                        // afficher accept button
                        ivChallengeAccept.setVisibility(View.VISIBLE);
                        tvChallengeAccept.setVisibility(View.VISIBLE);

                        ivChallengeRefuse.setVisibility(View.VISIBLE);
                        tvChallengeRefuse.setVisibility(View.VISIBLE);

                        // add listener on yes button
                        ivChallengeAccept
                                .setOnClickListener(new
                                                            View.OnClickListener() {
                                                                public void onClick(View v) {

                                                                    // The pressed image is swapped in before the request
                                                                    // starts, as immediate feedback for the tap.
                                                                    ivChallengeAccept
                                                                            .setImageResource(R
                                                                                    .drawable.bouton_vert_clicked);

                                                                    // accept
                                                                    Hashtable<String, String> requestParams = new Hashtable<String, String>();
                                                                    requestParams.put("gameId", gameId);
                                                                    requestParams.put("key", gameKey);

                                                                    new JoinCallTask(mContext).execute(requestParams);

                                                                }
                                                            });

                        // add listener on no button
                        ivChallengeRefuse
                                .setOnClickListener(new
                                                            View.OnClickListener() {
                                                                public void onClick(View v) {

                                                                    ivChallengeRefuse
                                                                            .setImageResource(R
                                                                                    .drawable.bouton_rouge_clicked);

                                                                    // Refuse
                                                                    Hashtable<String, String> requestParams = new Hashtable<String, String>();
                                                                    requestParams.put("gameId", gameId);
                                                                    requestParams.put("key", gameKey);

                                                                    Log.d("GameInitPuzzle","ivChallengeRefuse; working : "+working);

                                                                    new RefuseCallTask(mContext).execute(requestParams);

                                                                }
                                                            });

                    } else if(status.equals("no_game")){

                        Log.d("GameInitPuzzleA", "status no_game");

                        // ViewPropertyAnimator does not run end actions on cancel, so this stops a
                        // pending fade from later showing the dismiss text and enabling its
                        // listener.
                        ivChallengeDismiss.animate().cancel();
                        ivChallengeDismiss.setVisibility(View.INVISIBLE);
                        tvChallengeMsg.setVisibility(View.INVISIBLE);

                    }

                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        // The filter action must match the action the service broadcasts, or no status ever
        // reaches this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter("REQUEST_PROCESSED")
        );

        // The shared puzzle status is cleared on each start, so statuses left from an earlier
        // visit are not reused.
        DataHolder.puzzleStatus = "";
    }

    @Override
    protected void onPause(){
        Log.d("GameInitPuzzleActivity", "onPause");

        // LocalBroadcastManager ignores unregistering a receiver that is not registered, so
        // repeating this in onStop does no harm.
        if(receiver !=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        if(myIntent!=null) {
            stopService(myIntent);
        }

        // Cancelling with true also interrupts a task that is already running, not only one still
        // queued.
        if(networkCall != null){
            networkCall.cancel(true);
        }
        if(optionsCall != null){
            optionsCall.cancel(true);
        }
        if(gamesCall != null){
            gamesCall.cancel(true);
        }

        super.onPause();
    }

    @Override
    protected void onStop(){
        Log.d("GameInitPuzzleActivity", "onStop");

        if(receiver !=null) {
            Log.d("GameInitPuzzleActivity","receiver not null");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        if(myIntent!=null) {
            Log.d("GameInitPuzzleActivity","myIntent not null");
            stopService(myIntent);
        }
        // Clearing both fields makes onDestroy skip a second unregister and stopService after a
        // normal stop.
        receiver = null;
        myIntent = null;
        // The in-game flag is cleared whenever this screen stops or is destroyed.
        DataHolder.puzzleInGame3 = false;

        if(networkCall != null){
            networkCall.cancel(true);
        }
        if(optionsCall != null){
            optionsCall.cancel(true);
        }
        if(gamesCall != null){
            gamesCall.cancel(true);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy(){
        Log.d("GameInitPuzzleActivity","onDestroy");

        if(receiver !=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        if(myIntent!=null) {
            stopService(myIntent);
        }

        DataHolder.puzzleInGame3 = false;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d("GameInitActivity", "onResume");

        super.onResume();

        // si erreur de reseau . test si datahodler null ...

        if(DataHolder.connected && DataHolder.account == null){

            try {

                reconnect();

            } catch(Exception e) {

                // The generic not-connected text is kept unless the exception message is exactly
                // "network" or "google".
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if(e.getMessage().equals("network")){
                    // msg google/network

                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if(e.getMessage().equals("google")){
                    // msg google/network

                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                // afficher icon deconnecte
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R
                        .drawable.network_failure));
                // The disconnected icon stays visible and can be tapped to read the stored network
                // message.
                ivDisconnected.setVisibility(View.VISIBLE);

                // listen to it
                ivDisconnected.setOnClickListener(new ImageView.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                .setTitle(DataHolder.res.getString(R
                                        .string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R
                                        .string.msg_popupButton_reload), new
                                        DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {


                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });

            }
        }
    }


    // creer une ligne de trois etoiles
    private LinearLayout starsIcon(int nbStar, final TableRow.LayoutParams params, final
    LinearLayout
            .LayoutParams paramsStar) {

        LinearLayout iconLayout = new LinearLayout(mContext);

        try {

            iconLayout.setLayoutParams(params);

            ImageView ivIcon1 = new ImageView(this);
            ImageView ivIcon2 = new ImageView(this);
            ImageView ivIcon3 = new ImageView(this);

            if (nbStar == 0) {
                ivIcon1.setImageResource(R.drawable.ic_separator);
                ivIcon2.setImageResource(R.drawable.ic_separator);
                ivIcon3.setImageResource(R.drawable.ic_separator);
            }
            if (nbStar == 1) {
                ivIcon1.setImageResource(R.drawable.game_star);
                ivIcon2.setImageResource(R.drawable.ic_separator);
                ivIcon3.setImageResource(R.drawable.ic_separator);
            }
            if (nbStar == 2) {
                ivIcon1.setImageResource(R.drawable.game_star);
                ivIcon2.setImageResource(R.drawable.game_star);
                ivIcon3.setImageResource(R.drawable.ic_separator);
            }
            if (nbStar == 3) {
                ivIcon1.setImageResource(R.drawable.game_star);
                ivIcon2.setImageResource(R.drawable.game_star);
                ivIcon3.setImageResource(R.drawable.game_star);
            }

            // All three icons share the same paramsStar instance, so they are laid out with
            // identical size and weight.
            ivIcon1.setLayoutParams(paramsStar);
            ivIcon1.setAdjustViewBounds(true);
            ivIcon1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconLayout.addView(ivIcon1);

            ivIcon2.setLayoutParams(paramsStar);
            ivIcon2.setAdjustViewBounds(true);
            ivIcon2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconLayout.addView(ivIcon2);

            ivIcon3.setLayoutParams(paramsStar);
            ivIcon3.setAdjustViewBounds(true);
            ivIcon3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconLayout.addView(ivIcon3);

        } catch(Exception e) {

            e.printStackTrace();

            try {
                new AlertDialog.Builder(GameInitPuzzleActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new
                                DialogInterface
                                        .OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        goHistory(GameInitPuzzleActivity.this);
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();

            } catch (Exception e2) {
                e2.printStackTrace();
                goHistory(GameInitPuzzleActivity.this);
            }
        }

        // The layout is returned even after an error, possibly holding fewer than three icons.
        return iconLayout;
    }


}
