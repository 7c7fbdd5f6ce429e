/*
 * Drives the screen where a player starts a new game or joins one by key, for the game id given in
 * the launching intent. onCreate wires the views and two click handlers and records the screen in
 * DataHolder.history. onStart then runs NetworkCallTask, which asks the server whether the user
 * already has a game for this id and either forwards to the activity for its status or shows the
 * game's label as title. The Create and Join buttons pack form values into a Hashtable and run
 * CreateCallTask or JoinCallTask. Their doInBackground calls server endpoints with a jwt-token
 * header, retrying once after simpleReconnect on a token_timeout reply, and returns a Hashtable
 * (result, problem, reason, network_failure, json) that onPostExecute turns into a dialog, alert
 * text or new activity. The shared working flag makes a task started while another holds it return
 * result working without calling the server.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The inherited members used here are the font fields, getBackground, getOptions, reconnect,
 * simpleReconnect, getJSONObjectFromURI, goHistory and onMenuCreate.
 */
public class GameInitActivity extends ParentMenuActivity {
    /**
     * onCreate hides it at start. The onPreExecute of CreateCallTask and JoinCallTask shows it,
     * and their onPostExecute hides it again.
     */
    private ProgressBar pbGlobal;
    private TextView tvCreate;
    private TextView tvJoin;
    /**
     * Shows inline join errors picked from the code in the join-game reply, instead of a dialog.
     */
    private TextView tvAlert;
    /**
     * Read once from the intent extras. It decides which form fields are visible and which branch
     * each task takes; the tasks only handle 4000003 and 4000005. Any other id makes both button
     * tasks skip all server calls after the reconnect step.
     */
    private String gameId;
    /**
     * The activity itself, passed to each task as its context. The tasks build their problem
     * dialogs on their own copy of it.
     */
    private Context mContext;
    private ImageView bCreate;
    private ImageView bJoin;
    /**
     * Sent as raw text. Parsing happens only in CreateCallTask.doInBackground, so empty or
     * non-numeric text reaches the task unchanged.
     */
    private EditText tvNbPlayers;
    /**
     * Visible only for ids other than 4000003. Its text is sent with every create but read only by
     * the 4000005 branch, where empty text becomes 6.
     */
    private EditText tvNbDixes;
    private TextView tvNbDixesTxt;
    /**
     * Text for the failure dialogs. It is shared by the reconnect handlers and all three tasks,
     * each of which overwrites it from the failure code. The disconnected-icon dialog therefore
     * shows whatever message was stored most recently.
     */
    private String network_msg = null;
    /**
     * Made visible only when a reconnect in onCreate or onResume throws. It then shows the
     * network_failure image and, when tapped, opens an info dialog with network_msg.
     */
    private ImageView ivDisconnected = null;
    /**
     * The join key. An empty key makes the Join button do nothing; otherwise the text goes into
     * the get-game-type and join-game query strings.
     */
    private EditText etKey;
    /**
     * Shown only for 4000003. The checked button chooses the type parameter: pro, try, or free
     * when the checked id matches neither the pro nor the try button.
     */
    private RadioGroup radioTypeGroup;
    private RadioButton radioTypeFreeButton;
    private RadioButton radioTypeProButton;
    private RadioButton radioTypeTryButton;
    /**
     * Set true in a button task's doInBackground before its server work, and cleared in
     * onPostExecute. onPreExecute reads it to decide whether to show the progress bar. While it is
     * true, doInBackground returns result working without any server call.
     */
    private boolean working = false;

