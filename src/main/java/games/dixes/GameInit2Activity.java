/*
 * Runs the waiting room shown between creating or joining a game and playing it. onCreate reads
 * the game's extras, shows the exit button for the player's role and launches NetworkCallTask,
 * which joins the game when asked and then calls /puzzle-set-visible with visible=false. onResume
 * starts GameInit2Service and listens for its REQUEST_PROCESSED broadcasts, each carrying a STATUS
 * and a JSON message. Creating statuses refresh the player rows through showPlayers, a deleted
 * status returns to history, and any other status opens the play screen for the game id. The
 * Start, Delete and Leave buttons and the back key each run an AsyncTask that calls a server
 * endpoint with the account's jwt-token, resending once after a token timeout.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ParentActivity, from which the fonts, reconnect, simpleReconnect, getJSONObjectFromURI,
 * readFirstLine, getBackground, getOptions and goHistory used unqualified below are inherited.
 */
public class GameInit2Activity extends ParentActivity {

    private TextView    tvKey;
    /**
     * Delete is shown to the creator and Leave to everyone else, while Start is made visible only
     * by showPlayers for the creator once the table is full.
     */
    private ImageView   bDelete;
    private TextView    tvDelete;
    private ImageView   bLeave;
    private TextView    tvLeave;
    private ImageView   bStart;
    private TextView    tvStart;
    /**
     * Number of players expected, taken from the extras and compared with the roster size in
     * showPlayers. It stays null when the extra is absent; for a creator Integer.parseInt then
     * throws and showPlayers ends in its error dialog.
     */
    private String nbPlayers = null;
    /**
     * Compared as a string, for example against 4000003, to choose the description text, the
     * status StartCallTask sends and the activity the receiver opens.
     */
    private String gameId;
    /**
     * gameKey and gameKey2 are read from the same gameKey extra and so hold the same value; the
     * buttons and NetworkCallTask send gameKey, while the service, the back key and
     * GameDeckActivity get gameKey2.
     */
    private String gameKey;
    private String gameKey2;
    private Context     mContext;
    /**
     * The string "true" marks the game's creator; every other value is handled as a joining
     * player, which decides the exit button, the description, the Start button and whether back
     * deletes or leaves.
     */
    private String      creator;
    /**
     * Service intent built in onResume and set back to null by onPause and onStop; onPause passes
     * it to stopService without a null test, relying on the lifecycle having called onResume
     * first.
     */
    private Intent      myIntent;
    /**
     * One-way guard the receiver sets before it navigates. Nothing in this class sets it back to
     * false, so once one broadcast has opened history or a game screen, later broadcasts on this
     * instance navigate nowhere.
     */
    private boolean     working = false;
    /**
     * Handle on the NetworkCallTask started in onCreate, kept so onPause and onStop can cancel it;
     * onResume does not start it again.
     */
    private AsyncTask   networkCall = null;
    private ImageView ivDisconnected = null;
    /**
     * Text for the disconnect dialog. The icon's click listener reads the field when tapped, so
     * whichever of the reconnect checks or the StartCallTask and NetworkCallTask results assigned
     * it last decides what the dialog says.
     */
    private String network_msg = null;
    private ConstraintLayout clGamers;
    /**
     * tRow1 holds one avatar cell per player and tRow2 the matching name at the same index;
     * showPlayers relies on this pairing when it removes both by index.
     */
    private TableRow    tRow1;
    private TableRow    tRow2;
    /**
     * Game type from the extras; for game id 4000003, "pro" chooses the description text and
     * "free" chooses the status sent on start and which activity opens next.
     */
    private String sType;
    /**
     * Stored as the string "true" whenever the extras contain a needJoin key, whatever its value,
     * and "false" otherwise; NetworkCallTask calls /join-game only when it is "true".
     */
    private String needJoin;
    /**
     * Built in onCreate, registered in onResume, and unregistered in onPause and onStop and by the
     * delete and leave tasks before they leave the screen.
     */
    BroadcastReceiver receiver;

    private static final String TAG = "GameInit2Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_init2);

        mContext = this;

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // getExtras is dereferenced directly, so the activity must be started with extras;
        // creator, gameId and type are later compared with equals and must be present.
        creator = b.getString("creator");
        gameId = b.getString("gameId");
        gameKey = b.getString("gameKey");
        sType = b.getString("type");
        // containsKey tests presence only, so an extra named needJoin holding false still yields
        // "true" here.
        if (b.containsKey("needJoin")) {
            needJoin = "true";
        } else {
            needJoin = "false";
        }
        Log.d("GameInit2Activity", "type : " + sType);
        gameKey2 = b.getString("gameKey");
        // Only replaces the null default when the extra is present.
        if (b.getString("nbPlayers") != null){
            nbPlayers = b.getString("nbPlayers");
        }

