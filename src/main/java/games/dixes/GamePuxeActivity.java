/*
 * Shows the waiting screen of one game session: a table of players with their avatars and, once
 * revealed, four roll images each, plus buttons for a camera view, giving up and the rules. While
 * the activity is started, GamePuxeService runs for the game key from the launching intent and
 * reports through local "REQUEST_PROCESSED" broadcasts. A "play" status opens the play screen,
 * "win" shows a dialog leading to GameActivity, and "update" rebuilds the table from the JSON it
 * carries. A roll image is either one of ten preloaded symbol drawables or a figure bitmap loaded
 * by ImageDixeCallTask. That task also wires a tap that opens a details popup through
 * PopupCallTask, which a static flag limits to one fetch at a time. Failures from reconnecting or
 * fetching become localized messages, and most lead back through goHistory.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Extends ParentActivity, from which the fonts, reconnect, simpleReconnect, getJSONObjectFromURI,
 * getBackground, getOptions and goHistory used here are inherited. Every AsyncTask below is a
 * non-static inner class, so its onPostExecute can touch this activity's views and fields directly
 * on the main thread.
 */
public class GamePuxeActivity extends ParentActivity {
    /**
     * Intent for GamePuxeService, built in onStart and reused to stop that same service in onStop
     * and from the receiver. It is null until onStart runs.
     */
    private Intent myIntent;
    /**
     * Read from the launching intent's extras in onCreate, then sent to the service, to the play
     * screen and in the game-end request.
     */
    private String gameKey;
    /**
     * The activity itself; used as the context for dialogs, dynamically built views and task
     * constructors.
     */
    private Context mContext;
    private ImageView ivMaps, ivFinish, ivRules, ivDisconnected;
    private TextView tvMaps, tvFinish, tvRules;
    private TableLayout tPlayers;
    private ProgressBar pbGlobal;
    /**
     * Static, so one claim is shared by every PopupCallTask and by any instance of this activity.
     * It is set under the class lock in doInBackground and cleared on the main thread in
     * onPostExecute.
     */
    static boolean working = false;
    /**
     * Last failure message chosen. The disconnected icon's click handler reads this field when
     * tapped, so it shows the most recently set message, not the one current when the listener was
     * attached.
     */
    private String network_msg;
    /**
     * Created in onCreate but registered only between onStart and onStop, so status broadcasts
     * sent while the activity is stopped are not seen here.
     */
    BroadcastReceiver receiver;