    /**
     * Builds the form and picks the visible fields by gameId, then wires the Create and Join
     * handlers and pushes this screen on DataHolder.history. If DataHolder marks the user
     * connected without an account, it retries the login at once. The game status itself is
     * fetched later by onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GameInitActivity", "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_init);

        this.mContext = this;
        // The launching intent must carry a gameId string extra. Every gameId.equals call below
        // relies on it being non-null.
        Bundle extras = getIntent().getExtras();
        gameId = extras.getString("gameId");

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        // Stays hidden until a button task's onPreExecute shows it.
        pbGlobal.setVisibility(View.INVISIBLE);
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        radioTypeGroup = (RadioGroup) findViewById(R.id.radioType);
        radioTypeFreeButton = (RadioButton) findViewById(R.id.radioFree);
        radioTypeProButton = (RadioButton) findViewById(R.id.radioPro);
        radioTypeTryButton = (RadioButton) findViewById(R.id.radioTry);


        bCreate = (ImageView) findViewById(R.id.button_create);
        bJoin = (ImageView) findViewById(R.id.button_join);

        tvCreate = (TextView) findViewById(R.id.button_createTxt);
        tvCreate.setTypeface(font_grunge);
        tvCreate.setTextColor(Color.parseColor("#ffffff"));
        tvJoin = (TextView) findViewById(R.id.button_joinTxt);
        tvJoin.setTypeface(font_grunge);
        tvJoin.setTextColor(Color.parseColor("#ffffff"));
        tvAlert = (TextView) findViewById(R.id.textView_Alert);

        tvNbDixesTxt = (TextView) findViewById(R.id.editText_nb_dixes_txt);

        TextView tv = (TextView) findViewById(R.id.textView_Label1);
        tv.setTypeface(font_quicksand_bold);
        tv = (TextView) findViewById(R.id.textView_Label2);
        tv.setTypeface(font_quicksand_bold);
        tv = (TextView) findViewById(R.id.textView_Label_nb_players);
        tv.setTypeface(font_quicksand);
        tvNbPlayers = (EditText) findViewById(R.id.editText_nb_players);
        tvNbDixes = (EditText) findViewById(R.id.editText_nb_dixes);
        // For 4000003, the nbDixes field and its label are hidden and the type radio group is
        // shown; every other id gets the opposite. INVISIBLE rather than GONE keeps the hidden
        // views' space in the layout.
        if (gameId.equals("4000003")) {
            tvNbDixes.setVisibility(View.INVISIBLE);
            tvNbDixesTxt.setVisibility(View.INVISIBLE);
            radioTypeGroup.setVisibility(View.VISIBLE);
        }
        else {
            tvNbDixes.setVisibility(View.VISIBLE);
            tvNbDixesTxt.setVisibility(View.VISIBLE);
            radioTypeGroup.setVisibility(View.INVISIBLE);


        }
        // The background image view is filled by the inherited getBackground and then handed to
        // getOptions.
        ImageView bv = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000002", bv, "");

        getOptions(bv);


        // Switches the button to its pressed image, which CreateCallTask.onPostExecute restores.
        // The raw field texts are sent without validation; all checks on the counts happen in the
        // task.
        this.bCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bCreate.setImageResource(R.drawable.bouton_vert_clicked);

                Hashtable<String,String> parameters = new Hashtable<String,String>();
                parameters.put("gameId",gameId);
                parameters.put("nbPlayers",tvNbPlayers.getText().toString());
                parameters.put("nbDixes",tvNbDixes.getText().toString());
                // The type is attached only for 4000003, the only create branch that reads it.
                // Each comparison looks up the view of the checked id and compares its reference
                // with the stored buttons. Pro checked gives pro, try checked gives try, and free
                // checked or nothing checked falls through to free.
                if (gameId.equals("4000003")) {
                    if (findViewById(radioTypeGroup.getCheckedRadioButtonId()) == radioTypeProButton)
                        parameters.put("type","pro");
                    else if (findViewById(radioTypeGroup.getCheckedRadioButtonId()) == radioTypeTryButton)
                        parameters.put("type","try");
                    else
                        parameters.put("type","free");
                }

                // A new task is made for each click. An AsyncTask instance can be executed only
                // once, so a task object cannot be reused.
                new CreateCallTask(mContext).execute(parameters);
            }
        });



        // Assigned after the Create listener is set, but before any click can read it.
        this.etKey = (EditText) findViewById(R.id.editText_key);

        // An empty key does nothing here, so the button image and progress bar stay untouched.
        // Unlike create, a type is attached for every gameId, read from the radio group even when
        // the group is hidden.
        this.bJoin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!etKey.getText().toString().equals(""))
                {
                    bJoin.setImageResource(R.drawable.bouton_vert_clicked);

                    Hashtable<String,String> parameters = new Hashtable<String,String>();
                    parameters.put("gameId",gameId);
                    parameters.put("key",etKey.getText().toString());
                    // Same choice as for create: pro, try, or free when neither the pro nor the
                    // try button matches.
                    if (findViewById(radioTypeGroup.getCheckedRadioButtonId()) == radioTypeProButton)
                        parameters.put("type","pro");
                    else if (findViewById(radioTypeGroup.getCheckedRadioButtonId()) == radioTypeTryButton)
                        parameters.put("type","try");
                    else
                        parameters.put("type","free");

                    // JoinCallTask reads the key and type from this map as params[0].
                    new JoinCallTask(mContext).execute(parameters);
                }

            }
        });


        // Pushes this screen onto the front of DataHolder.history unless the front entry's
        // activity is already this class. Recreating the activity, for example after a
        // configuration change, therefore adds no duplicate. Each entry maps activity to the class
        // and extra to a string map holding gameId.
        if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass())
        {
            Hashtable<Object, Object> h_activity = new Hashtable<Object, Object>();
            h_activity.put("activity", this.getClass());

            Hashtable<String,String> extra = new Hashtable<String,String>();
            extra.put("gameId",gameId);
            h_activity.put("extra", extra);

            DataHolder.history.add(0, h_activity);
        }



        // Connected without an account means the login must be restored before any server call,
        // and reconnect runs here on the UI thread. On failure, the exception message selects the
        // text: network or google map to their own cached-data messages, and anything else to the
        // not-connected message.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch(Exception e1) {

                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(e1.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e1.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                // The failure is shown as a tappable icon rather than an immediate dialog. The
                // dialog opens only on tap, and its reload button simply closes it.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameInitActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                        new DialogInterface.OnClickListener() {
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

    /**
     * Rebuilds the menu through onMenuCreate whenever the window gains focus, including on each
     * return from a dialog or another activity.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            super.onMenuCreate(this);
        }
    }

    /**
     * Runs NetworkCallTask on every start, so coming back from a later screen re-checks the game
     * status and can forward again. Because onStart follows onCreate, this check runs after the
     * synchronous reconnect attempt there.
     */
    @Override
    protected void onStart() {
        Log.d("GameInitActivity", "onStart");
        super.onStart();
        new NetworkCallTask(this).execute(gameId);
    }

