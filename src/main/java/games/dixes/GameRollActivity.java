/*
 * Runs a local dice game for one to five players who share one screen. A background task collects
 * the account, the game's deck and the data and figure of each dixe, builds vDixes from them, and
 * then startNewGame deals the first hand. startTurn deals six distinct dixes into intArray and
 * chooseDixesShow shows their figures and skill labels. Each roll tap calls startNewRound, whose
 * delayed step draws the faces; stop banks the pending points, fail drops them, and earned point
 * slots can be spent on skill labels before a round. After each button action the game state is
 * written to the rollDiXe file as one JSON line, and loadGame reads it back when the player
 * chooses to continue.
 */
package games.dixes;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.json.JSONObject;

// *****************************************************************************************************
// Game Roll Activity
// *****************************************************************************************************
/**
 * Screen for rolling dice in a game. Per-player state lives in parallel arrays indexed by player
 * number minus one.
 *
 * Runs one roll round. Wheels spin for 2000 ms, then one symbol per chosen dixe is drawn from the
 * most frequent symbols. Each shown symbol is a slot worth 10 points while it is validated.
 *
 * Loads the account, the game's default deck and, for each dixe, its data and game figure. Every
 * JSON response is cached as one line in private files, and the game starts only once at least 10
 * dixes are ready.
 */
public class GameRollActivity extends ParentActivity  {

    /**
     * Shared only by randomLong, which gives each wheel its random start value. startTurn and the
     * face draw create their own Random instances instead.
     */
    public static final Random RANDOM = new Random();

    /**
     * Holds the NetworkCallTask started from onCreate or from the restart button, so onDestroy can
     * cancel it. It stays null when the player continues a saved game, because loadGame reads only
     * cached files.
     */
    private AsyncTask networkCall = null;
    /**
     * Message for the disconnected icon's dialog. The listener reads the field when it is tapped,
     * so a later failure that reassigns the field also changes what an older listener shows.
     */
    private String network_msg = null;
    /**
     * True until the first startTurn. That first deal shows the dixes at once, because the figure
     * wheels started in onCreate are still spinning. Later deals restart the wheels and wait 1500
     * ms. The value is saved to the roll file and restored from it.
     */
    private Boolean firstLoad = true;
    /**
     * True until the first roll tap has read the player names from the edit fields. The save
     * written by that same tap still records true, together with the action ivFirstRoll.
     */
    private Boolean firstRoll = true;

    // Graphic components
    // PRIVATE DATA MEMBERS
    /* Parameters : UI components. */
    private ConstraintLayout rootContainer;
    /**
     * Shown when the app is offline or when a reconnect or a fetch fails. Its click listener is
     * replaced each time with a dialog for the current case.
     */
    private ImageView ivDisconnected;
    private TextView    tvTurn;
    private TextView    tvFail;
    private TextView    tvAddScore;
    /**
     * ivSymb1 to ivSymb6 show the drawn faces as tappable slots. The matching ivSymbNRoll views
     * show the spinning wheel images until the delayed step hides them.
     */
    private ImageView   ivSymb1;
    private ImageView   ivSymb1Roll;
    private ImageView   ivSymb2;
    private ImageView   ivSymb2Roll;
    private ImageView   ivSymb3;
    private ImageView   ivSymb3Roll;
    private ImageView   ivSymb4;
    private ImageView   ivSymb4Roll;
    private ImageView   ivSymb5;
    private ImageView   ivSymb5Roll;
    private ImageView   ivSymb6;
    private ImageView   ivSymb6Roll;
    /**
     * Point slot icons. Their tint mirrors the current player's entries in the iPoint arrays:
     * green for available and gold for spent.
     */
    private ImageView   ivPoint1;
    private ImageView   ivPoint2;
    private ImageView   ivPoint3;
    private ImageView   ivPoint4;
    private ImageView   ivPoint5;
    private ImageView   ivPoint6;
    /**
     * The add and delete buttons form a chain. Only the last visible player row shows a delete
     * button, and only the next row shows an add button. Each tap sets nbPlayers to the number of
     * visible rows.
     */
    private ImageView   ivDel2;
    private ImageView   ivDel3;
    private ImageView   ivDel4;
    private ImageView   ivDel5;
    private ImageView   ivAdd2;
    private ImageView   ivAdd3;
    private ImageView   ivAdd4;
    private ImageView   ivAdd5;
    private EditText    etPlayer1;		// Player 1 name
    private EditText    etPlayer2;		// Player 2 name
    private EditText    etPlayer3;		// Player 3 name
    private EditText    etPlayer4;		// Player 4 name
    private EditText    etPlayer5;		// Player 5 name
    private TextView    tvPlayer;		// Current player name
    /**
     * Shows the current player's banked score. Tapping it, like tapping tvPlayer, opens the
     * ranking when more than one player plays.
     */
    private TextView tvScore;
    private ImageView ivNextPlayer;
    /**
     * Hidden once the network task finishes or a saved game is loaded.
     */
    private ProgressBar pbGlobal;
    private TextView tvDixes;
    private TextView tvNextPlayer;
    private TextView tvPlay;
    private TextView tvStop;
    private TextView tvDixe1;
    private TextView tvDixe2;
    private TextView tvDixe3;
    private TextView tvDixe4;
    private TextView tvDixe5;
    private TextView tvDixe6;
    /**
     * Figure images of the six dealt dixes, in intArray order. Each one is shown when its bitmap
     * has been read from the cache or downloaded, and it then replaces the matching ivDixeNRoll
     * wheel view.
     */
    private ImageView ivDixe1;
    private ImageView ivDixe2;
    private ImageView ivDixe3;
    private ImageView ivDixe4;
    private ImageView ivDixe5;
    private ImageView ivDixe6;
    private ImageView ivDixe1Roll;
    private ImageView ivDixe2Roll;
    private ImageView ivDixe3Roll;
    private ImageView ivDixe4Roll;
    private ImageView ivDixe5Roll;
    private ImageView ivDixe6Roll;
    private TextView tvRoll;

    /**
     * Animations that cycle figure bitmaps into the ivDixeNRoll views. Each one is stopped when
     * the real figure for its position is shown.
     */
    private WheelFigures wheelFigure1;
    private WheelFigures wheelFigure2;
    private WheelFigures wheelFigure3;
    private WheelFigures wheelFigure4;
    private WheelFigures wheelFigure5;
    private WheelFigures wheelFigure6;
    /**
     * Symbol wheels for the face slots. wheel5 and wheel6 are created only from the third and
     * fifth roll, so before that they are null or still hold an older, stopped instance.
     */
    private Wheel wheel1;
    private Wheel wheel2;
    private Wheel wheel3;
    private Wheel wheel4;
    private Wheel wheel5;
    private Wheel wheel6;

    /**
     * Six saved values, one per dice label tvDixe1 to tvDixe6.
     *
     * Indices into vDixes. The position of an index in this array gives the slot, 1 to 6, that
     * shows that entry.
     *
     * Indices into vDixes for the dixes in play. The delayed step needs three to six entries.
     */
    private int[] intArray;
    /**
     * The face drawn for each position of the shuffled copy of intArray, counted from 1 so that 0
     * means no face. The delayed step resets all six to 0 before each pass, and the display code
     * reads symboles at the value minus one.
     */
    int dixe1Symb;
    int dixe2Symb;
    int dixe3Symb;
    int dixe4Symb;
    int dixe5Symb;
    int dixe6Symb;
    /* Internal components. */
    private String skill1Type;		// En tête des compétences
    /**
     * skill1Type to skill6Type hold the skill type of the dixe at each label position, copied from
     * figureSkillType by chooseDixesShow. startNewRound turns a blocked status back to chosen only
     * when the type is figure.
     */
    private String skill2Type;
    private String skill3Type;
    private String skill4Type;
    private String skill5Type;
    private String skill6Type;
    /**
     * Read from the launching intent. It names the deck cache file and the game-figure cache
     * files, is sent in the server requests, and is stored in the history entry.
     */
    private String gameId;

    /**
     * Parsed deck and account replies, filled either by the network task or by loadGame from the
     * cache files. onPostExecute treats either one being null as a failed load.
     */
    private JSONObject jDeck = null;
    private JSONObject jAccount = null;
    /**
     * Cache file of this game's deck in the private decks folder, named game_ followed by gameId;
     * for example, game g1 gives game_g1.
     */
    private File fDeck = null;
    /**
     * Account cache in the json-<locale> folder, shared by every game.
     */
    private File fAccount = null;
    private File directory = null;
    /**
     * Save file for a game in progress, in the private games folder. Its name does not include
     * gameId, so only one save exists at a time across all games, and onCreate offers to resume
     * whenever the file exists.
     */
    private File fRollDixe = null;
    private ImageView ivPlay = null;
    private ImageView ivRoll = null;
    private ImageView  ivStop = null;
    private ImageView  ivFail = null;

    /**
     * Set by the add and delete buttons before the first roll and restored by loadGame. Every loop
     * over players runs from 1 up to this count.
     */
    private int        nbPlayers = 1;       // Nb de joueurs
    /**
     * Starts at 1, like nbPlayers.
     *
     * Current player, counted from 1.
     *
     * One-based player number. Every per-player array is read at iPlayer - 1, so the value must
     * run from 1 up to the array length.
     */
    private int        iPlayer = 1;        // Compteur du joueur en cours
    /**
     * Turn number shown in tvTurn. With several players it grows when play wraps back to player 1;
     * with one player it grows after each stop or fail.
     */
    private int        turn = 1;
    /**
     * Counts the rounds within the current player's turn. startNewRound reads it to choose how
     * many wheels spin and which symbol ranks seed the list, and its delayed step adds one at the
     * end. startTurn and the next-player button set it back to 1.
     */
    private int        roll = 1;
    /**
     * Five slots, the same count as sPlayers and etPlayer1..5.
     *
     * Score per player, at index player number minus one.
     */
    private int        score[] = {0,0,0,0,0};     // Résultats des joueurs

    /**
     * Points from validated faces that are not yet banked. Each tapped slot moves it by 10, stop
     * adds it to score, and fail drops it.
     */
    private int        addScore = 0;
    /**
     * Boxed with no initializer, so it stays null until assigned. Unboxing it before then throws
     * NullPointerException.
     *
     * Selects between the selection phase (false) and the lock phase (true) in the slot click
     * handlers. As a Boolean object it must be set before the first tap, or unboxing throws.
     */
    private Boolean    turnStarted;
    /**
     * One validation flag per face slot, reset to false at each delayed step. That step sets the
     * flags of slots that show nothing to true, so the all-validated check can still pass.
     */
    private Boolean    symb1Validated = false;
    private Boolean    symb2Validated = false;
    private Boolean    symb3Validated = false;
    private Boolean    symb4Validated = false;
    private Boolean    symb5Validated = false;
    private Boolean    symb6Validated = false;

    /**
     * Each entry is a Hashtable. It holds String values for figureId, label, figureImage,
     * figureImageSkill, figureSkill, figureSkillType and level, and Integer values for symb1 to
     * symb5.
     *
     * Entries are Hashtables with symb1 to symb5 and dixeId keys.
     *
     * Filled by the background task with one Hashtable per usable dixe. onPostExecute reads its
     * size.
     */
    private Vector vDixes = new Vector();
    /**
     * Five slots each, the same length as score.
     *
     * Point slot state per player: 0 none, 1 free, 2 given to a skill.
     *
     * Per-player point states, indexed by iPlayer - 1. A value of 0 means none, 1 means available
     * (green tint), and 2 means spent on a slot (gold tint). The handlers below only move points
     * between 1 and 2.
     */
    private int[]      iPoint1 = {0,0,0,0,0};
    private int[]      iPoint2 = {0,0,0,0,0};
    private int[]      iPoint3 = {0,0,0,0,0};
    private int[]      iPoint4 = {0,0,0,0,0};
    private int[]      iPoint5 = {0,0,0,0,0};
    private int[]      iPoint6 = {0,0,0,0,0};
    // skillX = 0 si pas de pouvoir, 1 si pouvoir detenu, 2 si pouvoir utilise
    /**
     * Six slots each, unlike the five-slot arrays above.
     *
     * Skill state per player: 0 not chosen, 1 green border, 2 red border.
     *
     * Per-player skill status of each slot, indexed by iPlayer - 1. A value of 0 means not chosen,
     * 1 means chosen, and 2 means chosen and blocked after the turn started.
     *
     * There is one entry per player, indexed by iPlayer - 1. A value of 2 on a figure skill
     * returns to 1 at the start of that player's next round.
     */
    private int[]      skill1Status = {0,0,0,0,0,0};
    private int[]      skill2Status = {0,0,0,0,0,0};
    private int[]      skill3Status = {0,0,0,0,0,0};
    private int[]      skill4Status = {0,0,0,0,0,0};
    private int[]      skill5Status = {0,0,0,0,0,0};
    private int[]      skill6Status = {0,0,0,0,0,0};
    /**
     * Filled on the first roll from the edit fields, with an empty name replaced by the player
     * label and number, or restored from the roll file by loadGame.
     */
    private String     sPlayers[] = new String[5];             // Noms des joueurs

    // Random value in [min, max)
    public static long randomLong(long min, long max) {
        // nextDouble lies in [0, 1), so the result runs from min up to one below max. For example,
        // min 0, max 200 and a draw of 0.4 give 0 + (long)(80.0) = 80.
        return min + (long)(RANDOM.nextDouble() * (max - min));
    }

