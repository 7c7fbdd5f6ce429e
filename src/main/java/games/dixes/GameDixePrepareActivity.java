/*
 * Runs the screen where a round starts. It loads the player's dixes and the play order for the
 * "gameKey" passed in the launching intent, lets the player pick two different dixes as towers,
 * and reports to the server whether the player is ready. onCreate builds the views and starts
 * NetworkCallTask, whose onPostExecute fills the player table and the dixes strip; missing avatars
 * and figure images are fetched by UserCallTask and ImageCallTask, which cache them in private app
 * directories. A local broadcast receiver, registered in onResume, waits for a "finished" status;
 * with both towers set, PrepareTurnCallTask sends them and, on an "ok" result, opens the symbol
 * choice screen. The listeners, the receiver and the post-execute steps all run on the main thread
 * and share the tower fields, bValidated and the static working flag.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fonts, background helpers, reconnect calls and JSON fetch helpers used without qualification
 * below are not declared in this class, so they come from ParentActivity or its ancestors.
 */
public class GameDixePrepareActivity extends ParentActivity {

    /**
     * Set in onCreate to this activity. It is handed to ToggleCallTask and PrepareTurnCallTask,
     * and it is used to build the avatar and name views in the player table.
     */
    private Context mContext;
    /**
     * Read from the "gameKey" intent extra in onCreate. Every server query, the status service
     * intent and the intent for the next screen carry this value.
     */
    private String gameKey;
    /**
     * Each tower slot holds the dixeId of a chosen dixe, and null means the slot is empty. The
     * validate button is made visible only when both slots are non-null, and the receiver sends
     * the towers only in that state.
     */
    private String sTower1 = null;
    private String sTower2 = null;
    /**
     * Flipped by each tap on the validate button. true sends "isTowered" and shows the green
     * button; false sends "isNotTowered" and shows the orange one.
     */
    private Boolean bValidated = false;

    /**
     * ToggleCallTask.onPreExecute makes this visible. It is hidden again at the end of
     * ToggleCallTask.onPostExecute and at the end of NetworkCallTask.onPostExecute.
     */
    private ProgressBar pbGlobal;
    private ConstraintLayout rootContainer;
    private ConstraintLayout clPlayers;
    private ImageView ivValidate;
    /**
     * Shown with the network_failure drawable when reconnect throws in onCreate or onResume.
     * Tapping it opens a dialog with the current network_msg.
     */
    private ImageView ivDisconnected = null;

    private ImageView tower1;
    private ImageView tower2;
    private TextView tvValidateTxt;

    private LinearLayout llDixes;

    /**
     * Built in onStart. onResume starts the service with it, onPause and onStop stop it, and the
     * receiver stops or restarts it.
     */
    private Intent myIntent;
    /**
     * The error text for the most recent failure. The disconnected icon's dialog reads it when the
     * icon is tapped, not when the listener is set, so a later failure changes what that dialog
     * shows.
     */
    private String network_msg = null;

    BroadcastReceiver receiver;

    /**
     * Static, so every instance of this activity shares it. The receiver sets it to true when it
     * sends the towers, so repeated "finished" broadcasts start only one PrepareTurnCallTask. It
     * is set back to false only at the end of NetworkCallTask.onPostExecute.
     */
    static boolean working;