    @Override
    protected void onDestroy() {
        Log.d("GameInitActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Repeats the reconnect block of onCreate because onResume also runs on every return to this
     * screen. On a fresh launch onCreate, onStart and onResume all run, so a failing login is
     * tried twice on the UI thread and once more inside NetworkCallTask.
     */
    @Override
    protected void onResume() {
        Log.d("GameInitActivity", "onResume");
        super.onResume();

        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch(Exception e1) {

                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(e1.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e1.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameInitActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                        new DialogInterface.OnClickListener() {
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

    /**
     * Background status check started by onStart. doInBackground fills a Hashtable with result,
     * gameCheck (the game-check reply), json (the game-id reply, only when no game exists yet) and
     * network_failure (a failed call's exception message). onPostExecute reads those keys to show
     * an error, forward to the screen for the current status, or set the title.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context){
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(String... params) {
            Hashtable<String,Object> resultat = new Hashtable<String,Object>();
            try {
                // Shared by every call in this run. The jwt-token entry is overwritten after each
                // simpleReconnect, so later calls carry the new token.
                Hashtable<String,String> headers = new Hashtable<String,String>();

                // Starts as ok; any failed step below downgrades it to ko.
                resultat.put("result","ok");



                try {
                    // Skipped once the task is cancelled. A reconnect failure is recorded here,
                    // and the check below then finds no account and makes no server call.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch(Exception e1) {
                    resultat.put("network_failure", e1.getMessage());
                    resultat.put("result","ko");
                }

                // Cancelled, not connected or still without an account ends with result ko and no
                // gameCheck. Without a network_failure entry, onPostExecute finds gameCheck
                // missing, ends up in its catch block and shows the unknown-error dialog.
                if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                    resultat.put("result","ko");

                }
                else {

                    // Every request in this task authenticates with the account's id token in the
                    // jwt-token header.
                    headers.put("jwt-token", DataHolder.account.getIdToken());

                    JSONObject jo = null;
                    try {
                        // onPostExecute reads exist from the game-check reply, plus status,
                        // creator, nbPlayers, game_key and, for 4000003, type when exist is true.
                        // A token_timeout result triggers one simpleReconnect, a header refresh
                        // and a single retry, and the retry's reply is kept whatever it says.
                        jo = getJSONObjectFromURI("/game-check?id=" + gameId + "&locale=" + DataHolder.locale, headers);

                        if (jo.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jo = getJSONObjectFromURI("/game-check?id=" + gameId + "&locale=" + DataHolder.locale, headers);
                        }

                        resultat.put("gameCheck", jo);
                    } catch (Exception e) {
                        resultat.put("network_failure", e.getMessage());
                        resultat.put("result","ko");
                    }

                    // When exist is false, game-id is fetched for the game's label and the task
                    // returns at once. An existing game skips this and returns a map holding
                    // gameCheck only.
                    if (jo.getString("exist").equals("false")) {
                        JSONObject jGame = null;
                        try {
                            jGame = getJSONObjectFromURI("/game-id?id=" + gameId + "&locale=" + DataHolder.locale, headers);

                            if (jGame.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jGame = getJSONObjectFromURI("/game-id?id=" + gameId + "&locale=" + DataHolder.locale, headers);
                            }

                            resultat.put("json", jGame);
                        } catch (Exception e) {
                            resultat.put("network_failure", e.getMessage());
                            resultat.put("result","ko");
                        }
                        return resultat;
                    }
                }

            }
            catch(Exception e){
                // Any exception not handled above, such as a JSONException from a reply without
                // exist, lands here.
                e.printStackTrace();
                resultat.put("network_failure", e.getMessage());
            }
            return resultat;
        }


        /**
         * Runs on the UI thread. A network_failure entry wins over everything: its value picks the
         * message (network, google, otherwise the generic page error), and OK leaves the screen
         * through goHistory. Otherwise gameCheck decides between forwarding and setting the title.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            // Starts as true and becomes false only when the game's creator differs from
            // DataHolder.email. It is passed on as the string "true" or "false".
            String creator = "true";

            try {
                if (isCancelled()) { /* cancelled: nothing to show */ }
                else {
                    if (result.containsKey("network_failure"))
                    {
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                        if (result.get("network_failure").equals("network"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                        if (result.get("network_failure").equals("google"))
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                        new AlertDialog.Builder(GameInitActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                goHistory(GameInitActivity.this);
                                            }

                                        })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                        return;
                    }
                    JSONObject res = (JSONObject) result.get("gameCheck");

                    Log.d("GameInitActivity", "exist : " + res.getString("exist"));
                    // Status dispatch: creating goes to GameInit2Activity, decking to
                    // GameDeckActivity, preparing to GameDixePrepareActivity, and playing to
                    // GamePuxeActivity only for 4000003. Any other status, or playing for another
                    // id, leaves the user on this screen with the title untouched. Example: exist
                    // true, status decking and a creator other than the local email open
                    // GameDeckActivity with creator false and game_key as gameKey.
                    if (res.getString("exist").equals("true")) {
                        Log.d("GameInitActivity", "status : " + res.getString("status"));
                        if(!res.getString("creator").equals(DataHolder.email))
                            creator = "false";

                        if (res.getString("status").equals("creating")) {
                            Log.d("GameInitActivity", "start GameInit2Activity with type : " + (String) result.get("type"));
                            Intent intent = new Intent(GameInitActivity.this, GameInit2Activity.class);
                            intent.putExtra("gameId", gameId);
                            intent.putExtra("nbPlayers", res.getString("nbPlayers"));
                            intent.putExtra("creator", creator);
                            // The type is copied only for 4000003, the only id whose game-check
                            // reply is read for a type.
                            if (gameId.equals("4000003"))
                                intent.putExtra("type",res.getString("type"));
                            intent.putExtra("gameKey", res.getString("game_key"));
                            GameInitActivity.this.startActivity(intent);
                        }
                        if (res.getString("status").equals("decking")) {
                            Intent intent = new Intent(GameInitActivity.this, GameDeckActivity.class);
                            intent.putExtra("gameKey", res.getString("game_key"));
                            intent.putExtra("creator", creator);
                            intent.putExtra("gameId", gameId);
                            GameInitActivity.this.startActivity(intent);
                        }
                        if (res.getString("status").equals("preparing")) {
                            Intent intent = new Intent(GameInitActivity.this, GameDixePrepareActivity.class);
                            intent.putExtra("creator", creator);
                            intent.putExtra("gameId", gameId);
                            intent.putExtra("gameKey", res.getString("game_key"));
                            GameInitActivity.this.startActivity(intent);
                        }
                        if (res.getString("status").equals("playing")) {
                            if (gameId.equals("4000003")) {
                                Log.d("GameInitActivity", "start GamePuxeActivity");
                                Intent intent = new Intent(GameInitActivity.this, GamePuxeActivity.class);
                                intent.putExtra("gameId", gameId);
                                intent.putExtra("gameKey", res.getString("game_key"));
                                GameInitActivity.this.startActivity(intent);
                            }
                        }
                    }
                    else
                    {
                        creator = "true"; // pas de partie en cours

                        JSONObject res2 = (JSONObject) result.get("json");

                        // No game exists, so the label from the game-id reply becomes the title. A
                        // missing json entry or label throws into the catch below.
                        TextView tv = (TextView) findViewById(R.id.textView_title);
                        tv.setText(((JSONObject)result.get("json")).getString("label"));
                        tv.setTypeface(font_grunge);
                        tv.setTextColor(Color.parseColor("#99660000"));
                        tv.setShadowLayer(10, 5, 5, Color.GRAY);
                    }
                }
            } catch(Exception e){
                // Any exception while handling the result, such as a reply missing status, shows
                // the unknown-error dialog whose OK goes back through goHistory. If even that
                // dialog cannot be shown, goHistory runs directly.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(GameInitActivity.this);
                                        }

                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }catch(Exception e1){
                    e1.printStackTrace();
                    goHistory(GameInitActivity.this);
                    return;
                }
            }

            return;
        }

        @Override
        protected void onPreExecute() {

        }


        protected void onProgressUpdate(String... text) {

        }
    }