        //  GAME TITLE AND DESCRIPTION :
        TextView theTitle = (TextView) findViewById(R.id.textView_title);
        theTitle.setText(DataHolder.res.getString(R.string.msg_title_game_init2));
        theTitle.setTypeface(font_grunge);
        theTitle.setTextColor(Color.parseColor("#99660000"));
        theTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        //  DESCRIPTION :
        TextView theDescription = (TextView) findViewById(R.id.textView_Description);
        theDescription.setTypeface(font_quicksand);
        // Ids other than 4000003, 4000005 and 4000006 leave the description with whatever text the
        // layout gives it.
        if (gameId.equals("4000003")) {
            if (sType.equals("pro")) {
                theDescription.setText(DataHolder.res.getString(R.string.msg_games_puxeTrainingMode));
            } else {
                theDescription.setText(DataHolder.res.getString(R.string.msg_games_puxeDiscoveryMode));
            }
        } else if (gameId.equals("4000005") || gameId.equals("4000006")){
            if (creator.equals("true")) {
                theDescription.setText(DataHolder.res.getString(R.string.msg_games_waitingPlayers));
            } else {
                theDescription.setText(DataHolder.res.getString(R.string.msg_games_waitingStart));
            }
        }

        //  gameKey :
        tvKey = (TextView) findViewById(R.id.textView_Key);
        tvKey.setTypeface(font_quicksand_bold);

        //  BUTTONS :
        bStart = (ImageView) findViewById(R.id.button_start);
        bLeave = (ImageView) findViewById(R.id.button_leave);
        bDelete = (ImageView) findViewById(R.id.button_delete);

        //  START BUTTON TXT :
        tvStart = (TextView) findViewById(R.id.button_startTxt);
        tvStart.setTypeface(font_grunge);
        tvStart.setTextColor(Color.parseColor("#ffffff"));

        //  LEAVE BUTTON TXT :
        tvLeave = (TextView) findViewById(R.id.button_leaveTxt);
        tvLeave.setTypeface(font_grunge);
        tvLeave.setTextColor(Color.parseColor("#ffffff"));

        // DELETE BUTTON TXT :
        tvDelete = (TextView) findViewById(R.id.button_deleteTxt);
        tvDelete.setTypeface(font_grunge);
        tvDelete.setTextColor(Color.parseColor("#ffffff"));

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        // The role chooses which exit button is made visible here; the other keeps whatever
        // visibility the layout gives it.
        if (creator.equals("true")) {
            bDelete.setVisibility(View.VISIBLE);
            tvDelete.setVisibility(View.VISIBLE);
        } else {
            bLeave.setVisibility(View.VISIBLE);
            tvLeave.setVisibility(View.VISIBLE);
        }