    /**
     * Handle on the running NetworkCallTask. onPause and onStop cancel it if it has not finished,
     * and onResume starts a new one when it sees a cancelled handle.
     */
    private AsyncTask networkCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_dixe_prepare);

        // Child constraint layout
        rootContainer = (ConstraintLayout)findViewById(R.id.rootContainer);


        // The symbol drawables are loaded once and kept in DataHolder.symboles for later screens.
        // Indexes 0 to 8 hold the nine symbols and index 9 the character symbol. The detail dialog
        // subtracts 1 from the server's symbN values to get an index, so a value of 1 shows index
        // 0 and a value of 10 shows index 9.
        if (DataHolder.symboles == null) {
            Drawable[] symboles = new Drawable[10];
            symboles[0] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency);
            symboles[1] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency);
            symboles[2] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency);
            symboles[3] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency);
            symboles[4] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency);
            symboles[5] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency);
            symboles[6] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency);
            symboles[7] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency);
            symboles[8] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency);
            symboles[9] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage);
            DataHolder.symboles = symboles;
        }

        // ImageViews personnalisations
        tower1 = (ImageView)findViewById(R.id.imageView_tower1);
        tower2 = (ImageView)findViewById(R.id.imageView_tower2);
        ivValidate = (ImageView)findViewById(R.id.button_validate);
        tvValidateTxt = (TextView)findViewById(R.id.button_toggle_txt);
        // font_grunge is used for the validate label, the title and the figure name in the detail
        // dialog.
        tvValidateTxt.setTypeface(font_grunge);
        tvValidateTxt.setTextColor(Color.parseColor("#ffffff"));

        // Players table/container layout
        clPlayers = (ConstraintLayout)findViewById(R.id.cl_players);


        // LinearLayout dixes
        llDixes = (LinearLayout)findViewById(R.id.linearLayout_dixes);

        mContext = GameDixePrepareActivity.this;

        pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);
        ivDisconnected = (ImageView)findViewById(R.id.image_disconnected);

        // Récupération des paramètres de l'intent
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The caller must put a "gameKey" extra in the intent. The activity keeps this value for
        // all of its server calls and passes it on to the service and to the next screen.
        gameKey = b.getString("gameKey");

        // TextView titre
        TextView tvTitle = (TextView)findViewById(R.id.textView_title);
        tvTitle.setText("Début de manche");
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);


        // ImageView background...
        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        String refBackground = "page";
        String availableBackgrounds = "7000002";
        String collectionId = "";
        // The background reference, the list of available backgrounds and the collection id are
        // passed to the helpers as they stand. getOptions then receives the same background
        // ImageView.
        getBackground(refBackground, availableBackgrounds, ivBackground, collectionId);
        getOptions(ivBackground);

        // Listener: suppression de la tour 1 en cliquant
        tower1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a filled tower empties its slot and clears its image. One slot is now
                // null, so the inner test always holds and the validate button and its label are
                // hidden. The next "Ajouter" fills the first empty slot, so clearing tower 1 while
                // tower 2 is set makes the next pick go to tower 1.
                if (sTower1 != null) {
                    sTower1 = null;
                    tower1.setImageBitmap(null);
                    if (sTower1 == null || sTower2 == null) {
                        ivValidate.setVisibility(View.INVISIBLE);
                        tvValidateTxt.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Listener: suppression de la tour 2 en cliquant
        tower2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the tower 1 listener, applied to the second slot.
                if (sTower2 != null) {
                    sTower2 = null;
                    tower2.setImageBitmap(null);
                    if (sTower1 == null || sTower2 == null) {
                        ivValidate.setVisibility(View.INVISIBLE);
                        tvValidateTxt.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Listener: valider son choix
        ivValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is visible only when both towers are set, and this test guards the
                // tap as well. Trace: the first tap turns bValidated true, shows green with "Prêt
                // !" and sends "isTowered"; a second tap turns it false, shows orange with "Prêt
                // ?" and sends "isNotTowered".
                if (sTower1 != null && sTower2 != null) {
                    bValidated = !bValidated;
                    String status;
                    if (bValidated) {
                        ivValidate.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bouton_vert));
                        tvValidateTxt.setText("Prêt !");
                        status = "isTowered";
                    } else {
                        ivValidate.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bouton_orange));
                        tvValidateTxt.setText("Prêt ?");
                        status = "isNotTowered";
                    }
                    // execute() runs tasks on AsyncTask's serial executor, so status changes reach
                    // the server in the order of the taps. The other tasks in this class use the
                    // thread pool.
                    new ToggleCallTask(mContext).execute(status);
                }
            }
        });

        // Preparation du broadcastreceiver
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's "PREPARE_STATUS" extra decides what happens. A missing extra is
                // only logged.
                String status = intent.getStringExtra("PREPARE_STATUS");
                if (status != null) {
                    // The towers are sent only when the status is "finished", no send is already
                    // under way, and both slots are set. Any other status value is ignored.
                    if (status.equals("finished") && !working && sTower1 != null && sTower2 != null) {
                        working = true;
                        // turnCall
                        Hashtable hParams = new Hashtable();
                        // Hashtable rejects null values, so nothing is sent until both towers
                        // are chosen. The ids are read at this moment;
                        // later taps on the towers do not change what is sent.
                        hParams.put("tower1", sTower1);
                        hParams.put("tower2", sTower2);
                        // The towers are sent on the thread pool, so this call does not wait
                        // behind a pending ToggleCallTask.
                        new PrepareTurnCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        // Once the towers have been sent, the status service is not needed any
                        // more, so it is stopped.
                        stopService(myIntent);
                    } else if (status.equals("finished") && !working) {
                        // The service stops after "finished"; it is started again so it reports
                        // "finished" anew once both towers are chosen.
                        startService(myIntent);
                    }
                } else {
                    Log.d("GameDixePrepareActivity", "status is null !!!!");
                }
            }
        };

        // A reconnect is tried only when DataHolder.connected is set and no account is held. A
        // failure does not stop the screen; it marks it as disconnected.
        if (DataHolder.connected) {

            if (DataHolder.account == null) {
                try {
                    reconnect();
                } catch (Exception e) {
                    // The exception message picks the text: "network" or "google" selects a
                    // specific message, and any other message keeps the generic "not connected"
                    // text. Because the "google" test comes last, it decides the text if both
                    // checks could match.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage())) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }

                    if ("google".equals(e.getMessage())) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog is built anew on each tap of the disconnected icon. The
                            // positive button's handler is empty, so pressing it only closes the
                            // dialog.
                            new AlertDialog.Builder(GameDixePrepareActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                    });
                }
            }
        }

        // The load is started here, and onResume starts it again if onPause or onStop cancelled it
        // before it finished.
        networkCall = new GameDixePrepareActivity.NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the service starts, so the first broadcast from the
        // service is not lost.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(receiver, new IntentFilter("PREPARE_REQUEST_PROCESSED"));
        startService(myIntent);
        // onResume also runs right after onCreate. At that point the first task has not been
        // cancelled, so no second load starts. After a pause or stop that cancelled the load, a
        // fresh NetworkCallTask reloads the whole screen.
        if (null != networkCall && networkCall.isCancelled()) {
            networkCall = new GameDixePrepareActivity.NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // This repeats the reconnect attempt from onCreate each time the activity resumes. Here it
        // runs on the main thread, and a failure shows the disconnected icon in the same way as in
        // onCreate.
        if (DataHolder.connected) {
            if (DataHolder.account == null) {
                try {
                    reconnect();
                } catch (Exception e) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage())) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                    }

                    if ("google".equals(e.getMessage())) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                    }
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(GameDixePrepareActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // The service gets the same game key. onResume registers the receiver before it starts
        // the service, so its first status broadcast has a listener.
        myIntent = new Intent(this, GameDixePrepareService.class);
        myIntent.putExtra("gameKey", gameKey);

        // myIntent must be set before onResume uses it, and onStart always runs before onResume.
        super.onStart();
    }

    @Override
    protected void onStop() {
        // onPause has always run before onStop, so these steps repeat the work of onPause.
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(receiver);
        stopService(myIntent);
        // cancel(true) may interrupt the worker thread. A cancelled AsyncTask does not deliver
        // onPostExecute, so views from a stopped screen are not filled in.
        if (null != networkCall && networkCall.getStatus() != AsyncTask.Status.FINISHED) {
            networkCall.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // Pausing stops the status service and cancels the load. onResume registers and starts
        // them again.
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(receiver);
        stopService(myIntent);
        if (null != networkCall && networkCall.getStatus() != AsyncTask.Status.FINISHED) {
            networkCall.cancel(true);
        }
        super.onPause();
    }

    /**
     * Loads the dixes and the player order in the background. It returns a HashMap with "result"
     * set to "ok" or "ko", an optional "network_failure" message, and the "jTower" and "jOrder"
     * responses, which onPostExecute turns into the player table and the dixes strip.
     */
    private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {

        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HashMap doInBackground(Void... voids) {
            // The result starts as "ok", and each failure below turns it to "ko".
            HashMap data = new HashMap();
            try {
                Hashtable<String, String> hashHeaders = new Hashtable();

                data.put("result", "ok");
                try {
                    // isCancelled is checked before each network step, so a cancelled run skips
                    // the remaining calls.
                    if (!isCancelled()) {
                        if (DataHolder.connected) {
                            if (DataHolder.account == null) {
                                reconnect();
                            }
                        }
                    }
                } catch (Exception e) {
                    // A reconnect failure keeps the exception message, which onPostExecute
                    // compares with "network" and "google" to choose the error text.
                    data.put("network_failure", e.getMessage());
                    data.put("result", "ko");
                }

                if (!isCancelled()) {
                    if (DataHolder.connected) {
                        if (DataHolder.account != null) {
                            // Jeton JWT
                            hashHeaders.put("jwt-token", DataHolder.account.getIdToken());
                            // "result" is set back to "ok" here, so an earlier reconnect failure
                            // no longer counts once an account is present. Only the calls below
                            // can set it to "ko" again.
                            data.put("result", "ok");
                            try {
                                // Appel pour obtenir les dixes
                                JSONObject jTower = getJSONObjectFromURI("/game-dixe-get-dixes?status=all&gameKey=" + gameKey + "&locale=" + DataHolder.locale, hashHeaders);
                                // A "token_timeout" reply leads to one simpleReconnect and one
                                // retry with the new token. Whatever the retry returns is stored,
                                // even a second timeout.
                                if (jTower.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    hashHeaders.put("jwt-token", DataHolder.account.getIdToken());
                                    jTower = getJSONObjectFromURI("/game-dixe-get-dixes?status=all&gameKey=" + gameKey + "&locale=" + DataHolder.locale, hashHeaders);
                                }

                                data.put("jTower", jTower);
                            } catch (Exception e) {
                                data.put("network_failure", e.getMessage());
                                data.put("result", "ko");
                            }

                            try {
                                // Appel pour obtenir l'ordre de jeux
                                JSONObject jPlayerOrder = getJSONObjectFromURI("/players-order?gameKey=" + gameKey + "&locale=" + DataHolder.locale);
                                data.put("jOrder", jPlayerOrder);
                            } catch (Exception e) {
                                // A failure in either call sets "ko", and a later success does not
                                // undo it. "network_failure" keeps the message of the last
                                // failure.
                                data.put("network_failure", e.getMessage());
                                data.put("result", "ko");
                            }
                        } else {
                            data.put("result", "ko");
                        }
                    } else {
                        data.put("result", "ko");
                    }
                } else {
                    data.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(HashMap data) {
            try {
                // Checked again here, in case the task was cancelled after its background work
                // ended.
                if (isCancelled()) {
                    return;
                }
                // The error dialog appears only when the result is "ko" and a failure message
                // exists. A "ko" without a message (not connected, no account, or cancelled) skips
                // both the dialog and the drawing, and still reaches the reset of working below.
                if ((data.get("result").equals("ko")) && (data.containsKey("network_failure"))) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if ((data.containsKey("network_failure")) && (data.get("network_failure").equals("network"))) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }

                    if ((data.containsKey("network_failure")) && (data.get("network_failure").equals("google"))) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    new android.app.AlertDialog.Builder(GameDixePrepareActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Confirming the error dialog leaves this screen
                                            // through ParentActivity.goHistory.
                                            ParentActivity.goHistory(GameDixePrepareActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    if (data.get("result").equals("ok")) {

                        JSONObject jOrder = (JSONObject) data.get("jOrder");
                        JSONObject jTower = (JSONObject) data.get("jTower");

                        if (jOrder != null) {
                            // Order
                            JSONArray iPlayers = null;
                            // The response must look like
                            // {"order":{"order":[{"account":…,"name":…},…]}}. A missing key
                            // throws, and the outer catch then shows the unknown-error dialog.
                            JSONObject iOrder = jOrder.getJSONObject("order");
                            iPlayers = iOrder.getJSONArray("order");

                            // Update ranking
                            TableRow rowAvatar = (TableRow) findViewById(R.id.TableRow01);
                            TableRow rowPlayers = (TableRow) findViewById(R.id.TableRow02);
                            TableRow rowNumber = (TableRow) findViewById(R.id.TableRow03);
                            // The rows are cleared first, so a reload after onResume replaces the
                            // table instead of adding to it.
                            rowAvatar.removeAllViews();
                            rowPlayers.removeAllViews();
                            rowNumber.removeAllViews();
                            // Each player adds one column to all three rows: an avatar, the name,
                            // and the number i+1. The third player in the array, for example, gets
                            // "3".
                            for(int i = 0 ; i < iPlayers.length() ; i++) {
                                String account = iPlayers.getJSONObject(i).getString("account");
                                String playerName = iPlayers.getJSONObject(i).getString("name");

                                // Avatar
                                ImageView ivAvatar = new ImageView(mContext);
                                ivAvatar.setAdjustViewBounds(true);
                                ivAvatar.setScaleType(ImageView.ScaleType.FIT_XY);
                                //   largeur : 90% de la hauteur du conteneur des joueurs
                                int width = clPlayers.getHeight();
                                double dWidth = (double)width * 0.9;
                                ivAvatar.setLayoutParams(new TableRow.LayoutParams((int)dWidth, ViewGroup.LayoutParams.MATCH_PARENT));

                                rowAvatar.addView(ivAvatar);

                                // playerName
                                AppCompatTextView txtPlayerName = new AppCompatTextView(mContext);
                                txtPlayerName.setText(playerName);
                                txtPlayerName.setLines(1);
                                txtPlayerName.setGravity(Gravity.CENTER);
                                // Sizes run from 1 to 200 pixels in steps of 1, so
                                // each name or number shrinks to fit its single line.
                                txtPlayerName.setAutoSizeTextTypeUniformWithConfiguration(1, 200, 1, TypedValue.COMPLEX_UNIT_PX);
                                rowPlayers.addView(txtPlayerName);

                                // N°
                                AppCompatTextView txtNumber = new AppCompatTextView(mContext);
                                int iP = i + 1;
                                txtNumber.setText(String.valueOf(iP));
                                txtNumber.setLines(1);
                                txtNumber.setGravity(Gravity.CENTER);
                                txtNumber.setAutoSizeTextTypeUniformWithConfiguration(1, 200, 1, TypedValue.COMPLEX_UNIT_PX);
                                rowNumber.addView(txtNumber);

                                // Avatars are cached in the private "avatars" directory, in a file
                                // named after the account. UserCallTask writes to the same path.
                                File file = null;
                                ContextWrapper cw = new ContextWrapper(GameDixePrepareActivity.this);
                                File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                                file = new File(directory, account);

                                Bitmap myBitmap = null;
                                Boolean bOut = false;
                                if (file != null) {
                                    if (file.exists()) {
                                        myBitmap = BitmapFactory.decodeFile(file.toString());
                                        if (myBitmap != null) {
                                            ivAvatar.setImageBitmap(myBitmap);
                                            bOut = true;
                                        }
                                    }
                                }

                                // The avatar is fetched when no cached file exists or when it
                                // cannot be decoded. Offline, the avatar stays empty.
                                if  (((bOut == false) || (myBitmap == null)))  {
                                    if (DataHolder.connected) {
                                        Hashtable hParams = new Hashtable();
                                        hParams.put("userId", account);
                                        hParams.put("view", ivAvatar);
                                        new GameDixePrepareActivity.UserCallTask(GameDixePrepareActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                                    }
                                }
                            }

                            // The strip is cleared for the same reason as the player rows.
                            llDixes.removeAllViews();

                            if (jTower != null) {

                                // The dixes are keyed by their integer figureId. If two entries
                                // share a figureId, the later one replaces the earlier, so each
                                // figureId gets one view.
                                Hashtable table = new Hashtable();
                                int i=0;

                                while (i < jTower.getJSONArray("dixes").length()) {
                                    table.put(jTower.getJSONArray("dixes").getJSONObject(i).getInt("figureId"), jTower.getJSONArray("dixes").getJSONObject(i));
                                    i++;
                                }

                                List<Integer> keys = Collections.list(table.keys());
                                // The dixes are shown in ascending figureId order. Example:
                                // figureIds 7, 3, 5 are shown as 3, 5, 7.
                                Collections.sort(keys);

                                // set tables
                                for (Integer key : keys) {
                                    // JSONObject.getString converts numbers to text, so numeric
                                    // fields such as level or HPs can be read as strings for the
                                    // dialog. Each of these keys must be present, or the loop
                                    // throws and the unknown-error dialog appears.
                                    final String dixeId = ((JSONObject) table.get(key)).getString("dixeId");
                                    final String figureId = ((JSONObject) table.get(key)).getString("figureId");
                                    final String persoSkills = ((JSONObject) table.get(key)).getString("perso_skills");
                                    final String figureImage = ((JSONObject) table.get(key)).getString("figureImage");
                                    final String level = ((JSONObject) table.get(key)).getString("level");
                                    final String hps = ((JSONObject) table.get(key)).getString("HPs");
                                    final String hits = ((JSONObject) table.get(key)).getString("Hits");
                                    final String atk = ((JSONObject) table.get(key)).getString("ATK");
                                    final String def = ((JSONObject) table.get(key)).getString("DEF");
                                    final String figureName = ((JSONObject) table.get(key)).getString("figureName");
                                    // The symbol numbers are shifted by 1 to index
                                    // DataHolder.symboles. A symb value outside 1 to 10 therefore
                                    // gives an index outside the array when the dialog opens.
                                    int symb1 = ((JSONObject) table.get(key)).getInt("symb1") - 1;
                                    int symb2 = ((JSONObject) table.get(key)).getInt("symb2") - 1;
                                    int symb3 = ((JSONObject) table.get(key)).getInt("symb3") - 1;
                                    int symb4 = ((JSONObject) table.get(key)).getInt("symb4") - 1;
                                    int symb5 = ((JSONObject) table.get(key)).getInt("symb5") - 1;
                                    // A value of 1 marks the symbol as activated, and the dialog
                                    // tints it. Any other value leaves it untinted.
                                    final int symb1Activated = ((JSONObject) table.get(key)).getInt("symb1Activated");
                                    final int symb2Activated = ((JSONObject) table.get(key)).getInt("symb2Activated");
                                    final int symb3Activated = ((JSONObject) table.get(key)).getInt("symb3Activated");
                                    final int symb4Activated = ((JSONObject) table.get(key)).getInt("symb4Activated");
                                    final int symb5Activated = ((JSONObject) table.get(key)).getInt("symb5Activated");

                                    // figureImage
                                    LinearLayout.LayoutParams layoutParams =
                                            new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT, 1.0f
                                            );

                                    ImageView ivFigure = new ImageView(GameDixePrepareActivity.this);
                                    ivFigure.setLayoutParams(layoutParams);
                                    ivFigure.setAdjustViewBounds(true);
                                    ivFigure.setScaleType(ImageView.ScaleType.FIT_XY);
                                    llDixes.addView(ivFigure);

                                    // Image des compétences en cache ?
                                    Boolean isInCache = false;

                                    ContextWrapper cw = new ContextWrapper(GameDixePrepareActivity.this);
                                    File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                                    final File fFigureSkill = new File(directory, figureId);

                                    if (fFigureSkill != null) {
                                        if (fFigureSkill.exists()) {
                                            Bitmap myBitmap = BitmapFactory.decodeFile(fFigureSkill.toString());
                                            if (myBitmap != null) {
                                                isInCache = true;
                                            }
                                        }
                                    }

                                    if ((isInCache == false)) {
                                        if (DataHolder.connected) {
                                            // Call server & "write to internal"...
                                            Hashtable hParams = new Hashtable();
                                            // The skills image name goes under the "figureImage"
                                            // key because ImageCallTask reads the media name from
                                            // that key whatever the type. No imageView is passed,
                                            // so the image is only saved for the detail dialog.
                                            hParams.put("figureImage", persoSkills);
                                            hParams.put("figureId", figureId);
                                            hParams.put("type", "figures_skills");

                                            new GameDixePrepareActivity.ImageCallTask(GameDixePrepareActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                                        } else {
                                            // Offline with no cached skills image, the screen
                                            // cannot be completed. The dialog's OK button leaves
                                            // through goHistory.
                                            new android.support.v7.app.AlertDialog.Builder(GameDixePrepareActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    ParentActivity.goHistory(GameDixePrepareActivity.this);
                                                                }
                                                            })
                                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                                        }
                                    }

                                    // add listener et préparer la gestion des dialogs popup
                                    ivFigure.setOnClickListener((new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(GameDixePrepareActivity.this);

                                            // Figure
                                            ContextWrapper cw = new ContextWrapper(GameDixePrepareActivity.this);
                                            File directory = cw.getDir("figures", Context.MODE_PRIVATE);
                                            File file = new File(directory, figureId);

                                            // Bouton neutre : ajout d'une tour
                                            if ((sTower1 == null || sTower2 == null) && (!dixeId.equals(sTower1)) && (!dixeId.equals(sTower2))) {
                                                builder.setNeutralButton("Ajouter",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // The first empty slot is filled. The tower image
                                                                // comes from the "figures" cache; if that file is
                                                                // missing, the slot is still set but its image stays
                                                                // blank.
                                                                if (sTower1 == null) {
                                                                    sTower1 = dixeId;
                                                                    if (file != null) {
                                                                        if (file.exists()) {
                                                                            Bitmap myBitmap = BitmapFactory.decodeFile(file.toString());
                                                                            if (myBitmap != null) {
                                                                                tower1.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                                                                            }
                                                                        }
                                                                    }
                                                                } else if (sTower2 == null) {
                                                                    sTower2 = dixeId;
                                                                    if (file != null) {
                                                                        if (file.exists()) {
                                                                            Bitmap myBitmap = BitmapFactory.decodeFile(file.toString());
                                                                            if (myBitmap != null) {
                                                                                tower2.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // The validate button and its label appear only once
                                                                // both slots are set, matching the test in the
                                                                // validate listener.
                                                                if (sTower1 != null && sTower2 != null) {
                                                                    ivValidate.setVisibility(View.VISIBLE);
                                                                    tvValidateTxt.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                        });
                                            }

                                            // Bouton négatif : fermer
                                            builder.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) { }
                                                    });
                                            // create & show
                                            android.support.v7.app.AlertDialog dialog = builder.create();
                                            // The layout is inflated with no parent, and its views
                                            // are filled in before setView attaches it to the
                                            // dialog.
                                            View viewInflated = LayoutInflater.from(GameDixePrepareActivity.this).inflate(R.layout.dialog_game_clash, null);

                                            // Ajouter le layout au dialog alert
                                            ImageView img = (ImageView)viewInflated.findViewById(R.id.dialog_imageview);
                                            // The image is a square whose side is one third of the
                                            // root container's smaller side. Example: a 1080 ×
                                            // 1920 container gives 1080 / 3 = 360 px.
                                            int iWidth;
                                            if (rootContainer.getWidth() < rootContainer.getHeight())
                                                iWidth = rootContainer.getWidth() / 3;
                                            else
                                                iWidth = rootContainer.getHeight() / 3;
                                            img.setLayoutParams(new LinearLayout.LayoutParams(iWidth, iWidth));

                                            // The skills image comes from the cache file only. If
                                            // the file is missing or cannot be decoded, decodeFile
                                            // returns null and the image view stays empty.
                                            Bitmap myBitmap = BitmapFactory.decodeFile(fFigureSkill.toString());
                                            img.setImageBitmap(myBitmap);

                                            TextView tvName = (TextView)viewInflated.findViewById(R.id.dialog_figure_name);
                                            tvName.setText(figureName);
                                            tvName.setTypeface(font_grunge);
                                            tvName.setTextColor(Color.parseColor("#99660000"));

                                            TextView tvLvl = (TextView)viewInflated.findViewById(R.id.dialog_lvl);
                                            tvLvl.setText("lvl "+level);
                                            tvLvl.setTypeface(font_quicksand_bold);

                                            TextView tvHps = (TextView)viewInflated.findViewById(R.id.dialog_hps);
                                            tvHps.setText(hps);
                                            tvHps.setTypeface(font_quicksand);
                                            TextView tvHits = (TextView)viewInflated.findViewById(R.id.dialog_hits);
                                            tvHits.setText(hits);
                                            tvHits.setTypeface(font_quicksand);
                                            TextView tvAtk = (TextView)viewInflated.findViewById(R.id.dialog_atk);
                                            tvAtk.setText(atk);
                                            tvAtk.setTypeface(font_quicksand);
                                            TextView tvDef = (TextView)viewInflated.findViewById(R.id.dialog_def);
                                            tvDef.setText(def);
                                            tvDef.setTypeface(font_quicksand);

                                            ImageView s1 = viewInflated.findViewById(R.id.dialog_symb1);
                                            // newDrawable().mutate() gives this dialog its own
                                            // copy, so tinting it does not change the shared
                                            // drawable in DataHolder.symboles or in later dialogs.
                                            Drawable d1 = DataHolder.symboles[symb1].getConstantState().newDrawable().mutate();
                                            if (symb1Activated == 1)
                                                d1.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
                                            s1.setImageDrawable(d1);

                                            ImageView s2 = viewInflated.findViewById(R.id.dialog_symb2);
                                            Drawable d2 = DataHolder.symboles[symb2].getConstantState().newDrawable().mutate();
                                            if (symb2Activated == 1)
                                                d2.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
                                            s2.setImageDrawable(d2);

                                            ImageView s3 = viewInflated.findViewById(R.id.dialog_symb3);
                                            Drawable d3 = DataHolder.symboles[symb3].getConstantState().newDrawable().mutate();
                                            if (symb3Activated == 1)
                                                d3.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
                                            s3.setImageDrawable(d3);

                                            ImageView s4 = viewInflated.findViewById(R.id.dialog_symb4);
                                            Drawable d4 = DataHolder.symboles[symb4].getConstantState().newDrawable().mutate();
                                            if (symb4Activated == 1)
                                                d4.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
                                            s4.setImageDrawable(d4);

                                            ImageView s5 = viewInflated.findViewById(R.id.dialog_symb5);
                                            Drawable d5 = DataHolder.symboles[symb5].getConstantState().newDrawable().mutate();
                                            if (symb5Activated == 1)
                                                d5.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
                                            s5.setImageDrawable(d5);

                                            // All set, show the dialog
                                            dialog.setView(viewInflated);
                                            dialog.show();
                                        }
                                    }));

                                    // Image de la figure en cache ?
                                    isInCache = false;

                                    cw = new ContextWrapper(GameDixePrepareActivity.this);
                                    directory = cw.getDir("figures", Context.MODE_PRIVATE);
                                    File file = new File(directory, figureId);

                                    if (file != null) {
                                        if (file.exists()) {
                                            Bitmap myBitmap = BitmapFactory.decodeFile(file.toString());
                                            if (myBitmap != null) {
                                                ivFigure.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                                                isInCache = true;
                                            }
                                        }
                                    }

                                    // This fetch passes ivFigure, so ImageCallTask shows the
                                    // downloaded image in the strip as well as caching it. Later
                                    // "Ajouter" taps then find it in the cache.
                                    if (!isInCache) {
                                        if (DataHolder.connected) {
                                            // Call server & "write to internal"...
                                            Hashtable hParams = new Hashtable();
                                            hParams.put("figureImage", figureImage);
                                            hParams.put("figureId", figureId);
                                            hParams.put("imageView", ivFigure);
                                            hParams.put("type", "figures");

                                            new GameDixePrepareActivity.ImageCallTask(GameDixePrepareActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                                        } else {
                                            new android.support.v7.app.AlertDialog.Builder(GameDixePrepareActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    ParentActivity.goHistory(GameDixePrepareActivity.this);
                                                                }
                                                            })
                                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
                // This runs after a successful draw and after a "ko" without a failure message; it
                // does not run when an exception is caught. Clearing working lets a later
                // "finished" broadcast send the towers again.
                working = false; // ok pour une nouvelle boucle
                pbGlobal.setVisibility(View.INVISIBLE);
            } catch(Exception e){
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameDixePrepareActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ParentActivity.goHistory(GameDixePrepareActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception f) {
                    f.printStackTrace();
                    ParentActivity.goHistory(GameDixePrepareActivity.this);
                }
            }
        }
    }

    /**
     * Sends the player's ready state to the server. The progress bar stays visible while the
     * request runs, and onPostExecute reacts only to failures.
     */
    private class ToggleCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;
        public ToggleCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(String... strings) {
            // internet
            Hashtable data = new Hashtable();
            // The status is either "isTowered" or "isNotTowered", as chosen by the validate
            // listener.
            String status = strings[0];
            try {
                Hashtable<String, String> hashHeaders = new Hashtable<>();

                data.put("result", "ok");
                try {
                    if (DataHolder.connected) {
                        if (DataHolder.account == null) {
                            reconnect();
                        }
                    }
                } catch (Exception e) {
                    data.put("network_failure", e.getMessage());
                    data.put("result", "ko");
                }

                if (DataHolder.connected) {
                    if (DataHolder.account != null) {
                        // Appel pour enregistrer l'état "prêt" du joueur
                        // Jeton JWT
                        hashHeaders.put("jwt-token", DataHolder.account.getIdToken());
                        try {

                            // player-lock-deck takes the status as it stands. A "token_timeout"
                            // reply leads to one reconnect and one retry.
                            JSONObject jDecks = getJSONObjectFromURI("/player-lock-deck?gameKey=" + gameKey + "&status=" + status + "&locale=" + DataHolder.locale, hashHeaders);
                            if (jDecks.optString("result").equals("token_timeout")) {
                                // disconnect
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                hashHeaders.put("jwt-token", DataHolder.account.getIdToken());
                                jDecks = getJSONObjectFromURI("/player-lock-deck?gameKey=" + gameKey + "&status=" + status + "&locale=" + DataHolder.locale, hashHeaders);
                            }
                            // The response is stored, but nothing reads it later; only the result
                            // and failure keys matter.
                            data.put("jDecks", jDecks);
                        } catch (Exception e) {
                            data.put("network_failure", e.getMessage());
                            data.put("result", "ko");
                        }
                    } else {
                        data.put("result", "ko");
                    }
                } else {
                    data.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        protected void onProgressUpdate(String... values) { }

        @Override
        protected void onPostExecute(Hashtable hashtable) {
            try {
                // The dialog follows the same message choice as NetworkCallTask, and its OK button
                // leaves the screen through goHistory.
                if ((hashtable.get("result").equals("ko")) && (hashtable.containsKey("network_failure")))  {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if ((hashtable.containsKey("network_failure")) && (hashtable.get("network_failure").equals("network")))  {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }

                    if ((hashtable.containsKey("network_failure")) && (hashtable.get("network_failure").equals("google")))  {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new android.app.AlertDialog.Builder(GameDixePrepareActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ParentActivity.goHistory(GameDixePrepareActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }

                pbGlobal.setVisibility(View.INVISIBLE);

            } catch(Exception e){
                // An unexpected error shows an action-error dialog whose button only closes it,
                // and the player stays on this screen.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameDixePrepareActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) { }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the two chosen towers to the server and, when the server answers "ok", opens
     * GameDixeChooseSymbolActivity with the same game key.
     */
    private class PrepareTurnCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public PrepareTurnCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            Hashtable data = new Hashtable();
            Hashtable hParams = hashtables[0];
            // These locals shadow the fields and hold the ids captured when the receiver fired, so
            // a tower changed afterwards does not affect this request.
            String sTower1 = (String)hParams.get("tower1");
            String sTower2 = (String)hParams.get("tower2");

            try {

                Log.d("GameDixePrepare", "PrepareTurnCall");

                data.put("result", "ok");

                Hashtable<String, String> hashHeaders = new Hashtable<>();
                try {
                    if (DataHolder.connected) {
                        if (DataHolder.account == null) {
                            reconnect();
                        }
                    }
                } catch (Exception e) {
                    data.put("network_failure", e.getMessage());
                    data.put("result", "ko");
                }

                if (DataHolder.connected) {
                    if (DataHolder.account != null) {
                        hashHeaders.put("jwt-token", DataHolder.account.getIdToken());
                        Log.d("==GameDeckActivity", "avant game-dixe-prepare");
                        // Appel pour enregistrer les deux tours choisies

                        try {
                            // The two dixe ids are joined to the query as they stand. As in the
                            // other calls, a "token_timeout" reply leads to one reconnect and one
                            // retry.
                            JSONObject jSetTowers = getJSONObjectFromURI("/game-dixe-set-towers?gameKey=" + gameKey + "&tower1=" + sTower1 + "&tower2=" + sTower2, hashHeaders);
                            if (jSetTowers.optString("result").equals("token_timeout")) {
                                // disconnect
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                hashHeaders.put("jwt-token", DataHolder.account.getIdToken());
                                jSetTowers = getJSONObjectFromURI("/game-dixe-set-towers?gameKey=" + gameKey + "&tower1=" + sTower1 + "&tower2=" + sTower2, hashHeaders);
                            }

                            // The server's own "result" value is copied. Trace: a reply of "wait"
                            // matches neither branch in onPostExecute, so no dialog is shown and
                            // no screen opens. A reply without "result" throws, giving "ko" with a
                            // JSON error message and the generic error text.
                            data.put("result", jSetTowers.getString("result"));
                        } catch (Exception e) {
                            data.put("network_failure", e.getMessage());
                            data.put("result", "ko");
                        }
                    } else {
                        data.put("result", "ko");
                    }
                } else {
                    data.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // This "ko" carries no failure message, so onPostExecute shows nothing for it.
                data.put("result", "ko");
            }
            return data;
        }

        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(Hashtable hashtable) {
            try {
                if ((hashtable.get("result").equals("ko")) && (hashtable.containsKey("network_failure")))  {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if ((hashtable.containsKey("network_failure")) && (hashtable.get("network_failure").equals("network")))  {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }

                    if ((hashtable.containsKey("network_failure")) && (hashtable.get("network_failure").equals("google")))  {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    new android.app.AlertDialog.Builder(GameDixePrepareActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ParentActivity.goHistory(GameDixePrepareActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else if ((((String) hashtable.get("result")).equals("ok"))) {
                    // Étape suivante : choix du symbole
                    Intent i = new Intent(GameDixePrepareActivity.this, GameDixeChooseSymbolActivity.class);
                    i.putExtra("gameKey", GameDixePrepareActivity.this.gameKey);
                    startActivity(i);
                }

            } catch(Exception e){
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameDixePrepareActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) { }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches a player's avatar. It reads a JSON entry for the account, follows entry →
     * gphoto$thumbnail → $t to the picture, decodes it, saves it as a PNG in the "avatars" cache
     * and shows it in the given view.
     */
    private class UserCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public UserCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            // get bitmap
            Hashtable data = new Hashtable();
            Hashtable hParams = hashtables[0];
            // ! write to internal the last bitmap !
            try {
                String account = (String) hParams.get("userId");
                // The target view travels through the result map, so onPostExecute knows where to
                // put the bitmap.
                data.put("view", hParams.get("view"));

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                File avatarFile = new File(directory, account);

                String urlAvatar = "http://picasaweb.google.com/data/entry/api/user/";
                urlAvatar += account;
                urlAvatar += "?alt=json";
                // getJSONObjectFromURL takes a full address, while getJSONObjectFromURI takes a
                // server-relative path.
                JSONObject jResult2 = getJSONObjectFromURL(urlAvatar);
                String urlPicture = ((JSONObject) (((JSONObject) jResult2.get("entry")).get("gphoto$thumbnail"))).getString("$t");
                InputStream in = (InputStream) new URL(urlPicture).getContent();
                Bitmap bitmap;
                try {
                    // The stream is closed even if decoding throws. If decoding returns null,
                    // Hashtable.put throws at the next step, the catch logs it, and the view later
                    // receives a null bitmap.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                data.put("imgAcc", bitmap);

                FileOutputStream fos = new FileOutputStream(avatarFile);
                // PNG is lossless, so the quality argument of 100 has no effect. This file is the
                // one NetworkCallTask finds in the cache on a later load.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(Hashtable hashtable) {
            // A missing "imgAcc" entry gives a null bitmap, which clears the view. A missing view
            // throws, and the exception is only logged.
            try {

                ((ImageView) hashtable.get("view")).setImageBitmap((Bitmap) hashtable.get("imgAcc"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Downloads a media image from DataHolder.dixeIO under "/dixes-media/" and saves it as a PNG.
     * The "type" value names the cache directory and the figureId names the file. If an ImageView
     * is given, the image is also shown in it.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Hashtable doInBackground(Hashtable... hashtables) {
            // get bitmap
            Hashtable data = new Hashtable();
            Hashtable hParams = hashtables[0];
            try {
                ImageView imageView = null;
                // Skills images are fetched without a view, so the task only saves them.
                if (hParams.containsKey("imageView"))
                    imageView = (ImageView) hParams.get("imageView");

                String figureImage = (String) hParams.get("figureImage");
                String figureKey = (String) hParams.get("figureId");
                String idType = (String) hParams.get("type");

                if (imageView != null)
                    data.put("imageView", imageView);

                ContextWrapper cw = new ContextWrapper(mContext);
                // The type must match a directory name that NetworkCallTask reads, either
                // "figures" or "figures_skills", or the saved file will never be found again.
                File directory = cw.getDir(idType, Context.MODE_PRIVATE);
                File imageFile = new File(directory, figureKey);

                String urlFigure = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                // Any IOException, whether in the download or in the write, sets
                // "network_failure". Other exceptions, such as a null bitmap at compress, go to
                // the outer catch without that flag.
                try {
                    InputStream is = (InputStream) new URL(urlFigure).getContent();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }

                    // The file stream is closed even if compress throws. A partly written file is
                    // caught later, because it is treated as cached only if it decodes.
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    // "img" is stored only after both the decode and the write have succeeded.
                    data.put("img", bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    data.put("network_failure", "true");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        protected void onProgressUpdate(String... values) { }

        @Override
        protected void onPostExecute(Hashtable hashtable) {
            try {
                // Each failed download opens its own dialog, so several failures stack several
                // dialogs, and each OK button leaves through goHistory.
                if ((hashtable.containsKey("network_failure"))) {
                    new android.support.v7.app.AlertDialog.Builder(GameDixePrepareActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ParentActivity.goHistory(GameDixePrepareActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    // Only downloads that came with a view update the screen. Without an "img"
                    // entry, the view receives a null bitmap and stays empty.
                    if (hashtable.containsKey("imageView"))
                        ((ImageView) hashtable.get("imageView")).setImageBitmap((Bitmap) hashtable.get("img"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