    /**
     * Background create request for the Create button. doInBackground validates the counts,
     * optionally asks game-can-play, then calls create-game. It reports through result (ok, ko or
     * working), problem (true or false), reason (nbPlayers, nbPlayers2 or cant_play), type,
     * nbPlayers, json and network_failure. onPostExecute turns these into navigation or a dialog.
     */
    private class CreateCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public CreateCallTask (Context context){
            mContext = context;
        }

        /**
         * Shows the progress bar only when no task holds working. This read happens on the UI
         * thread before doInBackground sets the flag.
         */
        @Override
        protected void onPreExecute() {
            if (!working)
                pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable[] params) {
            Hashtable<String,Object> resultat = new Hashtable<String,Object>();
            // Both counts arrive as raw text. Integer.parseInt is used on them below, so
            // non-numeric text throws and doInBackground returns null.
            String nbPlayers = (String)params[0].get("nbPlayers");
            String nbDixes = (String)params[0].get("nbDixes");

            String type = null;

            // Defaults to false, so a path that sets nothing else is treated as success by
            // onPostExecute.
            resultat.put("problem","false");

            // An empty nbDixes becomes 6. Only the 4000005 branch uses the value; the 4000003
            // branch always sends nbDixes=4.
            if (nbDixes.equals(""))
                nbDixes = "6";

            Log.d("GameInitActivity","dans CreateCallTask, gameId : " + gameId + ", nbPlayers : " + nbPlayers);

            try {
                resultat.put("result","ok");
                // Claims working on the background thread. A second task arriving while it is true
                // skips everything and reports working.
                if (!working) {
                    working = true;
                    Hashtable<String, String> headers = new Hashtable<String, String>();

                    try {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    } catch(Exception e1) {
                        resultat.put("network_failure", e1.getMessage());
                        resultat.put("result","ko");
                    }

                    // Not connected or without an account gives ko with no network_failure entry.
                    // onPostExecute then only restores the button and clears the busy state,
                    // showing no message.
                    if (!DataHolder.connected || DataHolder.account == null) {
                        resultat.put("result","ko");
                    }
                    else {
                        headers.put("jwt-token", DataHolder.account.getIdToken());

                        boolean canPlay = true;

                        // Examples: type free with empty nbPlayers gives reason nbPlayers, and
                        // type pro with nbPlayers 1 gives nbPlayers2. Type try skips the count
                        // checks and every server call and leaves problem false, so onPostExecute
                        // opens GamePuxePlayActivity directly.
                        if (gameId.equals("4000003")) {

                            type = (String) params[0].get("type");
                            // Stored so onPostExecute can choose between the try screen and
                            // GameInit2Activity.
                            resultat.put("type", type);

                            if (!type.equals("try") && (nbPlayers == null || nbPlayers.equals(""))) {
                                resultat.put("problem", "true");
                                resultat.put("reason", "nbPlayers");
                            } else if (!type.equals("try") && Integer.parseInt(nbPlayers) < 2) {
                                resultat.put("problem", "true");
                                resultat.put("reason", "nbPlayers2");
                            } else {

                                Log.d("GameInitActivity", "dans CreateCallTask, gameId : " + gameId);
                                if (!type.equals("try"))
                                {
                                    // Only pro games go through game-can-play, always with
                                    // nbDixes=4. A null reply (the call threw) or can-play no
                                    // stops creation with reason cant_play. When the call threw,
                                    // result is also ko with network_failure, so onPostExecute
                                    // shows the network message instead of the cant_play dialog.
                                    if (type.equals("pro")) {
                                        JSONObject jCanPlay = null;
                                        try {
                                            jCanPlay = getJSONObjectFromURI("/game-can-play?nbDixes=4" + "&gameId=" + gameId + "&locale=" + DataHolder.locale, headers);

                                            if (jCanPlay.optString("result").equals("token_timeout")) {
                                                Log.d("MainActivity", "disconnected");
                                                simpleReconnect();
                                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                                jCanPlay = getJSONObjectFromURI("/game-can-play?nbDixes=4" + "&gameId=" + gameId + "&locale=" + DataHolder.locale, headers);
                                            }
                                        } catch (Exception e) {
                                            resultat.put("network_failure", e.getMessage());
                                            resultat.put("result","ko");
                                        }

                                        if (jCanPlay == null || jCanPlay.getString("can-play").equals("no")) {
                                            Log.d("GameInitActivity", "cant play !");
                                            canPlay = false;
                                        }
                                    }
                                    // nbPlayers has already been checked above as at least 2, so
                                    // canPlay decides here. create-game gets type, id, nbPlayers
                                    // and a fixed nbDixes=4. Its reply must hold key, which
                                    // onPostExecute passes on as gameKey.
                                    if (canPlay && Integer.parseInt(nbPlayers) > 1) {
                                        try {
                                            JSONObject jCreate = getJSONObjectFromURI("/create-game?type=" + type + "&id=" + gameId + "&nbPlayers=" + nbPlayers + "&nbDixes=4&locale=" + DataHolder.locale, headers);

                                            if (jCreate.optString("result").equals("token_timeout")) {
                                                Log.d("MainActivity", "disconnected");
                                                simpleReconnect();
                                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                                jCreate = getJSONObjectFromURI("/create-game?type=" + type + "&id=" + gameId + "&nbPlayers=" + nbPlayers + "&nbDixes=4&locale=" + DataHolder.locale, headers);
                                            }

                                            resultat.put("json", jCreate);
                                            resultat.put("nbPlayers", nbPlayers);
                                            resultat.put("problem", "false");
                                        } catch (Exception e) {
                                            resultat.put("network_failure", e.getMessage());
                                            resultat.put("result","ko");
                                        }

                                    } else {
                                        resultat.put("problem", "true");
                                        resultat.put("reason", "cant_play");
                                    }
                                }
                            }

                        } else if (gameId.equals("4000005")) {

                            // Both nbPlayers and nbDixes must be at least 2, otherwise the reason
                            // is nbPlayers2. Example: nbPlayers 3 with empty nbDixes passes as 3
                            // and 6, while nbPlayers 1 fails. Empty nbPlayers makes parseInt
                            // throw, and the task returns null.
                            if (!(Integer.parseInt(nbPlayers) < 2) && !(Integer.parseInt(nbDixes) < 2)) {

                                JSONObject jCanPlay = null;

                                try {

                                    // This branch sends the requested nbDixes to game-can-play,
                                    // unlike the fixed 4 of the 4000003 branch.
                                    jCanPlay = getJSONObjectFromURI("/game-can-play?nbDixes=" + nbDixes + "&gameId=" + gameId + "&locale=" + DataHolder.locale, headers);

                                    if (jCanPlay.optString("result").equals("token_timeout")) {
                                        Log.d("MainActivity", "disconnected");
                                        simpleReconnect();
                                        headers.put("jwt-token", DataHolder.account.getIdToken());
                                        jCanPlay = getJSONObjectFromURI("/game-can-play?nbDixes=" + nbDixes + "&gameId=" + gameId + "&locale=" + DataHolder.locale, headers);
                                    }
                                } catch (Exception e) {
                                    resultat.put("network_failure", e.getMessage());
                                    resultat.put("result","ko");
                                }

                                // jCanPlay stays null when the can-play request threw. network_failure
                                // is then already recorded and no game is created.
                                if (jCanPlay != null) {
                                    if (jCanPlay.getString("can-play").equals("no")) {
                                        Log.d("GameInitActivity", "cant play !");
                                        canPlay = false;
                                    }

                                    if (canPlay) {
                                        // This create-game call sits outside any inner try. A
                                        // failure here reaches the outer catch, the whole task
                                        // returns null, and onPostExecute shows the unknown-action
                                        // dialog.
                                        JSONObject jCreate = getJSONObjectFromURI("/create-game?id=" + gameId + "&nbPlayers=" + nbPlayers + "&nbDixes=" + nbDixes + "&locale=" + DataHolder.locale, headers);

                                        if (jCreate.optString("result").equals("token_timeout")) {
                                            Log.d("MainActivity", "disconnected");
                                            simpleReconnect();
                                            headers.put("jwt-token", DataHolder.account.getIdToken());
                                            jCreate = getJSONObjectFromURI("/create-game?id=" + gameId + "&nbPlayers=" + nbPlayers + "&nbDixes=" + nbDixes + "&locale=" + DataHolder.locale, headers);
                                        }

                                        resultat.put("json", jCreate);
                                        resultat.put("nbPlayers", nbPlayers);
                                        resultat.put("problem", "false");
                                    } else {
                                        resultat.put("problem", "true");
                                        resultat.put("reason", "cant_play");
                                    }

                                }
                            } else {
                                resultat.put("problem", "true");
                                resultat.put("reason", "nbPlayers2");
                            }
                        }
                        // Keeps a ko set by any failed call; otherwise result stays ok.
                        if (!resultat.get("result").equals("ko"))
                            resultat.put("result","ok");
                    }
                } else {
                    // Another task holds working, so no reconnect or server call is made by this
                    // one.
                    resultat.put("result","working");
                }
                return resultat;
            }
            catch(Exception e){
                e.printStackTrace();
                // null marks an unexpected failure, such as a NumberFormatException from a count
                // or a JSONException from a reply without can-play. onPostExecute shows the
                // unknown-action dialog for it.
                return null;
            }
        }

