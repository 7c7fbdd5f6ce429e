package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Hashtable;

import org.json.JSONObject;

public class GameRollActivity extends ParentActivity
{
	private Boolean   firstLoad,turnStarted;
	private int       turn;
	
	private File      fDeck      = null;
	private File      fAccount   = null;
	private File      directory  = null;
	private File      fRollDixe  = null;
	private ImageView ivPlay     = null;
	private ImageView ivStop     = null;
	private ImageView ivFail     = null;
	private ImageView ivAdd2     = null;
	private ImageView ivAdd3     = null;
	private ImageView ivAdd4     = null;
	private ImageView ivAdd5     = null;
	private ImageView ivDel2     = null;
	private ImageView ivDel3     = null;
	private ImageView ivDel4     = null;
	private ImageView ivDel5     = null;
	private TextView  tvPlay     = null;
	private TextView  tvStop     = null;
	private TextView  tvFail     = null;
	private String    gameId;
	private String[]  sPlayers;
	private int[]     iPoint1,iPoint2,iPoint3,iPoint4,iPoint5,iPoint6;
	private int       nbPlayers,iPlayer,score[],roll,addScore;
	private int[]     intArray;
	private EditText  etPlayer1,etPlayer2,etPlayer3,etPlayer4,etPlayer5;