    /**
     * Builds the screen once: reads the game key, loads the shared symbol drawables, sets the
     * button handlers and background, tries a reconnect and creates, without registering, the
     * status receiver. The intent must carry a "gameKey" extra; if getExtras() returns null, the
     * getString call throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GamePuxeActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_puxe);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        network_msg = null;
        ivDisconnected = null;

        mContext = this;
        Bundle bundle = getIntent().getExtras();
        gameKey = bundle.getString("gameKey");

        pbGlobal = findViewById(R.id.global_progressbar);
        // Hidden until a popup fetch or the game-end request starts; PopupCallTask and EndCallTask
        // show and hide it.
        pbGlobal.setVisibility(View.INVISIBLE);

        ivDisconnected = findViewById(R.id.image_disconnected);

        Log.d("GamePuxeActivity", "gameKey : " + gameKey);

        // The drawables live in static DataHolder, so they are loaded once per process and reused
        // by later screens. showPlayers indexes them directly by a roll's rand1, so rand1 values 0
        // to 9 map to these slots; for example, rand1 = 3 draws symb4_transparency.
        if (DataHolder.symboles == null) {
            DataHolder.symboles = new Drawable[10];
            DataHolder.symboles[0] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency);
            DataHolder.symboles[1] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency);
            DataHolder.symboles[2] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency);
            DataHolder.symboles[3] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency);
            DataHolder.symboles[4] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency);
            DataHolder.symboles[5] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency);
            DataHolder.symboles[6] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency);
            DataHolder.symboles[7] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency);
            DataHolder.symboles[8] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency);
            // Slot 9 is the only entry outside the symbN series. Index 10 has no slot, which is
            // why showPlayers handles rand1 == 10 separately.
            DataHolder.symboles[9] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage);
        }

        tPlayers = findViewById(R.id.tableLayout_players);

        TextView tvTitle = findViewById(R.id.textView_title);
        tvTitle.setText(DataHolder.res.getString(R.string.msg_games_waitingTurn));
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        ivMaps = findViewById(R.id.button_maps);
        tvMaps = findViewById(R.id.button_mapsTxt);
        tvMaps.setTypeface(font_grunge);
        tvMaps.setTextColor(Color.parseColor("#ffffff"));
        // Marks the button pressed. Below API 21 it only shows an info dialog, and both OK and
        // cancel restore the normal image. On newer versions it opens CameraPuxePlayerActivity and
        // the image is not restored here.
        ivMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivMaps.setImageResource(R.drawable.bouton_orange_clicked);
                if(Build.VERSION.SDK_INT<21) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_info_problemAndroidVersion))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ivMaps.setImageResource(R.drawable.bouton_orange);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ivMaps.setImageResource(R.drawable.bouton_orange);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    Intent i = new Intent(GamePuxeActivity.this, CameraPuxePlayerActivity.class);
                    startActivity(i);
                }
            }
        });

        tvFinish = findViewById(R.id.button_finishTxt);
        tvFinish.setTypeface(font_grunge);
        tvFinish.setTextColor(Color.parseColor("#ffffff"));
        ivFinish = findViewById(R.id.button_finish);
        // Asks for confirmation before ending the game. Only Yes starts EndCallTask, which
        // restores the button image on its navigation path. No or cancelling restores the image at
        // once.
        ivFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivFinish.setImageResource(R.drawable.bouton_orange_clicked);
                String msg = DataHolder.res.getString(R.string.msg_question_gameLost);
                new AlertDialog.Builder(mContext)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_confirm))
                        .setMessage(msg)
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new EndCallTask(mContext).execute();
                            }
                        })
                        .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ivFinish.setImageResource(R.drawable.bouton_orange);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ivFinish.setImageResource(R.drawable.bouton_orange);
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        ivRules = findViewById(R.id.button_rules);
        tvRules = findViewById(R.id.button_rulesTxt);
        tvRules.setTypeface(font_grunge);
        tvRules.setTextColor(Color.parseColor("#ffffff"));
        ivRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivRules.setImageResource(R.drawable.bouton_orange_clicked);
                Intent intent = new Intent(GamePuxeActivity.this, RulesActivity.class);
                // Passes the same fixed game id string that the win dialog, EndCallTask and the
                // figure requests use.
                intent.putExtra("gameId", "4000003");
                startActivity(intent);
            }
        });

        ImageView iv = findViewById(R.id.image_background);
        getBackground("page", "7000018", iv, "");
        getOptions(iv);

        // Runs only when the app is marked connected but no account is loaded. On failure the
        // exception message picks the text: "network" and "google" select the cached-data
        // variants, and any other message keeps the generic not-connected text. The failure icon
        // then becomes visible and tappable.
        if (DataHolder.connected && DataHolder.account == null) {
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
                        new AlertDialog.Builder(GamePuxeActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }

        // LocalBroadcastManager delivers on the main looper, so this handler may build dialogs and
        // views directly. The STATUS extra selects the action, and an intent without it is
        // ignored.
        receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getStringExtra("STATUS");
                        if(action != null) {
                            if (action.equals("win")) {
                                // Stops the service first so no further statuses are produced. The
                                // dialog's OK opens GameActivity with the fixed game id;
                                // dismissing it another way leaves this screen showing.
                                stopService(myIntent);
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_games_gameWon))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Intent intent = new Intent(GamePuxeActivity.this, GameActivity.class);
                                                intent.putExtra("gameId", "4000003");
                                                startActivity(intent);
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                            if (action.equals("play")) {
                                // Stops the service before ToggleCallTask opens the play screen.
                                // myIntent is already set, because the receiver is only registered
                                // after onStart has built it.
                                stopService(myIntent);
                                new ToggleCallTask(mContext).execute();
                            }
                            if (action.equals("update")) {
                                try {
                                    Log.d("GamePuxeActivity", "status update");
                                    // MSG holds the full game JSON. If it fails to parse, the
                                    // error is only printed and the current table stays as it was;
                                    // errors inside showPlayers are handled there.
                                    JSONObject msg = new JSONObject(intent.getStringExtra("MSG"));
                                    showPlayers(msg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
    }

    /**
     * Repeats the reconnect check each time the activity comes back to the foreground. On first
     * launch it runs right after onCreate, so if that first attempt leaves the account null, it is
     * retried at once with the same message and icon handling.
     */
    @Override
    protected void onResume() {
        Log.d("GamePuxeActivity", "onResume");
        super.onResume();

        if (DataHolder.connected && DataHolder.account == null) {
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
                        new AlertDialog.Builder(GamePuxeActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
    }

    /**
     * Starts the game service for this gameKey, then registers the receiver for
     * "REQUEST_PROCESSED" broadcasts. onStop undoes both, so each start has exactly one service
     * run and one registration.
     */
    @Override
    protected void onStart() {
        Log.d("GamePuxeActivity", "onStart");
        super.onStart();

        myIntent = new Intent(this, GamePuxeService.class);
        myIntent.putExtra("gameKey", gameKey);
        startService(myIntent);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("REQUEST_PROCESSED"));
    }

    /**
     * Unregisters the receiver and stops the service started in onStart. Statuses are picked up
     * again only after the next onStart starts a new service.
     */
    @Override
    protected void onStop() {
        Log.d("GamePuxeActivity", "onStop");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopService(myIntent);
        super.onStop();
    }

    /**
     * Only logs; the service and receiver are already released in onStop.
     */
    @Override
    protected void onDestroy() {
        Log.d("GamePuxeActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Clears the table and rebuilds it from the game JSON. For each entry of players.order it adds
     * a name row, an avatar-and-rolls row and a separator row, in that order. Keys read include
     * players.type, each entry's name and account, and, for revealed rolls, four roll entries with
     * rand1 (and rand2 when rand1 is 10), four dixes ids in pro games, and curPlayer. Any missing
     * key throws into the catch at the end.
     */
    private void showPlayers(JSONObject jGame) {
        Log.d("GamePuxeActivity", "showPlayers");
        tPlayers.removeAllViewsInLayout();
        try {
            // All sizes derive from the table's current width, so it must already be laid out. For
            // example, width 1000 gives 200x200 avatar and roll cells, a 900-wide separator
            // spanning five columns and 50 px of side padding per roll image. At width 0, every
            // cell is 0 wide.
            TableRow.LayoutParams lp1 = new TableRow.LayoutParams(tPlayers.getWidth() / 5, tPlayers.getWidth() / 5);
            TableRow.LayoutParams lp2 = new TableRow.LayoutParams(tPlayers.getWidth()*9/10, TableRow.LayoutParams.MATCH_PARENT);
            lp2.span = 5;
            TableRow.LayoutParams lp3 = new TableRow.LayoutParams(tPlayers.getWidth(), TableRow.LayoutParams.MATCH_PARENT);
            lp3.span = 5;
            TableRow.LayoutParams lp1p = new TableRow.LayoutParams(tPlayers.getWidth() / 5, tPlayers.getWidth() / 5);
            double paddingWidth = (double) tPlayers.getWidth() * 0.05;
            int padding = (int) Math.round(paddingWidth);
            TableRow.LayoutParams lp4 = new TableRow.LayoutParams(tPlayers.getWidth() / 5, TableRow.LayoutParams.WRAP_CONTENT);
            // lp1p, lp3 and lp4 are single objects shared by every view that receives them, so a
            // change to one, such as the span set on lp4 each pass, applies to all those views.
            lp4.setMargins(10, 0, 0, 0);
            // Players appear in the array's order, and an empty order array leaves the table
            // empty. The order array is looked up again on each pass and in most statements below.
            for (int i = 0; i < jGame.getJSONObject("players").getJSONArray("order").length(); i++) {
                TableRow row1 = new TableRow(mContext);
                row1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row1.setLayoutParams(lp3);
                TableRow row2 = new TableRow(mContext);
                row2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row2.setLayoutParams(lp3);
                TableRow row3 = new TableRow(mContext);
                row3.setGravity(Gravity.CENTER_VERTICAL);
                row3.setLayoutParams(lp2);
                AppCompatTextView player = new AppCompatTextView(mContext);
                player.setLines(1);
                player.setText(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("name"));
                player.setTypeface(font_quicksand_bold);
                player.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                ImageView p = new ImageView(mContext);
                p.setAdjustViewBounds(true);
                p.setScaleType(ImageView.ScaleType.FIT_CENTER);
                p.setLayoutParams(lp1);
                // The placeholder resource is set first, then the cached avatar bitmap for this
                // account from DataHolder.accountImg is set over it. That map is filled elsewhere,
                // for example by UserCallTask.
                p.setImageResource(R.drawable.common_google_signin_btn_text_dark);
                p.setImageBitmap(DataHolder.accountImg.get(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account")));
                lp4.span = 5;
                // The name gets the narrow one-cell width with a left margin only when rolls will
                // sit beside it; otherwise it fills the row. A player with "roll" and show "true"
                // gets lp4. A player without "roll", or with any other show value, gets
                // MATCH_PARENT. A "roll" key without "show" throws into the catch.
                if(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).has("roll")) {
                    if(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("show").equals("true")) {
                        player.setLayoutParams(lp4);
                    } else {
                        player.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    }
                } else {
                    player.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                }
                row1.addView(player);
                row2.addView(p);
                // Roll images are built only when the player has a roll and show is "true". The
                // roll array then needs at least four entries, since entries 0 to 3 are read, and
                // pro games need four dixes ids.
                if(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).has("roll")) {
                    if(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("show").equals("true")) {
                        ImageView z1 = new ImageView(mContext);
                        z1.setAdjustViewBounds(true);
                        z1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        z1.setLayoutParams(lp1p);
                        z1.setPadding(padding, 0, padding, 0);
                        // rand1 == 10 has no slot in the ten-entry symbol array, so this image
                        // starts empty and ImageDixeCallTask fills it, with set "true". rand2
                        // names the figure for non-pro games. Pro games also send the player's
                        // matching dixes id, and ImageDixeCallTask then takes the figure id from
                        // the dixe lookup instead.
                        if(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(0).getInt("rand1") == 10) {
                            Hashtable<String, Object> figureRequest = new Hashtable<>();
                            if (jGame.getJSONObject("players").getString("type").equals("pro")) {
                                figureRequest.put("dixeId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("dixes").getString(0)));
                            }
                            figureRequest.put("figureId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(0).getInt("rand2")));
                            figureRequest.put("imageView", z1);
                            figureRequest.put("set", "true");
                            figureRequest.put("accountId", jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                            figureRequest.put("type", jGame.getJSONObject("players").getString("type"));
                            ImageDixeCallTask i1Task = new ImageDixeCallTask(mContext);
                            // Runs on the thread pool, so the up to four image loads per player
                            // proceed in parallel instead of queuing on the default serial
                            // executor.
                            i1Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureRequest);
                        } else {
                            // Any other rand1 indexes the symbol drawables directly; for example,
                            // 4 shows symb5_transparency. Only pro games then start a task, with
                            // set "false", which keeps the symbol and only attaches the details
                            // tap. Non-pro symbol rolls get no tap handler.
                            z1.setImageDrawable(DataHolder.symboles[jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(0).getInt("rand1")]);
                            if (jGame.getJSONObject("players").getString("type").equals("pro")) {
                                Hashtable<String, Object> figureRequest = new Hashtable<>();
                                figureRequest.put("dixeId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("dixes").getString(0)));
                                figureRequest.put("imageView", z1);
                                figureRequest.put("set", "false");
                                figureRequest.put("accountId", jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                                figureRequest.put("type", jGame.getJSONObject("players").getString("type"));
                                ImageDixeCallTask i1Task = new ImageDixeCallTask(mContext);
                                i1Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureRequest);
                            }
                        }
                        // The second, third and fourth roll images repeat the same steps with roll
                        // and dixes index 1, 2 and 3.
                        ImageView z2 = new ImageView(mContext);
                        z2.setAdjustViewBounds(true);
                        z2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        z2.setLayoutParams(lp1p);
                        z2.setPadding(padding, 0, padding, 0);
                        if(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(1).getInt("rand1") == 10) {
                            Hashtable<String, Object> figureRequest = new Hashtable<>();
                            if (jGame.getJSONObject("players").getString("type").equals("pro")) {
                                figureRequest.put("dixeId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("dixes").getString(1)));
                            }
                            figureRequest.put("figureId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(1).getInt("rand2")));
                            figureRequest.put("imageView", z2);
                            figureRequest.put("set", "true");
                            figureRequest.put("accountId", jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                            figureRequest.put("type", jGame.getJSONObject("players").getString("type"));
                            ImageDixeCallTask i2Task = new ImageDixeCallTask(mContext);
                            i2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureRequest);
                        } else {
                            z2.setImageDrawable(DataHolder.symboles[jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(1).getInt("rand1")]);
                            if (jGame.getJSONObject("players").getString("type").equals("pro")) {
                                Hashtable<String, Object> figureRequest = new Hashtable<>();
                                figureRequest.put("dixeId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("dixes").getString(1)));
                                figureRequest.put("imageView", z2);
                                figureRequest.put("set", "false");
                                figureRequest.put("accountId", jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                                figureRequest.put("type", jGame.getJSONObject("players").getString("type"));
                                ImageDixeCallTask i2Task = new ImageDixeCallTask(mContext);
                                i2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureRequest);
                            }
                        }
                        ImageView z3 = new ImageView(mContext);
                        z3.setAdjustViewBounds(true);
                        z3.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        z3.setLayoutParams(lp1p);
                        z3.setPadding(padding, 0, padding, 0);
                        if(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(2).getInt("rand1") == 10) {
                            Hashtable<String, Object> figureRequest = new Hashtable<>();
                            if (jGame.getJSONObject("players").getString("type").equals("pro")) {
                                figureRequest.put("dixeId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("dixes").getString(2)));
                            }
                            figureRequest.put("figureId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(2).getInt("rand2")));
                            figureRequest.put("imageView", z3);
                            figureRequest.put("set", "true");
                            figureRequest.put("accountId", jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                            figureRequest.put("type", jGame.getJSONObject("players").getString("type"));
                            ImageDixeCallTask i3Task = new ImageDixeCallTask(mContext);
                            i3Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureRequest);
                        } else {
                            z3.setImageDrawable(DataHolder.symboles[jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(2).getInt("rand1")]);
                            if (jGame.getJSONObject("players").getString("type").equals("pro")) {
                                Hashtable<String, Object> figureRequest = new Hashtable<>();
                                figureRequest.put("dixeId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("dixes").getString(2)));
                                figureRequest.put("imageView", z3);
                                figureRequest.put("set", "false");
                                figureRequest.put("accountId", jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                                figureRequest.put("type", jGame.getJSONObject("players").getString("type"));
                                ImageDixeCallTask i3Task = new ImageDixeCallTask(mContext);
                                i3Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureRequest);
                            }
                        }
                        ImageView z4 = new ImageView(mContext);
                        z4.setAdjustViewBounds(true);
                        z4.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        z4.setLayoutParams(lp1p);
                        z4.setPadding(padding, 0, padding, 0);
                        if(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(3).getInt("rand1") == 10) {
                            Hashtable<String, Object> figureRequest = new Hashtable<>();
                            if (jGame.getJSONObject("players").getString("type").equals("pro")) {
                                figureRequest.put("dixeId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("dixes").getString(3)));
                            }
                            figureRequest.put("figureId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(3).getInt("rand2")));
                            figureRequest.put("imageView", z4);
                            figureRequest.put("set", "true");
                            figureRequest.put("accountId", jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                            figureRequest.put("type", jGame.getJSONObject("players").getString("type"));
                            ImageDixeCallTask i4Task = new ImageDixeCallTask(mContext);
                            i4Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureRequest);
                        } else {
                            z4.setImageDrawable(DataHolder.symboles[jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("roll").getJSONObject(3).getInt("rand1")]);
                            if (jGame.getJSONObject("players").getString("type").equals("pro")) {
                                Hashtable<String, Object> figureRequest = new Hashtable<>();
                                figureRequest.put("dixeId", String.valueOf(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getJSONArray("dixes").getString(3)));
                                figureRequest.put("imageView", z4);
                                figureRequest.put("set", "false");
                                figureRequest.put("accountId", jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                                figureRequest.put("type", jGame.getJSONObject("players").getString("type"));
                                ImageDixeCallTask i4Task = new ImageDixeCallTask(mContext);
                                i4Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureRequest);
                            }
                        }
                        Log.d("GamePuxeActivity", "cur_player : " + jGame.getString("curPlayer"));
                        Log.d("GamePuxeActivity", "player in loop : " + jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"));
                        row2.addView(z1);
                        row2.addView(z2);
                        row2.addView(z3);
                        row2.addView(z4);
                    }
                    // The current player's name and roll rows get a translucent tint. This check
                    // sits inside the roll branch, so a player without a "roll" key is never
                    // highlighted, even when curPlayer matches.
                    if(jGame.getString("curPlayer").equals(jGame.getJSONObject("players").getJSONArray("order").getJSONObject(i).getString("account"))) {
                        row2.setBackgroundColor(Color.parseColor("#66660000"));
                        row1.setBackgroundColor(Color.parseColor("#66660000"));
                    }
                }
                // The separator uses the 9/10-width lp2 params and a faded frame image, and is
                // added after each player's two rows.
                ImageView s = new ImageView(mContext);
                s.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                s.setImageAlpha(100);
                s.setLayoutParams(lp2);
                TableRow row0 = new TableRow(mContext);
                row0.setLayoutParams(lp2);
                row0.addView(s);
                tPlayers.addView(row1);
                tPlayers.addView(row2);
                tPlayers.addView(row0);
            }
            Log.d("GamePuxeActivity", "fin show players");
        } catch(Exception e) {
            e.printStackTrace();
            try {
                new AlertDialog.Builder(GamePuxeActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goHistory(GamePuxeActivity.this);
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                goHistory(GamePuxeActivity.this);
            }
        }
    }

    /**
     * Fetches the skill text of a tapped figure and shows it in a dialog with the figure image
     * and, for pro games, its level, five symbols and the owner's avatar. Its input is the figure
     * map built in ImageDixeCallTask.onPostExecute, and it writes into that same map, so repeated
     * taps on one image reuse and overwrite its "result", "skill" and "accountImg" entries.
     */
    private class PopupCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public PopupCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            // Reads the flag without the lock just to decide whether to show the bar; the real
            // claim happens in doInBackground.
            if(!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable request = params[0];
            String figureId = (String) request.get("figureId");
            String accountId = (String) request.get("accountId");
            Log.d("GamePuxeActivity", "account : " + accountId);
            // the figure data passed in is enriched and handed on to onPostExecute
            Hashtable result = request;
            Hashtable headers = new Hashtable();
            try {
                result.put("result", "ok");
                boolean claimed;
                // Test-and-set under the class lock. The first task to arrive claims the flag and
                // proceeds; any task arriving while it is set returns "working" and does nothing
                // else.
                synchronized (GamePuxeActivity.class) {
                    claimed = !working;
                    working = true;
                }
                if (claimed) {
                    // Hashtable rejects null values, so an account with no cached avatar makes
                    // this put throw. The outer catch then returns the map with result still "ok"
                    // and whatever skill an earlier tap stored.
                    result.put("accountImg", DataHolder.accountImg.get(accountId));
                    // Reconnects only when marked connected without an account. A failure records
                    // the exception message as the failure reason.
                    if (DataHolder.connected && DataHolder.account == null) {
                        try {
                            reconnect();
                        } catch (Exception e) {
                            result.put("network_failure", e.getMessage());
                            result.put("result", "ko");
                        }
                    }
                    // The skill label is fetched only when an account is loaded, and success sets
                    // the result back to "ok". Without an account the result is "ko", with a
                    // failure reason only if the reconnect set one.
                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            JSONObject gameFigure = getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=4000003&locale=" + DataHolder.locale);
                            result.put("skill", gameFigure.getString("skillLabel"));
                            result.put("result", "ok");
                        } catch (Exception e) {
                            result.put("network_failure", e.getMessage());
                            result.put("result", "ko");
                        }
                    } else {
                        result.put("result", "ko");
                    }
                } else {
                    result.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Handles three outcomes. "ko" with a reason shows an error dialog whose OK calls
         * goHistory. "ok" builds the details dialog. "working" returns at once, leaving the bar
         * and flag to the task that holds the claim. A "ko" without a reason shows nothing and
         * falls through to the reset below.
         */
        protected void onPostExecute(Hashtable msg) {
            try {
                if (msg.get("result").equals("ko") && msg.containsKey("network_failure")) {
                    // The reason string picks the message: "network" and "google" have their own
                    // texts, and anything else keeps the generic page error. ImageDixeCallTask and
                    // EndCallTask use the same mapping.
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (msg.containsKey("network_failure") && msg.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (msg.containsKey("network_failure") && msg.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new AlertDialog.Builder(GamePuxeActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(network_msg)
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(GamePuxeActivity.this);
                                }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                } else if (msg.get("result").equals("ok")) {
                    ConstraintLayout cl = findViewById(R.id.rootContainer);
                    Bitmap img = (Bitmap) msg.get("img");
                    String label = (String) msg.get("label");
                    String skill = (String) msg.get("skill");
                    String type = (String) msg.get("type");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(GamePuxeActivity.this);
                    // The handler body is empty; pressing the button just closes the dialog, as
                    // AlertDialog buttons do by default.
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    LayoutInflater inflater = LayoutInflater.from(GamePuxeActivity.this);
                    View dialogLayout = inflater.inflate(R.layout.dialog_deck_dixe, null);
                    ImageView iv = dialogLayout.findViewById(R.id.dialog_imageview);
                    int size;
                    // The image side is a fifth of the root layout's shorter side; for example, a
                    // 1080x1920 root gives 216 px.
                    if (cl.getWidth() < cl.getHeight()) {
                        size = cl.getWidth() / 5;
                    } else {
                        size = cl.getHeight() / 5;
                    }
                    iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    iv.setImageBitmap(img);
                    TextView dc1 = dialogLayout.findViewById(R.id.dialog_figure_name);
                    dc1.setText(label);
                    dc1.setTypeface(font_grunge);
                    dc1.setTextColor(Color.parseColor("#99660000"));

                    // The symb values were already made zero-based by ImageDixeCallTask, so a
                    // server symb1 of 1 arrives as 0 and draws symb1_transparency. The circular
                    // avatar comes from the entry this task stored in doInBackground.
                    if (type.equals("pro")) {
                        TextView tvLvl = dialogLayout.findViewById(R.id.dialog_lvl);
                        tvLvl.setText("lvl " + (String)msg.get("level"));
                        tvLvl.setTypeface(font_quicksand_bold);
                        ImageView symb1 = dialogLayout.findViewById(R.id.dialog_symb1);
                        symb1.setImageDrawable(DataHolder.symboles[(int) msg.get("symb1")]);
                        ImageView symb2 = dialogLayout.findViewById(R.id.dialog_symb2);
                        symb2.setImageDrawable(DataHolder.symboles[(int) msg.get("symb2")]);
                        ImageView symb3 = dialogLayout.findViewById(R.id.dialog_symb3);
                        symb3.setImageDrawable(DataHolder.symboles[(int) msg.get("symb3")]);
                        ImageView symb4 = dialogLayout.findViewById(R.id.dialog_symb4);
                        symb4.setImageDrawable(DataHolder.symboles[(int) msg.get("symb4")]);
                        ImageView symb5 = dialogLayout.findViewById(R.id.dialog_symb5);
                        symb5.setImageDrawable(DataHolder.symboles[(int) msg.get("symb5")]);
                        CircleImageView symb = dialogLayout.findViewById(R.id.dialog_symb);
                        symb.setImageBitmap((Bitmap) msg.get("accountImg"));
                        symb.setBorderWidth(2);
                        symb.setBorderColor(Color.BLACK);
                    }
                    TextView dc2 = dialogLayout.findViewById(R.id.dialog_figure_skill);
                    dc2.setText(skill);
                    dc2.setTypeface(font_quicksand);
                    alertDialog.setView(dialogLayout);
                    pbGlobal.setVisibility(View.INVISIBLE);
                    alertDialog.show();
                    working = false;
                } else if (msg.get("result").equals("working")) {
                    return;
                }
                // Every outcome other than a "working" tap reaches this point, including the error
                // dialog branch. It hides the progress bar and clears `working` so a later tap can
                // fetch again.
                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GamePuxeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Downloads an account avatar from the request's "avatar" URL, keeps it in
     * DataHolder.accountImg and as a PNG named by the account id in the private "avatars"
     * directory, then puts it on the given ImageView. Failures are printed, and the result then
     * lacks the bitmap.
     */
    private class UserCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public UserCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable avatarRequest = params[0];
            Hashtable result = new Hashtable();
            try {
                result.put("view", avatarRequest.get("imageView"));
                String accountId = (String) avatarRequest.get("accountId");
                String url = (String) avatarRequest.get("avatar");
                Bitmap bitmap;
                // The URL content is cast to a stream, which is closed in finally even if decoding
                // throws.
                InputStream in = (InputStream) new URL(url).getContent();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // decodeStream returns null for data it cannot decode, and Hashtable rejects null,
                // so such data throws here and nothing is cached or saved.
                result.put("accountImg", bitmap);
                DataHolder.accountImg.put(accountId, bitmap);
                // Writes into an app-private directory with one file per account, so a new
                // download for the same account overwrites the old file.
                ContextWrapper cw = new ContextWrapper(GamePuxeActivity.this);
                File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                File file = new File(directory, accountId);
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(Hashtable msg) {
            try {
                ((ImageView) msg.get("view")).setImageBitmap((Bitmap) msg.get("accountImg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves one roll image to figure data and a bitmap, then on the main thread attaches a tap
     * that opens PopupCallTask and, when set is "true", puts the bitmap in the view. Pro games
     * look the figure up through the dixe endpoint and take its "identifiant". Other games query
     * the game-figure endpoint with the figure id directly.
     */
    private class ImageDixeCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageDixeCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(Hashtable... params) {
            JSONObject jDixe = null;
            Hashtable result = new Hashtable();
            Hashtable figureRequest = params[0];
            ImageView view = (ImageView) figureRequest.get("imageView");
            String type = (String) figureRequest.get("type");
            String set = (String) figureRequest.get("set");
            String accountId = (String) figureRequest.get("accountId");
            result.put("imageView", view);
            result.put("type", type);
            result.put("set", set);
            result.put("accountId", accountId);
            // Starts as "ok"; only a failed lookup changes it to "ko", together with the exception
            // message as the failure reason.
            result.put("result", "ok");
            try {
                String dixeId = null;
                String figureId = null;
                if (type.equals("pro")) {
                    dixeId = (String) figureRequest.get("dixeId");
                    try {
                        jDixe = getJSONObjectFromURI("/dixe?id=" + dixeId + "&locale=" + DataHolder.locale);
                    } catch (Exception e) {
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }
                    // If the dixe lookup failed, figureId stays null, and the put of that null
                    // below throws. The catch then returns a map that already holds "ko" and the
                    // reason. On the non-pro path a failed lookup reaches the same state through
                    // the null jDixe put.
                    if(jDixe!=null) {
                        figureId = jDixe.getString("identifiant");
                    }
                } else {
                    figureId = (String) figureRequest.get("figureId");
                    try {
                        jDixe = getJSONObjectFromURI("/game-figure?id=" + figureId + "&gameId=4000003&locale=" + DataHolder.locale);
                    } catch (Exception e) {
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }
                }
                result.put("figureId", figureId);
                result.put("jDixe", jDixe);
                // perso_skills names the image file under the media path on DataHolder.dixeIO.
                String figureImage = jDixe.getString("perso_skills");
                Bitmap bitmap = null;
                ContextWrapper cw = new ContextWrapper(mContext);
                // Figure bitmaps are cached per figure id in the private "figures_skills"
                // directory. A file that is missing or fails to decode is downloaded again and
                // rewritten as PNG; otherwise it is decoded from disk.
                File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File file = new File(directory, figureId);
                if (!file.exists() || BitmapFactory.decodeFile(file.toString()) == null) {
                    String img = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                    try {
                        InputStream in = (InputStream) new URL(img).getContent();
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        if (bitmap != null) {
                            FileOutputStream fos = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(file.toString());
                }
                result.put("img", bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * A "ko" with a reason picks its message as PopupCallTask does and returns through
         * goHistory on OK. Otherwise it builds the figure map that the tap hands to PopupCallTask.
         * That map is created once per task, so every tap on this view shares it.
         */
        protected void onPostExecute(Hashtable msg) {
            try {
                if (msg.get("result").equals("ko") && msg.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (msg.containsKey("network_failure") && msg.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (msg.containsKey("network_failure") && msg.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new AlertDialog.Builder(GamePuxeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(GamePuxeActivity.this);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    ImageView view = (ImageView) msg.get("imageView");
                    String type = (String) msg.get("type");
                    String set = (String) msg.get("set");
                    Bitmap img = (Bitmap) msg.get("img");
                    final Hashtable figure = new Hashtable();
                    figure.put("img", (Bitmap) msg.get("img"));
                    figure.put("type", type);
                    JSONObject jDixe = (JSONObject)msg.get("jDixe");
                    figure.put("label", jDixe.getString("Label"));
                    figure.put("figureId", msg.get("figureId"));
                    figure.put("accountId", msg.get("accountId"));
                    if(type.equals("pro")) {
                        figure.put("level", ((JSONObject)msg.get("jDixe")).getString("level"));
                        // Each symb value is stored minus one so it indexes the symbol array
                        // directly; for example, symb3 = 5 becomes index 4, which draws
                        // symb5_transparency.
                        figure.put("symb1", ((JSONObject)msg.get("jDixe")).getInt("symb1") - 1);
                        figure.put("symb2", ((JSONObject)msg.get("jDixe")).getInt("symb2") - 1);
                        figure.put("symb3", ((JSONObject)msg.get("jDixe")).getInt("symb3") - 1);
                        figure.put("symb4", ((JSONObject)msg.get("jDixe")).getInt("symb4") - 1);
                        figure.put("symb5", ((JSONObject)msg.get("jDixe")).getInt("symb5") - 1);
                    }
                    // The listener is set even when set is "false", so symbol rolls in pro games
                    // become tappable while keeping their symbol drawable.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupCallTask popupTask = new PopupCallTask(mContext);
                            popupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figure);
                        }
                    });
                    if (set.equals("true")) {
                        view.setImageBitmap(img);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Downloads a media image into a view and saves it as a PNG, named by figure id, in a private
     * directory named by the request's "figureType". Unlike ImageDixeCallTask, it always downloads
     * and never reads the saved file back.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            Hashtable figureRequest = params[0];
            try {
                String img = (String)figureRequest.get("figureImage");
                String type = (String)figureRequest.get("figureType");
                String figureId = (String) figureRequest.get("figureId");
                ImageView view = (ImageView) figureRequest.get("imageView");
                result.put("imageView", view);
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir(type, Context.MODE_PRIVATE);
                File file = new File(directory, figureId);
                String urlimg = DataHolder.dixeIO + "/dixes-media/" + img;
                Bitmap bitmap = null;
                try {
                    InputStream in = (InputStream) new URL(urlimg).getContent();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (bitmap != null) {
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only IO failures set this entry. Its value is just a marker, since
                    // onPostExecute tests only for its presence.
                    result.put("network_failure", "true");
                }
                result.put("img", bitmap);
                result.put("figureId", figureId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(Hashtable msg) {
            try {
                // On a download failure it shows an info dialog whose OK leads back through
                // goHistory; otherwise it sets the downloaded bitmap on the view.
                if (msg.containsKey("network_failure")) {
                    new android.support.v7.app.AlertDialog.Builder(GamePuxeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(GamePuxeActivity.this);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    ((ImageView) msg.get("imageView")).setImageBitmap((Bitmap) msg.get("img"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Does no background work; onPostExecute opens GamePuxePlayActivity with this game's key. If
     * starting it fails, an error dialog leads back through goHistory, or goHistory is called
     * directly when the dialog fails too.
     */
    private class ToggleCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public ToggleCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(String... params) {
            return new Hashtable();
        }

        protected void onPostExecute(Hashtable result) {
            try {
                Intent intent = new Intent(GamePuxeActivity.this, GamePuxePlayActivity.class);
                intent.putExtra("gameKey", gameKey);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GamePuxeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(GamePuxeActivity.this);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    goHistory(GamePuxeActivity.this);
                }
            }
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Returns its input JSON unchanged, and its onPostExecute does nothing with it.
     */
    private class UpdateCallTask extends AsyncTask<JSONObject, Void, JSONObject> {

        private Context mContext;

        public UpdateCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
        }

        protected JSONObject doInBackground(JSONObject... params) {
            return params[0];
        }

        protected void onPostExecute(JSONObject result) {
        }

        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Sends the game-end request for this gameKey with the account's ID token as the jwt-token
     * header, then opens GameActivity. A "token_timeout" reply triggers simpleReconnect and one
     * repeat with a fresh token, and the second reply is used as it is.
     */
    private class EndCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public EndCallTask(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            // Shown without the working check that PopupCallTask makes, and hidden on the
            // navigation path of onPostExecute.
            pbGlobal.setVisibility(View.VISIBLE);
        }

        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            try {
                Hashtable headers = new Hashtable();
                result.put("result", "ok");
                // Same reconnect rule as PopupCallTask: only when marked connected without an
                // account, with the exception message kept as the reason on failure.
                if (DataHolder.connected && DataHolder.account == null) {
                    try {
                        reconnect();
                    } catch (Exception e) {
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }
                }
                if (DataHolder.connected && DataHolder.account != null) {
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        JSONObject end = getJSONObjectFromURI("/game-end?gameKey=" + gameKey + "&locale=" + DataHolder.locale, headers);
                        // optString gives an empty string when "result" is missing, so such a
                        // reply skips the retry. getString then throws, and the catch records "ko"
                        // with that exception's message.
                        if (end.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            end = getJSONObjectFromURI("/game-end?gameKey=" + gameKey + "&locale=" + DataHolder.locale, headers);
                        }
                        result.put("result", end.getString("result"));
                    } catch (Exception e) {
                        result.put("network_failure", e.getMessage());
                        result.put("result", "ko");
                    }
                } else {
                    result.put("result", "ko");
                }
            } catch (Exception e) {
                // Marks "restart", which onPostExecute does not treat as an error, so it navigates
                // as on success.
                result.put("result", "restart");
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Only "ko" with a reason shows the error dialog. Any other value, including "ko" without
         * a reason, "restart" or whatever result the server sent, restores the button, hides the
         * bar and opens GameActivity with the fixed game id.
         */
        protected void onPostExecute(Hashtable result) {
            try {
                if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    new AlertDialog.Builder(GamePuxeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    goHistory(GamePuxeActivity.this);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    ivFinish.setImageResource(R.drawable.bouton_orange);
                    pbGlobal.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(GamePuxeActivity.this, GameActivity.class);
                    intent.putExtra("gameId", "4000003");
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any exception while handling the result shows a generic info dialog whose OK
                // does nothing further, leaving this screen in place.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GamePuxeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(String... text) {
        }
    }
}