        /**
         * Restores the button image first, then checks in order: a ko result with network_failure,
         * a null result, then result ok with problem false (navigation) or true (a reason dialog).
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                bCreate.setImageResource(R.drawable.bouton_vert);
                // A failed call clears the busy state and picks the message by failure code. OK
                // leaves the screen through goHistory, and the early return skips the rest.
                if (result != null && result.get("result").equals("ko") && result.containsKey("network_failure"))
                {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(GameInitActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(GameInitActivity.this);
                                        }

                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                    return;
                }

                // null from doInBackground shows the unknown-action dialog; its button only closes
                // it.
                if (result == null) {
                    new AlertDialog.Builder(GameInitActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }

                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    Log.d("GameInitActivity", "1");
                    // With problem false, 4000003 with type try opens GamePuxePlayActivity with
                    // only gameId and type. Other types open GameInit2Activity as creator, with
                    // the key from the create-game reply as gameKey. 4000005 opens
                    // GameInit2Activity the same way but without a type.
                    if (result.get("result").equals("ok")) {
                        Log.d("GameInitActivity", "2");

                        if (result.get("problem").equals("false")) {
                            JSONObject res = (JSONObject) result.get("json");

                            String type = (String) result.get("type");
                            Log.d("GameInitActivity", "3");
                            if (gameId.equals("4000003")) {
                                if (type.equals("try")) {
                                    Intent intent = new Intent(GameInitActivity.this, GamePuxePlayActivity.class);
                                    intent.putExtra("gameId", gameId);
                                    intent.putExtra("type", type);
                                    GameInitActivity.this.startActivity(intent);
                                } else {
                                    String nbPLayers = (String) result.get("nbPlayers");

                                    Log.d("GameInitActivity", "result : " + res.toString());
                                    Intent intent = new Intent(GameInitActivity.this, GameInit2Activity.class);
                                    intent.putExtra("gameId", gameId);
                                    intent.putExtra("nbPlayers", nbPLayers);
                                    intent.putExtra("creator", "true");
                                    intent.putExtra("type", type);
                                    intent.putExtra("gameKey", res.getString("key"));
                                    GameInitActivity.this.startActivity(intent);
                                }
                            } else if (gameId.equals("4000005")) {

                                Log.d("GameInitActivity", "4");
                                String nbPLayers = (String) result.get("nbPlayers");

                                Intent intent = new Intent(GameInitActivity.this, GameInit2Activity.class);
                                intent.putExtra("gameId", gameId);
                                intent.putExtra("nbPlayers", nbPLayers);
                                intent.putExtra("creator", "true");
                                intent.putExtra("gameKey", res.getString("key"));
                                GameInitActivity.this.startActivity(intent);
                            }

                        } else {
                            // Each reason maps to a dialog: nbPlayers asks for a player count,
                            // nbPlayers2 says two players are needed, and cant_play shows a deck
                            // message whose text differs between 4000003 and 4000005. Their
                            // buttons only close them, and the form keeps its values for another
                            // try.
                            if (result.get("reason").equals("nbPlayers"))
                            {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_games_giveNbPlayers))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                            else if (result.get("reason").equals("nbPlayers2"))
                            {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_games_need2Players))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                            else if (result.get("reason").equals("cant_play"))
                            {
                                if (gameId.equals("4000003"))
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_games_gameNeedDeck))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                else if (gameId.equals("4000005"))
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_games_gameNeedGoodDeck))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();

                            }
                        }

                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    } else if (!result.get("result").equals("working")) {
                        // Reached for a ko result without network_failure, such as when not
                        // connected. No message is shown; only the busy state is cleared.
                        pbGlobal.setVisibility(View.INVISIBLE);
                        working = false;
                    }

                }

                pbGlobal.setVisibility(View.INVISIBLE);
                working = false;
            }catch(Exception e2){
                // Exceptions while handling the result, such as a create-game reply without key,
                // show the unknown-action dialog. If even that dialog fails, only the stack trace
                // is printed.
                e2.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }

                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            return;
        }

        protected void onProgressUpdate(String... text) {

        }
    }

    /**
     * Background join request for the Join button, started only with a non-empty key. For 4000003
     * it asks get-game-type, runs game-can-play for pro games, then calls join-game; for 4000005
     * it calls join-game directly. The returned map uses the same result, problem, reason,
     * network_failure and json keys as CreateCallTask, plus gameKey.
     */
    private class JoinCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public JoinCallTask (Context context){
            mContext = context;
        }