        // Each tap swaps in the pressed image and starts a new task with gameKey; the task, not
        // this listener, decides where the player goes next.
        bDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bDelete.setImageResource(R.drawable.bouton_rouge_clicked);
                new DeleteCallTask(mContext).execute(gameKey);
            }
        });

        bLeave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bLeave.setImageResource(R.drawable.bouton_orange_clicked);
                new LeaveCallTask(mContext).execute(gameKey);
            }
        });

        bStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bStart.setImageResource(R.drawable.bouton_vert_clicked);
                new StartCallTask(mContext).execute(gameKey);
            }
        });

        clGamers = (ConstraintLayout) findViewById(R.id.cl_gamers);
        tRow1 = (TableRow) findViewById(R.id.TableRow01);
        tRow2 = (TableRow) findViewById(R.id.TableRow02);

        //  gameKey
        // The key is appended after the label text already in the layout.
        tvKey.setText(tvKey.getText().toString() + gameKey);

        // Check if connected ...
        if(DataHolder.connected && DataHolder.account == null) {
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

                // The failure is shown as an icon rather than an immediate dialog; tapping it
                // opens an info dialog with network_msg as it stands at that moment.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(GameInit2Activity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }

        //  BACKGROUND :
        ImageView nBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000002", nBackground, "");
        getOptions(nBackground);

        // DEFINE IV BROADCAST :
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String json = intent.getStringExtra("MSG");
                String STATUS = intent.getStringExtra("STATUS");

                // A deleted game returns the player to history, at most once because of the
                // working flag.
                if (STATUS.equals("deleted")) {
                    if (!working) {
                        Log.d("GameInit2Activity", "goHistory");
                        working = true;
                        goHistory(mContext);
                    }
                } else if (STATUS.equals("creating") || STATUS.equals("creating_public") || STATUS.equals("creating_private")) {
                    try {
                        Log.d("GameInit2Activity", "json : " + json);
                        if (json != null) {
                            JSONObject mObject = new JSONObject(json);
                            String result = mObject.getString("result");
                            if (!result.equals("ko")) {
                                JSONArray jsonArray = mObject.getJSONArray("players");
                                showPlayers(jsonArray);
                            } else {
                                String codeError = mObject.getString("code");
                                if (codeError.equals("1")) {
                                    if (!working) {
                                        Log.d("GameInit2Activity", "goHistory");
                                        working = true;
                                        goHistory(mContext);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // Any other status opens a play screen. For example, gameId 4000003 with type
                    // free opens GamePuxeActivity with only the key; 4000003 of any other type,
                    // and every id besides 4000003 and 4000006, opens GameDeckActivity with key,
                    // id and creator; 4000006 opens GamePuzzleVersusActivity with key and id.
                    if (gameId.equals("4000003")) {
                        if (sType.equals("free")) {
                            Log.d("GameInit2Activity", "sType : " + sType);
                            if (!working) {
                                working = true;
                                Log.d("GameInit2Activity", "start GamePuxeActivity");
                                Intent myIntent = new Intent(GameInit2Activity.this, GamePuxeActivity.class);
                                myIntent.putExtra("gameKey", gameKey);
                                startActivity(myIntent);
                            }
                        } else {
                            if (!working) {
                                working = true;
                                Intent myIntent = new Intent(GameInit2Activity.this, GameDeckActivity.class);
                                myIntent.putExtra("gameKey", gameKey2);
                                myIntent.putExtra("gameId", gameId);
                                myIntent.putExtra("creator", creator);
                                startActivity(myIntent);
                            }
                        }
                    } else if (gameId.equals("4000006") ) {
                        if (!working) {
                            working = true;
                            Intent myIntent = new Intent(GameInit2Activity.this, GamePuzzleVersusActivity.class);
                            myIntent.putExtra("gameKey", gameKey);
                            myIntent.putExtra("gameId", gameId);
                            startActivity(myIntent);
                        }
                    } else {
                        if (!working) {
                            working = true;
                            Intent myIntent = new Intent(GameInit2Activity.this, GameDeckActivity.class);
                            myIntent.putExtra("gameKey", gameKey2);
                            myIntent.putExtra("gameId", gameId);
                            myIntent.putExtra("creator", creator);
                            startActivity(myIntent);
                        }
                    }
                }
            }
        };

        // Uses the thread pool executor so it does not wait behind tasks queued on AsyncTask's
        // default serial executor, which the button tasks use through execute.
        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The service watches the game given by gameKey2 and reports through LocalBroadcastManager
        // with action REQUEST_PROCESSED, which is the filter the receiver is registered for.
        // onPause stops both, so they start here rather than in onStart.
        myIntent = new Intent(this, GameInit2Service.class);
        myIntent.putExtra("gameKey", gameKey2);
        startService(myIntent);

        // This registration is paired with the unregister calls in onPause, onStop and the delete
        // and leave tasks, so broadcasts reach the receiver only while the screen is in the
        // foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("REQUEST_PROCESSED"));

        // Check if connected ...
        if(DataHolder.connected && DataHolder.account == null) {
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
                    public void onClick(View v) {
                        new AlertDialog.Builder(GameInit2Activity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        // Repeats the pause cleanup. LocalBroadcastManager returns quietly when the receiver is no
        // longer registered, and the null test skips stopService when onPause has already cleared
        // myIntent.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (myIntent != null) {
            stopService(myIntent);
        }
        myIntent = null;
        if (networkCall != null) {
            networkCall.cancel(true);
        }

        super.onStop();
    }

    @Override
    public void onPause(){
        // While hidden the screen receives no broadcasts, the service is stopped and the startup
        // task is cancelled with interruption allowed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopService(myIntent);
        myIntent = null;
        if (networkCall != null) {
            networkCall.cancel(true);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // myIntent is normally already null here because onPause and onStop cleared it; the test
        // covers the case where it was not.
        if (myIntent != null) {
            stopService(myIntent);
        }
        super.onDestroy();
    }

    /**
     * Brings both rows in line with the server's player list in two passes: first remove shown
     * players no longer listed, then append rows for listed players not yet shown. Matching is by
     * displayed name only, so two players with the same name share one row.
     */
    private void showPlayers(JSONArray jsonArray) {
        try {
            boolean trouve;

            //  MANAGE GAMERS...
            for (int k = 0; k < tRow2.getChildCount(); k++) {
                trouve = false;
                View v = tRow2.getChildAt(k);
                for (int innerk=0; innerk<jsonArray.length(); innerk++) {
                    if (v instanceof TextView){
                        // also Button, Checkbox and RadioButton classes are derived from TextView
                        String name2 = ((TextView) v).getText().toString();
                        if (name2.equals(jsonArray.getJSONObject(innerk).getString("name"))) {
                            trouve = true;
                        }
                    }
                }
                if (!trouve) {
                    // Both rows lose index k together so each avatar cell stays above its name.
                    tRow1.removeViewAt(k);
                    tRow2.removeViewAt(k);
                    // the next child has moved to index k
                    k--;
                }
            }

            // Sizes come from the laid-out container: a 500 px tall, 1000 px wide clGamers gives
            // cells 450 px wide and 200 x 200 px avatars. Before layout getHeight and getWidth
            // return 0, which yields zero-sized cells.
            int height = clGamers.getHeight();
            double h = (double)height;
            TableRow.LayoutParams params1 = new TableRow.LayoutParams((int)(h*0.9),TableRow.LayoutParams.MATCH_PARENT);

            int width = clGamers.getWidth();
            double w = (double)width;
            int iw = (int) Math.round(0.2*w);

            // ih repeats the width-based computation, so each avatar is a square 20% of the
            // container width on a side.
            int width2 = clGamers.getWidth();
            double w2 = (double)width2;
            int ih = (int) Math.round(0.2*w2);


            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(iw, ih);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);

            //  ADD GAMERS <====
            for(int i=0; i<jsonArray.length(); i++){
                trouve = false;
                for (int k = 0; k < tRow2.getChildCount(); k++) {
                    View v = tRow2.getChildAt(k);
                    if (v instanceof TextView){
                        String name = ((TextView) v).getText().toString();
                        if (name.equals(jsonArray.getJSONObject(i).getString("name"))) {
                            trouve = true;
                        }
                    }
                }
                if (!trouve) {
                    Boolean avatarLoaded = false;
                    ImageView image = new ImageView(this);
                    image.setLayoutParams(params2);

                    RelativeLayout rl = new RelativeLayout(this);
                    rl.setLayoutParams(params1);
                    rl.addView(image);
                    tRow1.addView(rl);

                    TextView tv2 = new AutofitTextView(mContext);
                    tv2.setText(jsonArray.getJSONObject(i).getString("name"));
                    tv2.setLines(1);
                    tv2.setGravity(Gravity.CENTER);
                    tRow2.addView(tv2);

                    // The avatar string is split on ";": for google it is read as "google;<url>",
                    // otherwise as type, figureType, figureId and figureImage at indexes 0 to 3. A
                    // string with too few parts throws an index exception, caught by the outer
                    // catch.
                    String avatarDatas = jsonArray.getJSONObject(i).getString("avatar");
                    String[] array_avatar = avatarDatas.split(";");
                    String avatarType = array_avatar[0];

                    // LOAD FROM FILES
                    ContextWrapper cw = new ContextWrapper(this);
                    File urlDirectory = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                    File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                    File mypath;
                    String accountId = jsonArray.getJSONObject(i).getString("account");
                    // fileInDir throws IOException for an account id that resolves outside the
                    // directory, which aborts showPlayers into its error dialog.
                    mypath = fileInDir(urlDirectory, accountId);
                    SimpleDateFormat ft = new SimpleDateFormat ("ddMMyyyy");
                    Date date = new Date();
                    // When the stored string matches, only the file's modification time is
                    // refreshed; otherwise FileWriter overwrites it with the new string. The
                    // same-day test below looks at the avatars file, not this one.
                    if (mypath.exists() && jsonArray.getJSONObject(i).getString("avatar").equals(readFirstLine(mypath))) {
                        mypath.setLastModified((new Date()).getTime());
                    }else {
                        FileWriter writer = new FileWriter(mypath);
                        writer.write(jsonArray.getJSONObject(i).getString("avatar"));
                        writer.flush();
                        writer.close();
                    }

                    // Figure images are cached per figureType directory and figureId file and
                    // reused with no age check; decodeFile returning null, for a damaged file,
                    // counts as not cached. A hit also fills DataHolder.accountImg.
                    if (!avatarType.equals("google")){
                        String figureType = array_avatar[1];
                        String figureId = array_avatar[2];

                        File mypath2 = cw.getDir(figureType, Context.MODE_PRIVATE);
                        mypath = fileInDir(mypath2, figureId);
                        if (mypath.exists() && (BitmapFactory.decodeFile(mypath.toString()) != null)){
                            avatarLoaded = true;
                            image.setImageBitmap(BitmapFactory.decodeFile(mypath.toString()));
                            DataHolder.accountImg.put(jsonArray.getJSONObject(i).getString("account"), BitmapFactory.decodeFile(mypath.toString()));
                        }
                    }else {

                        String accountId2 = jsonArray.getJSONObject(i).getString("account");
                        mypath = fileInDir(directory, accountId2);
                        // A cached google picture is used only if it was last modified today: both
                        // times are formatted as ddMMyyyy, so a file written late the previous day
                        // gives a different string and the picture is downloaded again.
                        if (mypath.exists() && (BitmapFactory.decodeFile(mypath.toString()) != null)){
                            if (ft.format(mypath.lastModified()).equals(ft.format(date))) {
                                avatarLoaded = true;
                                image.setImageBitmap(BitmapFactory.decodeFile(mypath.toString()));
                                ImageView googleImage = new ImageView(this);
                                // The google badge is square at 5% of the container width with a
                                // 3% right margin; a 1000 px wide container gives a 50 x 50 px
                                // badge 30 px from the right edge.
                                width2 = clGamers.getWidth();
                                w2 = (double) width2;
                                int iw2 = (int) Math.round(0.05 * w2);

                                width2 = clGamers.getWidth();
                                w2 = (double) width2;
                                int ih2 = (int) Math.round(0.05 * w2);

                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(iw2, ih2);
                                params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                                width2 = clGamers.getWidth();
                                w2 = (double) width2;
                                int mh2 = (int) Math.round(0.03 * w2);

                                params3.setMargins(0, 0, mh2, 0);

                                googleImage.setLayoutParams(params3);
                                googleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                googleImage.setImageResource(R.drawable.google);
                                rl.addView(googleImage);
                                DataHolder.accountImg.put(jsonArray.getJSONObject(i).getString("account"), BitmapFactory.decodeFile(mypath.toString()));
                            }
                        }
                    }

                    // Downloads only when nothing usable was cached and the app is marked
                    // connected; otherwise the avatar cell stays without a picture.
                    if (!avatarLoaded && DataHolder.connected){

                        if (!avatarType.equals("google")) {
                            String figureType = array_avatar[1];
                            String figureId = array_avatar[2];
                            String figureImage = array_avatar[3];

                            // The raw Hashtable also carries the new ImageView, so the task's
                            // onPostExecute can put the downloaded bitmap into the cell it belongs
                            // to.
                            Hashtable htData = new Hashtable();
                            htData.put("accountId", jsonArray.getJSONObject(i).getString("account"));
                            htData.put("figureImage", figureImage);
                            htData.put("figureType", figureType);
                            htData.put("figureId", figureId);
                            htData.put("imageView", image);
                            new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htData);

                        } else {
                            // In the download case the google badge is added at once, before the
                            // picture arrives, with adjustViewBounds and without the right margin
                            // used in the cached case.
                            ImageView googleImage = new ImageView(this);
                            width2 = clGamers.getWidth();
                            w2 = (double) width2;
                            int iw2 = (int) Math.round(0.05 * w2);

                            width2 = clGamers.getWidth();
                            w2 = (double) width2;
                            int ih2 = (int) Math.round(0.05 * w2);

                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(iw2, ih2);
                            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            googleImage.setLayoutParams(params3);
                            googleImage.setAdjustViewBounds(true);
                            googleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            googleImage.setImageResource(R.drawable.google);
                            rl.addView(googleImage);
                            // GET ACCOUNT IMAGE
                            String avatarUrl = array_avatar[1];

                            Hashtable htData = new Hashtable();
                            htData.put("accountId", jsonArray.getJSONObject(i).getString("account"));
                            htData.put("avatar", avatarUrl);
                            htData.put("imageView", image);
                            new UserCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htData);
                        }
                    }
                }
            }

            Log.d("GameInit2Activity", "showPlayers");
            // Only the creator's Start button follows the roster: it is visible exactly when the
            // list length equals nbPlayers, so 3 of 4 players hides it and 4 of 4 shows it.
            if (creator.equals("true")) {
                Log.d("GameInit2Activity", "creator");
                if (jsonArray.length() == Integer.parseInt(nbPlayers)){
                    Log.d("GameInit2Activity", "VISIBLE");
                    bStart.setVisibility(View.VISIBLE);
                    tvStart.setVisibility(View.VISIBLE);
                } else {
                    Log.d("GameInit2Activity", "INVISIBLE");
                    bStart.setVisibility(View.INVISIBLE);
                    tvStart.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();

            try {
                new AlertDialog.Builder(GameInit2Activity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(GameInit2Activity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception e2) {
                // If even the dialog cannot be shown, the player is sent to history directly.
                e2.printStackTrace();
                goHistory(GameInit2Activity.this);
            }
        }
    }

    /**
     * Resolves name inside dir and rejects names that resolve elsewhere: canonical paths resolve
     * ".." and links, so "../x" ends outside dir and throws IOException. Callers let that
     * exception reach their own catch blocks.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Back does not finish the activity directly: the creator deletes the game and any other
     * player leaves it, and the task's onPostExecute then goes to history whatever the server
     * answered.
     */
    @Override
    public void onBackPressed() {
        if (creator.equals("true")) {
            new DeleteCallTask(mContext).execute(gameKey2);
        } else {
            new LeaveCallTask(mContext).execute(gameKey2);
        }
    }

    /**
     * Sets the game's server status when the creator presses Start; which endpoints are called
     * depends on gameId and, for 4000003, on sType.
     */
    private class StartCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public StartCallTask (Context context){
            this.mContext = context;
        }

        protected void onPreExecute(){
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            // Result contract used by onPostExecute: "result" is "ok" or "ko", and
            // "network_failure", when present, holds the exception message that chooses the error
            // text.
            Hashtable htData = new Hashtable();
            String gameKey = params[0];
            try {
                Hashtable htHeader = new Hashtable();
                htData.put("result","ok");

                // Check if connected ...
                try {
                    if(DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    htData.put("network_failure", e.getMessage());
                    htData.put("result","ko");
                }

                // When not connected or still without an account nothing is sent and the result is
                // ko without network_failure, a combination for which onPostExecute shows no
                // dialog.
                if (DataHolder.connected && DataHolder.account != null) {

                    if (gameId.equals("4000003") ){
                        htHeader.put("jwt-token", DataHolder.account.getIdToken());
                        if (sType.equals("free")) {
                            try {
                                // A token_timeout answer triggers one simpleReconnect and a resend
                                // with the refreshed token; the resend's own answer is not
                                // inspected.
                                JSONObject mObject = getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=playing&locale=" + DataHolder.locale, htHeader);

                                String result = mObject.optString("result");
                                if (result.equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    htHeader.put("jwt-token",DataHolder.account.getIdToken());
                                    getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=playing&locale=" + DataHolder.locale, htHeader);
                                }
                            } catch (Exception e) {
                                htData.put("network_failure", e.getMessage());
                                htData.put("result","ko");
                            }

                        } else {
                            try {
                                JSONObject mObject = getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=decking&locale=" + DataHolder.locale, htHeader);

                                String result = mObject.optString("result");
                                if (result.equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    htHeader.put("jwt-token", DataHolder.account.getIdToken());
                                    getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=decking&locale=" + DataHolder.locale, htHeader);
                                }
                            } catch (Exception e) {
                                htData.put("network_failure", e.getMessage());
                                htData.put("result","ko");
                            }
                        }
                    } else if (gameId.equals("4000005") ){
                        // Game id 4000005 makes two calls, status decking then /set-order-game.
                        // Each has its own catch, so a failure of the first still lets the second
                        // run, and either failure marks ko.
                        htHeader.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            JSONObject mObject = getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=decking&locale=" + DataHolder.locale, htHeader);

                            String result = mObject.optString("result");
                            if (result.equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                htHeader.put("jwt-token", DataHolder.account.getIdToken());
                                getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=decking&locale=" + DataHolder.locale, htHeader);
                            }
                        } catch (Exception e) {
                            htData.put("network_failure", e.getMessage());
                            htData.put("result","ko");
                        }

                        try {
                            JSONObject mObject2 = getJSONObjectFromURI("/set-order-game?gameKey=" + gameKey + "&locale=" + DataHolder.locale, htHeader);

                            String result = mObject2.optString("result");
                            if (result.equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                htHeader.put("jwt-token", DataHolder.account.getIdToken());
                                getJSONObjectFromURI("/set-order-game?gameKey=" + gameKey + "&locale=" + DataHolder.locale, htHeader);
                            }
                        } catch (Exception e) {
                            htData.put("network_failure", e.getMessage());
                            htData.put("result","ko");
                        }

                    } else if (gameId.equals("4000006") ){
                        // Game id 4000006 goes straight to playing, like the free 4000003 case;
                        // any id matched by none of these branches sends nothing and keeps result
                        // ok.
                        htHeader.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            JSONObject mObject = getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=playing&locale=" + DataHolder.locale, htHeader);

                            String result = mObject.optString("result");
                            if (result.equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                htHeader.put("jwt-token", DataHolder.account.getIdToken());
                                getJSONObjectFromURI("/set-status-game?gameKey=" + gameKey + "&status=playing&locale=" + DataHolder.locale, htHeader);
                            }
                        } catch (Exception e) {
                            htData.put("network_failure", e.getMessage());
                            htData.put("result","ko");
                        }
                    }
                } else {
                    htData.put("result","ko");
                }

                return htData;

            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * A successful start shows nothing here; the play screen opens from the receiver when a
         * later broadcast carries a status other than deleted or a creating one.
         */
        protected void onPostExecute(Hashtable htResult) {
            try {
                // Failures with a recorded message get a dialog: "network" and "google" choose
                // specific texts, any other message the generic page error, and OK returns to
                // history.
                if (htResult.get("result").equals("ko") && htResult.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (htResult.containsKey("network_failure") && htResult.get("network_failure").equals("network")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (htResult.containsKey("network_failure") && htResult.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    new AlertDialog.Builder(GameInit2Activity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInit2Activity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else if (htResult == null) {
                    new AlertDialog.Builder(GameInit2Activity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }catch(Exception e){
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInit2Activity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the game on the server for its creator. doInBackground returns the result map on
     * every path, including after an unexpected exception, so its caller never receives null.
     */
    private class DeleteCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public DeleteCallTask (Context context){
            this.mContext = context;
        }

        protected void onPreExecute(){
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable htData = new Hashtable();
            String gameKey = params[0];
            try {
                Hashtable htHeader = new Hashtable();
                htData.put("result","ok");

                // Check if connected ...
                try {
                    if(DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    htData.put("network_failure", e.getMessage());
                    htData.put("result","ko");
                }

                if (DataHolder.connected && DataHolder.account != null) {

                    htHeader.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        // Uses a key parameter, where set-status-game uses gameKey; a
                        // token_timeout is handled with one simpleReconnect and a resend whose
                        // answer is ignored.
                        JSONObject mObject = getJSONObjectFromURI("/delete-game?key="+gameKey+"&locale=" + DataHolder.locale, htHeader);

                        String result = mObject.optString("result");
                        if (result.equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            htHeader.put("jwt-token", DataHolder.account.getIdToken());
                            getJSONObjectFromURI("/delete-game?key="+gameKey+"&locale=" + DataHolder.locale, htHeader);
                        }

                    } catch (Exception e) {
                        htData.put("network_failure", e.getMessage());
                        htData.put("result","ko");
                    }

                } else {
                    // Without a connection or account no request is sent; onPostExecute still
                    // leaves the screen.
                    htData.put("result","ko");
                }

                return htData;

            }catch(Exception e){
                e.printStackTrace();
            }
            return htData;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs whatever the server answered. Unregistering first keeps a later deleted broadcast
         * from calling goHistory a second time; stopService with a fresh intent for the same
         * service class stops the running service.
         */
        protected void onPostExecute(Hashtable htResult) {
            try {
                Intent intent = new Intent(GameInit2Activity.this, GameInit2Service.class);
                LocalBroadcastManager.getInstance(GameInit2Activity.this).unregisterReceiver(receiver);
                stopService(intent);
                goHistory(mContext);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as DeleteCallTask but calls /leave-game, for a player who did not create the game.
     */
    private class LeaveCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public LeaveCallTask (Context context){
            this.mContext = context;
        }

        protected void onPreExecute(){
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable htData = new Hashtable();
            String gameKey = params[0];
            try {
                Hashtable htHeader = new Hashtable();
                htData.put("result","ok");

                // Check if connected ...
                try {
                    if(DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    htData.put("network_failure", e.getMessage());
                    htData.put("result","ko");
                }

                if (DataHolder.connected && DataHolder.account != null) {

                    htHeader.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        JSONObject mObject = getJSONObjectFromURI("/leave-game?key="+gameKey+"&locale=" + DataHolder.locale, htHeader);

                        String result = mObject.optString("result");
                        if (result.equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            htHeader.put("jwt-token", DataHolder.account.getIdToken());
                            getJSONObjectFromURI("/leave-game?key="+gameKey+"&locale=" + DataHolder.locale, htHeader);
                        }

                    } catch (Exception e) {
                        htData.put("network_failure", e.getMessage());
                        htData.put("result","ko");
                    }

                } else {
                    htData.put("result","ko");
                }

                return htData;

            }catch(Exception e){
                e.printStackTrace();
            }
            return htData;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * As with delete, the result map is not read: the receiver is unregistered, the service
         * stopped and the player sent to history.
         */
        protected void onPostExecute(Hashtable htResult) {
            try {
                Intent intent = new Intent(GameInit2Activity.this, GameInit2Service.class);
                LocalBroadcastManager.getInstance(GameInit2Activity.this).unregisterReceiver(receiver);
                stopService(intent);
                goHistory(mContext);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Startup task from onCreate: optionally joins the game, then calls /puzzle-set-visible with
     * visible=false. It reads the activity's gameKey and needJoin fields directly rather than its
     * parameters, which are empty.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context){
            this.mContext = context;
        }

        protected void onPreExecute(){
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            Log.d(TAG, "NetworkCall");

            Hashtable<String, String> htData = new Hashtable<String, String>();
            try {
                Hashtable htHeader = new Hashtable();
                htData.put("result","ok");

                // Check if connected ...
                try {
                    // isCancelled is tested before reconnecting and before the server calls, so a
                    // cancellation from onPause or onStop that lands before those points skips
                    // them.
                    if(!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    htData.put("network_failure", e.getMessage());
                    htData.put("result","ko");
                }

                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    htHeader.put("jwt-token", DataHolder.account.getIdToken());
                    // The join runs before the visibility call; a failed join is recorded as ko
                    // but the visibility call is still attempted.
                    if (needJoin.equals("true")) {
                        try {
                            JSONObject mObject = getJSONObjectFromURI("/join-game?key=" + gameKey + "&locale=" + DataHolder.locale, htHeader);

                            String result = mObject.optString("result");
                            if (result.equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                htHeader.put("jwt-token", DataHolder.account.getIdToken());
                                getJSONObjectFromURI("/join-game?key=" + gameKey + "&locale=" + DataHolder.locale, htHeader);
                            }
                        } catch (Exception e) {
                            htData.put("network_failure", e.getMessage());
                            htData.put("result", "ko");
                        }
                    }

                    try {
                        JSONObject mObject2 = getJSONObjectFromURI("/puzzle-set-visible?visible=false&locale=" + DataHolder.locale, htHeader);

                        String result = mObject2.optString("result");
                        if (result.equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            htHeader.put("jwt-token", DataHolder.account.getIdToken());
                            getJSONObjectFromURI("/puzzle-set-visible?visible=false&locale=" + DataHolder.locale, htHeader);
                        }
                    } catch (Exception e) {
                        htData.put("network_failure", e.getMessage());
                        htData.put("result","ko");
                    }

                } else {
                    // Not connected, no account, or cancelled: ko without network_failure, for
                    // which onPostExecute shows nothing.
                    htData.put("result","ko");
                }

                return htData;

            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Failures of this task are treated as fatal for the screen: every dialog it shows returns
         * to history on OK.
         */
        protected void onPostExecute(Hashtable htResult) {
            try {
                if (!isCancelled()) {
                    if (htResult.get("result").equals("ko") && htResult.containsKey("network_failure")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (htResult.containsKey("network_failure") && htResult.get("network_failure").equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        }
                        if (htResult.containsKey("network_failure") && htResult.get("network_failure").equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                        }

                        new AlertDialog.Builder(GameInit2Activity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInit2Activity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    } else if (htResult == null) {
                        new AlertDialog.Builder(GameInit2Activity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInit2Activity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
            }catch(Exception e){
                // Any exception, including one raised by a null result, shows the unknown-error
                // dialog; if that dialog fails too, the player goes to history directly.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInit2Activity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInit2Activity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    goHistory(GameInit2Activity.this);
                }
            }
        }
    }

    /**
     * Downloads a figure image from DataHolder.dixeIO under /dixes-media/, caches it as a PNG at
     * figureType/figureId and records it in DataHolder.accountImg for the account.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask (Context context){
            this.mContext = context;
        }

        protected void onPreExecute(){
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable htResult = new Hashtable();
            Hashtable htData = params[0];
            try {
                String figureImage = (String)htData.get("figureImage");
                String figureType = (String)htData.get("figureType");
                String figureId = (String)htData.get("figureId");
                ImageView imageView = (ImageView)htData.get("imageView");
                String accountId = (String)htData.get("accountId");

                // The target view travels in the result so onPostExecute, which runs on the main
                // thread, can update it.
                htResult.put("imageView", imageView);
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory2 = cw.getDir(figureType, Context.MODE_PRIVATE);
                // Same file showPlayers checks for cache hits, so a later showPlayers finds the
                // figure without downloading it again.
                File mypath = fileInDir(directory2, figureId);

                Bitmap bmpImg = null;
                String apiUrl = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                try {
                    // The stream is closed in finally even when decoding throws; the PNG quality
                    // value of 100 is ignored by Bitmap.compress because PNG is lossless.
                    InputStream in = (InputStream) new URL(apiUrl).getContent();
                    try {
                        bmpImg = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    FileOutputStream fos2 = new FileOutputStream(mypath);
                    try {
                        bmpImg.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                        fos2.flush();
                    } finally {
                        fos2.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    htResult.put("network_failure", "true");
                }
                htResult.put("img", bmpImg);
                DataHolder.accountImg.put(accountId, bmpImg);
                htResult.put("figureId", figureId);

            }catch(Exception e){
                e.printStackTrace();
            }

            return htResult;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Hashtable htResult) {
            try {
                // A failed download is handled as fatal for the screen: the dialog's OK returns to
                // history. Otherwise the stored bitmap is put into the cell.
                if (htResult.containsKey("network_failure")) {
                    new android.support.v7.app.AlertDialog.Builder(GameInit2Activity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameInit2Activity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    ImageView view = (ImageView) htResult.get("imageView");
                    view.setImageBitmap((Bitmap) (htResult.get("img")));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads a google account picture from the URL taken from the avatar string, records it in
     * DataHolder.accountImg and caches it under avatars/<accountId>.
     */
    private class UserCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public UserCallTask (Context context){
            this.mContext = context;
        }

        protected void onPreExecute(){
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable htResult = new Hashtable();
            Hashtable htData = params[0];

            try {
                htResult.put("view", htData.get("imageView"));
                String accountId = (String)htData.get("accountId");
                String avatarUrl = (String)htData.get("avatar");

                Bitmap bmpImg = null;
                // The URL is the full address from the avatar string, with no server prefix added,
                // unlike ImageCallTask.
                InputStream in = (InputStream) new URL(avatarUrl).getContent();
                try {
                    bmpImg = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                htResult.put("accountImg", bmpImg);
                DataHolder.accountImg.put(accountId, bmpImg);

                ContextWrapper cw = new ContextWrapper(GameInit2Activity.this);
                File directory = cw.getDir("avatars", Context.MODE_PRIVATE);
                File mypath = fileInDir(directory, accountId);

                // Writing the file sets its modification time to now, which is what lets
                // showPlayers' same-day test accept the cached picture until the day changes.
                FileOutputStream fos2 = new FileOutputStream(mypath);
                try {
                    bmpImg.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                    fos2.flush();
                } finally {
                    fos2.close();
                }

            }catch(Exception e){
                e.printStackTrace();
            }

            return htResult;
        }

        /**
         * Runs on the main thread; when no bitmap was stored, get returns null, setImageBitmap
         * receives null and the cell stays without a picture.
         */
        protected void onPostExecute(Hashtable htResult) {
            try {
                ImageView view = (ImageView) htResult.get("view");
                view.setImageBitmap((Bitmap) htResult.get("accountImg"));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
