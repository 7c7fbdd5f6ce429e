package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.Hashtable;

import org.json.JSONObject;

public class GameInitPuzzleActivity extends ParentMenuActivity {
	private boolean working = false;
	private ProgressBar pbGlobal;
	private ImageView bPlay;
	private TableLayout tlGames, tlLevels;
	private AppCompatTextView tvChallengeMsg;
	private TextView tvAlert, tvChallengeAccept, tvChallengeRefuse;
	private ImageView ivChallengeAccept, ivChallengeRefuse;
	private String gameId;
	private int type;
	private Context mContext;
	private String network_msg = "";
	private Boolean loaded, waitChallenge;

	/**
	 * Creates a game on the server for the current type and, on success, opens the screen for that
	 * type. The activity's working flag keeps a second create from being sent while one is in
	 * flight.
	 */
	private class CreateCallTask extends AsyncTask<Hashtable , Void, Hashtable> {
		private Context mContext;

		public CreateCallTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// The spinner is shown only when no create is running. A task started during one still
			// runs and reports "working".
			if (!GameInitPuzzleActivity.this.working) {
				GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.VISIBLE);
			}
		}

		protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> mobj = new Hashtable<String, Object>();
			Hashtable myHashtable = (Hashtable) (params[0]);
			JSONObject json;
			String shared = "private";
			String gameId = (String) (myHashtable.get("gameId"));
			// Type 1 is sent unchanged with level 0. Only types 0 and 2 read extra keys from the
			// parameter table.
			int createType = GameInitPuzzleActivity.this.type;
			int level = 0;
			if (GameInitPuzzleActivity.this.type == 0) {
				// Type 0 needs an Integer under "level". A missing key fails the unboxing, and the
				// outer catch reports "ko".
				level = (int) myHashtable.get("level");
			} else if (GameInitPuzzleActivity.this.type == 2) {
				// private games are created as type 3, public ones as type 4
				shared = (String) myHashtable.get("shared");
				createType = 3;
				if (!shared.equals("private")) {
					createType = 4;
				}
			}
			String urlstr = "/create-game?id=" + gameId + "&type=" + createType + "&level=" + level + "&nbPlayers=0&nbDixes=0&locale=" + DataHolder.locale;
			Log.d("GameInitPuzzle", "CreateCallTask");

			mobj.put("level", level);
			mobj.put("problem", "false");
			try {
				mobj.put("result", "ok");

				if (GameInitPuzzleActivity.this.working) {
					mobj.put("result", "working");
				} else {
					Log.d("GameInitPuzzle", "working true 5");
					// Set before any network call, so a task started meanwhile takes the "working"
					// branch.
					GameInitPuzzleActivity.this.working = true;
					Hashtable headers = new Hashtable();
					try {
						// A connected session without an account is restored first. If that
						// throws, the failure message is kept, and the account check below still
						// decides whether the request is sent.
						if (DataHolder.connected && DataHolder.account == null) {
							GameInitPuzzleActivity.this.reconnect();
						}
					} catch (Exception e) {
						mobj.put("network_failure", e.getMessage());
						mobj.put("result", "ko");
					}
					if (DataHolder.connected && DataHolder.account != null) {
						headers.put("jwt-token", DataHolder.account.getIdToken());
						try {
							json = getJSONObjectFromURI(urlstr, headers);
							// A timed-out token gets one reconnect and one retry. A second timeout
							// is passed on as the response.
							if (json.optString("result").equals("token_timeout")) {
								Log.d("MainActivity", "disconnected");
								GameInitPuzzleActivity.this.simpleReconnect();
								headers.put("jwt-token", DataHolder.account.getIdToken());
								json = getJSONObjectFromURI(urlstr, headers);
							}
							mobj.put("type", "discover");
							mobj.put("json", json);
							mobj.put("gameId", gameId);
							mobj.put("result", "ok");
						} catch (Exception e) {
							mobj.put("network_failure", e.getMessage());
							mobj.put("result", "ko");
						}
					} else {
						// This "ko" carries no network_failure, so onPostExecute shows no dialog
						// for it.
						mobj.put("result", "ko");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mobj.put("result", "ko");
			}

			return mobj;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			try {
				GameInitPuzzleActivity.this.bPlay.setImageResource(R.drawable.bouton_vert);
				Log.d("GameInitPuzzle", "onPostExecute");
				// An error dialog appears only for "ko" with a network_failure message. The text
				// defaults to the page error and is replaced when the message is exactly "network"
				// or "google".
				if (((String) result.get("result")).equals("ko") && result.containsKey("network_failure")) {
					GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
					if (result.containsKey("network_failure")) {
						if (((String) (result.get("network_failure"))).equals("network")) {
							GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
						}
					}
					if (result.containsKey("network_failure")) {
						if (((String) (result.get("network_failure"))).equals("google")) {
							GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
						}
					}
					new AlertDialog.Builder(GameInitPuzzleActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(GameInitPuzzleActivity.this.network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
				} else if (((String) result.get("result")).equals("ok")) {
					Log.d("GameInitPuzzle", "result ok");
					if (((String) result.get("problem")).equals("false")) {
						Log.d("GameInitPuzzle", "problem false");
						// getString throws when "key" is absent, and the outer catch then shows
						// the generic error dialog.
						JSONObject json = (JSONObject) result.get("json");
						Intent intent;
						Log.d("GameInitPuzzle", "type : " + String.valueOf(GameInitPuzzleActivity.this.type));
						if (GameInitPuzzleActivity.this.type == 0) {
							Log.d("GameInitPuzzle", "type = 0");
							intent = new Intent(GameInitPuzzleActivity.this, GamePuzzleDiscoverActivity.class);
							intent.putExtra("gameId", GameInitPuzzleActivity.this.gameId);
							intent.putExtra("gameKey", json.getString("key"));
							// The level goes to the next screen as a String, so 3 becomes "3".
							intent.putExtra("level", String.valueOf(result.get("level")));
							startActivity(intent);
						} else if (GameInitPuzzleActivity.this.type == 2) {
							Log.d("GameInitPuzzle", "type = 2");
							// Type 2 opens the next screen as the creator of a two-player game.
							intent = new Intent(GameInitPuzzleActivity.this, GameInit2Activity.class);
							intent.putExtra("gameId", GameInitPuzzleActivity.this.gameId);
							intent.putExtra("nbPlayers", "2");
							intent.putExtra("creator", "true");
							intent.putExtra("gameKey", json.getString("key"));
							startActivity(intent);
						} else if (GameInitPuzzleActivity.this.type == 1) {
							Log.d("GameInitPuzzle", "type = 1");
							intent = new Intent(GameInitPuzzleActivity.this, GamePuzzleActivity.class);
							intent.putExtra("gameId", GameInitPuzzleActivity.this.gameId);
							intent.putExtra("gameKey", json.getString("key"));
							startActivity(intent);
						}
					} else {
						// Each reason maps to its own dialog. An unrecognised reason shows
						// nothing.
						if (((String) result.get("reason")).equals("nbPlayers")) {
							new AlertDialog.Builder(mContext)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(DataHolder.res.getString(R.string.msg_games_giveNbPlayers))
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
						} else if (((String) result.get("reason")).equals("nbPlayers2")) {
							new AlertDialog.Builder(mContext)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(DataHolder.res.getString(R.string.msg_games_need2Players))
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
						} else if (((String) result.get("reason")).equals("cant_play_puxe")) {
							new AlertDialog.Builder(mContext)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(DataHolder.res.getString(R.string.msg_games_gameNeedDeck2))
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).setIcon(android.R.drawable.ic_dialog_info).show();
						}
					}
					GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.working = false;
					// After a successful create, the challenge prompt and its buttons are hidden.
					GameInitPuzzleActivity.this.tvChallengeMsg.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.ivChallengeAccept.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.tvChallengeAccept.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.ivChallengeRefuse.setVisibility(View.INVISIBLE);
					GameInitPuzzleActivity.this.tvChallengeRefuse.setVisibility(View.INVISIBLE);
				} else {
					if (((String) result.get("result")).equals("working")) {
						// Nothing
					}
				}
				// Runs for every outcome that did not throw, including "ko", so the spinner is
				// hidden and the flag cleared even when no dialog was shown.
				GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.INVISIBLE);
				GameInitPuzzleActivity.this.working = false;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					new AlertDialog.Builder(GameInitPuzzleActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the puzzle player list and rebuilds the table. It is guarded by the shared
	 * DataHolder.working flag, not by the activity's own working field.
	 */
	private class RefreshCallTask extends AsyncTask<String , Void, Hashtable> {
		private Context mContext;

		public RefreshCallTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			if (DataHolder.working == false) {
				GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.VISIBLE);
			}
		}

		protected Hashtable doInBackground(String... params) {
			Hashtable<String, Object> mobj = new Hashtable<String, Object>();
			Log.d("GameInitPuzzle", "RefreshCall");
			try {
				mobj.put("result", "ok");

				if (DataHolder.working == false) {
					// Set before the request and released at the end of a successful rebuild.
					DataHolder.working = true;
					JSONObject json = null;
					try {
						// The account email and locale are concatenated into the query as they
						// are.
						json = getJSONObjectFromURI("/list-puzzle-players?account="+ DataHolder.email +"&locale=" + DataHolder.locale);
					} catch (Exception e) {
						mobj.put("network_failure", e.getMessage());
						mobj.put("result", "ko");
					}
					mobj.put("games", json);
					mobj.put("result", "ok");
				} else {
					mobj.put("result", "working");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mobj;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			JSONObject json = (JSONObject) result.get("games");
			try {
				if (((String)result.get("result")).equals("ko") && result.containsKey("network_failure"))
				{
					GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
					if (result.containsKey("network_failure"))
					{
						if (((String)(result.get("network_failure"))).equals("network"))
						{
							GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
						}
					}
					if (result.containsKey("network_failure"))
					{
						if (((String)(result.get("network_failure"))).equals("google"))
						{
							GameInitPuzzleActivity.this.network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
						}
					}
					new AlertDialog.Builder(GameInitPuzzleActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(GameInitPuzzleActivity.this.network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}})
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
				else if (((String)result.get("result")).equals("working"))
				{
					Log.d("GameInitPuzzle", "refresh : working");
				}
				else
				{
					Log.d("GameInitPuzzle", "do refresh");
					GameInitPuzzleActivity.this.tvAlert.setText("");
					GameInitPuzzleActivity.this.tlGames.removeAllViews();
					// Column widths come from the games table width: 2/5 for the name and 1/5 for
					// each of the other three, so the four add up to the full width. Row height is
					// a tenth of the levels table width. With both tables 1000 px wide, cells are
					// 400, 200, 200 and 200 wide and 100 high. Integer division drops remainders,
					// so 1001 px still gives 400. A table not yet laid out reports width 0.
					int length=GameInitPuzzleActivity.this.tlGames.getWidth()*2/5;
					int height=GameInitPuzzleActivity.this.tlLevels.getWidth()/10;
					TableRow.LayoutParams trLP1 = new TableRow.LayoutParams(length,height);
					length=GameInitPuzzleActivity.this.tlGames.getWidth()*1/5;
					height=GameInitPuzzleActivity.this.tlLevels.getWidth()/10;
					TableRow.LayoutParams trLP2 = new TableRow.LayoutParams(length,height);
					// The header row comes first, and player rows follow in the order the server
					// returns them.
					TableRow tableRow=new TableRow(GameInitPuzzleActivity.this);
					TextView tvGame;
					tvGame = new TextView(GameInitPuzzleActivity.this);
					tvGame.setText(DataHolder.res.getString(R.string.msg_list_player));
					tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
					tvGame.setLayoutParams(trLP1);
					tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand_bold);
					tableRow.addView(tvGame);
					tvGame = new TextView(GameInitPuzzleActivity.this);
					tvGame.setText(DataHolder.res.getString(R.string.msg_list_nbDixes));
					tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
					tvGame.setLines(1);
					tvGame.setLayoutParams(trLP2);
					tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand_bold);
					tableRow.addView(tvGame);
					tvGame = new TextView(GameInitPuzzleActivity.this);
					tvGame.setText(DataHolder.res.getString(R.string.msg_list_games));
					tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
					tvGame.setLines(1);
					tvGame.setLayoutParams(trLP2);
					tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand_bold);
					tableRow.addView(tvGame);
					tvGame = new TextView(GameInitPuzzleActivity.this);
					tvGame.setText(DataHolder.res.getString(R.string.msg_list_rank));
					tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
					tvGame.setLines(1);
					tvGame.setLayoutParams(trLP2);
					tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand_bold);
					tableRow.addView(tvGame);
					GameInitPuzzleActivity.this.tlGames.addView(tableRow);
					// Throws if "players" is absent, which leads to the generic error dialog.
					int nbGames=json.getJSONArray("players").length();
					for(int i=0;i<nbGames;i++)
					{
						tableRow=new TableRow(GameInitPuzzleActivity.this);
						tvGame = new TextView(GameInitPuzzleActivity.this);
						tvGame.setText(json.getJSONArray("players").getJSONObject(i).getString("name"));
						tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
						tvGame.setLayoutParams(trLP1);
						tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand);
						// Copied into finals so that each row's click listener keeps its own
						// player.
						final String account=json.getJSONArray("players").getJSONObject(i).getString("account");
						final String name=json.getJSONArray("players").getJSONObject(i).getString("name");
						final String sChallengeMessage=DataHolder.res.getString(R.string.msg_question_challenge)+json.getJSONArray("players").getJSONObject(i).getString("name")+" ?";
						// tapping a player name offers to challenge them
						tvGame.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
									// loaded and waitChallenge are Boolean objects, so both must
									// be set before a name is tapped, because unboxing null
									// throws. While waitChallenge is true, a new challenge is
									// refused with a message.
									if (loaded) {
										if (!waitChallenge) {
											new AlertDialog.Builder(mContext)
													.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
													.setMessage(sChallengeMessage)
													.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															Hashtable myHashtable = new Hashtable<String, String>();
															// gameId is the activity's field, read when OK is
															// pressed.
															myHashtable.put("gameId", gameId);
															myHashtable.put("account", account);
															myHashtable.put("name", name);
															new ChallengeCallTask(mContext).execute(myHashtable);
														}
													}).setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {}
											}).setIcon(android.R.drawable.ic_dialog_info).show();
										} else {
											new AlertDialog.Builder(mContext)
													.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
													.setMessage(DataHolder.res.getString(R.string.msg_info_youAlreadyChallenged))
													.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {}
													}).setIcon(android.R.drawable.ic_dialog_info).show();
										}
									} else {
										new AlertDialog.Builder(mContext)
												.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
												.setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2))
												.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
													}
												}).setIcon(android.R.drawable.ic_dialog_info).show();
									}
							}
						});
						tableRow.addView(tvGame);
						tvGame = new TextView(GameInitPuzzleActivity.this);
						tvGame.setText(json.getJSONArray("players").getJSONObject(i).getString("nb_dixes"));
						tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
						tvGame.setLayoutParams(trLP2);
						tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand);
						tableRow.addView(tvGame);
						tvGame = new TextView(GameInitPuzzleActivity.this);
						// Shown as wins over losses, for example "7 / 3".
						tvGame.setText(json.getJSONArray("players").getJSONObject(i).getString("wins") + " / "+ json.getJSONArray("players").getJSONObject(i).getString("loose"));
						tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
						tvGame.setLayoutParams(trLP2);
						tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand);
						tableRow.addView(tvGame);
						tvGame = new TextView(GameInitPuzzleActivity.this);
						tvGame.setText(json.getJSONArray("players").getJSONObject(i).getString("rank"));
						tvGame.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0F);
						tvGame.setLayoutParams(trLP2);
						tvGame.setTypeface(GameInitPuzzleActivity.this.font_quicksand);
						tableRow.addView(tvGame);
						GameInitPuzzleActivity.this.tlGames.addView(tableRow);
					}
					// Released after all rows are added, so a refresh requested meanwhile is
					// answered with "working".
					DataHolder.working = false;
					GameInitPuzzleActivity.this.pbGlobal.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				try
				{
					new AlertDialog.Builder(GameInitPuzzleActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();

				}
				catch (Exception eee) {
					eee.printStackTrace();
				}
			}
		}

	}
}
