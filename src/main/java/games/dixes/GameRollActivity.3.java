package games.dixes;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Screen for rolling dice in a game. Per-player state lives in parallel arrays indexed by player
 * number minus one.
 */
public class GameRollActivity extends ParentActivity {

	private String 			gameId;
	private JSONObject 		jDeck = null;
	private JSONObject 		jAccount = null;
	private File 			fDeck = null;
	private File 			fAccount = null;
    private File			fRollDixe = null;

	private ImageView 		ivNextPlayer;
	private ImageView 		ivRoll = null;
	private ImageView 		ivSymb1Roll;
	private ImageView 		ivSymb2Roll;
	private ImageView 		ivSymb3Roll;
	private ImageView 		ivSymb4Roll;
	private ImageView 		ivSymb5Roll;
	private ImageView 		ivSymb6Roll;
	private ImageView 		ivPoint1;
	private ImageView 		ivPoint2;
	private ImageView 		ivPoint3;
	private ImageView 		ivPoint4;
	private ImageView 		ivPoint5;
	private ImageView 		ivPoint6;
	private TextView 		tvScore;
	private TextView 		tvPlayer;
	private TextView 		tvTurn;
	private TextView 		tvNextPlayer;
	private TextView 		tvStop;
	private TextView 		tvRoll;
	private TextView 		tvDixe1;
	private TextView 		tvDixe2;
	private TextView 		tvDixe3;
	private TextView 		tvDixe4;
	private TextView 		tvDixe5;
	private TextView 		tvDixe6;
	private EditText 		etPlayer1;
	private EditText 		etPlayer2;
	private EditText 		etPlayer3;
	private EditText 		etPlayer4;
	private EditText 		etPlayer5;
	private ImageView 		ivAdd2;
	private ImageView 		ivDel2;
	private ImageView 		ivAdd3;
	private ImageView 		ivDel3;
	private ImageView 		ivAdd4;
	private ImageView 		ivDel4;
	private ImageView 		ivAdd5;
	private ImageView 		ivDel5;
	private ProgressBar 	pbGlobal;

	/**
	 * Six saved values, one per dice label tvDixe1 to tvDixe6.
	 */
	private int[] 			intArray;
	private Boolean 		turnStarted;
	private int 			nbPlayers;
	/**
	 * Current player, counted from 1.
	 */
	private int 			iPlayer;
	private int 			turn;
	/**
	 * Score per player, at index player number minus one.
	 */
	private int[] 			score;
	private int 			addScore;
	private Vector 			vDixes;
	/**
	 * Point slot state per player: 0 none, 1 free, 2 given to a skill.
	 */
	private int[] 			iPoint1;
	private int[] 			iPoint2;
	private int[] 			iPoint3;
	private int[] 			iPoint4;
	private int[] 			iPoint5;
	private int[] 			iPoint6;
	/**
	 * Skill state per player: 0 not chosen, 1 green border, 2 red border.
	 */
	private int[] 			skill1Status;
	private int[] 			skill2Status;
	private int[] 			skill3Status;
	private int[] 			skill4Status;
	private int[] 			skill5Status;
	private int[] 			skill6Status;
	private Boolean 		firstLoad;
	private int 			roll;
	private String[] 		sPlayers;
	private Boolean 		firstRoll;