        /**
         * As in CreateCallTask, the progress bar is shown only when no task currently holds
         * working.
         */
        @Override
        protected void onPreExecute() {
            if (!working)
                pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable[] params) {
            Hashtable<String,Object> resultat = new Hashtable<String,Object>();


            // The key as typed and the type chosen on the form. Only the key goes into the
            // requests, since the game's real type comes from get-game-type.
            String key = (String)params[0].get("key");
            String type = (String)params[0].get("type");

            resultat.put("problem","false");

            try {
                resultat.put("result","ok");
                // Claims working on the background thread. A task arriving while it is true
                // returns result working without calls.
                if (!working) {
                    working = true;
                    Hashtable<String, String> headers = new Hashtable<String, String>();

                    try {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    } catch(Exception e1) {
                        resultat.put("network_failure", e1.getMessage());
                        resultat.put("result","ko");
                    }

                    // Not connected or without an account gives ko with no network_failure, which
                    // onPostExecute handles by clearing the busy state silently.
                    if (!DataHolder.connected || DataHolder.account == null) {
                        resultat.put("result","ko");

                    }
                    else {

                        headers.put("jwt-token", DataHolder.account.getIdToken());

                        JSONObject jo = null;
                        if (gameId.equals("4000003")) {

                            try {
                                // get-game-type answers with result and, on ko, a code that
                                // becomes the reason. On ok, its type decides whether the can-play
                                // check is needed.
                                jo = getJSONObjectFromURI("/get-game-type?key=" + key + "&locale=" + DataHolder.locale, headers);
                                if (jo.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    headers.put("jwt-token", DataHolder.account.getIdToken());
                                    jo = getJSONObjectFromURI("/get-game-type?key=" + key + "&locale=" + DataHolder.locale, headers);
                                }
                            }catch(Exception e1){
                                resultat.put("network_failure", e1.getMessage());
                                resultat.put("result","ko");
                            }

                            // A null reply means the call threw, so the map already holds ko and
                            // network_failure and is returned as it is.
                            if (jo == null)
                                return resultat;

                            // The server refused the key. Its code becomes the reason, which
                            // onPostExecute turns into a dialog only for code 1.
                            if (jo.getString("result").equals("ko")) {

                                resultat.put("problem", "true");
                                resultat.put("reason", jo.getString("code"));
                                return resultat;
                            }

                            boolean canPlay = true;
                            // Only an explicit can-play no blocks the join. If the check call
                            // throws, canPlay stays true and join-game is still called, but result
                            // is already ko with network_failure, so onPostExecute shows the
                            // network message.
                            if (jo.getString("type").equals("pro")) {
                                JSONObject jCanPlay = null;
                                try {
                                    jCanPlay = getJSONObjectFromURI("/game-can-play?nbDixes=4" + "&gameId=" + gameId + "&locale=" + DataHolder.locale, headers);
                                    if (jCanPlay.optString("result").equals("token_timeout")) {
                                        Log.d("MainActivity", "disconnected");
                                        simpleReconnect();
                                        headers.put("jwt-token", DataHolder.account.getIdToken());
                                        jCanPlay = getJSONObjectFromURI("/game-can-play?nbDixes=4" + "&gameId=" + gameId + "&locale=" + DataHolder.locale, headers);
                                    }
                                } catch (Exception e1) {
                                    resultat.put("network_failure", e1.getMessage());
                                    resultat.put("result","ko");
                                }

                                if (jCanPlay != null && jCanPlay.getString("can-play").equals("no")) {
                                    Log.d("GameInitActivity", "cant play !");
                                    canPlay = false;
                                }
                            }

                            // A refused can-play check gives reason cant_play_puxe, whose dialog
                            // offers the decks screen.
                            if (canPlay) {
                                JSONObject jJoin = null;
                                try {
                                    jJoin = getJSONObjectFromURI("/join-game?key=" + key + "&locale=" + DataHolder.locale, headers);
                                    if (jJoin.optString("result").equals("token_timeout")) {
                                        Log.d("MainActivity", "disconnected");
                                        simpleReconnect();
                                        headers.put("jwt-token", DataHolder.account.getIdToken());
                                        jJoin = getJSONObjectFromURI("/join-game?key=" + key + "&locale=" + DataHolder.locale, headers);
                                    }
                                    // gameKey is the key the user typed, not a value from the
                                    // reply. onPostExecute forwards it to GameInit2Activity.
                                    resultat.put("json", jJoin);
                                    resultat.put("gameKey", key);
                                    resultat.put("problem", "false");
                                } catch (Exception e1) {
                                    resultat.put("network_failure", e1.getMessage());
                                    resultat.put("result","ko");
                                }
                            } else {
                                resultat.put("problem", "true");
                                resultat.put("reason", "cant_play_puxe");
                            }



                        } else if (gameId.equals("4000005")) {
                            // 4000005 joins without a type or deck check. Success is judged later
                            // from the join reply's result and code.
                            JSONObject jJoin = null;

                            try {
                                jJoin = getJSONObjectFromURI("/join-game?key=" + key + "&locale=" + DataHolder.locale, headers);
                                if (jJoin.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");
                                    simpleReconnect();
                                    headers.put("jwt-token", DataHolder.account.getIdToken());
                                    jJoin = getJSONObjectFromURI("/join-game?key=" + key + "&locale=" + DataHolder.locale, headers);
                                }

                                resultat.put("json", jJoin);
                                resultat.put("gameKey", key);
                                resultat.put("problem", "false");

                            }catch(Exception e1){
                                resultat.put("network_failure", e1.getMessage());
                                resultat.put("result","ko");
                            }
                        }
                    }
                } else {
                    // The busy state belongs to the running task; this one makes no calls.
                    resultat.put("result","working");
                }

                return resultat;
            }
            catch(Exception e){
                e.printStackTrace();
                // null marks an unexpected failure, such as a JSONException from a get-game-type
                // reply without result or type.
                return null;
            }
        }