	/**
	 * Builds the screen and wires every button, then either offers to resume the saved game or
	 * starts the background load. The views each listener uses are looked up before any listener
	 * can run, because taps arrive only after onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setContentView must come first, because every findViewById below reads the inflated
		// layout.
		setContentView(R.layout.activity_game_roll);
		
		// Keeps the display awake while this activity is in the foreground, so the screen does not
		// sleep between rolls.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// get the root container
		rootContainer = (ConstraintLayout) this.findViewById(R.id.rootContainer);

		// symboles dixes, 9 normaux et le symbole perso
		if (DataHolder.symboles==null)
		{
			// The symbol drawables are loaded once into the shared holder and reused by later
			// launches. Faces stored counted from 0 index this array directly, and faces counted
			// from 1 index it at the value minus one.
			DataHolder.symboles = new Drawable[] {ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
		}

		// getExtras() must hold gameId; this activity has no other source for it.
		gameId   = this.getIntent().getExtras().getString("gameId");
		
		// repertoire de sauvegarde du jeu
		ContextWrapper cw = new ContextWrapper(this);
		// getDir creates the folder when it is missing and returns the same folder on later calls.
		directory         = cw.getDir("decks", Context.MODE_PRIVATE);
		
		// fichier de sauvegarde du jeu
		fDeck             = new File(directory, "game_"+gameId);
		
		// compte
		File directory_json = cw.getDir("json-"+DataHolder.locale, Context.MODE_PRIVATE);
		// Profile cache per locale. The network task writes it and loadGame reads it.
		fAccount            = new File(directory_json, "profile");
		
		// repertoire des parties en cours
		File directory_games   = cw.getDir("games", Context.MODE_PRIVATE);
		// fichiers sauvegardes par jeu
		fRollDixe  = new File(directory_games, "rollDiXe");

		pbGlobal    = (ProgressBar) this.findViewById(R.id.global_progressbar);

		// bouton Jouer
		ivPlay   = (ImageView) this.findViewById(R.id.button_play);
		
		// bouton Relancer
		ivRoll   = (ImageView) this.findViewById(R.id.button_roll);
		tvRoll   = (TextView)  this.findViewById(R.id.button_rollTxt);
		
		tvPlayer = (TextView)  this.findViewById(R.id.textView_player);
		etPlayer1  = (EditText)    this.findViewById(R.id.editText_player1);
		etPlayer2  = (EditText)    this.findViewById(R.id.editText_player2);
		etPlayer3  = (EditText)    this.findViewById(R.id.editText_player3);
		etPlayer4  = (EditText)    this.findViewById(R.id.editText_player4);
		etPlayer5  = (EditText)    this.findViewById(R.id.editText_player5);
		ivAdd2   = (ImageView) this.findViewById(R.id.button_add2);
		ivAdd3   = (ImageView) this.findViewById(R.id.button_add3);
		ivAdd4   = (ImageView) this.findViewById(R.id.button_add4);
		ivAdd5   = (ImageView) this.findViewById(R.id.button_add5);
		ivDel2   = (ImageView) this.findViewById(R.id.button_del2);
		ivDel3   = (ImageView) this.findViewById(R.id.button_del3);
		ivDel4   = (ImageView) this.findViewById(R.id.button_del4);
		ivDel5   = (ImageView) this.findViewById(R.id.button_del5);
		// Adds player 2: shows row 2 and its delete button, offers the add button for row 3, and
		// sets two players.
		ivAdd2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				etPlayer2.setVisibility(View.VISIBLE);
				ivDel2.setVisibility(View.VISIBLE);
				ivAdd3.setVisibility(View.VISIBLE);
				ivAdd2.setVisibility(View.INVISIBLE);
				nbPlayers = 2;
			}
		});
		// Adds player 3. The delete button moves from row 2 to row 3, so only the last row can be
		// removed.
		ivAdd3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etPlayer3.setVisibility(View.VISIBLE);
				ivDel2.setVisibility(View.INVISIBLE);
				ivDel3.setVisibility(View.VISIBLE);
				ivAdd4.setVisibility(View.VISIBLE);
				ivAdd3.setVisibility(View.INVISIBLE);
				nbPlayers = 3;
			}
		});
		// Adds player 4, moving the delete button to row 4 and offering the add button for row 5.
		ivAdd4.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				etPlayer4.setVisibility(View.VISIBLE);
				ivDel3.setVisibility(View.INVISIBLE);
				ivDel4.setVisibility(View.VISIBLE);
				ivAdd4.setVisibility(View.INVISIBLE);
				ivAdd5.setVisibility(View.VISIBLE);
				nbPlayers = 4;
			}
		});
		// Adds player 5, the last row. No further add button is offered, so nbPlayers cannot go
		// past 5, which matches the five-slot score and name arrays.
		ivAdd5.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				etPlayer5.setVisibility(View.VISIBLE);
				ivDel4.setVisibility(View.INVISIBLE);
				ivDel5.setVisibility(View.VISIBLE);
				ivAdd5.setVisibility(View.INVISIBLE);
				nbPlayers = 5;
			}
		});
		// Deletes player 2 and goes back to one player. The add button for row 3 is hidden again,
		// so rows can only be added in order.
		ivDel2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				etPlayer2.setVisibility(View.INVISIBLE);
				ivDel2.setVisibility(View.INVISIBLE);
				ivAdd2.setVisibility(View.VISIBLE);
				ivAdd3.setVisibility(View.INVISIBLE);
				nbPlayers = 1;
			}
		});
		// Deletes player 3 and hands the delete button back to row 2.
		ivDel3.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				etPlayer3.setVisibility(View.INVISIBLE);
				ivDel2.setVisibility(View.VISIBLE);
				ivDel3.setVisibility(View.INVISIBLE);
				ivAdd3.setVisibility(View.VISIBLE);
				ivAdd4.setVisibility(View.INVISIBLE);
				nbPlayers = 2;
			}
		});
		// Deletes player 4 and hands the delete button back to row 3.
		ivDel4.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				etPlayer4.setVisibility(View.INVISIBLE);
				ivDel3.setVisibility(View.VISIBLE);
				ivDel4.setVisibility(View.INVISIBLE);
				ivAdd4.setVisibility(View.VISIBLE);
				ivAdd5.setVisibility(View.INVISIBLE);
				nbPlayers = 3;
			}
		});
		// Deletes player 5 and hands the delete button back to row 4.
		ivDel5.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				etPlayer5.setVisibility(View.INVISIBLE);
				ivDel4.setVisibility(View.VISIBLE);
				ivDel5.setVisibility(View.INVISIBLE);
				ivAdd5.setVisibility(View.VISIBLE);
				nbPlayers = 4;
			}
		});

		// Skill labels for the six dealt dixes. Their background drawable also serves as state:
		// the selection listener tests for a missing background to tell a free label from a chosen
		// one.
		tvDixe1   = (TextView)  this.findViewById(R.id.textView_dixe1);
		tvDixe2   = (TextView)  this.findViewById(R.id.textView_dixe2);
		tvDixe3   = (TextView)  this.findViewById(R.id.textView_dixe3);
		tvDixe4   = (TextView)  this.findViewById(R.id.textView_dixe4);
		tvDixe5   = (TextView)  this.findViewById(R.id.textView_dixe5);
		tvDixe6   = (TextView)  this.findViewById(R.id.textView_dixe6);
		ivPoint1  = (ImageView) this.findViewById(R.id.point1);
		ivPoint2  = (ImageView) this.findViewById(R.id.point2);
		ivPoint3  = (ImageView) this.findViewById(R.id.point3);
		ivPoint4  = (ImageView) this.findViewById(R.id.point4);
		ivDixe1        = (ImageView) this.findViewById(R.id.dixe1);
		ivDixe2        = (ImageView) this.findViewById(R.id.dixe2);
		ivDixe3        = (ImageView) this.findViewById(R.id.dixe3);
		ivDixe4        = (ImageView) this.findViewById(R.id.dixe4);
		ivDixe5        = (ImageView) this.findViewById(R.id.dixe5);
		ivDixe6        = (ImageView) this.findViewById(R.id.dixe6);
		ivDixe1Roll    = (ImageView) this.findViewById(R.id.dixe1roll);
		ivDixe2Roll    = (ImageView) this.findViewById(R.id.dixe2roll);
		ivDixe3Roll    = (ImageView) this.findViewById(R.id.dixe3roll);
		ivDixe4Roll    = (ImageView) this.findViewById(R.id.dixe4roll);
		ivDixe5Roll    = (ImageView) this.findViewById(R.id.dixe5roll);
		ivDixe6Roll    = (ImageView) this.findViewById(R.id.dixe6roll);
		// Starts a round for the current player, or refuses while that player holds a point slot
		// in state 1, and then writes the game state to the roll file.
		ivRoll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Pressed image. It is set back to the normal orange image only when the roll is
				// refused; otherwise startNewRound hides the button.
				ivRoll.setImageResource(R.drawable.bouton_orange_clicked);
				
				Log.d("GameRollActivity","ivRoll");


				// Reads the current save so that keys not written below, such as player scores on
				// the first roll, keep their values. A missing or unreadable file starts from an
				// empty object instead.
				JSONObject jRoll;
				try
				{
					BufferedReader br     = new BufferedReader(new FileReader(fRollDixe));
					String       line     = br.readLine();
					br.close();
					jRoll = new JSONObject(line);
				}
				catch (Exception e)
				{
					jRoll = new JSONObject();
				}

				// Names are read only up to nbPlayers, so rows hidden by a delete tap are ignored
				// even if they still hold text.
				if (firstRoll)
				{
					for (int ip=1;ip<=nbPlayers;ip++)
					{
						if (ip==1) { sPlayers[ip-1] = etPlayer1.getText().toString().trim(); }
						if (ip==2) { sPlayers[ip-1] = etPlayer2.getText().toString().trim(); }
						if (ip==3) { sPlayers[ip-1] = etPlayer3.getText().toString().trim(); }
						if (ip==4) { sPlayers[ip-1] = etPlayer4.getText().toString().trim(); }
						if (ip==5) { sPlayers[ip-1] = etPlayer5.getText().toString().trim(); }
					}
					
					for (int ip=1;ip<=nbPlayers;ip++)
					{
						// An empty name becomes the player label followed by the number; for
						// example, a blank third row gets the label, a space and 3.
						if (sPlayers[ip-1].equals("")) { sPlayers[ip-1] = DataHolder.res.getString(R.string.msg_info_player)+" "+String.valueOf(ip); }
					}
					
					// With a single player no name is shown.
					if (nbPlayers!=1) { tvPlayer.setVisibility(View.VISIBLE);tvPlayer.setText(sPlayers[0]); }
				}
				
				// relance impossible tant qu'un pouvoir est disponible sans avoir ete utilise
				if ((iPoint1[iPlayer-1] != 1) && (iPoint2[iPlayer-1] != 1) && (iPoint3[iPlayer-1] != 1) && (iPoint4[iPlayer-1] != 1) && (iPoint5[iPlayer-1] != 1) && (iPoint6[iPlayer-1] != 1))
				{
					// Reached only when no point slot is in state 1. For example, iPoint1 at 1
					// with every other slot at 0 takes the branch below and shows the help
					// instead. Setting turnStarted switches label taps from choosing to blocking.
					turnStarted = true;
					// startNewRound returns at once and the faces are drawn 2000 ms later. The
					// state saved below is therefore the state before that draw, with roll not yet
					// raised.
					startNewRound();
					try
					{
						// The player list and the current player index are written on every roll,
						// because loadGame reads them without checking that they exist.
						jRoll.put("nbPlayers",nbPlayers);
						for (int ip=1;ip<=nbPlayers;ip++)
						{
							jRoll.put("player"+String.valueOf(ip),sPlayers[ip-1]);
						}
						jRoll.put("iPlayer",iPlayer);
						jRoll.put("firstRoll",firstRoll);
						jRoll.put("firstLoad",firstLoad);
						jRoll.put("turn",turn);
						jRoll.put("turnStarted",turnStarted);
						// intArray must already be set by startTurn or loadGame before any roll;
						// both create it with six entries.
						for (int i=0;i<6;i++)
						{
							Log.d("GameRollActivity","ivRoll : intArray : "+String.valueOf(intArray[i]));
							jRoll.put("intArray"+String.valueOf(i), intArray[i]);
						}
						// The first save records action ivFirstRoll and no scores or points, so
						// loadGame leaves the score and point arrays at their starting zeros.
						if (firstRoll)
						{
							firstRoll = false;
							jRoll.put("action","ivFirstRoll");
						}
						else
						{
							// Later rolls record the pending points, the roll counter and every
							// player's score and point states.
							jRoll.put("action","ivRoll");
							jRoll.put("addScore",addScore);
							jRoll.put("roll",roll);
							for (int ip=1;ip<=nbPlayers;ip++)
							{
								jRoll.put("score"+String.valueOf(ip), score[ip-1]);
								jRoll.put("iPoint1"+String.valueOf(ip), iPoint1[ip-1]);
								jRoll.put("iPoint2"+String.valueOf(ip), iPoint2[ip-1]);
								jRoll.put("iPoint3"+String.valueOf(ip), iPoint3[ip-1]);
								jRoll.put("iPoint4"+String.valueOf(ip), iPoint4[ip-1]);
								jRoll.put("iPoint5"+String.valueOf(ip), iPoint5[ip-1]);
								jRoll.put("iPoint6"+String.valueOf(ip), iPoint6[ip-1]);
							}
						}
						// Skill statuses are saved for the current player only, as single keys
						// without a player number.
						jRoll.put("skill1Status", skill1Status[iPlayer-1]);
						jRoll.put("skill2Status", skill2Status[iPlayer-1]);
						jRoll.put("skill3Status", skill3Status[iPlayer-1]);
						jRoll.put("skill4Status", skill4Status[iPlayer-1]);
						jRoll.put("skill5Status", skill5Status[iPlayer-1]);
						jRoll.put("skill6Status", skill6Status[iPlayer-1]);
						// FileWriter replaces the whole file, so the save stays one JSON line, and
						// every reader takes it with a single readLine.
						FileWriter fileWriter = new FileWriter(fRollDixe);
						fileWriter.write(jRoll.toString());
						fileWriter.flush();
						fileWriter.close();
					}
					catch (Exception e) { }
				}
				else
				{
					// The roll is refused: the button image is restored and a help dialog shows
					// the msg_games_rollActivePower text.
					ivRoll.setImageResource(R.drawable.bouton_orange);
					AlertDialog.Builder builder = new AlertDialog.Builder(GameRollActivity.this);
					builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					final AlertDialog ad = builder.create();
					LayoutInflater layoutInflaterAndroid = LayoutInflater.from(GameRollActivity.this);
					View dView           = layoutInflaterAndroid.inflate(R.layout.dialog_help, null);
					TextView  txt        = (TextView) dView.findViewById(R.id.dialog_txt);
					txt.setTypeface(font_quicksand);
					txt.setGravity(Gravity.START);
					txt.setTextColor(Color.parseColor("#000000"));
					txt.setText(DataHolder.res.getString(R.string.msg_games_rollActivePower));
					
					ad.setView(dView);
					ad.show();
				}
			}
		});
		tvPlay    = (TextView)  this.findViewById(R.id.button_playTxt);
		tvPlay.setTypeface(font_grunge);
		tvPlay.setTextColor(Color.parseColor("#ffffff"));
		tvRoll.setTypeface(font_grunge);
		tvRoll.setTextColor(Color.parseColor("#ffffff"));
		
		ivStop    = (ImageView) this.findViewById(R.id.button_stop);
		tvStop    = (TextView)  this.findViewById(R.id.button_stopTxt);
		tvStop.setTypeface(font_grunge);
		tvStop.setTextColor(Color.parseColor("#ffffff"));

		ivNextPlayer = (ImageView) this.findViewById(R.id.button_next);
		tvNextPlayer = (TextView)  this.findViewById(R.id.button_nextTxt);
		tvNextPlayer.setTypeface(font_grunge);
		tvNextPlayer.setTextColor(Color.parseColor("#ffffff"));
		// Hands play to the next player, or starts a new turn after the last one, and restores
		// that player's point and label choices before saving.
		ivNextPlayer.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				ivNextPlayer.setImageResource(R.drawable.bouton_orange_clicked);
				Log.d("GameRollActivity","ivNextPlayer");
				// The value can briefly reach nbPlayers + 1 here, before the wrap check below.
				iPlayer++;
				// Each player's turn begins at roll 1.
				roll = 1;
				// Reset so the new player can choose labels first. It is set back to true below
				// when that player has no points to spend.
				turnStarted = false;
				ivNextPlayer.setVisibility(View.INVISIBLE);
				tvNextPlayer.setVisibility(View.INVISIBLE);
				tvStop.setText(DataHolder.res.getString(R.string.msg_games_takePoints));
				tvDixe1.setVisibility(View.INVISIBLE);
				tvDixe2.setVisibility(View.INVISIBLE);
				tvDixe3.setVisibility(View.INVISIBLE);
				tvDixe4.setVisibility(View.INVISIBLE);
				tvDixe5.setVisibility(View.INVISIBLE);
				tvDixe6.setVisibility(View.INVISIBLE);
				// Clearing the backgrounds resets the label state that the selection listener
				// tests.
				tvDixe1.setBackgroundResource(0);
				tvDixe2.setBackgroundResource(0);
				tvDixe3.setBackgroundResource(0);
				tvDixe4.setBackgroundResource(0);
				tvDixe5.setBackgroundResource(0);
				tvDixe6.setBackgroundResource(0);
				// A transparent filter clears the previous player's tint before the new player's
				// states are drawn.
				ivPoint1.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
				ivPoint2.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
				ivPoint3.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
				ivPoint4.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
				// Runs before the wrap, so for the last player iPlayer - 1 equals nbPlayers here.
				// With five players that is index 5, which exists only because the skill arrays
				// have six slots.
				skill1Status[iPlayer-1]=0;
				skill2Status[iPlayer-1]=0;
				skill3Status[iPlayer-1]=0;
				skill4Status[iPlayer-1]=0;
				skill5Status[iPlayer-1]=0;
				skill6Status[iPlayer-1]=0;
				// Past the last player: play wraps to player 1 and the turn grows. For example,
				// with three players, advancing from player 3 gives 4, which wraps to 1 and raises
				// turn.
				if (iPlayer==nbPlayers+1)
				{
					iPlayer=1;
					turn++;
				}
				else
				{
					// A player without any of the first five points has nothing to choose, so the
					// turn counts as started at once. iPoint6 is not part of this test.
					if ((iPoint1[iPlayer-1] == 0) && (iPoint2[iPlayer-1] == 0) && (iPoint3[iPlayer-1] == 0) && (iPoint4[iPlayer-1] == 0) && (iPoint5[iPlayer-1] == 0))
					{
						turnStarted = true;
					}
				}
				// Points spent in this player's previous turn become available again.
				if (iPoint1[iPlayer-1] == 2) { iPoint1[iPlayer-1] = 1; }
				if (iPoint2[iPlayer-1] == 2) { iPoint2[iPlayer-1] = 1; }
				if (iPoint3[iPlayer-1] == 2) { iPoint3[iPlayer-1] = 1; }
				if (iPoint4[iPlayer-1] == 2) { iPoint4[iPlayer-1] = 1; }
				if (iPoint5[iPlayer-1] == 2) { iPoint5[iPlayer-1] = 1; }
				if (iPoint6[iPlayer-1] == 2) { iPoint6[iPlayer-1] = 1; }
				// Player 1 starts a new turn: startTurn deals six new dixes and resets roll and
				// the skill statuses.
				if (iPlayer==1)
				{
					if (iPoint1[iPlayer-1] == 1) { ivPoint1.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint2[iPlayer-1] == 1) { ivPoint2.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint3[iPlayer-1] == 1) { ivPoint3.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint4[iPlayer-1] == 1) { ivPoint4.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint5[iPlayer-1] == 1) { ivPoint5.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint6[iPlayer-1] == 1) { ivPoint6.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					// Score and name are refreshed before startTurn, so they are already shown
					// during its 1500 ms deal delay.
					tvScore.setText(DataHolder.res.getString(R.string.msg_games_score)+" : "+String.valueOf(score[iPlayer-1]));
					if (nbPlayers!=1) { tvPlayer.setText(sPlayers[iPlayer-1]); }
					startTurn();
				}
				else if ((iPoint1[iPlayer-1] == 0) && (iPoint2[iPlayer-1] == 0) && (iPoint3[iPlayer-1] == 0) && (iPoint4[iPlayer-1] == 0) && (iPoint5[iPlayer-1] == 0))
				{
					// With no points to spend the round starts at once on the same six dixes,
					// because only startTurn deals new ones.
					tvScore.setText(DataHolder.res.getString(R.string.msg_games_score)+" : "+String.valueOf(score[iPlayer-1]));
					if (nbPlayers!=1) { tvPlayer.setText(sPlayers[iPlayer-1]); }
					startNewRound();
				}
				else
				{
					// With points available the player picks labels first, and the roll button
					// then starts the round.
					if (iPoint1[iPlayer-1] == 1) { ivPoint1.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint2[iPlayer-1] == 1) { ivPoint2.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint3[iPlayer-1] == 1) { ivPoint3.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint4[iPlayer-1] == 1) { ivPoint4.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint5[iPlayer-1] == 1) { ivPoint5.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint6[iPlayer-1] == 1) { ivPoint6.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					Log.d("GameRollActivity","iPlayer : "+String.valueOf(iPlayer));
					Log.d("GameRollActivity","score : "+String.valueOf(score[iPlayer-1]));
					tvScore.setText(DataHolder.res.getString(R.string.msg_games_score)+" : "+String.valueOf(score[iPlayer-1]));
					if (nbPlayers!=1) { tvPlayer.setText(sPlayers[iPlayer-1]); }
					ivRoll.setImageResource(R.drawable.bouton_orange);
					ivRoll.setVisibility(View.VISIBLE);
					tvRoll.setVisibility(View.VISIBLE);
					// Label positions follow intArray order, so position 1 is the dixe at
					// intArray[0]. The loop uses only the count of entries, not their values.
					int posDixe = 0;
					for (int r : intArray)
					{
						posDixe++;
						TextView tv = null;
						if (posDixe==1) { tv=tvDixe1; }
						if (posDixe==2) { tv=tvDixe2; }
						if (posDixe==3) { tv=tvDixe3; }
						if (posDixe==4) { tv=tvDixe4; }
						if (posDixe==5) { tv=tvDixe5; }
						if (posDixe==6) { tv=tvDixe6; }
						// Labels are shown again, after being hidden at the top of this handler.
						tv.setVisibility(View.VISIBLE);
						// Captured for each label, so each listener knows its own position.
						final int dixeId=posDixe;
						// Same two-phase logic as the listener in chooseDixesShow. Setting it here
						// replaces that listener for this label.
						tv.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// Before the round, a tap on a free label spends a point and a tap
								// on a chosen label gives one back.
								if (!turnStarted)
								{
									if (view.getBackground()==null)
									{
										// Points are spent from the highest-numbered available
										// slot downward. For example, with iPoint2 and iPoint5
										// both at 1, the first tap spends slot 5 and the second
										// spends slot 2.
										if (iPoint6[iPlayer-1] == 1)
										{
											// The label's position picks which skill status
											// becomes 1, meaning chosen.
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											// State 2 marks the point as spent for this turn.
											iPoint6[iPlayer-1]=2;
											// A gold tint marks the spent point.
											ivPoint6.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											// A green border marks the label as chosen and sends
											// the next tap on it to the refund branch.
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint5[iPlayer-1] == 1)
										{
											// Slot 5 is spent only when slot 6 is not available.
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint5[iPlayer-1]=2;
											ivPoint5.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint4[iPlayer-1] == 1)
										{
											// Slot 4 is spent when slots 6 and 5 are not
											// available.
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint4[iPlayer-1]=2;
											ivPoint4.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint3[iPlayer-1] == 1)
										{
											// Slot 3 is spent when slots 4 to 6 are not available.
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint3[iPlayer-1]=2;
											ivPoint3.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint2[iPlayer-1] == 1)
										{
											// Slot 2 is spent when slots 3 to 6 are not available.
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint2[iPlayer-1]=2;
											ivPoint2.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint1[iPlayer-1] == 1)
										{
											// Slot 1 is spent last. If it is not available either,
											// the tap changes nothing.
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint1[iPlayer-1]=2;
											ivPoint1.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
									}
									else
									{
										// A refund takes the highest-numbered spent point, not
										// necessarily the one spent on this label. Either way, one
										// point returns to state 1 and the label is cleared.
										if (iPoint6[iPlayer-1] == 2)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=0; } else if (dixeId==2) { skill2Status[iPlayer-1]=0; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=0; } else if (dixeId==4) { skill4Status[iPlayer-1]=0; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=0; } else if (dixeId==6) { skill6Status[iPlayer-1]=0; }
											iPoint6[iPlayer-1]=1;
											ivPoint6.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP);
											// Removing the background returns the label to the
											// free state.
											view.setBackgroundResource(0);
										}
										else if (iPoint5[iPlayer-1] == 2)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=0; } else if (dixeId==2) { skill2Status[iPlayer-1]=0; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=0; } else if (dixeId==4) { skill4Status[iPlayer-1]=0; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=0; } else if (dixeId==6) { skill6Status[iPlayer-1]=0; }
											iPoint5[iPlayer-1]=1;
											ivPoint5.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(0);
										}
										else if (iPoint4[iPlayer-1] == 2)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=0; } else if (dixeId==2) { skill2Status[iPlayer-1]=0; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=0; } else if (dixeId==4) { skill4Status[iPlayer-1]=0; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=0; } else if (dixeId==6) { skill6Status[iPlayer-1]=0; }
											iPoint4[iPlayer-1]=1;
											ivPoint4.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(0);
										}
										else if (iPoint3[iPlayer-1] == 2)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=0; } else if (dixeId==2) { skill2Status[iPlayer-1]=0; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=0; } else if (dixeId==4) { skill4Status[iPlayer-1]=0; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=0; } else if (dixeId==6) { skill6Status[iPlayer-1]=0; }
											iPoint3[iPlayer-1]=1;
											ivPoint3.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(0);
										}
										else if (iPoint2[iPlayer-1] == 2)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=0; } else if (dixeId==2) { skill2Status[iPlayer-1]=0; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=0; } else if (dixeId==4) { skill4Status[iPlayer-1]=0; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=0; } else if (dixeId==6) { skill6Status[iPlayer-1]=0; }
											iPoint2[iPlayer-1]=1;
											ivPoint2.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(0);
										}
										else if (iPoint1[iPlayer-1] == 2)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=0; } else if (dixeId==2) { skill2Status[iPlayer-1]=0; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=0; } else if (dixeId==4) { skill4Status[iPlayer-1]=0; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=0; } else if (dixeId==6) { skill6Status[iPlayer-1]=0; }
											iPoint1[iPlayer-1]=1;
											ivPoint1.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(0);
										}
									}
								}
								else
								{
									// Once the round has started, a chosen label toggles between
									// 1, shown green, and 2, shown red. Labels at status 0 do not
									// react, so no skill can be added mid-turn.
									if (dixeId==1)
									{
										if (skill1Status[iPlayer-1]==1) { view.setBackgroundResource(R.drawable.border_large_red); skill1Status[iPlayer-1]=2; }
										else if (skill1Status[iPlayer-1]==2) { view.setBackgroundResource(R.drawable.border_large_green); skill1Status[iPlayer-1]=1; }
									}
									if (dixeId==2) 
									{ 
										if (skill2Status[iPlayer-1]==1) { view.setBackgroundResource(R.drawable.border_large_red); skill2Status[iPlayer-1]=2; }
										else if (skill2Status[iPlayer-1]==2) { view.setBackgroundResource(R.drawable.border_large_green); skill2Status[iPlayer-1]=1; }
									}
									if (dixeId==3) 
									{ 
										if (skill3Status[iPlayer-1]==1) { view.setBackgroundResource(R.drawable.border_large_red); skill3Status[iPlayer-1]=2; }
										else if (skill3Status[iPlayer-1]==2) { view.setBackgroundResource(R.drawable.border_large_green); skill3Status[iPlayer-1]=1; }
									}
									if (dixeId==4) 
									{ 
										if (skill4Status[iPlayer-1]==1) { view.setBackgroundResource(R.drawable.border_large_red); skill4Status[iPlayer-1]=2; }
										else if (skill4Status[iPlayer-1]==2) { view.setBackgroundResource(R.drawable.border_large_green); skill4Status[iPlayer-1]=1; }
									}
									if (dixeId==5) 
									{ 
										if (skill5Status[iPlayer-1]==1) { view.setBackgroundResource(R.drawable.border_large_red); skill5Status[iPlayer-1]=2; }
										else if (skill5Status[iPlayer-1]==2) { view.setBackgroundResource(R.drawable.border_large_green); skill5Status[iPlayer-1]=1; }
									}
									if (dixeId==6) 
									{ 
										if (skill6Status[iPlayer-1]==1) { view.setBackgroundResource(R.drawable.border_large_red); skill6Status[iPlayer-1]=2; }
										else if (skill6Status[iPlayer-1]==2) { view.setBackgroundResource(R.drawable.border_large_green); skill6Status[iPlayer-1]=1; }
									}
								}
							}
						});
					}
				}
				
				// The next-player state is merged into the existing save. Without a save file the
				// reader throws, and the catch skips the write.
				try
				{
					BufferedReader br     = new BufferedReader(new FileReader(fRollDixe));
					String         line     = br.readLine();
					br.close();
					JSONObject jRoll = new JSONObject(line);

					jRoll.put("iPlayer", iPlayer);
					Log.d("GameRollActivity","put action ivNextPlayer");
					// The action ivNextPlayer tells loadGame to offer the roll button and, for
					// players other than the first, the label choices.
					jRoll.put("action", "ivNextPlayer");
					jRoll.put("turnStarted", turnStarted);
					jRoll.put("turn", turn);
					jRoll.put("firstLoad", firstLoad);
					Log.d("GameRollActivity","1");
					// The scores and point states of all players are saved, because the demotion
					// from 2 to 1 above may have changed the new player's states.
					for (int ip=1;ip<=nbPlayers;ip++)
					{
						jRoll.put("score"+String.valueOf(ip),score[ip-1]);
						jRoll.put("iPoint1"+String.valueOf(ip), iPoint1[ip-1]);
						jRoll.put("iPoint2"+String.valueOf(ip), iPoint2[ip-1]);
						jRoll.put("iPoint3"+String.valueOf(ip), iPoint3[ip-1]);
						jRoll.put("iPoint4"+String.valueOf(ip), iPoint4[ip-1]);
						jRoll.put("iPoint5"+String.valueOf(ip), iPoint5[ip-1]);
						jRoll.put("iPoint6"+String.valueOf(ip), iPoint6[ip-1]);
					}
					Log.d("GameRollActivity","2");
					Log.d("GameRollActivity","intArray 0 : "+String.valueOf(intArray[0]));
					// intArray is saved again, because startTurn may just have dealt new dixes for
					// player 1.
					for (int i=0;i<6;i++)
					{
						jRoll.put("intArray"+String.valueOf(i), intArray[i]);
					}
					Log.d("GameRollActivity", "write file");
					FileWriter fileWriter = new FileWriter(fRollDixe);
					fileWriter.write(jRoll.toString());
					fileWriter.flush();
					fileWriter.close();
				}
				catch (Exception e) { }
			}
		});
		// Banks the pending points, grants point slots from the new score and the roll count, and
		// ends the player's round.
		ivStop.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				ivStop.setImageResource(R.drawable.bouton_vert_clicked);
				
				Log.d("GameRollActivity","ivStop");

				// The pending points join the player's score; for example, 280 plus 30 gives 310.
				score[iPlayer-1]+=addScore;
				addScore=0;
				// Above 300 the first point slot is earned, once; a slot already at 1 or 2 is left
				// as it is. With 310 from the example above, iPoint1 becomes 1.
				if ((score[iPlayer-1]>300) && (iPoint1[iPlayer-1] == 0)) { iPoint1[iPlayer-1] = 1; }
				// Above 600 the second point slot is earned, once.
				if ((score[iPlayer-1]>600) && (iPoint2[iPlayer-1] == 0)) { iPoint2[iPlayer-1] = 1; }
				// roll has been raised once per finished round, so after four rounds it is 5 and
				// the condition holds. This line tests iPoint5 and sets iPoint3.
				if ((roll>4) && (iPoint5[iPlayer-1] == 0)) { iPoint3[iPlayer-1] = 1; }
				// Likewise, a roll count above 6 sets iPoint4; this test reads iPoint6.
				if ((roll>6) && (iPoint6[iPlayer-1] == 0)) { iPoint4[iPlayer-1] = 1; }
				tvScore.setText(DataHolder.res.getString(R.string.msg_games_score)+" : "+String.valueOf(score[iPlayer-1]));
				tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points)+" : 0");
				// With a single player the stop label goes back to its prompt. With several
				// players the next-player handler does this.
				if (nbPlayers==1) { tvStop.setText(DataHolder.res.getString(R.string.msg_games_takePoints)); }
				ivStop.setVisibility(View.INVISIBLE);
				tvStop.setVisibility(View.INVISIBLE);
				ivFail.setVisibility(View.INVISIBLE);
				tvFail.setVisibility(View.INVISIBLE);

				// Hides the drawn faces. Their listeners remain, but the views can no longer be
				// tapped while invisible.
				ivSymb1.setVisibility(View.INVISIBLE);
				ivSymb2.setVisibility(View.INVISIBLE);
				ivSymb3.setVisibility(View.INVISIBLE);
				ivSymb4.setVisibility(View.INVISIBLE);
				ivSymb5.setVisibility(View.INVISIBLE);
				ivSymb6.setVisibility(View.INVISIBLE);
				// A single player goes straight to a new turn: label borders are cleared, spent
				// points become available again, the tint is redrawn and startTurn deals again.
				if (nbPlayers==1)
				{
					tvDixe1.setBackgroundResource(0);
					tvDixe2.setBackgroundResource(0);
					tvDixe3.setBackgroundResource(0);
					tvDixe4.setBackgroundResource(0);
					tvDixe5.setBackgroundResource(0);
					tvDixe6.setBackgroundResource(0);
					
					// enlever avantages actifs
					if (iPoint1[iPlayer-1] == 2) { iPoint1[iPlayer-1] = 1; }
					if (iPoint2[iPlayer-1] == 2) { iPoint2[iPlayer-1] = 1; }
					if (iPoint3[iPlayer-1] == 2) { iPoint3[iPlayer-1] = 1; }
					if (iPoint4[iPlayer-1] == 2) { iPoint4[iPlayer-1] = 1; }
					if (iPoint5[iPlayer-1] == 2) { iPoint5[iPlayer-1] = 1; }
					if (iPoint6[iPlayer-1] == 2) { iPoint6[iPlayer-1] = 1; }
					if (iPoint1[iPlayer-1] == 1) { ivPoint1.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint2[iPlayer-1] == 1) { ivPoint2.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint3[iPlayer-1] == 1) { ivPoint3.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint4[iPlayer-1] == 1) { ivPoint4.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint5[iPlayer-1] == 1) { ivPoint5.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint6[iPlayer-1] == 1) { ivPoint6.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					// When playing alone, the turn grows on every stop.
					turn++;
					startTurn();
				}
				else
				{
					// With several players the next-player button takes over.
					ivNextPlayer.setImageResource(R.drawable.bouton_orange);
					ivNextPlayer.setVisibility(View.VISIBLE);
					tvNextPlayer.setVisibility(View.VISIBLE);
				}

				// Saved with the action ivStopFail. loadGame then demotes the spent points and
				// offers the roll or next-player button depending on the player count.
				try
				{
					BufferedReader br     = new BufferedReader(new FileReader(fRollDixe));
					String         line     = br.readLine();
					br.close();
					JSONObject jRoll = new JSONObject(line);

					jRoll.put("iPlayer", iPlayer);
					Log.d("GameRollActivity","put action ivStop");
					jRoll.put("action", "ivStopFail");
					jRoll.put("turnStarted", turnStarted);
					jRoll.put("turn", turn);
					jRoll.put("firstLoad", firstLoad);
					Log.d("GameRollActivity","1");
					for (int ip=1;ip<=nbPlayers;ip++)
					{
						jRoll.put("score"+String.valueOf(ip),score[ip-1]);
						jRoll.put("iPoint1"+String.valueOf(ip), iPoint1[ip-1]);
						jRoll.put("iPoint2"+String.valueOf(ip), iPoint2[ip-1]);
						jRoll.put("iPoint3"+String.valueOf(ip), iPoint3[ip-1]);
						jRoll.put("iPoint4"+String.valueOf(ip), iPoint4[ip-1]);
						jRoll.put("iPoint5"+String.valueOf(ip), iPoint5[ip-1]);
						jRoll.put("iPoint6"+String.valueOf(ip), iPoint6[ip-1]);
					}

					Log.d("GameRollActivity","2");
					Log.d("GameRollActivity","intArray 0 : "+String.valueOf(intArray[0]));
					for (int i=0;i<6;i++)
					{
						jRoll.put("intArray"+String.valueOf(i), intArray[i]);
					}
					Log.d("GameRollActivity", "write file");
					FileWriter fileWriter = new FileWriter(fRollDixe);
					fileWriter.write(jRoll.toString());
					fileWriter.flush();
					fileWriter.close();
				}
				catch (Exception e) { }
			}
		});
		ivFail    = (ImageView) this.findViewById(R.id.button_fail);
		tvFail    = (TextView)  this.findViewById(R.id.button_failTxt);
		tvFail.setTypeface(font_grunge);
		tvFail.setTextColor(Color.parseColor("#ffffff"));
		// Fail drops the pending points without touching score or point slots, then ends the round
		// the same way stop does.
		ivFail.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				ivFail.setImageResource(R.drawable.bouton_rouge_clicked);		
				
				tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points)+" : 0");
				addScore = 0;
				if (nbPlayers==1) { tvStop.setText(DataHolder.res.getString(R.string.msg_games_takePoints)); }
				ivStop.setVisibility(View.INVISIBLE);
				tvStop.setVisibility(View.INVISIBLE);
				ivFail.setVisibility(View.INVISIBLE);
				tvFail.setVisibility(View.INVISIBLE);

				ivSymb1.setVisibility(View.INVISIBLE);
				ivSymb2.setVisibility(View.INVISIBLE);
				ivSymb3.setVisibility(View.INVISIBLE);
				ivSymb4.setVisibility(View.INVISIBLE);
				ivSymb5.setVisibility(View.INVISIBLE);
				ivSymb6.setVisibility(View.INVISIBLE);
				// The single-player path matches stop's: borders cleared, spent points freed, a
				// new turn and a new deal.
				if (nbPlayers==1)
				{
					tvDixe1.setBackgroundResource(0);
					tvDixe2.setBackgroundResource(0);
					tvDixe3.setBackgroundResource(0);
					tvDixe4.setBackgroundResource(0);
					tvDixe5.setBackgroundResource(0);
					tvDixe6.setBackgroundResource(0);
					
					// enlever avantages actifs
					if (iPoint1[iPlayer-1] == 2) { iPoint1[iPlayer-1] = 1; }
					if (iPoint2[iPlayer-1] == 2) { iPoint2[iPlayer-1] = 1; }
					if (iPoint3[iPlayer-1] == 2) { iPoint3[iPlayer-1] = 1; }
					if (iPoint4[iPlayer-1] == 2) { iPoint4[iPlayer-1] = 1; }
					if (iPoint5[iPlayer-1] == 2) { iPoint5[iPlayer-1] = 1; }
					if (iPoint6[iPlayer-1] == 2) { iPoint6[iPlayer-1] = 1; }
					if (iPoint1[iPlayer-1] == 1) { ivPoint1.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint2[iPlayer-1] == 1) { ivPoint2.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint3[iPlayer-1] == 1) { ivPoint3.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint4[iPlayer-1] == 1) { ivPoint4.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint5[iPlayer-1] == 1) { ivPoint5.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint6[iPlayer-1] == 1) { ivPoint6.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					turn++;
					startTurn();
				}
				else 
				{
					ivNextPlayer.setImageResource(R.drawable.bouton_orange);
					ivNextPlayer.setVisibility(View.VISIBLE);
					tvNextPlayer.setVisibility(View.VISIBLE);
				}

				// Saved with the same action as stop, since both leave the game in the same state
				// apart from score.
				try
				{
					BufferedReader br     = new BufferedReader(new FileReader(fRollDixe));
					String         line     = br.readLine();
					br.close();
					JSONObject jRoll = new JSONObject(line);

					jRoll.put("iPlayer", iPlayer);
					jRoll.put("action", "ivStopFail");
					jRoll.put("turnStarted", turnStarted);
					jRoll.put("turn", turn);
					jRoll.put("firstLoad", firstLoad);
					for (int ip=1;ip<=nbPlayers;ip++)
					{
						jRoll.put("score"+String.valueOf(ip),score[ip-1]);
						jRoll.put("iPoint1"+String.valueOf(ip), iPoint1[ip-1]);
						jRoll.put("iPoint2"+String.valueOf(ip), iPoint2[ip-1]);
						jRoll.put("iPoint3"+String.valueOf(ip), iPoint3[ip-1]);
						jRoll.put("iPoint4"+String.valueOf(ip), iPoint4[ip-1]);
						jRoll.put("iPoint5"+String.valueOf(ip), iPoint5[ip-1]);
						jRoll.put("iPoint6"+String.valueOf(ip), iPoint6[ip-1]);
					}
					for (int i=0;i<6;i++)
					{
						jRoll.put("intArray"+String.valueOf(i), intArray[i]);
					}
					FileWriter fileWriter = new FileWriter(fRollDixe);
					fileWriter.write(jRoll.toString());
					fileWriter.flush();
					fileWriter.close();
				}
				catch (Exception e) { }
			}
		});
		
		// A single help dialog built once and shared by the four point icons looked up above.
		AlertDialog.Builder builder = new AlertDialog.Builder(GameRollActivity.this);
		builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
		{
		public void onClick(DialogInterface dialog, int which)
		{
		}
		});
		final AlertDialog adDescription = builder.create();
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
		View dView           = layoutInflaterAndroid.inflate(R.layout.dialog_help, null);
		TextView  txt        = (TextView) dView.findViewById(R.id.dialog_txt);
		txt.setTypeface(font_quicksand);
		txt.setGravity(Gravity.START);
		txt.setTextColor(Color.parseColor("#000000"));
		// The text joins five strings with the thresholds 300, 600, 4 and 6, the same numbers the
		// stop handler tests against score and roll.
		txt.setText(DataHolder.res.getString(R.string.msg_games_rollTargets1)+String.valueOf(300)+DataHolder.res.getString(R.string.msg_games_rollTargets2)+String.valueOf(600)+DataHolder.res.getString(R.string.msg_games_rollTargets3)+String.valueOf(4)+DataHolder.res.getString(R.string.msg_games_rollTargets4)+String.valueOf(6)+DataHolder.res.getString(R.string.msg_games_rollTargets5));
		adDescription.setView(dView);
		// Tapping any of these point icons shows the same help.
		ivPoint1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				adDescription.show();
			}
		});
		ivPoint2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				adDescription.show();
			}
		});
		ivPoint3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				adDescription.show();
			}
		});
		ivPoint4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				adDescription.show();
			}
		});

		tvTurn     = (TextView)  this.findViewById(R.id.textView_turn);
		tvTurn.setTypeface(font_quicksand_bold);
		tvTurn.setTextColor(Color.parseColor("#000000"));

		// Pending points, updated by every face tap and reset by stop and fail.
		tvAddScore     = (TextView)  this.findViewById(R.id.textView_turn_score);
		tvAddScore.setTypeface(font_quicksand);
		tvAddScore.setTextColor(Color.parseColor("#000000"));

		tvScore    = (TextView)  this.findViewById(R.id.textView_score);
		tvScore.setTypeface(font_quicksand_bold);
		tvScore.setTextColor(Color.parseColor("#000000"));

		// Face slot views and their wheel views. They are looked up here, after the listeners
		// above were set, which works because those listeners run only on later taps.
		ivSymb1        = (ImageView) this.findViewById(R.id.symb1);
		ivSymb2        = (ImageView) this.findViewById(R.id.symb2);
		ivSymb3        = (ImageView) this.findViewById(R.id.symb3);
		ivSymb4        = (ImageView) this.findViewById(R.id.symb4);
		ivSymb5        = (ImageView) this.findViewById(R.id.symb5);
		ivSymb6        = (ImageView) this.findViewById(R.id.symb6);
		ivSymb1Roll    = (ImageView) this.findViewById(R.id.symb1roll);
		ivSymb2Roll    = (ImageView) this.findViewById(R.id.symb2roll);
		ivSymb3Roll    = (ImageView) this.findViewById(R.id.symb3roll);
		ivSymb4Roll    = (ImageView) this.findViewById(R.id.symb4roll);
		ivSymb5Roll    = (ImageView) this.findViewById(R.id.symb5roll);
		ivSymb6Roll    = (ImageView) this.findViewById(R.id.symb6roll);
		
		ivDisconnected  = (ImageView) this.findViewById(R.id.image_disconnected);
		
		// connexion
		if (!DataHolder.connected)
		{
			// Offline from the start: the icon opens a dialog that offers the login screen or a
			// plain dismissal.
			ivDisconnected.setVisibility(View.VISIBLE);
			ivDisconnected.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					new AlertDialog.Builder(GameRollActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
					.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener()
					{
			            @Override
			            public void onClick(DialogInterface arg0, int arg1) 
			            {
			            	// Starts LoginActivity on top; this activity is not finished.
			            	Intent i = new Intent(GameRollActivity.this, LoginActivity.class);
			            	startActivity(i);
			            }
					}).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
					{
			            @Override
			            public void onClick(DialogInterface arg0, int arg1) 
			            {
			            }
					}).setIcon(android.R.drawable.ic_dialog_info).show();
				}
			});
		}
		
		final ImageView ivBackground   = (ImageView) this.findViewById(R.id.image_background);
		getBackground("page", "7000009", ivBackground, "");

		getOptions(ivBackground);
		
		// enregistrer l'activite dans l'historique si elle n'y est pas deja en tete
		if ((savedInstanceState==null) && ((DataHolder.history.size()==0) || (DataHolder.history.get(0).get("activity")!=this.getClass())))
		{
			// Pushed only on a fresh create, and only when the head of the history is another
			// activity, so recreating the same screen adds no duplicate. gameId is kept as the
			// extra.
			Hashtable<String,Object> hActivity = new Hashtable<String,Object>();
			hActivity.put("activity", this.getClass());
			Hashtable<String,Object> hParams = new Hashtable<String,Object>();
			hParams.put("gameId", gameId);
			hActivity.put("extra",hParams);
			DataHolder.history.add(0, hActivity);
		}
		
		// connexion
		if (DataHolder.connected && (DataHolder.account==null))
		{
			// Reconnects when connected but without an account. An exception message of network or
			// google picks a more specific text; anything else gets the generic not-connected
			// text.
			try
			{
				reconnect();
			}
			catch (Exception e)
			{
		    	network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
		    	if ("network".equals(e.getMessage())) { network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache); }
		    	if ("google".equals(e.getMessage())) { network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache); }
		    	ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
		    	
				ivDisconnected.setVisibility(View.VISIBLE);
				ivDisconnected.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						new AlertDialog.Builder(GameRollActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(network_msg)
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener()
						{
				            // The reload button has an empty handler, so it only closes the
				            // dialog.
				            @Override
				            public void onClick(DialogInterface arg0, int arg1) 
				            {
				            }
						}).setIcon(android.R.drawable.ic_dialog_info).show();
					}
				});
			}
		}

		// The figure wheels start spinning here, before any data is loaded, and keep spinning
		// until chooseDixesShow or Image2CallTask shows each figure.
		startFiguresWheels();

		// With two or more players, shows a ranking dialog: the turn number, then one line per
		// player made of the name, a colon and the banked score.
		tvPlayer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (nbPlayers>1)
				{
					String scores = "";
					scores += "     "+DataHolder.res.getString(R.string.msg_games_turn)+" "+turn+"                                                                                                             "+"\n\n";
					for (int ip=1;ip<=nbPlayers;ip++)
					{
						scores += sPlayers[ip-1]+" : "+ score[ip-1] + "\n";
					}
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(GameRollActivity.this);
					alertDialog.setTitle(DataHolder.res.getString(R.string.msg_info_ranking));

					alertDialog.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					final AlertDialog ad = alertDialog.create();
					LayoutInflater layoutInflaterAndroid = LayoutInflater.from(GameRollActivity.this);
					View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_help, null);
					TextView dialog_txt = (TextView) (dialogView.findViewById(R.id.dialog_txt));
					dialog_txt.setTypeface(font_quicksand);
					dialog_txt.setGravity(Gravity.START);
					dialog_txt.setTextColor(Color.parseColor("#000000"));
					dialog_txt.setText(scores);

					ad.setView(dialogView);
					ad.show();
				}
			}
		});
		
		// Same ranking as tvPlayer's. Both build the text on every tap, so it shows the current
		// scores.
		tvScore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (nbPlayers>1)
				{
					String scores = "";
					scores += "     "+DataHolder.res.getString(R.string.msg_games_turn)+" "+turn+"                                                                                                             "+"\n\n";
					for (int ip=1;ip<=nbPlayers;ip++)
					{
						scores += sPlayers[ip-1]+" : "+ score[ip-1] + "\n";
					}
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(GameRollActivity.this);
					alertDialog.setTitle(DataHolder.res.getString(R.string.msg_info_ranking));

					alertDialog.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					final AlertDialog ad = alertDialog.create();
					LayoutInflater layoutInflaterAndroid = LayoutInflater.from(GameRollActivity.this);
					View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_help, null);
					TextView dialog_txt = (TextView) (dialogView.findViewById(R.id.dialog_txt));
					dialog_txt.setTypeface(font_quicksand);
					dialog_txt.setGravity(Gravity.START);
					dialog_txt.setTextColor(Color.parseColor("#000000"));
					dialog_txt.setText(scores);

					ad.setView(dialogView);
					ad.show();
				}
			}
		});

		// A save file means a game is in progress. The dialog shows its turn and scores and offers
		// restart or continue; without a save the load starts directly.
		if (fRollDixe.exists()) 
		{
			String message = DataHolder.res.getString(R.string.msg_games_reload)+"\n\n"+"\n ";

			// A save that cannot be read or parsed throws before the dialog is built, and the
			// catch only prints the trace.
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(fRollDixe));
				String line = br.readLine();
				br.close();
				JSONObject jRoll = new JSONObject(line);
				// Turn and player names are in every save, but scores appear only after a roll
				// past the first, so a missing score is shown as 0.
				message +="     "+DataHolder.res.getString(R.string.msg_games_turn)+" "+jRoll.get("turn")+"\n\n";
				// The cast expects the parser to return nbPlayers as an Integer, which is how an
				// int written with put reads back.
				for (int ip=1;ip<=((Integer) jRoll.get("nbPlayers")).intValue();ip++)
				{
					message += jRoll.get("player"+String.valueOf(ip))+" : ";
					if (jRoll.has("score"+String.valueOf(ip)))
					{
						message += jRoll.get("score"+String.valueOf(ip))+"\n";
					}
					else
					{
						message += "0"+"\n";
					}
				}
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(GameRollActivity.this);
				alertDialog.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info));
				alertDialog.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Restart deletes the save and runs the full load, which then starts a new
						// game.
						fRollDixe.delete();
						networkCall = new NetworkCallTask(GameRollActivity.this).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR,gameId);
					}
				});
				alertDialog.setPositiveButton(DataHolder.res.getString(R.string.msg_button_continue), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Continue rebuilds everything from the cached files; no network task
						// runs.
						loadGame();
					}
				});
				final AlertDialog ad = alertDialog.create();
				// Reuses the inflater created for the point help dialog.
				View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_help, null);
				TextView dialog_txt = (TextView) (dialogView.findViewById(R.id.dialog_txt));
				dialog_txt.setTypeface(font_quicksand);
				dialog_txt.setGravity(Gravity.START);
				dialog_txt.setTextColor(Color.parseColor("#000000"));
				dialog_txt.setText(message);
				
				ad.setView(dialogView);
				ad.show();
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		else
		{
			// No save exists, so the full load starts; its onPostExecute decides whether the game
			// can begin.
			networkCall = new NetworkCallTask(GameRollActivity.this).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR,gameId);
		}
	}

	@Override
	protected void onDestroy() {
		// The background fetch is cancelled with interruption when the screen goes away; a stop
		// alone would leave the game without its data on return.
		if (networkCall!=null) { networkCall.cancel(true); }
		// Wheels are null until they are created: the symbol wheels once a round starts, wheel5
		// and wheel6 only from rolls 3 and 5. Each one is stopped so its updates end with the
		// screen.
		if (wheel1 != null) wheel1.stopWheel();
		if (wheel2 != null) wheel2.stopWheel();
		if (wheel3 != null) wheel3.stopWheel();
		if (wheel4 != null) wheel4.stopWheel();
		if (wheel5 != null) wheel5.stopWheel();
		if (wheel6 != null) wheel6.stopWheel();
		// The figure wheels are created in onCreate, but the checks keep this shutdown independent
		// of that order.
		if (wheelFigure1 != null) wheelFigure1.stopWheel();
		if (wheelFigure2 != null) wheelFigure2.stopWheel();
		if (wheelFigure3 != null) wheelFigure3.stopWheel();
		if (wheelFigure4 != null) wheelFigure4.stopWheel();
		if (wheelFigure5 != null) wheelFigure5.stopWheel();
		if (wheelFigure6 != null) wheelFigure6.stopWheel();
		super.onDestroy();
	}

	/**
	 * Repeats onCreate's reconnect check on every resume, so a session lost while away is restored
	 * before play continues.
	 */
	@Override
	protected void onResume()
	{
		Log.d("GameActivity","onResume");  
		// Whether the content view exists is only logged.
		View contentView = findViewById(android.R.id.content);
		if (contentView == null) { Log.d("Game Activity","content is null"); } else {Log.d("Game Activity","content is not null"); }

		// reconnexion
		if (DataHolder.connected && (DataHolder.account==null))
		{
			try
			{
				reconnect();
			}
			catch (Exception e)
			{
		    	network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
		    	if ("network".equals(e.getMessage())) { network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache); }
		    	if ("google".equals(e.getMessage())) { network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache); }
		    	ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
		    	
				ivDisconnected.setVisibility(View.VISIBLE);
				ivDisconnected.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						new AlertDialog.Builder(GameRollActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(network_msg)
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener()
						{
				            @Override
				            public void onClick(DialogInterface arg0, int arg1) 
				            {
				            }
						}).setIcon(android.R.drawable.ic_dialog_info).show();
					}
				});
			}
		}

		// super.onResume runs last, after the reconnect attempt.
		super.onResume();
	}

    /**
     * Restores a saved game from the roll file and the cache files, rebuilding vDixes without the
     * network. Any missing key or file throws into the outer catch, which stops the restore at
     * that point.
     */
    private void loadGame() {

        BufferedReader bReaderRoll;
        JSONObject jRoll = null;

        Log.d ("GameRollAtivity", "loadGame");

        // lire les données du jeu sauvegardées
        try {
            bReaderRoll  = new BufferedReader(new FileReader(fRollDixe));
            String sRoll = bReaderRoll.readLine();
            bReaderRoll.close();
            jRoll = new JSONObject(sRoll);
        } catch (Exception e) {
            // A missing save gives an empty object. The first get below then throws, and the
            // restore ends with only the progress bar hidden.
            jRoll = new JSONObject();
        }

        pbGlobal.setVisibility(View.INVISIBLE);

        try {

            // The casts rely on the parser returning Boolean and Integer for these keys, as
            // written by the roll handlers.
            firstRoll = (Boolean)jRoll.get("firstRoll");
            firstLoad = (Boolean)jRoll.get("firstLoad");

            // The setup controls are hidden, because the save fixes the player list.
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

            nbPlayers = (Integer)jRoll.get("nbPlayers");
            iPlayer   = (Integer)jRoll.get("iPlayer");
            turn      = (Integer)jRoll.get("turn");
            tvTurn.setText(DataHolder.res.getString(R.string.msg_games_turn) + " " + String.valueOf(turn));

            for (int i = 1; i <= nbPlayers; i++) {
                sPlayers[i-1] = (String)jRoll.get("player" + String.valueOf(i));
            }

            if (nbPlayers != 1) {
                tvPlayer.setVisibility(View.VISIBLE);
                tvPlayer.setText (sPlayers[iPlayer-1]);
            }

            // turnStarted is restored here, so label taps after the restore take the branch that
            // matches the saved game.
            turnStarted = (Boolean)jRoll.get("turnStarted");

            // Account and deck must both be cached, because together they decide which dixes are
            // rebuilt.
            BufferedReader bReaderAccount = new BufferedReader(new FileReader(fAccount));
            String sAccount = bReaderAccount.readLine();
            bReaderAccount.close();
            jAccount = new JSONObject(sAccount);

            BufferedReader bReaderDeck = new BufferedReader(new FileReader(fDeck));
            String sDeck = bReaderDeck.readLine();
            bReaderDeck.close();
            jDeck = new JSONObject(sDeck);

            // Sized for all of the account's dixes. It is replaced below by the deck's own list
            // unless the deck reports no default.
            String dixesId[] = new String[jAccount.getJSONArray ("dixes").length()];

            // Unlike the network task, this restore does not read notOwned. Every id in the deck
            // list is loaded, and a missing cache file stops the restore.
            if (jDeck.has("status") && jDeck.getString("status").equals ("no default")) {
                for (int i = 0; i < jAccount.getJSONArray ("dixes").length(); i++) {
                    dixesId[i] = jAccount.getJSONArray ("dixes").getJSONObject(i).getString("dixeId");
                }
            } else {
                // Splits on commas; for example, d1,d5,d9 gives three ids.
                dixesId = jDeck.getString("dixesId").split (",");
            }

            // Each id needs two files: the dice data in the locale folder and the figure data
            // named gameId-id in "game-figure-<locale>". For example, game "g1" and dice "d5" give "g1-d5".
            // If either file is missing, the load stops with the dice read so far already in
            // vDixes.
            for (int i = 0; i < dixesId.length; i++) {

                ContextWrapper cw = new ContextWrapper(this);
                File dixeFile = cw.getDir("dixe-" + DataHolder.locale, Context.MODE_PRIVATE);
                File newDixeFile = new File(dixeFile , dixesId[i]);
                File gameFigureFile = cw.getDir("game-figure-" + DataHolder.locale, Context.MODE_PRIVATE);
                File newGameFigureFile = new File(gameFigureFile , gameId + "-" + dixesId[i]);

                BufferedReader bReaderDixe = new BufferedReader(new FileReader(newDixeFile));
                String sDixe = bReaderDixe.readLine();
                bReaderDixe.close();
                JSONObject jDixe = new JSONObject(sDixe);

                BufferedReader bReaderFigure = new BufferedReader(new FileReader(newGameFigureFile));
                String sFigure = bReaderFigure.readLine();
                bReaderFigure.close();
                JSONObject jFigure = new JSONObject(sFigure);

                Hashtable vDixesItem = new Hashtable();

                vDixesItem.put("dixeId", dixesId[i]);
                vDixesItem.put("label", jDixe.getString ("Label"));
                vDixesItem.put("level", jDixe.getString ("level"));
                vDixesItem.put("figureId", jDixe.getString ("identifiant"));
                vDixesItem.put("figureImage", jDixe.getString ("Image"));
                vDixesItem.put("figureImageSkill", jDixe.getString ("perso_skills"));
                // Faces are stored counted from 0, as in the network task; for example, a face of
                // 4 in the file is kept as 3.
                vDixesItem.put("symb1", jDixe.getInt ("symb1")-1);
                vDixesItem.put("symb2", jDixe.getInt ("symb2")-1);
                vDixesItem.put("symb3", jDixe.getInt ("symb3")-1);
                vDixesItem.put("symb4", jDixe.getInt ("symb4")-1);
                vDixesItem.put("symb5", jDixe.getInt ("symb5")-1);
                vDixesItem.put("figureSkill", jFigure.getString("skillLabel"));
                vDixesItem.put("figureSkillType", jFigure.getString("skillType"));

                Log.d ("GameRollActivity", "add dixe2 : " + dixesId[i]);

                // vDixes keeps the list order. The indices saved in intArray therefore point to
                // the same dixes only if the id list and the cache files match those used when the
                // game was saved.
                vDixes.add (vDixesItem);
            }

            Log.d ("GameRollAtivity", "action : " + jRoll.get("action"));
            // Scores and points are restored only for players whose keys exist; a save without
            // them leaves zeros.
            for (int i = 1; i <= nbPlayers; i++) {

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
            tvScore.setText(DataHolder.res.getString(R.string.msg_games_score) + " : " + String.valueOf(score[iPlayer-1]));

            // intArray needs all six keys; every save writes them.
            intArray = new int[6];
            Log.d ("GameRollAtivity", "2");
            for (int i = 0; i < 6; i++) {
                Log.d ("GameRollAtivity", "intArray : " + jRoll.get ("intArray" + String.valueOf(i)));
                intArray[i] = (Integer)jRoll.get("intArray" + String.valueOf(i));
            }

            Log.d ("GameRollAtivity", "3");
            // The wheel views are hidden, because no round is running after a restore.
            ivSymb1Roll.setVisibility(View.INVISIBLE);
            ivSymb2Roll.setVisibility(View.INVISIBLE);
            ivSymb3Roll.setVisibility(View.INVISIBLE);
            ivSymb4Roll.setVisibility(View.INVISIBLE);
            ivSymb5Roll.setVisibility(View.INVISIBLE);
            ivSymb6Roll.setVisibility(View.INVISIBLE);

            // The saved action records which button was tapped last and decides which controls
            // come back.
            if (jRoll.get ("action").equals("ivFirstRoll")) {

                // A first roll was saved: the dealt dixes are shown and the roll button is offered
                // again.
                chooseDixesShow();

                ivRoll.setImageResource(R.drawable.bouton_orange);
                ivRoll.setVisibility(View.VISIBLE);
                tvRoll.setVisibility(View.VISIBLE);

            } else if (jRoll.get ("action").equals("ivRoll")) {

                // The pending points and the roll counter come back. The saved roll was read
                // before that round's delayed step added one.
                addScore = (Integer)jRoll.get("addScore");
                roll = (Integer)jRoll.get("roll");

                chooseDixesShow();

                ivRoll.setImageResource(R.drawable.bouton_orange);
                ivRoll.setVisibility(View.VISIBLE);
                tvRoll.setVisibility(View.VISIBLE);

                // The stop label shows the pending points only when there are some.
                if (addScore != 0) {
                    tvStop.setText (String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
                }

                // -2642163 is 0xffd7af0d written as a signed int, the same gold used for spent
                // points elsewhere.
                if (iPoint1[iPlayer-1] == 2) ivPoint1.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint2[iPlayer-1] == 2) ivPoint2.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint3[iPlayer-1] == 2) ivPoint3.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint4[iPlayer-1] == 2) ivPoint4.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint5[iPlayer-1] == 2) ivPoint5.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);
                if (iPoint6[iPlayer-1] == 2) ivPoint6.setColorFilter (-2642163, PorterDuff.Mode.SRC_ATOP);

                // Skill statuses were saved for the current player only, and their borders are
                // redrawn to match.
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

                // The label listeners are set again when the player holds any of the first five
                // points, replacing the ones chooseDixesShow has just set.
                if (iPoint1[iPlayer-1] != 0 || iPoint2[iPlayer-1] != 0 || iPoint3[iPlayer-1] != 0 || iPoint4[iPlayer-1] != 0 || iPoint5[iPlayer-1] != 0) {
                    // Counts positions 1 to 6 over intArray; the values themselves are not read.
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

                        // Same two phases as the listeners in onCreate. Before the round, a free
                        // label spends the highest available point and a chosen label gives back
                        // the highest spent one; after it starts, chosen labels toggle between
                        // chosen and blocked.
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
                                            // Gold, the signed int form of 0xffd7af0d.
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

                                            iPoint6[iPlayer - 1] = 1;
                                            // -9843333 is 0xff69cd7b as a signed int, the green of
                                            // an available point.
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
                                        // Mid-turn toggle by position; a status of 0 leaves the
                                        // label unchanged.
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

                // After a stop or fail, points spent that turn become available again, as the stop
                // handler does for a single player.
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


                // A single player continues with a roll; several players continue with the
                // next-player button, as after the original tap.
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

                // After a next-player tap the roll button is always offered again, and the dealt
                // dixes are shown without the deal delay.
                ivNextPlayer.setVisibility(View.INVISIBLE);
                tvNextPlayer.setVisibility(View.INVISIBLE);

                ivRoll.setImageResource(R.drawable.bouton_orange);
                ivRoll.setVisibility(View.VISIBLE);
                tvRoll.setVisibility(View.VISIBLE);

                chooseDixesShow();

                if (iPoint1[iPlayer-1] == 1) ivPoint1.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint2[iPlayer-1] == 1) ivPoint2.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint3[iPlayer-1] == 1) ivPoint3.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint4[iPlayer-1] == 1) ivPoint4.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint5[iPlayer-1] == 1) ivPoint5.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);
                if (iPoint6[iPlayer-1] == 1) ivPoint6.setColorFilter (-9843333, PorterDuff.Mode.SRC_ATOP);

                // For player 1 only the roll button comes back. Other players who hold points get
                // their label choices back below.
                if (iPlayer == 1) {
                    ivRoll.setImageResource(R.drawable.bouton_orange);
                    ivRoll.setVisibility(View.VISIBLE);
                    tvRoll.setVisibility(View.VISIBLE);
                } else {
                    // The test leaves out iPoint6, like the others that decide whether labels are
                    // offered.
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
            // Any missing key or file, or a failed cast, ends here, and the screen keeps whatever
            // was restored before it.
            e.printStackTrace();
        }

    }

    /**
     * Asks before leaving. Yes deletes the save, so a game that was left cannot be resumed, and
     * goes back through the history.
     */
    @Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
		.setMessage(DataHolder.res.getString(R.string.msg_games_leave))
		.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_yes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			  fRollDixe.delete();
			  goHistory(GameRollActivity.this);
			}
		})
		.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}

    /**
     * Called once the load has succeeded: resets the turn counter and deals the first six dixes.
     */
    private void startNewGame() { //nouvelle partie
        Log.d("GameRollActivity", "startNewGame");
        turn=1;
        startTurn();
    }

    /**
     * Hides the six figure images and starts a figure wheel in each roll view. Each new bitmap is
     * set through runOnUiThread, and a null bitmap is ignored.
     */
    private void startFiguresWheels() { //lancer roulettes figurines
    		ivDixe1.setVisibility(ImageView.INVISIBLE);
    		ivDixe2.setVisibility(ImageView.INVISIBLE);
    		ivDixe3.setVisibility(ImageView.INVISIBLE);
    		ivDixe4.setVisibility(ImageView.INVISIBLE);
    		ivDixe5.setVisibility(ImageView.INVISIBLE);
    		ivDixe6.setVisibility(ImageView.INVISIBLE);
    		ivDixe1Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe2Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe3Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe4Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe5Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe6Roll.setVisibility(ImageView.VISIBLE);
    		// Every figure wheel receives 200 and a random start value below 200 from randomLong.
    		wheelFigure1=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe1Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 1
    		wheelFigure1.start();
    		wheelFigure2=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe2Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 2
    		wheelFigure2.start();
    		wheelFigure3=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe3Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 3
    		wheelFigure3.start();
    		wheelFigure4=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe4Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 4
    		wheelFigure4.start();
    		wheelFigure5=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe5Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 5
    		wheelFigure5.start();
    		wheelFigure6=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe6Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 6
    		wheelFigure6.start();
    }

    /**
     * Begins a turn for the current player: clears the skills and labels, deals six new dixes and
     * shows them.
     */
    private void startTurn() { //nouveau tour d'un joueur
    	try {
    		tvTurn.setText(DataHolder.res.getString(R.string.msg_games_turn)+" "+String.valueOf(turn));
            // Labels become choosable again, and the skill statuses are cleared for the current
            // player only.
            turnStarted=false;
            skill1Status[iPlayer-1]=0;
            skill2Status[iPlayer-1]=0;
            skill3Status[iPlayer-1]=0;
            skill4Status[iPlayer-1]=0;
            skill5Status[iPlayer-1]=0;
            skill6Status[iPlayer-1]=0;
            roll=1;
            ivSymb1Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb2Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb3Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb4Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb5Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb6Roll.setVisibility(ImageView.INVISIBLE);
            tvDixe1.setText("");
            tvDixe2.setText("");
            tvDixe3.setText("");
            tvDixe4.setText("");
            tvDixe5.setText("");
            tvDixe6.setText("");
            // Draws six distinct indices by retrying on any clash. vDixes needs at least six
            // entries or a retry never ends; onPostExecute asks for ten before a fresh game
            // starts. For example, with 10 entries, r1 = 4 and a first r2 of 4 make r2 draw again
            // until it differs.
            int size = vDixes.size();
            // A new Random is created for each turn instead of using RANDOM.
            Random r=new Random();
            int r1 = r.nextInt(size);
            int r2 = r.nextInt(size);
            while(r2==r1) {
            	r2 = r.nextInt(size);
            }
            int r3 = r.nextInt(size);
            while(r3==r2 || r3==r1) {
            	r3 = r.nextInt(size);
            }
            int r4 = r.nextInt(size);
            while(r4==r3 || r4==r2 || r4==r1) {
            	r4 = r.nextInt(size);
            }
            int r5 = r.nextInt(size);
            while(r5==r4 || r5==r3 || r5==r2 || r5==r1) {
            	r5 = r.nextInt(size);
            }
            int r6 = r.nextInt(size);
            while(r6==r5 || r6==r4 || r6==r3 || r6==r2 || r6==r1) {
            	r6 = r.nextInt(size);
            }
            // intArray holds the six indices into vDixes, in label order.
            intArray = new int[]{r1,r2,r3,r4,r5,r6};
            // On the first deal the figure wheels from onCreate are still spinning, so the dixes
            // are shown at once.
            if(firstLoad) {
            	firstLoad=false;
            	chooseDixes();
            }
            else {
            	Log.d("GameRollActivity", "startFiguresWheels");
            	// Later deals spin the figure wheels again and reveal the new dixes after 1500 ms.
            	startFiguresWheels();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    	chooseDixes();
                    }
                }, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//on choisit les dés qui sortent

    /**
     * Offers the roll button and shows the dealt dixes. On failure it shows an error dialog that
     * leaves the screen, or leaves directly if even the dialog fails.
     */
    private void chooseDixes() {
    	try {
    			ivRoll.setImageResource(R.drawable.bouton_orange);
    			ivRoll.setVisibility(ImageView.VISIBLE);
    			tvRoll.setVisibility(TextView.VISIBLE);
	            chooseDixesShow();
					
    		} catch (Exception e) {
            e.printStackTrace();
            try {
				new AlertDialog.Builder(this)
				.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
				.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					  goHistory(GameRollActivity.this);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
            }catch(Exception e1) {
            	e1.printStackTrace();
                goHistory(GameRollActivity.this);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------
    private void chooseDixesShow() {
        // Fills the six label and figure positions from intArray: skill text on the labels, a
        // detail popup on each figure, and the figure and skill images taken from the cache or
        // downloaded.
        Log.d("GameRollAtivity", "chooseDixesShow");

        try {
            int pos = 0;
            int dixeM;

            Hashtable dataR;
            String figureId;
            String imgFigure;
            String imgFigureSkill;
            String figureLabel;
            String figureSkill;
            String skill;
            String label;
            String level;

            int iSymb1 = 0, iSymb2 = 0, iSymb3 = 0, iSymb4 = 0, iSymb5 = 0;

            ImageView iv = null;
            TextView tv = null;

            // Positions count 1 to 6 in intArray order, and num indexes vDixes.
            for (int num : intArray) {
                Log.d("GameRollAtivity", "intArray ; " + String.valueOf(num));

                dixeM = pos + 1;
                pos++;

                dataR = (Hashtable) vDixes.get(num);  // Data ;
                figureId = (String) dataR.get("figureId");
                figureLabel = (String) dataR.get("label");
                imgFigure = (String) dataR.get("figureImage");
                imgFigureSkill = (String) dataR.get("figureImageSkill");
                figureSkill = (String) dataR.get("figureSkill");
                skill = (String) dataR.get("figureSkillType");
                level = (String) dataR.get("level");
                // Faces stored counted from 0 are the indices the detail popup uses for its
                // symbols.
                iSymb1 = (Integer) dataR.get("symb1");
                iSymb2 = (Integer) dataR.get("symb2");
                iSymb3 = (Integer) dataR.get("symb3");
                iSymb4 = (Integer) dataR.get("symb4");
                iSymb5 = (Integer) dataR.get("symb5");

                iv = null;
                tv = null;
                if (dixeM == 1) {
                    iv = ivDixe1;
                    tv = tvDixe1;
                    // The skill types follow the label position, not the dixe, and change whenever
                    // new dixes are dealt.
                    skill1Type = skill;
                }
                if (dixeM == 2) {
                    iv = ivDixe2;
                    tv = tvDixe2;
                    skill2Type = skill;
                }
                if (dixeM == 3) {
                    iv = ivDixe3;
                    tv = tvDixe3;
                    skill3Type = skill;
                }
                if (dixeM == 4) {
                    iv = ivDixe4;
                    tv = tvDixe4;
                    skill4Type = skill;
                }
                if (dixeM == 5) {
                    iv = ivDixe5;
                    tv = tvDixe5;
                    skill5Type = skill;
                }
                if (dixeM == 6) {
                    iv = ivDixe6;
                    tv = tvDixe6;
                    skill6Type = skill;
                }

                final int finalDixeM = dixeM;
                label = null;

                // Labels are hidden when the current player holds none of the first five points;
                // otherwise they are shown with a selection listener.
                if (iPoint1[iPlayer-1] == 0 && iPoint2[iPlayer-1] == 0 && iPoint3[iPlayer-1] == 0 && iPoint4[iPlayer-1] == 0 && iPoint5[iPlayer-1] == 0){
                    tv.setVisibility(View.INVISIBLE);
                }else {
                    tv.setVisibility(View.VISIBLE);
                        // -------------------------------------------------------------------------------------
                        // onclick   lancer decks
                        // -------------------------------------------------------------------------------------
                        tv.setOnClickListener(new View.OnClickListener() {
                            // Before the round, spends the highest available point on a free label
                            // or gives back the highest spent one. After the round starts, toggles
                            // a chosen label between chosen and blocked.
                            @Override
                            public void onClick(View view) {

                                if (!turnStarted) {
                                    // new turn
                                    if (view.getBackground() == null) {
                                        if (iPoint6[iPlayer-1] == 1) {
                                            // ajout point 6
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // 0xffd7af0d, gold, marks the spent point.
                                            iPoint6[iPlayer-1] = 2;
                                            ivPoint6.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint5[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 5
                                            iPoint5[iPlayer-1] = 2;
                                            ivPoint5.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint4[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 4
                                            iPoint4[iPlayer-1] = 2;
                                            ivPoint4.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint3[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 3
                                            iPoint3[iPlayer-1] = 2;
                                            ivPoint3.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint2[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 2
                                            iPoint2[iPlayer-1] = 2;
                                            ivPoint2.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint1[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 1
                                            iPoint1[iPlayer-1] = 2;
                                            ivPoint1.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        }
                                    }
                                    else {
                                        if (iPoint6[iPlayer-1] == 2) {
                                            // retire point 6
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint6[iPlayer-1] = 1;
                                            // Back to the green of an available point.
                                            ivPoint6.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint5[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint5[iPlayer-1] = 1;
                                            ivPoint5.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint4[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint4[iPlayer-1] = 1;
                                            ivPoint4.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint3[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint3[iPlayer-1] = 1;
                                            ivPoint3.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint2[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint2[iPlayer-1] = 1;
                                            ivPoint2.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint1[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint1[iPlayer-1] = 1;
                                            ivPoint1.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        }
                                    }
                                }  // fin turn
                                else {
                                    // Mid-turn toggle. Labels at status 0 stay unchosen.
                                    if (finalDixeM == 1){
                                        if (skill1Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill1Status[iPlayer-1]=2;
                                        }
                                        else
                                        if (skill1Status[iPlayer-1]==2){   // debloque
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                            skill1Status[iPlayer-1]=1;
                                        }
                                    }
                                    if (finalDixeM == 2){
                                        if (skill2Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill2Status[iPlayer-1]=2;
                                        }
                                        else
                                        if (skill2Status[iPlayer-1]==2){   // debloque
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                            skill2Status[iPlayer-1]=1;
                                        }
                                    }
                                    if (finalDixeM == 3){
                                        if (skill3Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill3Status[iPlayer-1]=2;
                                        }
                                        else
                                            if (skill3Status[iPlayer-1]==2){   // debloque
                                                view.setBackgroundResource(R.drawable.border_large_green);
                                                skill3Status[iPlayer-1]=1;
                                        }
                                    }
                                    if (finalDixeM == 4){
                                        if (skill4Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill4Status[iPlayer-1]=2;
                                        }
                                        else
                                            if (skill4Status[iPlayer-1]==2){   // debloque
                                                view.setBackgroundResource(R.drawable.border_large_green);
                                                skill4Status[iPlayer-1]=1;
                                            }
                                    }
                                    if (finalDixeM == 5){
                                        if (skill5Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill5Status[iPlayer-1]=2;
                                        }
                                        else
                                            if (skill5Status[iPlayer-1]==2){   // debloque
                                                view.setBackgroundResource(R.drawable.border_large_green);
                                                skill5Status[iPlayer-1]=1;
                                            }
                                    }
                                    if (finalDixeM == 6){
                                        if (skill6Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill6Status[iPlayer-1]=2;
                                        }
                                        else
                                            if (skill6Status[iPlayer-1]==2){   // debloque
                                                view.setBackgroundResource(R.drawable.border_large_green);
                                                skill6Status[iPlayer-1]=1;
                                            }
                                    }
                                }
                            }
                        });
                }
                    // The label text begins with a line chosen by skill type; turn and figure each
                    // have their own string.
                    if (skill.equals("turn"))
                        label = DataHolder.res.getString(R.string.msg_games_everyTurn);

                    if (skill.equals("figure"))
                        label = DataHolder.res.getString(R.string.msg_games_everyTrick);

                    // The label text is that line, a newline, then the figure's skill text. The
                    // detail popup shows the same text.
                    final String sFigureSkill = label + "\n" + figureSkill;
                    tv.setText(sFigureSkill);


                // The skill image is cached per figure id in figures_skills. A file that exists
                // but does not decode counts as missing.
                ContextWrapper cw = new ContextWrapper(this);
                File fSkillDirectory  = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File fFigure = new File(fSkillDirectory, figureId);
                Boolean fFigureExist = false;
                if (fFigure.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(fFigure.toString());
                    if (b != null) {
                        fFigureExist = true;
                    }
                }
                if (!fFigureExist) {
                    if (DataHolder.connected) {
                        // recup skills
                        Hashtable data = new Hashtable();
                        // No imageView key is passed, so on success the task only writes the file.
                        // The popup reads that file when it opens.
                        data.put("figureImage", imgFigureSkill);
                        data.put("figureId", figureId);
                        data.put("type", "figures_skills");

                        new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    } else {
                        // Offline without the skill image: an info dialog whose OK leaves the
                        // screen.
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }

                // -------------------------------------------------------------------------------------
                // onclick   detail ;
                // -------------------------------------------------------------------------------------
                final String finalFigureId = figureId;
                // Final copies for the popup listener, which runs later and cannot read the loop's
                // changing locals.
                final String finalFigureLabel = figureLabel;
                final String finalLevel = level;
                final String finalsFigureSkill = sFigureSkill;
                final int finalSymb1 = iSymb1;
                final int finalSymb2 = iSymb2;
                final int finalSymb3 = iSymb3;
                final int finalSymb4 = iSymb4;
                final int finalSymb5 = iSymb5;

                // Tapping a figure opens its detail popup.
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // -------------------------------------------------------------------------------------
                        // mise en place du dialog messages
                        // -------------------------------------------------------------------------------------
                        AlertDialog.Builder popupDetail = new AlertDialog.Builder(GameRollActivity.this);

                        ContextWrapper cw = new ContextWrapper(GameRollActivity.this);
                        File fSkillDirectory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                        File fFigure1 = new File(fSkillDirectory, finalFigureId);

                        popupDetail.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog popupDetail2 = popupDetail.create();

                        final LayoutInflater inflater = LayoutInflater.from(GameRollActivity.this);
                        View v = inflater.inflate(R.layout.dialog_deck_dixe, null);
                        ImageView imageview = (ImageView) v.findViewById(R.id.dialog_imageview);

                        int height;
                        // The image side is one third of the shorter side of the root layout; for
                        // example, 1080 by 1920 gives a 360-pixel square.
                        if (rootContainer.getWidth() < rootContainer.getHeight())
                            height = (rootContainer.getWidth() / 3);
                        else
                            height = (rootContainer.getHeight() / 3);

                        imageview.setLayoutParams(new LinearLayout.LayoutParams(height, height));


                        // The cached skill file is decoded when the popup opens, so a download
                        // that finished after chooseDixesShow still appears.
                        imageview.setImageBitmap(BitmapFactory.decodeFile(fFigure1.toString()));
                        TextView figurelabel = (TextView) v.findViewById(R.id.dialog_figure_name);
                        figurelabel.setText(finalFigureLabel);
                        figurelabel.setTypeface(font_grunge);
                        figurelabel.setTextColor(Color.parseColor("#99660000"));

                        TextView figurelvl = (TextView) v.findViewById(R.id.dialog_lvl);
                        figurelvl.setText("lvl " + finalLevel);
                        figurelvl.setTypeface(font_quicksand_bold);

                        TextView figureSkill = (TextView) v.findViewById(R.id.dialog_figure_skill);
                        figureSkill.setText(finalsFigureSkill);
                        figureSkill.setTypeface(font_quicksand);

                        ImageView ivSymb1 = (ImageView) v.findViewById(R.id.dialog_symb1);
                        // Faces counted from 0 index the symbol drawables directly.
                        ivSymb1.setImageDrawable(DataHolder.symboles[finalSymb1]);

                        ImageView ivSymb2 = (ImageView) v.findViewById(R.id.dialog_symb2);
                        ivSymb2.setImageDrawable(DataHolder.symboles[finalSymb2]);

                        ImageView ivSymb3 = (ImageView) v.findViewById(R.id.dialog_symb3);
                        ivSymb3.setImageDrawable(DataHolder.symboles[finalSymb3]);

                        ImageView ivSymb4 = (ImageView) v.findViewById(R.id.dialog_symb4);
                        ivSymb4.setImageDrawable(DataHolder.symboles[finalSymb4]);

                        ImageView ivSymb5 = (ImageView) v.findViewById(R.id.dialog_symb5);
                        ivSymb5.setImageDrawable(DataHolder.symboles[finalSymb5]);

                        popupDetail2.setView(v);
                        popupDetail2.show();
                    }
                });

                // mise en place image
                ContextWrapper cx = new ContextWrapper(this);
                // Figure images are cached per figure id in the figures folder.
                File fFigureDirectory = cx.getDir("figures", Context.MODE_PRIVATE);

                File fFigureFile = new File(fFigureDirectory, figureId);
                Log.d("GameRollAtivity", "fFigure action ");
                fFigureExist = false;
                if (fFigureFile.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(fFigureFile.toString());
                    if (b != null) {
                        // A cached figure stops the wheel at that position and replaces the roll
                        // view with the image.
                        if (dixeM == 1) {
                            Log.d("GameRollAtivity", "fFigure action 1");
                            wheelFigure1.stopWheel();
                            ivDixe1Roll.setVisibility(View.INVISIBLE);
                            ivDixe1.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe1.setVisibility(View.VISIBLE);
                        } else if (dixeM == 2) {
                            wheelFigure2.stopWheel();
                            ivDixe2Roll.setVisibility(View.INVISIBLE);
                            ivDixe2.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe2.setVisibility(View.VISIBLE);
                        } else if (dixeM == 3) {
                            wheelFigure3.stopWheel();
                            ivDixe3Roll.setVisibility(View.INVISIBLE);
                            ivDixe3.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe3.setVisibility(View.VISIBLE);
                        } else if (dixeM == 4) {
                            wheelFigure4.stopWheel();
                            ivDixe4Roll.setVisibility(View.INVISIBLE);
                            ivDixe4.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe4.setVisibility(View.VISIBLE);
                        } else if (dixeM == 5) {
                            wheelFigure5.stopWheel();
                            ivDixe5Roll.setVisibility(View.INVISIBLE);
                            ivDixe5.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe5.setVisibility(View.VISIBLE);
                        } else if (dixeM == 6) {
                            wheelFigure6.stopWheel();
                            ivDixe6Roll.setVisibility(View.INVISIBLE);
                            ivDixe6.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe6.setVisibility(View.VISIBLE);
                        }
                        fFigureExist = true;
                    }
                }

                // A missing figure is downloaded. The position travels with the request, so the
                // result lands on the right image view.
                if (!fFigureExist) {
                    if (DataHolder.connected) {
                        // recup value
                        Hashtable data = new Hashtable();
                        data.put("figureImage", imgFigure);
                        data.put("figureId", figureId);
                        data.put("type", "figures");
                        data.put("imageView", iv);
                        data.put("dixe", dixeM);

                        new Image2CallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    }
                }
            }

        } catch (Exception e) {
            // Any failure while filling the positions shows the unknown-error dialog and leaves
            // the screen.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ParentActivity.goHistory(GameRollActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ee) {
                ee.printStackTrace();
                goHistory(GameRollActivity.this);
            }
        }

    }

	/* Private method : start new round. */

	private void startNewRound() {

		// Spins the symbol wheels for the current roll. 2000 ms later it draws the faces, shows
		// them as tappable slots and raises roll.
		try {

			// The setup controls and the roll button stay hidden for the whole round.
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
			ivRoll.setVisibility(View.INVISIBLE);
			tvRoll.setVisibility(View.INVISIBLE);
			// Faces from the previous round are hidden before the wheels appear.
			ivSymb1.setVisibility(View.INVISIBLE);
			ivSymb2.setVisibility(View.INVISIBLE);
			ivSymb3.setVisibility(View.INVISIBLE);
			ivSymb4.setVisibility(View.INVISIBLE);
			ivSymb5.setVisibility(View.INVISIBLE);
			ivSymb6.setVisibility(View.INVISIBLE);
			// Four wheels always spin; a fifth joins from roll 3 and a sixth from roll 5.
			ivSymb1Roll.setVisibility(View.VISIBLE);
			ivSymb2Roll.setVisibility(View.VISIBLE);
			ivSymb3Roll.setVisibility(View.VISIBLE);
			ivSymb4Roll.setVisibility(View.VISIBLE);

			// Reset the figure skills used by the current player.

			if (skill1Status[iPlayer - 1] == 2 && skill1Type.equals("figure")) {
				// Only status 2 together with type figure is reset, so blocked turn skills stay
				// blocked for the rest of the turn. Because && stops early, the type is read only
				// when the status is 2.
				skill1Status[iPlayer - 1] = 1;
				tvDixe1.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill2Status[iPlayer - 1] == 2 && skill2Type.equals("figure")) {
				skill2Status[iPlayer - 1] = 1;
				tvDixe2.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill3Status[iPlayer - 1] == 2 && skill3Type.equals("figure")) {
				skill3Status[iPlayer - 1] = 1;
				tvDixe3.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill4Status[iPlayer - 1] == 2 && skill4Type.equals("figure")) {
				skill4Status[iPlayer - 1] = 1;
				tvDixe4.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill5Status[iPlayer - 1] == 2 && skill5Type.equals("figure")) {
				skill5Status[iPlayer - 1] = 1;
				tvDixe5.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill6Status[iPlayer - 1] == 2 && skill6Type.equals("figure")) {
				skill6Status[iPlayer - 1] = 1;
				tvDixe6.setBackgroundResource(R.drawable.border_large_green);
			}

			// Each wheel posts its image id to the UI thread and receives 200 and a random start
			// value below 200.
			wheel1 = new Wheel(new Wheel.WheelListener() {

				public void newImage(final int img) {

					runOnUiThread(new Runnable() {

						public void run() {

							ivSymb1Roll.setImageResource(img);
						}
					});
				}
			}, 200, randomLong(0, 200));
			wheel1.start();

			wheel2 = new Wheel(new Wheel.WheelListener() {

				public void newImage(final int img) {

					runOnUiThread(new Runnable() {

						public void run() {

							ivSymb2Roll.setImageResource(img);
						}
					});
				}
			}, 200, randomLong(0, 200));
			wheel2.start();

			wheel3 = new Wheel(new Wheel.WheelListener() {

				public void newImage(final int img) {

					runOnUiThread(new Runnable() {

						public void run() {

							ivSymb3Roll.setImageResource(img);
						}
					});
				}
			}, 200, randomLong(0, 200));
			wheel3.start();

			wheel4 = new Wheel(new Wheel.WheelListener() {

				public void newImage(final int img) {

					runOnUiThread(new Runnable() {

						public void run() {

							ivSymb4Roll.setImageResource(img);
						}
					});
				}
			}, 200, randomLong(0, 200));
			wheel4.start();

			// Rolls 3 and 4 add a fifth wheel and later rolls a sixth, matching the number of
			// faces the draw aims for.
			if (roll >= 3) {
				ivSymb5Roll.setVisibility(View.VISIBLE);
				wheel5 = new Wheel(new Wheel.WheelListener() {

					public void newImage(final int img) {

						runOnUiThread(new Runnable() {

							public void run() {

								ivSymb5Roll.setImageResource(img);
							}
						});
					}
				}, 200, randomLong(0, 200));
				wheel5.start();
			}

			if (roll >= 5) {
				ivSymb6Roll.setVisibility(View.VISIBLE);
				wheel6 = new Wheel(new Wheel.WheelListener() {

					public void newImage(final int img) {

						runOnUiThread(new Runnable() {

							public void run() {

								ivSymb6Roll.setImageResource(img);
							}
						});
					}
				}, 200, randomLong(0, 200));
				wheel6.start();
			}

			// The draw runs through this thread's Handler 2000 ms later. The try around this
			// method does not cover it, because it runs after the method has returned.
			new Handler().postDelayed(new Runnable() {

				public void run() {

					int             maxSymbRef;
					int             dixeIndex;
					int             maxSymb1        = 0;
					int             maxSymb2        = 0;
					int             maxSymb3        = 0;
					int             maxSymb4        = 0;
					int             maxSymb5        = 0;
					int             maxSymb6        = 0;
					int             maxSymb         = 0;
					// One count per face value counted from 0. It has nine slots, so stored faces
					// must lie between 0 and 8.
					int[]           symb            = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

					// Initialize validation flags.

					symb1Validated = false;
					symb2Validated = false;
					symb3Validated = false;
					symb4Validated = false;
					symb5Validated = false;
					symb6Validated = false;

					// Add the choice button.

					ivStop.setImageResource(R.drawable.bouton_vert);
					ivStop.setVisibility(View.VISIBLE);
					tvStop.setVisibility(View.VISIBLE);
					ivFail.setImageResource(R.drawable.bouton_rouge);
					ivFail.setVisibility(View.VISIBLE);
					tvFail.setVisibility(View.VISIBLE);

					// Determine number of dixes to find.

					maxSymbRef = 0;
					// Faces to find: 4 for rolls 1 and 2, 5 for rolls 3 and 4, and 6 from roll 5
					// on.
					if (roll <= 2)
						maxSymbRef = 4;
					if (roll == 3 || roll == 4)
						maxSymbRef = 5;
					if (roll > 4)
						maxSymbRef = 6;

					// Count symbols frequency.

					for (int i : intArray) {
						// Each of the six dealt dixes adds its five faces, so the counts sum to
						// 30.
						Hashtable dixe = (Hashtable) vDixes.get(i);

						symb[(Integer) dixe.get("symb1")]++;
						symb[(Integer) dixe.get("symb2")]++;
						symb[(Integer) dixe.get("symb3")]++;
						symb[(Integer) dixe.get("symb4")]++;
						symb[(Integer) dixe.get("symb5")]++;
					}

					// Get the 6 most frequents symbols.

					dixeIndex = 0;
					// Six passes pick the most frequent faces in turn, each pass skipping the
					// earlier picks; the strict < keeps the lowest face on a tie. For example,
					// counts [7,3,5,0,6,2,4,1,2] give picks 0, 4, 2, 6, 1 and 5, with index 5
					// beating index 8 at a count of 2.
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j) {
							maxSymb = j;
							maxSymb1 = dixeIndex;
						}
						dixeIndex++;
					}
					// A pass that finds no remaining count above 0 leaves its pick at 0, the same
					// value as face 0.
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex) {
							maxSymb = j;
							maxSymb2 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex && maxSymb2 != dixeIndex) {
							maxSymb = j;
							maxSymb3 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex && maxSymb2 != dixeIndex && maxSymb3 != dixeIndex) {
							maxSymb = j;
							maxSymb4 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex && maxSymb2 != dixeIndex && maxSymb3 != dixeIndex && maxSymb4 != dixeIndex) {
							maxSymb = j;
							maxSymb5 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex && maxSymb2 != dixeIndex && maxSymb3 != dixeIndex && maxSymb4 != dixeIndex && maxSymb5 != dixeIndex) {
							maxSymb = j;
							maxSymb6 = dixeIndex;
						}
						dixeIndex++;
					}

					Log.d("GameRollActivity", "max symb1 : " + String.valueOf(maxSymb1));
					Log.d("GameRollActivity", "max symb2 : " + String.valueOf(maxSymb2));
					Log.d("GameRollActivity", "max symb3 : " + String.valueOf(maxSymb3));
					Log.d("GameRollActivity", "max symb4 : " + String.valueOf(maxSymb4));
					// list holds pick index plus one, boxed as Integer. contains compares it by
					// equals against Integer face values counted from 1 in a copy of each dixe.
					Vector list = new Vector();
					// done ends the loop. count is the number of dealt dixes that show at least
					// one listed face.
					Boolean done = false;
					int count = 0;
					while (!done) {
						// Get the 6 most frequents symbols until we have enough
						// dixes.
						int listSize = list.size();

						// The first pass seeds the list by roll: ranks 1 to 3 on rolls 1, 3 and 5;
						// ranks 2 to 4 on rolls 2 and 4; ranks 1 to 4 on roll 6; 1 to 5 on roll 7;
						// 1 to 6 from roll 8. With the example picks, roll 1 gives [1, 5, 3].
						if (list.size() == 0) {
							if (roll == 1) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
							} else if (roll == 2) {
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
							} else if (roll == 3) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
							} else if (roll == 4) {
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
							} else if (roll == 5) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
							} else if (roll == 6) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
							} else if (roll == 7) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
								list.add(maxSymb5 + 1);
							} else if (roll >= 8) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
								list.add(maxSymb5 + 1);
								list.add(maxSymb6 + 1);
							}
						} else {
							// Each later pass adds one more pick, trying rank 6 first and then
							// working up to rank 1, and skipping picks already listed. With all
							// six listed, nothing is added.
							if (!list.contains(maxSymb6 + 1)) {
								list.add(maxSymb6 + 1);
							} else {
								if (!list.contains(maxSymb5 + 1)) {
									list.add(maxSymb5 + 1);
								} else {
									if (!list.contains(maxSymb4 + 1)) {
										list.add(maxSymb4 + 1);
									} else {
										if (!list.contains(maxSymb3 + 1)) {
											list.add(maxSymb3 + 1);
										} else {
											if (!list.contains(maxSymb2 + 1)) {
												list.add(maxSymb2 + 1);
											} else {
												if (!list.contains(maxSymb1 + 1)) {
													list.add(maxSymb1 + 1);
												}
											}
										}
									}
								}
							}
						}
						Log.d("GameRollActivity", "max symbs list : " + list.toString());

						// Shuffle a copy of the chosen dixes.

						Log.d("GameRollActivity", "intArray0 : " + intArray[0]);
						Log.d("GameRollActivity", "intArray1 : " + intArray[1]);
						Log.d("GameRollActivity", "intArray2 : " + intArray[2]);
						// Each pass draws every face again from scratch.
						dixe1Symb = 0;
						dixe2Symb = 0;
						dixe3Symb = 0;
						dixe4Symb = 0;
						dixe5Symb = 0;
						dixe6Symb = 0;
						List intList = new ArrayList();
						for (int j : intArray)
							intList.add(j);
						// The shuffle decides which dealt dixe lands in which face slot, so face
						// slots are not tied to label positions.
						Collections.shuffle(intList);
						int[] intArray2 = new int[6];
						for (int j = 0; j < intList.size(); j++)
							intArray2[j] = (Integer) intList.get(j);
						Log.d("GameRollActivity", "intArray20 : " + intArray2[0]);
						Log.d("GameRollActivity", "intArray21 : " + intArray2[1]);
						Log.d("GameRollActivity", "intArray22 : " + intArray2[2]);
						count = 0;
						dixeIndex = 0;
						// dixeIndex here is the 1-based position in the shuffled copy.
						for (int j : intArray2) {

							// Loop on all chosen dixes.

							Log.d("GameRollActivity", "current i : " + String.valueOf(j));
							dixeIndex++;
							// The copy counts faces from 1, like the list and dixeNSymb.
							Hashtable dixe = new Hashtable((Hashtable) vDixes.get(j));
							for (int k = 1; k <= 5; k++)
								dixe.put("symb" + k, (Integer) dixe.get("symb" + k) + 1);

							// Verify if we need to find any symbol on this
							// one.

							if (list.contains(dixe.get("symb1")) || list.contains(dixe.get("symb2")) || list.contains(dixe.get("symb3")) || list.contains(dixe.get("symb4")) || list.contains(dixe.get("symb5"))) {
								// count grows once per dixe that has any listed face, however many
								// of its faces are listed.
								count++;

								// Yes : pick randomly one of the dixe symbols
								// that is in the list.

								if (dixeIndex == 1) {
									// Draws a face index from 0 to 4 until it hits a listed face;
									// the test above ensures at least one exists. Every listed
									// face of this dixe is equally likely to be the one kept.
									while (dixe1Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe1Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe1Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe1Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe1Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe1Symb = (Integer) dixe.get("symb5");
									}
									Log.d("GameRollActivity", "dixe1 : " + dixe.get("dixeId"));
									Log.d("GameRollActivity", "dixe1 symb1 : " + dixe.get("symb1"));
									Log.d("GameRollActivity", "dixe1 symb2 : " + dixe.get("symb2"));
									Log.d("GameRollActivity", "dixe1 symb3 : " + dixe.get("symb3"));
									Log.d("GameRollActivity", "dixe1 symb4 : " + dixe.get("symb4"));
									Log.d("GameRollActivity", "dixe1 symb5 : " + dixe.get("symb5"));
									Log.d("GameRollActivity", "symb1 found : " + String.valueOf(dixe1Symb));
								} else if (dixeIndex == 2) {
									// The same draw for the second shuffled position.
									while (dixe2Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe2Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe2Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe2Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe2Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe2Symb = (Integer) dixe.get("symb5");
									}
									Log.d("GameRollActivity", "dixe2 : " + dixe.get("dixeId"));
									Log.d("GameRollActivity", "dixe2 symb1 : " + dixe.get("symb1"));
									Log.d("GameRollActivity", "dixe2 symb2 : " + dixe.get("symb2"));
									Log.d("GameRollActivity", "dixe2 symb3 : " + dixe.get("symb3"));
									Log.d("GameRollActivity", "dixe2 symb4 : " + dixe.get("symb4"));
									Log.d("GameRollActivity", "dixe2 symb5 : " + dixe.get("symb5"));
									Log.d("GameRollActivity", "symb2 found : " + String.valueOf(dixe2Symb));
								} else if (dixeIndex == 3) {
									// The same draw for the third shuffled position.
									while (dixe3Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe3Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe3Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe3Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe3Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe3Symb = (Integer) dixe.get("symb5");
									}
									Log.d("GameRollActivity", "dixe3 : " + dixe.get("dixeId"));
									Log.d("GameRollActivity", "dixe3 symb1 : " + dixe.get("symb1"));
									Log.d("GameRollActivity", "dixe3 symb2 : " + dixe.get("symb2"));
									Log.d("GameRollActivity", "dixe3 symb3 : " + dixe.get("symb3"));
									Log.d("GameRollActivity", "dixe3 symb4 : " + dixe.get("symb4"));
									Log.d("GameRollActivity", "dixe3 symb5 : " + dixe.get("symb5"));
									Log.d("GameRollActivity", "symb3 found : " + String.valueOf(dixe3Symb));
								} else if (dixeIndex == 4) {
									// The same draw for the fourth shuffled position.
									while (dixe4Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe4Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe4Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe4Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe4Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe4Symb = (Integer) dixe.get("symb5");
									}
								} else if (dixeIndex == 5) {
									// The same draw for the fifth shuffled position. It may still
									// be left out of the display when enough slots are already
									// filled.
									while (dixe5Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe5Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe5Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe5Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe5Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe5Symb = (Integer) dixe.get("symb5");
									}
								} else if (dixeIndex == 6) {
									// The same draw for the sixth shuffled position, with the same
									// limit on display.
									while (dixe6Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe6Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe6Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe6Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe6Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe6Symb = (Integer) dixe.get("symb5");
									}
								}
							}
						}

						// Get out of the loop.

						done = (count >= maxSymbRef);
						// If the list did not grow in this pass, the loop stops with fewer dixes
						// than wanted. Flags for slots beyond count start as true; for example,
						// count 2 leaves slots 1 and 2 to validate and slots 3 to 6 already true.
						if (!done && list.size() == listSize) {
							// The list cannot grow any more, so the dixes found so far are kept
							// and the slots left empty count as validated.
							done = true;
							symb1Validated = count < 1;
							symb2Validated = count < 2;
							symb3Validated = count < 3;
							symb4Validated = count < 4;
							symb5Validated = count < 5;
							symb6Validated = count < 6;
						}
						// Slots beyond maxSymbRef never show a face, so their flags are set to
						// true; with 4 wanted, those are slots 5 and 6.
						if (done) {
							if (maxSymbRef == 4) {
								symb5Validated = true;
								symb6Validated = true;
							} else if (maxSymbRef == 5)
								symb6Validated = true;
						}
					}

					// Stop the wheel and display results.

					wheel1.stopWheel();
					wheel2.stopWheel();
					wheel3.stopWheel();
					wheel4.stopWheel();
					if (roll >= 3)
						wheel5.stopWheel();
					if (roll >= 5)
						wheel6.stopWheel();
					ivSymb1Roll.setVisibility(View.INVISIBLE);
					ivSymb2Roll.setVisibility(View.INVISIBLE);
					ivSymb3Roll.setVisibility(View.INVISIBLE);
					ivSymb4Roll.setVisibility(View.INVISIBLE);
					ivSymb5Roll.setVisibility(View.INVISIBLE);
					ivSymb6Roll.setVisibility(View.INVISIBLE);
					// dixeIndex now counts filled face slots. The drawn faces are packed into the
					// first free slots, in position order.
					dixeIndex = 0;
					if (dixe1Symb != 0) {
						// A fresh mutable copy of the shared drawable, so this slot's tint does
						// not change other slots or the popup showing the same symbol.
						final Drawable dSymb1 = DataHolder.symboles[dixe1Symb - 1].getConstantState().newDrawable().mutate();
						ivSymb1.setImageDrawable(dSymb1);
						ivSymb1.setVisibility(View.VISIBLE);
						// A tap toggles validation: validating adds 10 and tints gold,
						// unvalidating removes 10 and tints black. Three taps on different slots
						// give 30, and a fourth tap on one of them gives 20.
						ivSymb1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (symb1Validated) {
									addScore = addScore - 10;
									tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
									tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
									dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
								} else {
									addScore = addScore + 10;
									tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
									tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
									dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
								}
								symb1Validated = !symb1Validated;
								// When all six flags hold, the roll button replaces stop and fail.
								// Otherwise stop and fail stay, and roll is hidden again.
								if (symb1Validated
										&& symb2Validated
										&& symb3Validated
										&& symb4Validated
										&& symb5Validated
										&& symb6Validated) {
									ivRoll.setImageResource(R.drawable.bouton_orange);
									ivRoll.setVisibility(View.VISIBLE);
									tvRoll.setVisibility(View.VISIBLE);
									ivStop.setVisibility(View.INVISIBLE);
									tvStop.setVisibility(View.INVISIBLE);
									ivFail.setVisibility(View.INVISIBLE);
									tvFail.setVisibility(View.INVISIBLE);
								} else {
									ivRoll.setVisibility(View.INVISIBLE);
									tvRoll.setVisibility(View.INVISIBLE);
									ivStop.setImageResource(R.drawable.bouton_vert);
									ivStop.setVisibility(View.VISIBLE);
									tvStop.setVisibility(View.VISIBLE);
									ivFail.setImageResource(R.drawable.bouton_rouge);
									ivFail.setVisibility(View.VISIBLE);
									tvFail.setVisibility(View.VISIBLE);
								}
							}
						});
						dixeIndex++;
					}
					// The second position lands in slot 1 if the first position drew nothing, and
					// in slot 2 otherwise.
					if (dixe2Symb != 0) {
						if (dixeIndex == 0) {
							final Drawable dSymb1 = DataHolder.symboles[dixe2Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb1.setImageDrawable(dSymb1);
							ivSymb1.setVisibility(View.VISIBLE);
							ivSymb1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb1Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb1Validated = !symb1Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							// At least one earlier face was placed, so this one takes slot 2.
							final Drawable dSymb2 = DataHolder.symboles[dixe2Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb2.setImageDrawable(dSymb2);
							ivSymb2.setVisibility(View.VISIBLE);
							ivSymb2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb2Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb2Validated = !symb2Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						}
						dixeIndex++;
					}
					// The third position takes slot 1, 2 or 3, depending on how many earlier
					// positions drew a face.
					if (dixe3Symb != 0) {
						if (dixeIndex == 0) {
							final Drawable dSymb1 = DataHolder.symboles[dixe3Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb1.setImageDrawable(dSymb1);
							ivSymb1.setVisibility(View.VISIBLE);
							ivSymb1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb1Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb1Validated = !symb1Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else if (dixeIndex == 1) {
							final Drawable dSymb2 = DataHolder.symboles[dixe3Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb2.setImageDrawable(dSymb2);
							ivSymb2.setVisibility(View.VISIBLE);
							ivSymb2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb2Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb2Validated = !symb2Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							// Both earlier positions drew faces, so this one takes slot 3.
							final Drawable dSymb3 = DataHolder.symboles[dixe3Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb3.setImageDrawable(dSymb3);
							ivSymb3.setVisibility(View.VISIBLE);
							ivSymb3.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb3Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb3.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb3Validated = !symb3Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						}
						dixeIndex++;
					}
					// The fourth position takes slot 1 to 4 the same way. At most three slots are
					// filled before it, so it always fits within maxSymbRef.
					if (dixe4Symb != 0) {
						if (dixeIndex == 0) {
							final Drawable dSymb1 = DataHolder.symboles[dixe4Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb1.setImageDrawable(dSymb1);
							ivSymb1.setVisibility(View.VISIBLE);
							ivSymb1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb1Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb1Validated = !symb1Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else if (dixeIndex == 1) {
							final Drawable dSymb2 = DataHolder.symboles[dixe4Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb2.setImageDrawable(dSymb2);
							ivSymb2.setVisibility(View.VISIBLE);
							ivSymb2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb2Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb2Validated = !symb2Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else if (dixeIndex == 2) {
							final Drawable dSymb3 = DataHolder.symboles[dixe4Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb3.setImageDrawable(dSymb3);
							ivSymb3.setVisibility(View.VISIBLE);
							ivSymb3.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb3Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb3.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb3Validated = !symb3Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							// All three earlier positions drew faces, so this one takes slot 4.
							final Drawable dSymb4 = DataHolder.symboles[dixe4Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb4.setImageDrawable(dSymb4);
							ivSymb4.setVisibility(View.VISIBLE);
							ivSymb4.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb4Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb4.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb4.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb4Validated = !symb4Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						}
						dixeIndex++;
					}
					// The fifth and sixth positions are shown only while fewer slots are filled
					// than wanted, so extra matches beyond maxSymbRef stay hidden.
					if (dixeIndex < maxSymbRef) {
						// A fifth face can only land in slot 5 when all four earlier positions
						// drew faces; otherwise it shifts down.
						if (dixe5Symb != 0) {
							if (dixeIndex == 0) {
								final Drawable dSymb1 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb1.setImageDrawable(dSymb1);
								ivSymb1.setVisibility(View.VISIBLE);
								ivSymb1.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb1Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb1Validated = !symb1Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 1) {
								final Drawable dSymb2 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb2.setImageDrawable(dSymb2);
								ivSymb2.setVisibility(View.VISIBLE);
								ivSymb2.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb2Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb2Validated = !symb2Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 2) {
								final Drawable dSymb3 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb3.setImageDrawable(dSymb3);
								ivSymb3.setVisibility(View.VISIBLE);
								ivSymb3.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb3Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb3.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb3Validated = !symb3Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 3) {
								final Drawable dSymb4 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb4.setImageDrawable(dSymb4);
								ivSymb4.setVisibility(View.VISIBLE);
								ivSymb4.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb4Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb4.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb4.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb4Validated = !symb4Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivRoll.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else {
								// Slot 5 is reached only when four faces are already shown and
								// maxSymbRef is at least 5.
								final Drawable dSymb5 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb5.setImageDrawable(dSymb5);
								ivSymb5.setVisibility(View.VISIBLE);
								ivSymb5.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb5Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb5.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb5.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb5Validated = !symb5Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							}
							dixeIndex++;
						}
					}
					// The sixth position is shown under the same limit, in the first free slot.
					if (dixeIndex < maxSymbRef) {
						if (dixe6Symb != 0) {
							if (dixeIndex == 0) {
								final Drawable dSymb1 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb1.setImageDrawable(dSymb1);
								ivSymb1.setVisibility(View.VISIBLE);
								ivSymb1.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb1Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb1Validated = !symb1Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 1) {
								final Drawable dSymb2 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb2.setImageDrawable(dSymb2);
								ivSymb2.setVisibility(View.VISIBLE);
								ivSymb2.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb2Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb2Validated = !symb2Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 2) {
								final Drawable dSymb3 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb3.setImageDrawable(dSymb3);
								ivSymb3.setVisibility(View.VISIBLE);
								ivSymb3.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb3Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb3.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb3Validated = !symb3Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 3) {
								final Drawable dSymb4 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb4.setImageDrawable(dSymb4);
								ivSymb4.setVisibility(View.VISIBLE);
								ivSymb4.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb4Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb4.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb4.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb4Validated = !symb4Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 4) {
								final Drawable dSymb5 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb5.setImageDrawable(dSymb5);
								ivSymb5.setVisibility(View.VISIBLE);
								ivSymb5.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb5Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb5.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb5.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb5Validated = !symb5Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else {
								// Slot 6 is reached only when five faces are already shown and
								// maxSymbRef is 6.
								final Drawable dSymb6 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb6.setImageDrawable(dSymb6);
								ivSymb6.setVisibility(View.VISIBLE);
								ivSymb6.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb6Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb6.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb6.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb6Validated = !symb6Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							}
						}
					}

					// Increment the roll counter.

					roll++;
				}
			}, 2000);
		} catch (Exception e) {
			// Failures during setup lead to the unknown-error dialog and leave the screen.
			e.printStackTrace();
			try {
				new AlertDialog.Builder(GameRollActivity.this)
				.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
				.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						goHistory(GameRollActivity.this);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info).show();
			} catch (Exception e2) {
				e2.printStackTrace();
				goHistory(GameRollActivity.this);
			}
		}
	}

    /**
     * Downloads one image into a private folder named by the type key, as a file named by
     * figureId, and reports a network failure through the result.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context ctx) {
            this.mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            return;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            // The result carries img, an optional imageView and network_failure for onPostExecute.
            Hashtable result = new Hashtable();
            try {
                Hashtable paramNavigation = params[0];
                // imageView is optional; without it onPostExecute has no view to update.
                if (paramNavigation.containsKey("imageView")) {
                    result.put("imageView", (ImageView) paramNavigation.get("imageView"));
                }

                String figureImage = (String) paramNavigation.get("figureImage");
                String figureId = (String) paramNavigation.get("figureId");
                String type = (String) paramNavigation.get("type");

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir(type, Context.MODE_PRIVATE);
                File imgFile = new File(directory, figureId);

                // The URL joins the media base held in DataHolder, the dixes-media path and the
                // image name.
                String imgUrl = DataHolder.dixeIO + "/dixes-media/" + figureImage;

                try {
                    URL url = new URL(imgUrl);

                    InputStream is = (InputStream) url.getContent();
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    is.close();
                    FileOutputStream out = new FileOutputStream(imgFile);
                    try {
                        // Saved as PNG, a lossless format, so the quality value of 100 has no
                        // effect.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    result.put("img", bm);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Only an IOException marks a network failure. Other exceptions reach the
                    // outer catch and return a result without any flag.
                    result.put("network_failure", "true");
                }
            }
            catch(Exception exc) {
                exc.printStackTrace();
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
            return;
        }

        /**
         * A network failure shows an error dialog whose OK leaves the screen. Otherwise the bitmap
         * goes to the view, when one was given.
         */
        protected void onPostExecute(Hashtable result) {
            try {
                if (result.containsKey("network_failure")) {
                    new android.support.v7.app.AlertDialog.Builder(GameRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameRollActivity.this);
                                }
                            }
                            )
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
                else if (result.containsKey("imageView")) {
                    ImageView imageView = (ImageView) result.get("imageView");
                    imageView.setImageBitmap((Bitmap) result.get("img"));
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Like ImageCallTask, but for figure images: it carries the label position in dixe and shows
     * the figure in that position's image view.
     */
    private class Image2CallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public Image2CallTask(Context ctx) {
            this.mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            return;
        }


        // Hashtable params : figureId, figureImage, imageView, dixe, type
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            Hashtable paramNavigation = params[0];
            if (paramNavigation.containsKey("imageView")) result.put("imageView", (ImageView) paramNavigation.get("imageView"));

            String figureImage = (String) paramNavigation.get("figureImage");
            String figureId = (String) paramNavigation.get("figureId");
            String type = (String) paramNavigation.get("type");

            // Position 1 to 6, as given by chooseDixesShow; the cast needs an Integer.
            result.put("dixe", (Integer) paramNavigation.get("dixe"));

            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir(type, Context.MODE_PRIVATE);
            File imgFile = new File(directory, figureId);

            String imgUrl = DataHolder.dixeIO + "/dixes-media/" + figureImage;

            try {
                URL url = new URL(imgUrl);

                InputStream is = (InputStream) url.getContent();
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                // A stream that does not decode is turned into an IOException, so it is reported
                // the same way as a network failure.
                if (bm == null) throw new IOException("image");
                FileOutputStream out = new FileOutputStream(imgFile);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                result.put("img", bm);

            } catch (IOException e) {
                e.printStackTrace();
                result.put("network_failure", "true");
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
            return;
        }

        protected void onPostExecute(Hashtable result) {
            try {
                if (result.containsKey("network_failure")) { // problème de réseau
                    new android.support.v7.app.AlertDialog.Builder(GameRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameRollActivity.this);
                                }
                            }
                            )
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
                else {
                    // Stops the figure wheel at that position and swaps the roll view for the
                    // figure.
                    int dixe = (Integer) result.get("dixe");

                    Log.d("GameRollActivity", "dixe : "+String.valueOf(dixe));

                    if (dixe == 1) {
                        wheelFigure1.stopWheel();

                        ivDixe1Roll.setVisibility(View.INVISIBLE);
                        ivDixe1.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe1.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 2) {
                        wheelFigure2.stopWheel();

                        ivDixe2Roll.setVisibility(View.INVISIBLE);

                        ivDixe2.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe2.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 3) {
                        wheelFigure3.stopWheel();

                        ivDixe3Roll.setVisibility(View.INVISIBLE);
                        ivDixe3.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe3.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 4) {
                        wheelFigure4.stopWheel();

                        ivDixe4Roll.setVisibility(View.INVISIBLE);
                        ivDixe4.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe4.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 5) {
                        wheelFigure5.stopWheel();

                        ivDixe5Roll.setVisibility(View.INVISIBLE);
                        ivDixe5.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe5.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 6) {
                        wheelFigure6.stopWheel();

                        ivDixe6Roll.setVisibility(View.INVISIBLE);
                        ivDixe6.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe6.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * This task refresh game file if network available and update UI
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;


        public NetworkCallTask(Context context) {
            mContext = context;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * @param params: params[0] : id de la partie
         */
        @Override
        protected Hashtable doInBackground(String... params) {
            // result holds ok, ko or unknown, plus an optional network_failure reason.
            // onPostExecute decides from these and from jAccount, jDeck and vDixes.
            Hashtable result = new Hashtable();
            result.put("result", "ok");

            String id = params[0];

            Log.d("GameRollActivity", "doInBackground");

            Boolean reloadNeeded = false;


            try {
                File cacheFile;
                SimpleDateFormat sdf;
                Date aujourdhui;
                JSONObject jInfo;
                cacheFile = null;
                sdf = null;
                aujourdhui = null;
                jInfo = null;

                try {
                    // Reconnects first when connected without an account. A failure keeps its
                    // message, which onPostExecute maps to a network or google text.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                }
                catch (Exception e) {
                    result.put("network_failure", e.getMessage());
                }

                {
                    // Online path: the account and the deck come from the server, sent with the
                    // account's token.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                        Hashtable header = new Hashtable();
                        header.put("jwt-token", DataHolder.account.getIdToken());

                        try {
                            try {
                                // Cleared first, so a failed request below leaves them null rather
                                // than holding older data.
                                jDeck = null;
                                jAccount = null;
                                // Get Account Info and dixes
                                jAccount = getJSONObjectFromURI("/account-id?account=" + DataHolder.email + "&locale=" + DataHolder.locale, header);

                                // An expired token triggers one reconnect and a single retry with
                                // the new token.
                                if (jAccount.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");

                                    simpleReconnect();

                                    header.put("jwt-token", DataHolder.account.getIdToken());
                                    jAccount = getJSONObjectFromURI("/account-id?account=" + DataHolder.email + "&locale=" + DataHolder.locale, header);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                result.put("network_failure", e.getMessage());
                            }

                            // sauvegarde si plus récent ou absent
                            if (jAccount != null && jAccount.getString("result").equals("ok")) {
                                // A good reply is compared with the cached line and written only
                                // when it differs; otherwise only the file time is refreshed.
                                result.put("result", "ok");

                                Boolean write_need = false;
                                // need to update the cache file ( if not exist or not equal )
                                if (fAccount == null || !fAccount.exists()) {
                                    write_need = true;
                                }
                                else {
                                    // check the content and write according to the result
                                    FileReader frAccount = new FileReader(fAccount);
                                    BufferedReader brAccount = new BufferedReader(frAccount);
                                    String theParameterString = brAccount.readLine();
                                    brAccount.close();

                                    if (!jAccount.toString().equals(theParameterString)) {
                                        write_need = true;
                                    }
                                }

                                if (write_need) {
                                    FileWriter fw = new FileWriter(fAccount);

                                    fw.write(jAccount.toString());
                                    fw.flush();
                                    fw.close();
                                }
                                else {
                                    // Touching the time marks the cache as checked.
                                    fAccount.setLastModified(new Date().getTime());
                                }
                            }
                            else {
                                // A bad reply falls back to the cached account, with result ko.
                                jAccount = null;
                                result.put("result", "ko");

                                if (fAccount != null && fAccount.exists()) {
                                    // check the content
                                    FileReader frAccount = new FileReader(fAccount);
                                    BufferedReader brAccount = new BufferedReader(frAccount);
                                    String theParameterString = brAccount.readLine();
                                    brAccount.close();

                                    if (theParameterString != null && !theParameterString.equals("")) {

                                        jAccount = new JSONObject(theParameterString);
                                    }
                                }
                            }


                            try {
                                header.put("jwt-token", DataHolder.account.getIdToken());

                                // Requests this game's default deck in the current locale.
                                jDeck = getJSONObjectFromURI("/get-deck?id=" + id + "&deckname=default&locale=" + DataHolder.locale, header);

                                if (jDeck.optString("result").equals("token_timeout")) {
                                    Log.d("MainActivity", "disconnected");

                                    simpleReconnect();

                                    header.put("jwt-token", DataHolder.account.getIdToken());
                                    jDeck = getJSONObjectFromURI("/get-deck?id=" + id + "&deckname=default&locale=" + DataHolder.locale, header);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                result.put("network_failure", e.getMessage());
                            }


                            // sauvegarde si plus récent ou absent
                            if (jDeck != null && jDeck.getString("result").equals("ok")) {
                                // The deck cache follows the same rule as the account: written
                                // only when the reply differs, touched otherwise.
                                result.put("result", "ok");

                                Boolean write_need = false;
                                // need to update the cache file ( if not exist or not equal )
                                if (fDeck == null || !fDeck.exists()) {
                                    write_need = true;
                                }
                                else {
                                    // check the content and write according to the result
                                    FileReader frAccount = new FileReader(fDeck);
                                    BufferedReader brAccount = new BufferedReader(frAccount);
                                    String theParameterString = brAccount.readLine();
                                    brAccount.close();

                                    if (!jDeck.toString().equals(theParameterString)) {
                                        write_need = true;
                                    }
                                }

                                if (write_need) {
                                    FileWriter fw = new FileWriter(fDeck);

                                    fw.write(jDeck.toString());
                                    fw.flush();
                                    fw.close();
                                }
                                else {
                                    fDeck.setLastModified(new Date().getTime());
                                }
                            }
                            else {
                                // A bad deck reply falls back to the cached deck, with result ko.
                                jDeck = null;
                                result.put("result", "ko");

                                if (fDeck != null && fDeck.exists()) {
                                    // check the content
                                    FileReader frAccount = new FileReader(fDeck);
                                    BufferedReader brAccount = new BufferedReader(frAccount);
                                    String theParameterString = brAccount.readLine();
                                    brAccount.close();

                                    if (theParameterString != null && !theParameterString.equals("")) {

                                        jDeck = new JSONObject(theParameterString);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any other failure, such as an unreadable cache, returns unknown with
                            // both objects cleared, which onPostExecute reports as an unknown
                            // error.
                            e.printStackTrace();
                            result.put("result", "unknown");
                            jDeck = null;
                            jAccount = null;
                            return result;
                        }


                    }
                    else {
                        // Offline or without an account: both caches must exist and be non-empty,
                        // or a network failure is returned and the load ends.
                        result.put("result", "ko");

                        if (!isCancelled()) {
                            if (fDeck == null || !fDeck.exists()) {
                                result.put("network_failure", "true");
                                return result;
                            }

                            // check the content
                            FileReader frAccount = new FileReader(fDeck);
                            BufferedReader brAccount = new BufferedReader(frAccount);
                            String theParameterString = brAccount.readLine();
                            brAccount.close();

                            if (theParameterString != null && !theParameterString.equals("")) {

                                jDeck = new JSONObject(theParameterString);
                            }
                            else {
                                result.put("network_failure", "true");
                                return result;
                            }

                            if (fAccount == null || !fAccount.exists()) {
                                result.put("network_failure", "true");
                                return result;
                            }

                            // check the content
                            FileReader frAccount1 = new FileReader(fAccount);
                            BufferedReader brAccount1 = new BufferedReader(frAccount1);
                            String theParameterString1 = brAccount1.readLine();
                            brAccount1.close();

                            if (theParameterString1 != null && !theParameterString1.equals("")) {

                                jAccount = new JSONObject(theParameterString1);
                            }
                            else {
                                result.put("network_failure", "true");
                                return result;
                            }
                        }
                    }

                }


                // A cancelled task stops here, before the per-dixe fetches.
                if (isCancelled()) return result;


                String[] dixesId;
                String[] notowned;
                JSONObject jFigureLocale;

                dixesId = new String[jAccount.getJSONArray("dixes").length()];

                // A deck with status no default means every dixe of the account is used, and none
                // is skipped as not owned.
                if (jDeck.has("status") && jDeck.getString("status").equals("no default")) {
                    // get all account.dixes.dixeId
                    for (int i = 0; i < jAccount.getJSONArray("dixes").length(); i++) {
                        dixesId[i] = jAccount.getJSONArray("dixes").getJSONObject(i).getString("dixeId");
                    }
                    notowned = null;
                }
                else {
                    // Otherwise the deck lists its own dixes and the ones not owned, both comma
                    // separated.
                    dixesId = jDeck.getString("dixesId").split(",");
                    notowned = jDeck.getString("notOwned").split(",");
                }

                // Get all figure of account
                for (int i = 0; i < dixesId.length; i++) {

                    // Ids listed as not owned are skipped.
                    if ((isCancelled() || notowned != null) && Arrays.asList(notowned).contains(dixesId[i])) {
                        Log.d("GameRollActivity", "not owned");
                        continue;
                    }

                    ContextWrapper cw = new ContextWrapper(GameRollActivity.this);
                    File directory = cw.getDir("dixe-" + DataHolder.locale, Context.MODE_PRIVATE);

                    // Dixe data is cached in dixe-<locale> under the dixe id. The game figure is
                    // cached in game-figure-<locale> under gameId, a dash and the dixe id.
                    cacheFile = new File(directory, dixesId[i]);

                    directory = cw.getDir("game-figure-" + DataHolder.locale, Context.MODE_PRIVATE);

                    File gameFile = new File(directory, id + "-" + dixesId[i]);

                    // ddMMyyyy compares calendar days: a cache modified earlier the same day
                    // formats to the same eight digits as now and is reused, while one from
                    // another day is fetched again.
                    sdf = new SimpleDateFormat("ddMMyyyy");
                    aujourdhui = new Date();

                    if (!isCancelled() && DataHolder.connected &&
                            (!cacheFile.exists() || !sdf.format(cacheFile.lastModified()).equals(sdf.format(aujourdhui)) || DataHolder.reloadJSON)
                            ) {
                        jInfo = null;
                        // Get the content from remote
                        try {
                            jInfo = getJSONObjectFromURI("/dixe?id=" + dixesId[i] + "&locale=" + DataHolder.locale);


                            // sauvegarde si plus récent ou absent
                            reloadNeeded = false;
                            // reloadNeeded is reused here to mean a write is needed: true when the
                            // cache is missing or its line differs from the reply.
                            if (jInfo != null && jInfo.getString("result").equals("ok")) {
                                if (!cacheFile.exists()) {
                                    reloadNeeded = true;
                                }

                                if (!reloadNeeded) {
                                    // check the content and write according to the result
                                    FileReader fr = new FileReader(cacheFile);
                                    BufferedReader br = new BufferedReader(fr);
                                    String theParameterString = br.readLine();
                                    br.close();

                                    if (!jInfo.toString().equals(theParameterString)) {
                                        reloadNeeded = true;
                                    }
                                }
                            }
                            else {
                                // A reply other than ok leaves jInfo null, so this dixe is not
                                // added this time, although the cache file's time is still
                                // refreshed below.
                                jInfo = null;
                            }

                            if (reloadNeeded) {
                                FileWriter fw = new FileWriter(cacheFile);

                                fw.write(jInfo.toString());
                                fw.flush();
                                fw.close();
                            }
                            else {
                                cacheFile.setLastModified(new Date().getTime());
                            }
                        }
                        catch (Exception e) {
                            // Network or parse failures fall back to the cached line.
                            Log.d("GameRollActivity", "exception");

                            // fall back on the cached content
                            if (cacheFile.exists()) {
                                FileReader fr = new FileReader(cacheFile);
                                BufferedReader br = new BufferedReader(fr);
                                String theParameterString = br.readLine();
                                br.close();

                                if (theParameterString != null && !theParameterString.equals("")) {

                                    jInfo = new JSONObject(theParameterString);
                                }
                            }
                        }
                    }
                    else {
                        // check the content
                        if (!isCancelled() && cacheFile.exists()) {
                            // Fresh today, or offline: the cached line is used as it is.
                            FileReader fr = new FileReader(cacheFile);
                            BufferedReader br = new BufferedReader(fr);
                            String theParameterString = br.readLine();
                            br.close();

                            if (theParameterString != null && !theParameterString.equals("")) {

                                jInfo = new JSONObject(theParameterString);
                            }
                            else {
                                jInfo = null;
                            }
                        }
                        else {
                            jInfo = null;
                        }
                    }

                    if (!isCancelled() && DataHolder.connected &&
                            (!gameFile.exists() || !sdf.format(gameFile.lastModified()).equals(sdf.format(aujourdhui)) || DataHolder.reloadJSON)
                            ) {
                        jFigureLocale = null;
                        // Get the content from remote
                        try {
                            // The figure request needs the dixe's identifiant, so it depends on
                            // jInfo from the step above. Without jInfo the call throws and the
                            // cached figure is used.
                            jFigureLocale = getJSONObjectFromURI("/game-figure?id=" + jInfo.getString("identifiant") + "&gameId=" + id + "&locale=" + DataHolder.locale);


                            // sauvegarde si plus récent ou absent
                            reloadNeeded = false;
                            if (jFigureLocale != null && jFigureLocale.getString("result").equals("ok")) {
                                if (!gameFile.exists()) {
                                    reloadNeeded = true;
                                }

                                if (!reloadNeeded) {
                                    // check the content and write according to the result
                                    FileReader fr = new FileReader(gameFile);
                                    BufferedReader br = new BufferedReader(fr);
                                    String theParameterString = br.readLine();
                                    br.close();

                                    if (!jFigureLocale.toString().equals(theParameterString)) {
                                        reloadNeeded = true;
                                    }
                                }
                            }
                            else {
                                jFigureLocale = null;
                            }

                            if (reloadNeeded) {
                                FileWriter fw = new FileWriter(gameFile);

                                fw.write(jFigureLocale.toString());
                                fw.flush();
                                fw.close();
                            }
                            else {
                                gameFile.setLastModified(new Date().getTime());
                            }
                        }
                        catch (Exception e) {
                            Log.d("GameRollActivity", "exception");

                            // fall back on the cached content
                            if (gameFile.exists()) {
                                FileReader fr = new FileReader(gameFile);
                                BufferedReader br = new BufferedReader(fr);
                                String theParameterString = br.readLine();
                                br.close();

                                if (theParameterString != null && !theParameterString.equals("")) {

                                    jFigureLocale = new JSONObject(theParameterString);
                                }
                            }
                        }
                    }
                    else {
                        // check the content
                        if (!isCancelled() && gameFile.exists()) {
                            FileReader fr = new FileReader(gameFile);
                            BufferedReader br = new BufferedReader(fr);
                            String theParameterString = br.readLine();
                            br.close();

                            if (theParameterString != null && !theParameterString.equals("")) {

                                jFigureLocale = new JSONObject(theParameterString);
                            }
                            else {
                                jFigureLocale = null;
                            }
                        }
                        else {
                            jFigureLocale = null;
                        }
                    }


                    // Only dixes with both replies, or both caches, become entries, and their
                    // faces are stored counted from 0.
                    if (!isCancelled() && jInfo != null && jFigureLocale != null) {
                        Hashtable figure = new Hashtable();

                        // id de la dixe
                        figure.put("dixeId", dixesId[i]);

                        // le nom de la dixe
                        figure.put("label", jInfo.getString("Label"));
                        // le niveau de rareté de la dixe
                        figure.put("level", jInfo.getString("level"));
                        // l'id de la figure associé
                        figure.put("figureId", jInfo.getString("identifiant"));

                        // l'image de la dixe
                        figure.put("figureImage", jInfo.getString("Image"));
                        // l'image du skill sur la dixe
                        figure.put("figureImageSkill", jInfo.getString("perso_skills"));

                        // le symbole 1
                        figure.put("symb1", jInfo.getInt("symb1") - 1);
                        // le symbole 2
                        figure.put("symb2", jInfo.getInt("symb2") - 1);
                        // le symbole 3
                        figure.put("symb3", jInfo.getInt("symb3") - 1);
                        // le symbole 4
                        figure.put("symb4", jInfo.getInt("symb4") - 1);
                        // le symbole 5
                        figure.put("symb5", jInfo.getInt("symb5") - 1);

                        // le skill associé à la figure
                        figure.put("figureSkill", jFigureLocale.getString("skillLabel"));
                        figure.put("figureSkillType", jFigureLocale.getString("skillType"));

                        Log.d("GameRollActivity", "add dixe : " + dixesId[i]);

                        vDixes.add(figure);
                    }
                }
            }
            catch (Exception e) {
                // An error outside the per-request handlers ends the loop and keeps the dixes
                // added so far.
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the UI thread after the load and does nothing if the task was cancelled. The
         * checks run in order: unknown error, missing account or deck, network trouble, too few
         * dixes, and only then does the game start.
         */
        @Override
        protected void onPostExecute(Hashtable result) {

            try {
                if (!isCancelled()) {

                    if (result.get("result").equals("unknown")) {
                        new AlertDialog.Builder(GameRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    else if (jAccount == null || jDeck == null) {
                        new AlertDialog.Builder(GameRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    else if (result.containsKey("network_failure") || result.get("result").equals("ko")) {
                        // Network trouble or a ko reply shows the failure icon with a message, and
                        // the game does not start on this path even if cached data was loaded.
                        // Reload restarts the activity with the same intent.
                        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                        if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("network")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                        }
                        if (result.containsKey("network_failure") && ((String) result.get("network_failure")).equals("google")) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                        }

                        ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                        ivDisconnected.setVisibility(View.VISIBLE);
                        ivDisconnected.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                new AlertDialog.Builder(GameRollActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(network_msg)
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                                startActivity(getIntent());
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();

                            }
                        });
                    }
                    else if (vDixes.size() < 10) {
                        // Fewer than ten usable dixes: the error dialog sends the player back
                        // through the history.
                        new AlertDialog.Builder(GameRollActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    else {
                        // Enough dixes: turn 1 begins with the first deal.
                        startNewGame();
                    }

                    // The progress bar is hidden on every path that was not cancelled.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                // A failure here shows the page error dialog and leaves; if that fails too, the
                // screen is left directly.
                e.printStackTrace();

                try {
                    new AlertDialog.Builder(GameRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameRollActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
                catch (Exception e2) {
                    e2.printStackTrace();

                    goHistory(GameRollActivity.this);
                }
            }
        }


        @Override
        protected void onPreExecute() {
        }
    }
}