	// skillX = 0 si pas de pouvoir, 1 si pouvoir detenu, 2 si pouvoir utilise
	private int[]     skill1Status,skill2Status,skill3Status,skill4Status,skill5Status,skill6Status;
	private TextView  tvDixe1,tvDixe2,tvDixe3,tvDixe4,tvDixe5,tvDixe6,tvRoll,tvNextPlayer,tvScore,tvAddScore,tvPlayer,tvTurn;
	private ImageView ivDixe1,ivDixe2,ivDixe3,ivDixe4,ivDixe5,ivDixe6,ivDixe1Roll,ivDixe2Roll,ivDixe3Roll,ivDixe4Roll,ivDixe5Roll,ivDixe6Roll,ivSymb1Roll,ivSymb2Roll,ivSymb3Roll,ivSymb4Roll,ivSymb5Roll,ivSymb6Roll;
	private ImageView ivPoint1,ivPoint2,ivPoint3,ivPoint4,ivPoint5,ivPoint6;
	private ImageView ivSymb1,ivSymb2,ivSymb3,ivSymb4,ivSymb5,ivSymb6;
	private ImageView ivRoll,ivNextPlayer,ivDisconnected;
	private Boolean   firstRoll;
	private ProgressBar pbGlobal;
	private AsyncTask networkCall;
	private ConstraintLayout rootContainer;
	private String    network_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_roll);
		
		// The screen is kept on for as long as this activity is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// get the root container
		rootContainer = (ConstraintLayout) this.findViewById(R.id.rootContainer);

		// symboles dixes, 9 normaux et le symbole perso
		if (DataHolder.symboles==null)
		{
			DataHolder.symboles = new Drawable[] {ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
		}

		// The activity must be started with a "gameId" extra; it names this game's deck file and
		// is passed to the network fetch.
		gameId   = this.getIntent().getExtras().getString("gameId");
		
		// repertoire de sauvegarde du jeu
		ContextWrapper cw = new ContextWrapper(this);
		// Context.getDir creates the directory if needed, privately, under the app's data folder.
		directory         = cw.getDir("decks", Context.MODE_PRIVATE);
		
		// fichier de sauvegarde du jeu
		fDeck             = new File(directory, "game_"+gameId);
		
		// compte
		File directory_json = cw.getDir("json-"+DataHolder.locale, Context.MODE_PRIVATE);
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
		// The add and delete buttons form a chain: only the next add and the last delete are
		// shown. Players are therefore added and removed at the end, and nbPlayers stays between 1
		// and 5.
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
		// Removing player 2 brings the game back to solo play.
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
		ivRoll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				ivRoll.setImageResource(R.drawable.bouton_orange_clicked);
				
				Log.d("GameRollActivity","ivRoll");


				// The saved game is a single-line JSON object in rollDiXe. Each button reads it,
				// updates its fields and overwrites the whole file. If the file is missing or
				// unreadable, the roll starts from an empty object.
				JSONObject jRoll;
				try
				{
					BufferedReader br     = new BufferedReader(new FileReader(fRollDixe));
					String       line     = br.readLine();
					jRoll = new JSONObject(line);
				}
				catch (Exception e)
				{
					jRoll = new JSONObject();
				}

				// The first roll reads the player names from the entry fields. Only fields 1 to
				// nbPlayers are used, so sPlayers must hold at least nbPlayers entries.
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
						// A blank name is replaced by the localised player label and the player's
						// number, for example the second player becomes the label followed by "
						// 2".
						if (sPlayers[ip-1].equals("")) { sPlayers[ip-1] = DataHolder.res.getString(R.string.msg_info_player)+" "+String.valueOf(ip); }
					}
					
					// The current-player label exists only in multiplayer and starts on the first
					// player.
					if (nbPlayers!=1) { tvPlayer.setVisibility(View.VISIBLE);tvPlayer.setText(sPlayers[0]); }
				}
				
				// relance impossible tant qu'un pouvoir est disponible sans avoir ete utilise
				if ((iPoint1[iPlayer-1] != 1) && (iPoint2[iPlayer-1] != 1) && (iPoint3[iPlayer-1] != 1) && (iPoint4[iPlayer-1] != 1) && (iPoint5[iPlayer-1] != 1) && (iPoint6[iPlayer-1] != 1))
				{
					// Setting turnStarted ends the assignment phase, so from now on die taps
					// toggle skill status instead of moving powers.
					turnStarted = true;
					startNewRound();
					try
					{
						// Player names and the player count are written only by the roll handler.
						// The other handlers keep whatever this write left in the file.
						jRoll.put("nbPlayers",nbPlayers);
						for (int ip=1;ip<=nbPlayers;ip++)
						{
							jRoll.put("player"+String.valueOf(ip),sPlayers[ip-1]);
						}
						jRoll.put("iPlayer",iPlayer);
						// firstRoll is saved before it is cleared below, so the file written by
						// the first roll still holds true, alongside the action ivFirstRoll.
						jRoll.put("firstRoll",firstRoll);
						jRoll.put("firstLoad",firstLoad);
						jRoll.put("turn",turn);
						jRoll.put("turnStarted",turnStarted);
						for (int i=0;i<6;i++)
						{
							Log.d("GameRollActivity","ivRoll : intArray : "+String.valueOf(intArray[i]));
							jRoll.put("intArray"+String.valueOf(i), intArray[i]);
						}
						// Scores, pending points, the roll count and powers are saved only from
						// the second roll on. Before that, the restore dialog shows 0 for players
						// whose score key is absent.
						if (firstRoll)
						{
							firstRoll = false;
							jRoll.put("action","ivFirstRoll");
						}
						else
						{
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
						// Only the current player's skill statuses are saved, under unnumbered
						// keys.
						jRoll.put("skill1Status", skill1Status[iPlayer-1]);
						jRoll.put("skill2Status", skill2Status[iPlayer-1]);
						jRoll.put("skill3Status", skill3Status[iPlayer-1]);
						jRoll.put("skill4Status", skill4Status[iPlayer-1]);
						jRoll.put("skill5Status", skill5Status[iPlayer-1]);
						jRoll.put("skill6Status", skill6Status[iPlayer-1]);
						FileWriter fileWriter = new FileWriter(fRollDixe);
						fileWriter.write(jRoll.toString());
						fileWriter.flush();
						fileWriter.close();
					}
					catch (Exception e) { }
				}
				else
				{
					// The button image is set back because the roll is refused and no new round
					// starts.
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
		ivNextPlayer.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// The pressed image remains until the button is shown again with its normal image
				// at the end of a turn.
				ivNextPlayer.setImageResource(R.drawable.bouton_orange_clicked);
				Log.d("GameRollActivity","ivNextPlayer");
				iPlayer++;
				// The roll count restarts for the incoming player.
				roll = 1;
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
				tvDixe1.setBackgroundResource(0);
				tvDixe2.setBackgroundResource(0);
				tvDixe3.setBackgroundResource(0);
				tvDixe4.setBackgroundResource(0);
				tvDixe5.setBackgroundResource(0);
				tvDixe6.setBackgroundResource(0);
				ivPoint1.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
				ivPoint2.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
				ivPoint3.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
				ivPoint4.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
				// Skill statuses are cleared for the incoming player, so held or used skills never
				// carry over between players.
				skill1Status[iPlayer-1]=0;
				skill2Status[iPlayer-1]=0;
				skill3Status[iPlayer-1]=0;
				skill4Status[iPlayer-1]=0;
				skill5Status[iPlayer-1]=0;
				skill6Status[iPlayer-1]=0;
				// iPlayer is 1-based. Going past the last player wraps to player 1 and counts a
				// new turn.
				if (iPlayer==nbPlayers+1)
				{
					iPlayer=1;
					turn++;
				}
				else
				{
					// A player with no earned powers has nothing to assign, so the turn is marked
					// started at once and the dice are rolled without waiting.
					if ((iPoint1[iPlayer-1] == 0) && (iPoint2[iPlayer-1] == 0) && (iPoint3[iPlayer-1] == 0) && (iPoint4[iPlayer-1] == 0) && (iPoint5[iPlayer-1] == 0))
					{
						turnStarted = true;
					}
				}
				// Powers placed on dice last turn go back to state 1, so the player has to place
				// them again before rolling.
				if (iPoint1[iPlayer-1] == 2) { iPoint1[iPlayer-1] = 1; }
				if (iPoint2[iPlayer-1] == 2) { iPoint2[iPlayer-1] = 1; }
				if (iPoint3[iPlayer-1] == 2) { iPoint3[iPlayer-1] = 1; }
				if (iPoint4[iPlayer-1] == 2) { iPoint4[iPlayer-1] = 1; }
				if (iPoint5[iPlayer-1] == 2) { iPoint5[iPlayer-1] = 1; }
				if (iPoint6[iPlayer-1] == 2) { iPoint6[iPlayer-1] = 1; }
				// After the increment, iPlayer can only be 1 if it wrapped past the last player,
				// so this branch is the start of a new turn for everyone.
				if (iPlayer==1)
				{
					if (iPoint1[iPlayer-1] == 1) { ivPoint1.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint2[iPlayer-1] == 1) { ivPoint2.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint3[iPlayer-1] == 1) { ivPoint3.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint4[iPlayer-1] == 1) { ivPoint4.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint5[iPlayer-1] == 1) { ivPoint5.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					if (iPoint6[iPlayer-1] == 1) { ivPoint6.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP); }
					tvScore.setText(DataHolder.res.getString(R.string.msg_games_score)+" : "+String.valueOf(score[iPlayer-1]));
					if (nbPlayers!=1) { tvPlayer.setText(sPlayers[iPlayer-1]); }
					startTurn();
				}
				else if ((iPoint1[iPlayer-1] == 0) && (iPoint2[iPlayer-1] == 0) && (iPoint3[iPlayer-1] == 0) && (iPoint4[iPlayer-1] == 0) && (iPoint5[iPlayer-1] == 0))
				{
					tvScore.setText(DataHolder.res.getString(R.string.msg_games_score)+" : "+String.valueOf(score[iPlayer-1]));
					if (nbPlayers!=1) { tvPlayer.setText(sPlayers[iPlayer-1]); }
					startNewRound();
				}
				else
				{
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
					// intArray holds one entry per die, and its position maps to tvDixe1 to
					// tvDixe6. The handlers are attached again on every player change, which
					// replaces the previous ones.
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
						tv.setVisibility(View.VISIBLE);
						// This is a final copy of the position so the handler remembers which die
						// it belongs to.
						final int dixeId=posDixe;
						tv.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// While the turn has not started, tapping a die hands out or takes
								// back a power. Once the dice are rolled, tapping instead toggles
								// the skill on that die between held (green border) and used (red
								// border).
								if (!turnStarted)
								{
									// The border doubles as the per-die state: no background means
									// no power is assigned to this die. Backgrounds are cleared
									// when the next player takes over, so every die starts
									// unassigned.
									if (view.getBackground()==null)
									{
										// Available powers are handed out from 6 down to 1: the
										// die takes the highest-numbered power in state 1. That
										// power moves to state 2 (assigned), which is shown with
										// the gold tint.
										if (iPoint6[iPlayer-1] == 1)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint6[iPlayer-1]=2;
											ivPoint6.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint5[iPlayer-1] == 1)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint5[iPlayer-1]=2;
											ivPoint5.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint4[iPlayer-1] == 1)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint4[iPlayer-1]=2;
											ivPoint4.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint3[iPlayer-1] == 1)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint3[iPlayer-1]=2;
											ivPoint3.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint2[iPlayer-1] == 1)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=1; } else if (dixeId==2) { skill2Status[iPlayer-1]=1; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=1; } else if (dixeId==4) { skill4Status[iPlayer-1]=1; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=1; } else if (dixeId==6) { skill6Status[iPlayer-1]=1; }
											iPoint2[iPlayer-1]=2;
											ivPoint2.setColorFilter(0xffd7af0d, android.graphics.PorterDuff.Mode.SRC_ATOP);
											view.setBackgroundResource(R.drawable.border_large_green);
										}
										else if (iPoint1[iPlayer-1] == 1)
										{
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
										// Taking a power back releases the highest-numbered power
										// in state 2, returning it to 1 with the green tint, and
										// clears the skill on the tapped die.
										if (iPoint6[iPlayer-1] == 2)
										{
											if (dixeId==1) { skill1Status[iPlayer-1]=0; } else if (dixeId==2) { skill2Status[iPlayer-1]=0; }
											else if (dixeId==3) { skill3Status[iPlayer-1]=0; } else if (dixeId==4) { skill4Status[iPlayer-1]=0; }
											else if (dixeId==5) { skill5Status[iPlayer-1]=0; } else if (dixeId==6) { skill6Status[iPlayer-1]=0; }
											iPoint6[iPlayer-1]=1;
											ivPoint6.setColorFilter(0xff69cd7b, android.graphics.PorterDuff.Mode.SRC_ATOP);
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
				
				// The next-player state is merged into the existing save. If the file cannot be
				// read, the exception is swallowed and nothing is written.
				try
				{
					BufferedReader br     = new BufferedReader(new FileReader(fRollDixe));
					String         line     = br.readLine();
					JSONObject jRoll = new JSONObject(line);

					jRoll.put("iPlayer", iPlayer);
					Log.d("GameRollActivity","put action ivNextPlayer");
					// "action" records which button produced the saved state.
					jRoll.put("action", "ivNextPlayer");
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
		ivStop.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				ivStop.setImageResource(R.drawable.bouton_vert_clicked);
				
				Log.d("GameRollActivity","ivStop");

				// addScore is cleared right after being banked, so the same turn's points cannot
				// be added twice.
				score[iPlayer-1]+=addScore;
				addScore=0;
				// Thresholds are strict and checked after the turn's points are banked. For
				// example, a score of 250 plus addScore 100 gives 350, which is over 300, so power
				// 1 goes from 0 to 1. A total of exactly 300 unlocks nothing. These numbers must
				// match the ones shown in the description dialog.
				if ((score[iPlayer-1]>300) && (iPoint1[iPlayer-1] == 0)) { iPoint1[iPlayer-1] = 1; }
				if ((score[iPlayer-1]>600) && (iPoint2[iPlayer-1] == 0)) { iPoint2[iPlayer-1] = 1; }
				// A power can only be unlocked from state 0, never from 1 or 2, so a power already
				// held or assigned to a die is never reset here. The roll-count thresholds are
				// strict: a turn stopped after exactly 4 rolls does not pass the first test. The
				// first must exceed 4 and the second must exceed 6.
				if ((roll>4) && (iPoint5[iPlayer-1] == 0)) { iPoint3[iPlayer-1] = 1; }
				if ((roll>6) && (iPoint6[iPlayer-1] == 0)) { iPoint4[iPlayer-1] = 1; }
				tvScore.setText(DataHolder.res.getString(R.string.msg_games_score)+" : "+String.valueOf(score[iPlayer-1]));
				tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points)+" : 0");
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
				// In solo play there is no next-player step, so stopping also clears die borders,
				// returns placed powers to state 1, counts a new turn and starts it here.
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

				try
				{
					BufferedReader br     = new BufferedReader(new FileReader(fRollDixe));
					String         line     = br.readLine();
					JSONObject jRoll = new JSONObject(line);

					jRoll.put("iPlayer", iPlayer);
					Log.d("GameRollActivity","put action ivStop");
					// Stop and Fail both save under the action ivStopFail.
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
				// The solo end-of-turn path is the same as for Stop: clear borders, return placed
				// powers to 1, count a new turn and start it.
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

				// This merges the failed-turn state into the save file; a missing or unreadable
				// file silently skips the write.
				try
				{
					BufferedReader br     = new BufferedReader(new FileReader(fRollDixe));
					String         line     = br.readLine();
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
		
		// One description dialog is built once and shared by all the power icons.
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
		// The 300, 600, 4 and 6 shown to the player repeat the unlock thresholds used when points
		// are banked; change both places together.
		txt.setText(DataHolder.res.getString(R.string.msg_games_rollTargets1)+String.valueOf(300)+DataHolder.res.getString(R.string.msg_games_rollTargets2)+String.valueOf(600)+DataHolder.res.getString(R.string.msg_games_rollTargets3)+String.valueOf(4)+DataHolder.res.getString(R.string.msg_games_rollTargets4)+String.valueOf(6)+DataHolder.res.getString(R.string.msg_games_rollTargets5));
		adDescription.setView(dView);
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

		tvAddScore     = (TextView)  this.findViewById(R.id.textView_turn_score);
		tvAddScore.setTypeface(font_quicksand);
		tvAddScore.setTextColor(Color.parseColor("#000000"));

		tvScore    = (TextView)  this.findViewById(R.id.textView_score);
		tvScore.setTypeface(font_quicksand_bold);
		tvScore.setTextColor(Color.parseColor("#000000"));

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
			try
			{
				reconnect();
			}
			catch (Exception e)
			{
		    	network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
		    	// The exception message selects the text: "network" and "google" each have their
		    	// own cached-mode message, and anything else gets the generic one.
		    	if (e.getMessage().equals("network")) { network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache); }
		    	if (e.getMessage().equals("google")) { network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache); }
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

		startFiguresWheels();

		tvPlayer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The ranking dialog is only offered in multiplayer; in solo play a tap does
				// nothing.
				if (nbPlayers>1)
				{
					String scores = new String();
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
		
		tvScore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// This is the same ranking dialog as the player label, opened from the score.
				if (nbPlayers>1)
				{
					String scores = new String();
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

		// An existing save offers a choice to continue it or restart; there is one save slot,
		// shared by every gameId.
		if (fRollDixe.exists()) 
		{
			String message = new String(DataHolder.res.getString(R.string.msg_games_reload)+"\n\n"+"\n ");

			try
			{
				BufferedReader br = new BufferedReader(new FileReader(fRollDixe));
				String line = br.readLine();
				JSONObject jRoll = new JSONObject(line);
				message +="     "+DataHolder.res.getString(R.string.msg_games_turn)+" "+jRoll.get("turn")+"\n\n";
				// nbPlayers is read back as an Integer, which is how JSONObject parses a small
				// whole number.
				for (int ip=1;ip<=((Integer) jRoll.get("nbPlayers")).intValue();ip++)
				{
					message += jRoll.get("player"+String.valueOf(ip))+" : ";
					// The score key is absent until a player has a saved score, so 0 is shown
					// instead.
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
						// The save is deleted before the game data is fetched again, so the
						// restart cannot pick the old state back up.
						fRollDixe.delete();
						networkCall = new NetworkCallTask(GameRollActivity.this).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR,gameId);
					}
				});
				alertDialog.setPositiveButton(DataHolder.res.getString(R.string.msg_button_continue), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						loadGame();
					}
				});
				final AlertDialog ad = alertDialog.create();
				LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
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
			// Without a save, the game data is fetched straight away in the background.
			networkCall = new NetworkCallTask(GameRollActivity.this).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR,gameId);
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// The background fetch is cancelled with interruption when the screen is no longer
		// visible.
		if (networkCall!=null) { networkCall.cancel(true); }
	}

	@Override
	protected void onResume()
	{
		Log.d("GameActivity","onResume");  
		View testview = findViewById(android.R.id.content);
		if (testview == null) { Log.d("Game Activity","content is null"); } else {Log.d("Game Activity","content is not null"); }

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
		    	if (e.getMessage().equals("network")) { network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache); }
		    	if (e.getMessage().equals("google")) { network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache); }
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

		super.onResume();
	}
}