        protected void onProgressUpdate(String ... progress) {

        }

        /**
         * Restores the button image, then handles exactly one case in order: a ko result with
         * network_failure, a null result, result ok, or any other result except working.
         */
        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                bJoin.setImageResource(R.drawable.bouton_vert);
                // A failed call clears the busy state and picks the message by failure code; OK
                // leaves the screen through goHistory.
                if (result != null && result.get("result").equals("ko") && result.containsKey("network_failure"))
                {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(GameInitActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(GameInitActivity.this);
                                        }

                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result == null) {
                    // null from doInBackground clears the busy state and shows the unknown-action
                    // dialog, whose button only closes it.
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;

                    new AlertDialog.Builder(GameInitActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }

                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else if (result.get("result").equals("ok")) {

                    JSONObject res = (JSONObject) result.get("json");
                    String gameKey = (String) result.get("gameKey");

                    // problem false means join-game was called. If its result is ok,
                    // GameInit2Activity opens with creator false, and for 4000003 also the type
                    // from the join reply. Otherwise code 3, 2 or 1 sets the inline alert text,
                    // and any other code leaves it unchanged. Example: result ko with code 2 shows
                    // the already-started message in tvAlert and stays on this screen.
                    if (result.get("problem").equals("false")) {

                        if (res.getString("result").equals("ok")) {

                            if (gameId.equals("4000003")) {
                                Intent intent = new Intent(GameInitActivity.this, GameInit2Activity.class);
                                intent.putExtra("gameId", gameId);
                                intent.putExtra("gameKey", gameKey);
                                intent.putExtra("type", res.getString("type"));
                                intent.putExtra("creator", "false");
                                GameInitActivity.this.startActivity(intent);
                            } else if (gameId.equals("4000005")) {
                                Intent intent = new Intent(GameInitActivity.this, GameInit2Activity.class);
                                intent.putExtra("gameId", gameId);
                                intent.putExtra("gameKey", gameKey);
                                intent.putExtra("creator", "false");
                                GameInitActivity.this.startActivity(intent);
                            }
                        } else if (res.getString("code").equals("3")) {
                            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_gameNeedGoodDeck));
                        } else if (res.getString("code").equals("2")) {
                            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_gameAlreadyStarted));
                        } else if (res.getString("code").equals("1")) {
                            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_gameProblem));
                        }
                    }else {
                        // cant_play_puxe offers a cancel button that closes the dialog and a decks
                        // button that opens DecksActivity for this gameId. Reason 1, from
                        // get-game-type, shows the cannot-find-game message; any other reason
                        // shows nothing.
                        if (result.get("reason").equals("cant_play_puxe")) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_games_gameNeedDeck))
                                    .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }
                                    })
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_decks), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(GameInitActivity.this, DecksActivity.class);
                                            intent.putExtra("gameId", gameId);
                                            GameInitActivity.this.startActivity(intent);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else if (result.get("reason").equals("1")) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_games_cantFindGame))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }

                    // Cleared after every ok outcome, whether it ended in navigation, an inline
                    // alert or a dialog.
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;

                } else if (!result.get("result").equals("working")) {
                    // Reached for any result other than ok and working, such as ko without
                    // network_failure. A working result skips this branch and leaves the flag and
                    // bar to the task that set them.
                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;
                }
            }catch(Exception e2) {
                // Exceptions while handling the result, such as a join reply without result or
                // code, show the unknown-action dialog. Its button only closes it.
                e2.printStackTrace();
                try {
                    new AlertDialog.Builder(GameInitActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }

                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