    /**
     * Rebuilds a saved turn from the roll file and the account, deck, dice and figure files, then
     * restores the controls for the last saved action.
     */
    private void loadGame() {

        BufferedReader bReaderRoll;
        JSONObject jRoll = null;

        Log.d ("GameRollAtivity", "loadGame");

        // lire les données du jeu sauvegardées
        try {
            // Only the first line is read, so the whole saved state must be one line of JSON. The
            // same holds for the account, deck, dice and figure files below.
            bReaderRoll  = new BufferedReader(new FileReader(fRollDixe));
            String sRoll = bReaderRoll.readLine();
            jRoll = new JSONObject(sRoll);
        } catch (Exception e) {
            // Any failure to read or parse the save file gives an empty object. The second block
            // then stops at its first get, so a missing save changes nothing past the progress
            // bar.
            jRoll = new JSONObject();
        }

        // Hidden before the state is parsed, so the progress bar is gone even when loading stops
        // early.
        pbGlobal.setVisibility(View.INVISIBLE);

        try {

            // Every value below is cast from jRoll.get, so the saved JSON must hold real booleans
            // and ints. A missing key, or a value of another type, throws, and the outer catch
            // ends the load at that point.
            firstRoll = (Boolean)jRoll.get("firstRoll");
            firstLoad = (Boolean)jRoll.get("firstLoad");

            // The player entry fields and add and remove buttons are hidden because a loaded game
            // is already past player setup.
            etPlayer1.setVisibility(View.INVISIBLE);
            etPlayer2.setVisibility(View.INVISIBLE);
            etPlayer3.setVisibility(View.INVISIBLE);
            etPlayer4.setVisibility(View.INVISIBLE);
            etPlayer5.setVisibility(View.INVISIBLE);
            ivAdd2.setVisibility(View.INVISIBLE);
            ivAdd3.setVisibility(View.INVISIBLE);
            ivAdd4.setVisibility(View.INVISIBLE);
            ivAdd5.setVisibility(View.INVISIBLE);
            ivDel2.setVisibility(View.INVISIBLE);
            ivDel3.setVisibility(View.INVISIBLE);
            ivDel4.setVisibility(View.INVISIBLE);
            ivDel5.setVisibility(View.INVISIBLE);

            // iPlayer counts players from 1. Every per-player array below is read at iPlayer-1, so
            // it must lie between 1 and nbPlayers.
            nbPlayers = (Integer)jRoll.get("nbPlayers");
            iPlayer   = (Integer)jRoll.get("iPlayer");
            turn      = (Integer)jRoll.get("turn");
            // The label is the resource text, a space, then the turn number.
            tvTurn.setText(DataHolder.res.getString(R.string.msg_games_turn) + " " + String.valueOf(turn));

            // Names are stored under player1, player2 and so on up to nbPlayers, and go to
            // sPlayers at index i-1. sPlayers needs at least nbPlayers slots, and a missing name
            // key stops the load.
            for (int i = 1; i <= nbPlayers; i++) {
                sPlayers[i-1] = (String)jRoll.get("player" + String.valueOf(i));
            }

            // With one player, no name is shown.
            if (nbPlayers != 1) {
                tvPlayer.setVisibility(View.VISIBLE);
                tvPlayer.setText (sPlayers[iPlayer-1]);
            }

            // Read here, and read again by each label listener at click time.
            turnStarted = (Boolean)jRoll.get("turnStarted");

            // Both the account and the deck file must exist and parse. A failure ends loading
            // after the turn number and player name are already shown.
            BufferedReader bReaderAccount = new BufferedReader(new FileReader(fAccount));
            String sAccount = bReaderAccount.readLine();
            jAccount = new JSONObject(sAccount);

            BufferedReader bReaderDeck = new BufferedReader(new FileReader(fDeck));
            String sDeck = bReaderDeck.readLine();
            jDeck = new JSONObject(sDeck);

            // The account must have a "dixes" array even when the deck supplies the ids, because
            // its length is read before the deck status is checked.
            String dixesId[] = new String[jAccount.getJSONArray ("dixes").length()];

            // A deck with status "no default" takes every dice id in the account, in account
            // order. Any other deck lists its own ids as one comma-separated string, e.g. "a,b,c"
            // gives the three ids a, b and c.
            if (jDeck.has("status") && jDeck.getString("status").equals ("no default")) {
                for (int i = 0; i < jAccount.getJSONArray ("dixes").length(); i++) {
                    dixesId[i] = jAccount.getJSONArray ("dixes").getJSONObject(i).getString("dixeId");
                }
            } else {
                dixesId = jDeck.getString("dixesId").split (",");
            }

            // Each id needs two files: the dice data in the locale folder and the figure data
            // named gameId-id in "game-figure". For example, game "g1" and dice "d5" give "g1-d5".
            // If either file is missing, the load stops with the dice read so far already in
            // vDixes.
            for (int i = 0; i < dixesId.length; i++) {

                ContextWrapper cw = new ContextWrapper(this);
                // Dice text comes from a folder per locale value. getDir creates the folder if
                // needed, but not the files in it.
                File dixeFile = cw.getDir("dixe-" + DataHolder.locale, Context.MODE_PRIVATE);
                File newDixeFile = new File(dixeFile , dixesId[i]);
                File gameFigureFile = cw.getDir("game-figure", Context.MODE_PRIVATE);
                File newGameFigureFile = new File(gameFigureFile , gameId + "-" + dixesId[i]);

                BufferedReader bReaderDixe = new BufferedReader(new FileReader(newDixeFile));
                String sDixe = bReaderDixe.readLine();
                JSONObject jDixe = new JSONObject(sDixe);

                BufferedReader bReaderFigure = new BufferedReader(new FileReader(newGameFigureFile));
                String sFigure = bReaderFigure.readLine();
                JSONObject jFigure = new JSONObject(sFigure);

                // Each dice is a raw Hashtable keyed by the names used here. Readers must use the
                // same keys and expect String values, except symb1 to symb5, which are Integer.
                Hashtable vDixesItem = new Hashtable();

                vDixesItem.put("dixeId", dixesId[i]);
                vDixesItem.put("label", jDixe.getString ("Label"));
                vDixesItem.put("level", jDixe.getString ("level"));
                vDixesItem.put("figureId", jDixe.getString ("identifiant"));
                vDixesItem.put("figureImage", jDixe.getString ("Image"));
                vDixesItem.put("figureImageSkill", jDixe.getString ("perso_skills"));
                // Symbols are saved counting from 1 and kept counting from 0, so a saved 3 is
                // stored as 2. Only five symbols are kept.
                vDixesItem.put("symb1", jDixe.getInt ("symb1")-1);
                vDixesItem.put("symb2", jDixe.getInt ("symb2")-1);
                vDixesItem.put("symb3", jDixe.getInt ("symb3")-1);
                vDixesItem.put("symb4", jDixe.getInt ("symb4")-1);
                vDixesItem.put("symb5", jDixe.getInt ("symb5")-1);
                vDixesItem.put("figureSkill", jFigure.getString("skillLabel"));
                vDixesItem.put("figureSkillType", jFigure.getString("skillType"));

                Log.d ("GameRollActivity", "add dixe2 : " + dixesId[i]);

                // vDixes is appended to and never cleared in this method, so it must start empty
                // for the list to match the deck.
                vDixes.add (vDixesItem);
            }

            // action is required. If it is absent, this log line already throws before scores,
            // point slots and intArray are read.
            Log.d ("GameRollAtivity", "action : " + jRoll.get("action"));
            for (int i = 1; i <= nbPlayers; i++) {

                // Scores and point slots are optional per player, and a missing key leaves the
                // array entry as it was. Keys join the name and the player number, so slot 1 of
                // player 3 is "iPoint13".
                if (jRoll.has ("score" + String.valueOf(i))) {
                    score[i-1] = (Integer)jRoll.get("score" + String.valueOf(i));
                }
                if (jRoll.has ("iPoint1" + String.valueOf(i))) {
                    Log.d ("GameRollAtivity", "iPoint1 player " + String.valueOf(i) + " : " + jRoll.get("iPoint1" + String.valueOf(i)));
                    iPoint1[i-1] = (Integer)jRoll.get("iPoint1" + String.valueOf(i));
                }
                if (jRoll.has ("iPoint2" + String.valueOf(i))) {
                    Log.d ("GameRollAtivity", "iPoint2 player " + String.valueOf(i) + " : " + jRoll.get("iPoint2" + String.valueOf(i)));
                    iPoint2[i-1] = (Integer)jRoll.get("iPoint2" + String.valueOf(i));
                }
                if (jRoll.has ("iPoint3" + String.valueOf(i))) {
                    Log.d ("GameRollAtivity", "iPoint3 player " + String.valueOf(i) + " : " + jRoll.get("iPoint3" + String.valueOf(i)));
                    iPoint3[i-1] = (Integer)jRoll.get("iPoint3" + String.valueOf(i));
                }
                if (jRoll.has ("iPoint4" + String.valueOf(i))) {
                    iPoint4[i-1] = (Integer)jRoll.get("iPoint4" + String.valueOf(i));
                }
                if (jRoll.has ("iPoint5" + String.valueOf(i))) {
                    iPoint5[i-1] = (Integer)jRoll.get("iPoint5" + String.valueOf(i));
                }
                if (jRoll.has ("iPoint6" + String.valueOf(i))) {
                    iPoint6[i-1] = (Integer)jRoll.get("iPoint6" + String.valueOf(i));
                }
            }

            Log.d ("GameRollAtivity", "1");
            // Shows the current player's score, so iPlayer must already be valid here.
            tvScore.setText(DataHolder.res.getString(R.string.msg_games_score) + " : " + String.valueOf(score[iPlayer-1]));

            // A new six-slot array replaces any earlier one, and all six keys intArray0 to
            // intArray5 must exist.
            intArray = new int[6];
            Log.d ("GameRollAtivity", "2");
            for (int i = 0; i < 6; i++) {
                Log.d ("GameRollAtivity", "intArray : " + jRoll.get ("intArray" + String.valueOf(i)));
                intArray[i] = (Integer)jRoll.get("intArray" + String.valueOf(i));
            }

            Log.d ("GameRollAtivity", "3");
            // All six rolled-symbol images start hidden, whatever the saved action.
            ivSymb1Roll.setVisibility(View.INVISIBLE);
            ivSymb2Roll.setVisibility(View.INVISIBLE);
            ivSymb3Roll.setVisibility(View.INVISIBLE);
            ivSymb4Roll.setVisibility(View.INVISIBLE);
            ivSymb5Roll.setVisibility(View.INVISIBLE);
            ivSymb6Roll.setVisibility(View.INVISIBLE);

            // The saved action names the last control used and decides how the screen is rebuilt.
            // An unknown action leaves only the common setup above.
            if (jRoll.get ("action").equals("ivFirstRoll")) {

                // For ivFirstRoll only the roll button is offered; point slots, skills and labels
                // are not restored.
                chooseDixesShow();

                ivRoll.setImageResource(R.drawable.bouton_orange);
                ivRoll.setVisibility(View.VISIBLE);
                tvRoll.setVisibility(View.VISIBLE);

            } else if (jRoll.get ("action").equals("ivRoll")) {

                // addScore and roll are required for this action only.
                addScore = (Integer)jRoll.get("addScore");
                roll = (Integer)jRoll.get("roll");

                chooseDixesShow();

                ivRoll.setImageResource(R.drawable.bouton_orange);
                ivRoll.setVisibility(View.VISIBLE);
                tvRoll.setVisibility(View.VISIBLE);

                // Pending points are shown only when non-zero. With zero, tvStop keeps its current
                // text.
                if (addScore != 0) {
                    tvStop.setText (String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
                }

                // Slot values are 0 for none, 1 for free and 2 for given to a skill. Here only
                // slots at 2 get a filter, the same value used wherever a slot becomes 2. Slots at
                // 1 are not tinted in this branch.
                if (iPoint1[iPlayer-1] == 2) ivPoint1.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint2[iPlayer-1] == 2) ivPoint2.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint3[iPlayer-1] == 2) ivPoint3.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint4[iPlayer-1] == 2) ivPoint4.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint5[iPlayer-1] == 2) ivPoint5.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint6[iPlayer-1] == 2) ivPoint6.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);

                // Skill states are saved once, for the current player only, with no player number
                // in the key. A value of 1 shows a green border, 2 a red one, and any other value
                // leaves the label as it was.
                skill1Status[iPlayer-1] = (Integer)jRoll.get("skill1Status");
                if (skill1Status[iPlayer-1] == 1) tvDixe1.setBackgroundResource(R.drawable.border_large_green);
                else if (skill1Status[iPlayer-1] == 2) tvDixe1.setBackgroundResource(R.drawable.border_large_red);

                skill2Status[iPlayer-1] = (Integer)jRoll.get("skill2Status");
                if (skill2Status[iPlayer-1] == 1) tvDixe2.setBackgroundResource(R.drawable.border_large_green);
                else if (skill2Status[iPlayer-1] == 2) tvDixe2.setBackgroundResource(R.drawable.border_large_red);

                skill3Status[iPlayer-1] = (Integer)jRoll.get("skill3Status");
                if (skill3Status[iPlayer-1] == 1) tvDixe3.setBackgroundResource(R.drawable.border_large_green);
                else if (skill3Status[iPlayer-1] == 2) tvDixe3.setBackgroundResource(R.drawable.border_large_red);

                skill4Status[iPlayer-1] = (Integer)jRoll.get("skill4Status");
                if (skill4Status[iPlayer-1] == 1) tvDixe4.setBackgroundResource(R.drawable.border_large_green);
                else if (skill4Status[iPlayer-1] == 2) tvDixe4.setBackgroundResource(R.drawable.border_large_red);

                skill5Status[iPlayer-1] = (Integer)jRoll.get("skill5Status");
                if (skill5Status[iPlayer-1] == 1) tvDixe5.setBackgroundResource(R.drawable.border_large_green);
                else if (skill5Status[iPlayer-1] == 2) tvDixe5.setBackgroundResource(R.drawable.border_large_red);

                skill6Status[iPlayer-1] = (Integer)jRoll.get("skill6Status");
                if (skill6Status[iPlayer-1] == 1) tvDixe6.setBackgroundResource(R.drawable.border_large_green);
                else if (skill6Status[iPlayer-1] == 2) tvDixe6.setBackgroundResource(R.drawable.border_large_red);

                // Labels become clickable only if one of slots 1 to 5 is non-zero for the current
                // player. Slot 6 on its own does not enable them.
                if (iPoint1[iPlayer-1] != 0 || iPoint2[iPlayer-1] != 0 || iPoint3[iPlayer-1] != 0 || iPoint4[iPlayer-1] != 0 || iPoint5[iPlayer-1] != 0) {
                    int iTextView = 0;
                    // intArray always has six entries here, so the count runs from 1 to 6. Each of
                    // tvDixe1 to tvDixe6 is shown and gets exactly one listener.
                    for (int n : intArray) {
                        iTextView++;
                        TextView textView = null;
                        if (iTextView == 1) textView = tvDixe1;
                        if (iTextView == 2) textView = tvDixe2;
                        if (iTextView == 3) textView = tvDixe3;
                        if (iTextView == 4) textView = tvDixe4;
                        if (iTextView == 5) textView = tvDixe5;
                        if (iTextView == 6) textView = tvDixe6;

                        textView.setVisibility(View.VISIBLE);

                        // position is copied to a final local so that each listener keeps its own
                        // label number while iTextView goes on counting.
                        final int position = iTextView;

                        textView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // turnStarted, iPlayer and the point and skill arrays are read
                                // when the click happens, not when the listener is made. If the
                                // player changes later, the same listener acts on that player's
                                // slots. Only position is fixed per label.
                                if (!turnStarted) {
                                    // A null background is what marks a label as not yet chosen.
                                    // Choosing a label sets the green border, and releasing it
                                    // calls setBackgroundResource(0), which clears the background
                                    // back to null. Labels that were given a green or red border
                                    // on load therefore count as already chosen.
                                    if (v.getBackground() == null) {
                                        // activation du label => option choisie
                                        if (iPoint6[iPlayer - 1] == 1) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 1;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 1;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 1;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 1;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 1;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 1;

                                            // Spending slot 6 tints its image with the filter used
                                            // for every slot at 2 and gives the label a green
                                            // border, which later marks it as chosen.
                                            iPoint6[iPlayer - 1] = 2;
                                            ivPoint6.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint5[iPlayer - 1] == 1) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 1;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 1;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 1;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 1;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 1;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 1;
                                            iPoint5[iPlayer - 1] = 2;
                                            ivPoint5.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint4[iPlayer - 1] == 1) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 1;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 1;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 1;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 1;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 1;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 1;
                                            iPoint4[iPlayer - 1] = 2;
                                            ivPoint4.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint3[iPlayer - 1] == 1) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 1;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 1;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 1;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 1;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 1;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 1;
                                            iPoint3[iPlayer - 1] = 2;
                                            ivPoint3.setColorFilter(-2642163, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint2[iPlayer - 1] == 1) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 1;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 1;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 1;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 1;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 1;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 1;
                                            iPoint2[iPlayer - 1] = 2;
                                            ivPoint2.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint1[iPlayer - 1] == 1) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 1;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 1;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 1;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 1;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 1;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 1;
                                            iPoint1[iPlayer - 1] = 2;
                                            ivPoint1.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                        }
                                    } else {
                                        // désactivation du label de la propriété choisie
                                        if (iPoint6[iPlayer - 1] == 2) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 0;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 0;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 0;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 0;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 0;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 0;

                                            // Returning slot 6 sets it back to free, restores the
                                            // free-slot filter and clears the border, so the label
                                            // counts as not chosen again.
                                            iPoint6[iPlayer - 1] = 1;
                                            ivPoint6.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(0);
                                        } else if (iPoint5[iPlayer - 1] == 2) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 0;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 0;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 0;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 0;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 0;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 0;
                                            iPoint5[iPlayer - 1] = 1;
                                            ivPoint5.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(0);
                                        } else if (iPoint4[iPlayer - 1] == 2) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 0;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 0;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 0;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 0;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 0;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 0;
                                            iPoint4[iPlayer - 1] = 1;
                                            ivPoint4.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(0);
                                        } else if (iPoint3[iPlayer - 1] == 2) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 0;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 0;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 0;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 0;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 0;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 0;
                                            iPoint3[iPlayer - 1] = 1;
                                            ivPoint3.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(0);
                                        } else if (iPoint2[iPlayer - 1] == 2) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 0;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 0;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 0;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 0;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 0;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 0;
                                            iPoint2[iPlayer - 1] = 1;
                                            ivPoint2.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(0);
                                        } else if (iPoint1[iPlayer - 1] == 2) {
                                            if (position == 1)
                                                skill1Status[iPlayer - 1] = 0;
                                            else if (position == 2)
                                                skill2Status[iPlayer - 1] = 0;
                                            else if (position == 3)
                                                skill3Status[iPlayer - 1] = 0;
                                            else if (position == 4)
                                                skill4Status[iPlayer - 1] = 0;
                                            else if (position == 5)
                                                skill5Status[iPlayer - 1] = 0;
                                            else if (position == 6)
                                                skill6Status[iPlayer - 1] = 0;
                                            iPoint1[iPlayer - 1] = 1;
                                            ivPoint1.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                            v.setBackgroundResource(0);
                                        }
                                    }
                                } else {
                                    // changement d'état de la compétence
                                    if (position == 1) {
                                        if (skill1Status[iPlayer - 1] == 1) {
                                            v.setBackgroundResource(R.drawable.border_large_red);
                                            skill1Status[iPlayer - 1] = 2;
                                        } else if (skill1Status[iPlayer - 1] == 2) {
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                            skill1Status[iPlayer - 1] = 1;
                                        }
                                    }
                                    if (position == 2) {
                                        if (skill2Status[iPlayer - 1] == 1) {
                                            v.setBackgroundResource(R.drawable.border_large_red);
                                            skill2Status[iPlayer - 1] = 2;
                                        } else if (skill2Status[iPlayer - 1] == 2) {
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                            skill2Status[iPlayer - 1] = 1;
                                        }
                                    }
                                    if (position == 3) {
                                        if (skill3Status[iPlayer - 1] == 1) {
                                            v.setBackgroundResource(R.drawable.border_large_red);
                                            skill3Status[iPlayer - 1] = 2;
                                        } else if (skill3Status[iPlayer - 1] == 2) {
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                            skill3Status[iPlayer - 1] = 1;
                                        }
                                    }
                                    if (position == 4) {
                                        if (skill4Status[iPlayer - 1] == 1) {
                                            v.setBackgroundResource(R.drawable.border_large_red);
                                            skill4Status[iPlayer - 1] = 2;
                                        } else if (skill4Status[iPlayer - 1] == 2) {
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                            skill4Status[iPlayer - 1] = 1;
                                        }
                                    }
                                    if (position == 5) {
                                        if (skill5Status[iPlayer - 1] == 1) {
                                            v.setBackgroundResource(R.drawable.border_large_red);
                                            skill5Status[iPlayer - 1] = 2;
                                        } else if (skill5Status[iPlayer - 1] == 2) {
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                            skill5Status[iPlayer - 1] = 1;
                                        }
                                    }
                                    if (position == 6) {
                                        if (skill6Status[iPlayer - 1] == 1) {
                                            v.setBackgroundResource(R.drawable.border_large_red);
                                            skill6Status[iPlayer - 1] = 2;
                                        } else if (skill6Status[iPlayer - 1] == 2) {
                                            v.setBackgroundResource(R.drawable.border_large_green);
                                            skill6Status[iPlayer - 1] = 1;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

            } else if (jRoll.get ("action").equals("ivStopFail")) {

                Log.d ("GameRollAtivity", "last action : ivStopFail");

                chooseDixesShow();

                // A failed stop gives back every point slot: each 2 becomes 1 before the tint
                // pass, so all of them are drawn with the free-slot filter.
                if (iPoint1[iPlayer-1] == 2) iPoint1[iPlayer-1] = 1;
                if (iPoint2[iPlayer-1] == 2) iPoint2[iPlayer-1] = 1;
                if (iPoint3[iPlayer-1] == 2) iPoint3[iPlayer-1] = 1;
                if (iPoint4[iPlayer-1] == 2) iPoint4[iPlayer-1] = 1;
                if (iPoint5[iPlayer-1] == 2) iPoint5[iPlayer-1] = 1;
                if (iPoint6[iPlayer-1] == 2) iPoint6[iPlayer-1] = 1;

                if (iPoint1[iPlayer-1] == 1) ivPoint1.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint2[iPlayer-1] == 1) ivPoint2.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint3[iPlayer-1] == 1) ivPoint3.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint4[iPlayer-1] == 1) ivPoint4.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint5[iPlayer-1] == 1) ivPoint5.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint6[iPlayer-1] == 1) ivPoint6.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);


                // A lone player rolls again at once. With more players, the next-player button is
                // offered instead.
                if (nbPlayers == 1) {
                    ivRoll.setImageResource(R.drawable.bouton_orange);
                    ivRoll.setVisibility(View.VISIBLE);
                    tvRoll.setVisibility(View.VISIBLE);
                } else {
                    ivNextPlayer.setImageResource(R.drawable.bouton_orange);
                    ivNextPlayer.setVisibility(View.VISIBLE);
                    tvNextPlayer.setVisibility(View.VISIBLE);
                }

            } else if (jRoll.get ("action").equals("ivNextPlayer")) {

                // The next player's screen is being built, so the next-player button goes and the
                // roll button is shown.
                ivNextPlayer.setVisibility(View.INVISIBLE);
                tvNextPlayer.setVisibility(View.INVISIBLE);

                ivRoll.setImageResource(R.drawable.bouton_orange);
                ivRoll.setVisibility(View.VISIBLE);
                tvRoll.setVisibility(View.VISIBLE);

                chooseDixesShow();

                // Only free slots are tinted here; the current player's slots at 2 keep whatever
                // filter they had.
                if (iPoint1[iPlayer-1] == 1) ivPoint1.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint2[iPlayer-1] == 1) ivPoint2.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint3[iPlayer-1] == 1) ivPoint3.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint4[iPlayer-1] == 1) ivPoint4.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint5[iPlayer-1] == 1) ivPoint5.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint6[iPlayer-1] == 1) ivPoint6.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);

                // Player 1 gets only the roll button again, which is already shown above, and no
                // label listeners. Players 2 and up get the same listeners as in the ivRoll
                // branch.
                if (iPlayer == 1) {
                    ivRoll.setImageResource(R.drawable.bouton_orange);
                    ivRoll.setVisibility(View.VISIBLE);
                    tvRoll.setVisibility(View.VISIBLE);
                } else {
                    if (iPoint1[iPlayer-1] != 0 || iPoint2[iPlayer-1] != 0 || iPoint3[iPlayer-1] != 0 || iPoint4[iPlayer-1] != 0 || iPoint5[iPlayer-1] != 0) {

                        int iTextView = 0;
                        for (int n : intArray) {
                            iTextView++;
                            TextView textView = null;
                            if (iTextView == 1) textView = tvDixe1;
                            if (iTextView == 2) textView = tvDixe2;
                            if (iTextView == 3) textView = tvDixe3;
                            if (iTextView == 4) textView = tvDixe4;
                            if (iTextView == 5) textView = tvDixe5;
                            if (iTextView == 6) textView = tvDixe6;

                            textView.setVisibility(View.VISIBLE);

                            final int position = iTextView;

                            // This is the same listener as in the ivRoll branch. Before the turn
                            // starts it gives or returns point slots; after that it flips chosen
                            // skills between green and red.
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (!turnStarted) {
                                        if (v.getBackground() == null) {
                                            // activation du label => option choisie
                                            if (iPoint6[iPlayer - 1] == 1) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 1;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 1;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 1;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 1;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 1;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 1;

                                                iPoint6[iPlayer - 1] = 2;
                                                ivPoint6.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                            } else if (iPoint5[iPlayer - 1] == 1) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 1;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 1;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 1;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 1;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 1;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 1;
                                                iPoint5[iPlayer - 1] = 2;
                                                ivPoint5.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                            } else if (iPoint4[iPlayer - 1] == 1) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 1;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 1;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 1;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 1;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 1;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 1;
                                                iPoint4[iPlayer - 1] = 2;
                                                ivPoint4.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                            } else if (iPoint3[iPlayer - 1] == 1) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 1;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 1;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 1;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 1;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 1;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 1;
                                                iPoint3[iPlayer - 1] = 2;
                                                ivPoint3.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                            } else if (iPoint2[iPlayer - 1] == 1) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 1;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 1;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 1;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 1;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 1;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 1;
                                                iPoint2[iPlayer - 1] = 2;
                                                ivPoint2.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                            } else if (iPoint1[iPlayer - 1] == 1) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 1;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 1;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 1;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 1;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 1;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 1;
                                                iPoint1[iPlayer - 1] = 2;
                                                ivPoint1.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                            }
                                        } else {
                                            // désactivation du label de la propriété choisie
                                            if (iPoint6[iPlayer - 1] == 2) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 0;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 0;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 0;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 0;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 0;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 0;

                                                iPoint6[iPlayer - 1] = 1;
                                                ivPoint6.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(0);
                                            } else if (iPoint5[iPlayer - 1] == 2) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 0;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 0;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 0;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 0;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 0;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 0;
                                                iPoint5[iPlayer - 1] = 1;
                                                ivPoint5.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(0);
                                            } else if (iPoint4[iPlayer - 1] == 2) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 0;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 0;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 0;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 0;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 0;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 0;
                                                iPoint4[iPlayer - 1] = 1;
                                                ivPoint4.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(0);
                                            } else if (iPoint3[iPlayer - 1] == 2) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 0;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 0;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 0;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 0;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 0;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 0;
                                                iPoint3[iPlayer - 1] = 1;
                                                ivPoint3.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(0);
                                            } else if (iPoint2[iPlayer - 1] == 2) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 0;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 0;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 0;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 0;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 0;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 0;
                                                iPoint2[iPlayer - 1] = 1;
                                                ivPoint2.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(0);
                                            } else if (iPoint1[iPlayer - 1] == 2) {
                                                if (position == 1)
                                                    skill1Status[iPlayer - 1] = 0;
                                                else if (position == 2)
                                                    skill2Status[iPlayer - 1] = 0;
                                                else if (position == 3)
                                                    skill3Status[iPlayer - 1] = 0;
                                                else if (position == 4)
                                                    skill4Status[iPlayer - 1] = 0;
                                                else if (position == 5)
                                                    skill5Status[iPlayer - 1] = 0;
                                                else if (position == 6)
                                                    skill6Status[iPlayer - 1] = 0;
                                                iPoint1[iPlayer - 1] = 1;
                                                ivPoint1.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                                                v.setBackgroundResource(0);
                                            }
                                        }
                                    } else {
                                        // changement d'état de la compétence
                                        if (position == 1) {
                                            if (skill1Status[iPlayer - 1] == 1) {
                                                v.setBackgroundResource(R.drawable.border_large_red);
                                                skill1Status[iPlayer - 1] = 2;
                                            } else if (skill1Status[iPlayer - 1] == 2) {
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                                skill1Status[iPlayer - 1] = 1;
                                            }
                                        }
                                        if (position == 2) {
                                            if (skill2Status[iPlayer - 1] == 1) {
                                                v.setBackgroundResource(R.drawable.border_large_red);
                                                skill2Status[iPlayer - 1] = 2;
                                            } else if (skill2Status[iPlayer - 1] == 2) {
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                                skill2Status[iPlayer - 1] = 1;
                                            }
                                        }
                                        if (position == 3) {
                                            if (skill3Status[iPlayer - 1] == 1) {
                                                v.setBackgroundResource(R.drawable.border_large_red);
                                                skill3Status[iPlayer - 1] = 2;
                                            } else if (skill3Status[iPlayer - 1] == 2) {
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                                skill3Status[iPlayer - 1] = 1;
                                            }
                                        }
                                        if (position == 4) {
                                            if (skill4Status[iPlayer - 1] == 1) {
                                                v.setBackgroundResource(R.drawable.border_large_red);
                                                skill4Status[iPlayer - 1] = 2;
                                            } else if (skill4Status[iPlayer - 1] == 2) {
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                                skill4Status[iPlayer - 1] = 1;
                                            }
                                        }
                                        if (position == 5) {
                                            if (skill5Status[iPlayer - 1] == 1) {
                                                v.setBackgroundResource(R.drawable.border_large_red);
                                                skill5Status[iPlayer - 1] = 2;
                                            } else if (skill5Status[iPlayer - 1] == 2) {
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                                skill5Status[iPlayer - 1] = 1;
                                            }
                                        }
                                        if (position == 6) {
                                            if (skill6Status[iPlayer - 1] == 1) {
                                                v.setBackgroundResource(R.drawable.border_large_red);
                                                skill6Status[iPlayer - 1] = 2;
                                            } else if (skill6Status[iPlayer - 1] == 2) {
                                                v.setBackgroundResource(R.drawable.border_large_green);
                                                skill6Status[iPlayer - 1] = 1;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure above ends here with only a stack trace. Whatever was set before the
            // failure stays, including part of vDixes.
            e.printStackTrace();
        }

    }
}
