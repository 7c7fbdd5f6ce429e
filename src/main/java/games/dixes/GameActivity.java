/*
 * Shows the detail page for one game, chosen by the "gameId" intent extra, and wires its buttons
 * to activities for rules, skills, decks, maps and play. onCreate uses a fixed chain of game-id
 * comparisons to decide which buttons appear and where Play leads, and records the page in the
 * shared DataHolder.history. Each time the window gains focus, the game's cached JSON file is
 * parsed and shown through loadGame. When DataHolder.connected is set, NetworkCallTask then
 * fetches the server copy on a pool thread, rewrites the cache if it changed and asks for a
 * redraw. loadGame fills the fact fields, replaces the Play listener according to the "canPlay"
 * flag and starts ImageCallTask for the picture; jGame, loaded and network_msg carry state between
 * these steps.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameActivity extends ParentMenuActivity {

	/**
	 * Taken from the intent in onCreate, compared against fixed id strings throughout, and passed
	 * on as the "gameId" extra to most launched activities.
	 */
	private String gameId;

	private ImageView mImage;
	private ImageView ivDisconnected;
	private ImageView ivRules;
	private ImageView ivSkills;
	private ImageView ivPlay;
	private ImageView ivMaps;
	private ImageView ivDecks;
	private ImageView ivDeck;

	private ProgressBar pbGlobal;
	private TextView tLabel;
	private TextView tDescription;

	private TextView tNumberOfDixes;
	private TextView tNumberOfPlayers;
	private TextView tTime;
	private TextView tMinAge;

	private TextView tNumberOfDixesTxt;
	private TextView tNumberOfPlayersTxt;
	private TextView tTimeTxt;
	private TextView tMinAgeTxt;

	private TextView tvRules;
	private TextView tvSkills;
	private TextView tvPlay;
	private TextView tvMaps;
	private TextView tvDeck;
	private TextView tvDecks;


	/**
	 * Text for the dialog behind the disconnected icon. The click listeners read this field when
	 * clicked, not when created, so they show whatever the reconnect handling or NetworkCallTask
	 * wrote last.
	 */
	private String network_msg = null;
	/**
	 * Parsed game description that loadGame reads. It is set from the cache file in
	 * onWindowFocusChanged and replaced in NetworkCallTask.doInBackground by the server copy, or
	 * by the reread cache after a failure.
	 */
	private JSONObject jGame = null;

	/**
	 * Cache file named "game_" plus the id inside the private "jsons" directory. It holds the
	 * whole JSON object on one line, which is why readers take only the first line.
	 */
	private File fGame = null;

	private File directory = null;

	/**
	 * Most recently started NetworkCallTask, kept so onPause and onStop can cancel it; earlier
	 * tasks are not tracked.
	 */
	private AsyncTask	networkCall = null;

	/**
	 * Becomes true once a cached copy has been parsed and shown. onPostExecute uses it to choose
	 * between a blocking error dialog (nothing shown yet) and the softer disconnected icon (cached
	 * page on screen).
	 */
	private Boolean	loaded = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		Log.d("GameActivity", "onCreate id : " + gameId);

		// getExtras() returns null when the intent carries no extras, so this activity must be
		// started with a "gameId" string extra; every id comparison below calls equals on it.
		gameId = getIntent().getExtras().getString("gameId");

		ContextWrapper cw = new ContextWrapper(this);
		// getDir creates the private directory when it is absent, so the cache file path is valid
		// even on first run, although the file itself may not exist yet.
		directory = cw.getDir("jsons", Context.MODE_PRIVATE);
		Log.d("GameActivity", "gameid : " + gameId);

		// For a gameId of "4000003" this names the file "game_4000003"; NetworkCallTask writes it
		// and onWindowFocusChanged reads it.
		this.fGame = new File(directory, "game_" + gameId);

		this.pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

		this.tNumberOfDixes = (TextView) findViewById(R.id.textView_NumberOfDixes);
		this.tNumberOfDixesTxt = (TextView) findViewById(R.id.textView_NumberOfDixesTxt);

		this.tNumberOfPlayers = (TextView) findViewById(R.id.textView_NumberOfPlayers);
		this.tNumberOfPlayersTxt = (TextView) findViewById(R.id.textView_NumberOfPlayersTxt);

		this.tMinAge = (TextView) findViewById(R.id.textView_MinAge);
		this.tMinAgeTxt = (TextView) findViewById(R.id.textView_MinAgeTxt);

		this.tTime = (TextView) findViewById(R.id.textView_GameTime);
		this.tTimeTxt = (TextView) findViewById(R.id.textView_GameTimeTxt);

		this.tLabel = (TextView) findViewById(R.id.textView_Label);
		this.tDescription = (TextView) findViewById(R.id.textView_Description);

		this.ivRules = (ImageView) findViewById(R.id.button_rules);
		this.tvRules = (TextView) findViewById(R.id.button_rulesTxt);

		this.ivSkills = (ImageView) findViewById(R.id.button_skills);
		this.tvSkills = (TextView) findViewById(R.id.button_skillsTxt);

		this.ivPlay = (ImageView) findViewById(R.id.button_play);
		this.tvPlay = (TextView) findViewById(R.id.button_playTxt);

		this.ivMaps = (ImageView) findViewById(R.id.button_maps);
		this.tvMaps = (TextView) findViewById(R.id.button_mapsTxt);

		this.ivDecks = (ImageView) findViewById(R.id.button_decks);
		this.tvDecks = (TextView) findViewById(R.id.button_decksTxt);

		this.ivDeck = (ImageView) findViewById(R.id.button_deck);
		this.tvDeck = (TextView) findViewById(R.id.button_deckTxt);

		this.ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

		// The offline marker is shown only when the app is disconnected at creation time. Its
		// dialog offers Restart, which opens LoginActivity, and OK, which only dismisses.
		if(!DataHolder.connected) {
			this.ivDisconnected.setVisibility(View.VISIBLE);
			this.ivDisconnected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					new AlertDialog.Builder(GameActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))

							.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(GameActivity.this, LoginActivity.class);
									startActivity(intent);
								}
							})
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setIcon(android.R.drawable.ic_dialog_info).show();
				}
			});
		}

        // Rules is made visible for every game, but its click listener is attached only in
        // loadGame, so tapping it does nothing until a game description has been shown.
        this.tvRules.setTypeface(ParentActivity.font_grunge);
        this.tvRules.setTextColor(Color.parseColor("#ffffff"));
		this.tvRules.setVisibility(View.VISIBLE);

        this.tvSkills.setTypeface(ParentActivity.font_grunge);
        this.tvSkills.setTextColor(Color.parseColor("#ffffff"));
        // Skills is shown for every id except these three; for those the button keeps the
        // visibility given by the layout. As with Rules, its listener comes from loadGame.
        if ( !gameId.equals("4000007") && !gameId.equals("4000010") && !gameId.equals("4000004") ) {
            this.tvSkills.setVisibility(View.VISIBLE);
            this.ivSkills.setVisibility(View.VISIBLE);
        }

        // Each branch below fixes the visibility of the Deck, Decks, Play and Maps buttons for one
        // id or id pair and sets a first Play listener. A button a branch does not touch keeps its
        // layout visibility. loadGame later replaces the Play listener once game data is
        // available.
        if ( gameId.equals("4000001") ) {
            this.tvDeck.setVisibility(View.INVISIBLE);
            this.ivDeck.setVisibility(View.INVISIBLE);
            this.tvDecks.setVisibility(View.INVISIBLE);
            this.ivDecks.setVisibility(View.INVISIBLE);

            this.ivPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setTypeface(ParentActivity.font_grunge);
            this.tvPlay.setTextColor(Color.parseColor("#ffffff"));

            this.ivPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Swapping to the clicked drawable gives press feedback before the next
                    // activity opens; this listener does not restore the normal drawable.
                    ivPlay.setImageResource(R.drawable.bouton_orange_clicked);

                    Intent intent = new Intent(GameActivity.this, GameInitSoloActivity.class);
                    intent.putExtra("gameId", gameId);
                    startActivity(intent);
                }
            });

            this.ivMaps.setVisibility(View.INVISIBLE);
            this.tvMaps.setVisibility(View.INVISIBLE);

        } else if ( gameId.equals("4000004")) {

            this.tvDeck.setVisibility(View.INVISIBLE);
            this.ivDeck.setVisibility(View.INVISIBLE);

            this.ivMaps.setVisibility(View.INVISIBLE);
            this.tvMaps.setVisibility(View.INVISIBLE);

            this.ivPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setTypeface(ParentActivity.font_grunge);
            this.tvPlay.setTextColor(Color.parseColor("#ffffff"));

            this.ivPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ivPlay.setImageResource(R.drawable.bouton_orange_clicked);

                    Intent intent = new Intent(GameActivity.this, GameDiXkibluffActivity.class);
                    intent.putExtra("gameId", gameId);
                    startActivity(intent);
                }
            });

        } else if ( gameId.equals("4000005") || gameId.equals("4000009") ) { // 4000009: OnCard

        	// This branch shares the Decks and Play buttons between two ids; Maps is set up only
        	// for 4000009 further down.
        	this.tvDeck.setVisibility(View.INVISIBLE);
        	this.ivDeck.setVisibility(View.INVISIBLE);

            this.ivDecks.setVisibility(View.VISIBLE);
            this.tvDecks.setTypeface(ParentActivity.font_grunge);
            this.tvDecks.setTextColor(Color.parseColor("#ffffff"));
            this.tvDecks.setVisibility(View.VISIBLE);

			// Decks opens DecksActivity for the current id, which lets the same listener serve
			// both ids in this branch.
			this.ivDecks.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ivDecks.setImageResource(R.drawable.bouton_turquoise_clicked);

					Intent intent = new Intent(GameActivity.this, DecksActivity.class);
					intent.putExtra("gameId", gameId);
					startActivity(intent);

				}
			});

            this.ivPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setTypeface(ParentActivity.font_grunge);
            this.tvPlay.setTextColor(Color.parseColor("#ffffff"));

            this.ivPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                	// One listener serves both ids, so it tests the id again at click time; the
                	// two tests are exclusive, so a click starts exactly one activity.
                	if ( gameId.equals("4000005") ) {
						ivPlay.setImageResource(R.drawable.bouton_orange_clicked);
						Intent intent = new Intent(GameActivity.this, GameInitActivity.class);
						intent.putExtra("gameId", gameId);
						startActivity(intent);
					}

                	if ( gameId.equals("4000009") ) { // if OnCard
                        ivPlay.setImageResource(R.drawable.bouton_orange_clicked);
                        Intent intent = new Intent(GameActivity.this, GameInitOnCardActivity.class);
                        startActivity(intent);
                    }
                }
            });

			// Only for 4000009 is the Maps button relabelled with the msg_button_cards text and
			// pointed at GameInitRollActivity; for 4000005 it keeps its layout state.
			if ( gameId.equals("4000009") ) { // if OnCard

				this.tvMaps.setTypeface(ParentActivity.font_grunge);
				this.tvMaps.setTextColor(Color.parseColor("#ffffff"));
				this.tvMaps.setText(DataHolder.res.getString(R.string.msg_button_cards));
				this.ivMaps.setVisibility(View.VISIBLE);
				this.tvMaps.setVisibility(View.VISIBLE);

				this.ivMaps.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ivMaps.setImageResource(R.drawable.bouton_orange_clicked);
						Intent intent = new Intent(GameActivity.this, GameInitRollActivity.class);
						intent.putExtra("gameId", gameId);
						startActivity(intent);
					}
				});
			}

        } else if ( gameId.equals("4000006") || gameId.equals("4000008")) { // if puzzle game 6 or game 8

            // For 4000006 and 4000008 the single Deck button replaces Decks and opens the editor
            // directly on the deck named "default".
            this.tvDecks.setVisibility(View.INVISIBLE);
            this.ivDecks.setVisibility(View.INVISIBLE);

            this.ivDeck.setVisibility(View.VISIBLE);
            this.tvDeck.setTypeface(ParentActivity.font_grunge);
            this.tvDeck.setTextColor(Color.parseColor("#ffffff"));
            this.tvDeck.setVisibility(View.VISIBLE);

            this.ivDeck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View _v) {
                    ivDeck.setImageResource(R.drawable.bouton_turquoise_clicked);

                    Intent intent = new Intent(GameActivity.this, EditDeckActivity.class);
                    intent.putExtra("gameId", gameId);
                    intent.putExtra("deckname", "default");
                    startActivity(intent);
                }
            });

            this.ivPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setTypeface(ParentActivity.font_grunge);
            this.tvPlay.setTextColor(Color.parseColor("#ffffff"));

            this.ivPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                	// Same id split as the branch test: 4000006 goes to GameInitPuzzleActivity and
                	// 4000008 goes to GameRollActivity.
                	if ( gameId.equals("4000006")) {
						ivPlay.setImageResource(R.drawable.bouton_orange_clicked);
						Log.d("GameActivity", "play puzzle : " + gameId);
						Intent intent = new Intent(GameActivity.this, GameInitPuzzleActivity.class);
						intent.putExtra("gameId", gameId);
						startActivity(intent);


					} else if ( gameId.equals("4000008")) {

                		ivPlay.setImageResource(R.drawable.bouton_orange_clicked);

                    	Intent intent = new Intent(GameActivity.this, GameRollActivity.class);
                    	intent.putExtra("gameId", gameId);
                    	startActivity(intent);
					}
                }
            });

			this.ivMaps.setVisibility(View.INVISIBLE);
			this.tvMaps.setVisibility(View.INVISIBLE);

        } else if ( gameId.equals("4000003")) {

            this.tvDeck.setVisibility(View.INVISIBLE);
            this.ivDeck.setVisibility(View.INVISIBLE);

            this.ivDecks.setVisibility(View.VISIBLE);
            this.tvDecks.setTypeface(ParentActivity.font_grunge);
            this.tvDecks.setTextColor(Color.parseColor("#ffffff"));
            this.tvDecks.setVisibility(View.VISIBLE);

            this.ivDecks.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ivDecks.setImageResource(R.drawable.bouton_turquoise_clicked);

                    Intent intent = new Intent(GameActivity.this, DecksActivity.class);
                    intent.putExtra("gameId", gameId);
                    startActivity(intent);

                }
            });

            this.ivPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setVisibility(View.VISIBLE);
            this.tvPlay.setTypeface(ParentActivity.font_grunge);
            this.tvPlay.setTextColor(Color.parseColor("#ffffff"));

            this.ivPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ivPlay.setImageResource(R.drawable.bouton_orange_clicked);

					// Play for this id needs a live connection. When offline, the dialog restores
					// the normal drawable on OK and also on cancel (back key or touch outside), so
					// the button never stays in the pressed look.
					if ( DataHolder.connected ) {
						Intent intent = new Intent(GameActivity.this, GameInitActivity.class);
						intent.putExtra("gameId", gameId);
						startActivity(intent);
					} else {
						new AlertDialog.Builder(GameActivity.this)
								.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
								.setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
								.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										ivPlay.setImageResource(R.drawable.bouton_orange);
									}
								}).setOnCancelListener(
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface arg0) {
										ivPlay.setImageResource(R.drawable.bouton_orange);
									}
								}).setIcon(android.R.drawable.ic_dialog_info).show();
					}
                }
            });

			// The label is set in code here; other branches either leave the layout text or use
			// the msg_button_cards string.
			this.tvMaps.setText("Maps");
            this.tvMaps.setTypeface(ParentActivity.font_grunge);

            this.ivMaps.setVisibility(View.VISIBLE);
            this.tvMaps.setVisibility(View.VISIBLE);
            this.tvMaps.setTextColor(Color.parseColor("#ffffff"));

            // Captured because inside the anonymous listener below, this refers to the listener
            // rather than the activity that AlertDialog.Builder needs.
            final Context mContext = this;
			this.ivMaps.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ivMaps.setImageResource(R.drawable.bouton_orange_clicked);

					// Below API 21 (LOLLIPOP) the camera screen is not opened; an info dialog is
					// shown and the Maps drawable is restored on OK or cancel.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

	                    new AlertDialog.Builder(mContext)
	                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
	                                .setMessage(DataHolder.res.getString(R.string.msg_info_problemAndroidVersion))
	                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

	                                    public void onClick(DialogInterface dialog, int which) {
	                                        ivMaps.setImageResource(R.drawable.bouton_orange);
	                                    }
	                                }).setOnCancelListener(
	                                new DialogInterface.OnCancelListener() {

	                                    @Override
	                                    public void onCancel(DialogInterface arg0) {
	                                        ivMaps.setImageResource(R.drawable.bouton_orange);
	                                    }
	                                }).setIcon(android.R.drawable.ic_dialog_info).show();

					} else {
						Intent intent = new Intent(GameActivity.this, CameraPuxePlayerActivity.class);
						startActivity(intent);
					}
				}
			});
		} else if ( gameId.equals("4000010") ) { // Garden game


			// Only Play is offered for this id; it opens GameInitOnCardActivity with the id, and
			// loadGame has no branch for it, so this listener stays when canPlay is non-zero.
			this.tvDeck.setVisibility(View.INVISIBLE);
			this.ivDeck.setVisibility(View.INVISIBLE);

			this.tvDecks.setVisibility(View.INVISIBLE);
			this.ivDecks.setVisibility(View.INVISIBLE);

			this.ivPlay.setVisibility(View.VISIBLE);
			this.tvPlay.setVisibility(View.VISIBLE);
			this.tvPlay.setTypeface(ParentActivity.font_grunge);
			this.tvPlay.setTextColor(Color.parseColor("#ffffff"));

			this.ivPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ivPlay.setImageResource(R.drawable.bouton_orange_clicked);

					Intent intent = new Intent(GameActivity.this, GameInitOnCardActivity.class);
					intent.putExtra("gameId", gameId);
					startActivity(intent);
				}
			});

			this.ivMaps.setVisibility(View.INVISIBLE);
			this.tvMaps.setVisibility(View.INVISIBLE);

		} else {

            // Any id not matched above loses Deck, Play and Maps, so no play path exists for it.
            // Decks keeps its layout visibility.
            this.tvDeck.setVisibility(View.INVISIBLE);
            this.ivDeck.setVisibility(View.INVISIBLE);

            this.ivPlay.setVisibility(View.INVISIBLE);
			this.tvPlay.setVisibility(View.INVISIBLE);

			this.ivMaps.setVisibility(View.INVISIBLE);
			this.tvMaps.setVisibility(View.INVISIBLE);
		}

		this.mImage = (ImageView) findViewById(R.id.imageView_image);

		final ImageView background = (ImageView) findViewById(R.id.image_background);
		// Background and options come from parent-class helpers that draw into the same background
		// view, so that view must be looked up first.
		getBackground("page", "7000009", background, "");
		getOptions(background);

		// History is only pushed on a fresh start, not when the activity is recreated from saved
		// state, and only when the top entry is not already this class. The check compares the
		// class only, so if the top entry is a GameActivity for game A, opening game B this way
		// adds nothing and the top entry keeps A's extra.
		if ( savedInstanceState == null ) {

			if ((DataHolder.history.size() == 0) || (DataHolder.history.get(0).get("activity") != this.getClass())) {
				Hashtable<String, Object> ht = new Hashtable<String, Object>();
				ht.put("activity", this.getClass());
				Hashtable<String, Object> extra = new Hashtable<String, Object>();
				extra.put("gameId", gameId);
				ht.put("extra", extra);
				DataHolder.history.add(0, ht);
			}
		}

		// If we are still disconnected
		if ( DataHolder.connected && (DataHolder.account == null) ) { // we try back to get account if possible

			try {

				reconnect();
			} catch (Exception e) {

				this.network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
				if ("network".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				}
				if ("google".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				}

				// The icon switches to the network-failure image. Its dialog's Reload button has
				// an empty handler, so it only closes the dialog.
				this.ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				this.ivDisconnected.setVisibility(View.VISIBLE);
				this.ivDisconnected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						new AlertDialog.Builder(GameActivity.this)
								.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
								.setMessage(network_msg)
								.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.setIcon(android.R.drawable.ic_dialog_info).show();
					}
				});


			}
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// This runs each time the window regains focus, for example on return from another
		// activity or after a dialog closes. Each time, the cache is reread, loadGame runs and,
		// when connected, a new NetworkCallTask starts.
		if ( hasFocus) {

			// The parent menu is built before the page content is drawn.
			super.onMenuCreate(this);

			try {

				String sGame = null;

				if ((this.fGame != null) && this.fGame.exists()) {

					// Only the first line is read. That is enough because the file is written from
					// JSONObject.toString(), which emits no line breaks.
					BufferedReader br = new BufferedReader (new FileReader (this.fGame));
					sGame = br.readLine();
					br.close();
					// An empty file gives sGame == "" rather than null, so nothing is shown and
					// the offline "page KO" dialog below does not fire either.
					if ( (sGame != null) && !sGame.equals("") ) {
						this.jGame = new JSONObject(sGame);
						loadGame();
						loaded = true;
					}
				}

				if ( DataHolder.connected ) {

					// executeOnExecutor with the thread pool lets this task run alongside
					// ImageCallTask instead of queueing behind it on the default serial executor.
					this.networkCall = new NetworkCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameId);
				} else {

					// Offline with no cache file at all, the page has nothing to show, so the
					// dialog's OK returns through goHistory. When a cache was read, the cached
					// page simply stays.
					if ( sGame == null ) {

						new AlertDialog.Builder(GameActivity.this)
								.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
								.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
								.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										goHistory(GameActivity.this);
									}
								})
								.setIcon(android.R.drawable.ic_dialog_info).show();
					}

					// Offline, no task will hide the progress bar, so it is hidden here; when
					// online, onPostExecute hides it.
					this.pbGlobal.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				// A parse failure of the cached line lands here and is only printed; the page
				// stays empty and loaded stays false.
				e.printStackTrace();
			}
		}
	}


	@Override
	protected void onStop() {

		// cancel(true) also interrupts the worker. Once cancelled, AsyncTask does not call
		// onPostExecute, so a late result cannot touch this screen. The next focus gain starts a
		// fresh task.
		if ( networkCall != null ) {
			this.networkCall.cancel(true);
		}
		super.onStop();
	}



	@Override
	public void onPause() {

		// Cancelling on pause as well as on stop means a task never outlives the visible activity.
		// onWindowFocusChanged restarts it when focus comes back.
		if ( networkCall != null ) {
			this.networkCall.cancel(true);
		}
		super.onPause();
	}



	@Override
    protected void onResume() {
		this.findViewById(android.R.id.content);

		// If we are still disconnected
		if ( DataHolder.connected && (DataHolder.account == null) ) { // we try back to get account if possible

			// This repeats the reconnect attempt from onCreate on every resume, using the same
			// rules for choosing the message and the same icon and dialog on failure.
			try {

				reconnect();
			} catch (Exception e) {

				this.network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
				if ("network".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				}
				if ("google".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				}

				this.ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				this.ivDisconnected.setVisibility(View.VISIBLE);
				this.ivDisconnected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						new AlertDialog.Builder(GameActivity.this)
								.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
								.setMessage(network_msg)

								.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.setIcon(android.R.drawable.ic_dialog_info).show();
					}
				});


			}
		}

		super.onResume();
	}



	/**
	 * Every key read with getString, getInt or getJSONArray must be present: Min_age, Game_Time,
	 * Number_of_players, Number_of_dice, label, Type_number_of_dice_by and canPlay. A missing key
	 * throws JSONException into the catch at the end, which shows an unknown-error dialog and goes
	 * back. "description" and "gameImage" are optional.
	 */
	private void loadGame() {

		try {

			Log.d("GameActivity", "=====> jGame : " + jGame);

			this.tMinAge.setText(jGame.getString("Min_age"));
			this.tMinAge.setTypeface(ParentActivity.font_grunge);
			this.tMinAge.setTextColor(Color.parseColor("#ffffff"));

			this.tMinAgeTxt.setTypeface(ParentActivity.font_grunge);
			this.tMinAgeTxt.setTextColor(Color.parseColor("#ffffff"));
			this.tMinAgeTxt.setVisibility(View.VISIBLE);

			this.tTime.setText(jGame.getString("Game_Time"));
			this.tTime.setTypeface(ParentActivity.font_grunge);
			this.tTime.setTextColor(Color.parseColor("#ffffff"));

			this.tTimeTxt.setTypeface(ParentActivity.font_grunge);
			this.tTimeTxt.setTextColor(Color.parseColor("#ffffff"));
			this.tTimeTxt.setVisibility(View.VISIBLE);

			JSONArray jNOP = jGame.getJSONArray("Number_of_players");
			// Shows the first and last array entries as a range: ["2","3","4"] gives "2 à 4" and
			// ["3"] gives "3 à 3". An empty array makes getString(0) throw, which leads to the
			// error dialog.
			this.tNumberOfPlayers.setText(jNOP.getString(0) + " \u00e0 " + jNOP.getString(jNOP.length() - 1));
			this.tNumberOfPlayers.setTypeface(ParentActivity.font_grunge);
			this.tNumberOfPlayers.setTextColor(Color.parseColor("#ffffff"));

			this.tNumberOfPlayersTxt.setTypeface(ParentActivity.font_grunge);
			this.tNumberOfPlayersTxt.setTextColor(Color.parseColor("#ffffff"));
			this.tNumberOfPlayersTxt.setVisibility(View.VISIBLE);

			final String numberOfDice = jGame.getString("Number_of_dice");
			final String gameLabel = jGame.getString("label");
			// Only the exact value "total" shows the bare count. Any other value appends " / j.",
			// so Number_of_dice "5" becomes "5 / j.".
			if ( jGame.getString("Type_number_of_dice_by").equals("total") ) {
                this.tNumberOfDixes.setText(numberOfDice);
            } else {
                this.tNumberOfDixes.setText(numberOfDice + " / j.");
            }
			this.tNumberOfDixes.setTypeface(ParentActivity.font_grunge);
			this.tNumberOfDixes.setTextColor(Color.parseColor("#ffffff"));

			this.tNumberOfDixesTxt.setTypeface(ParentActivity.font_grunge);
			this.tNumberOfDixesTxt.setTextColor(Color.parseColor("#ffffff"));
			this.tNumberOfDixesTxt.setVisibility(View.VISIBLE);

			this.tLabel.setText(gameLabel);
			this.tLabel.setTypeface(ParentActivity.font_grunge);
			// The first byte of the colour is alpha, so the label is drawn partly transparent with
			// a grey shadow offset by 5 px.
			this.tLabel.setTextColor(Color.parseColor("#99660000"));
			this.tLabel.setShadowLayer(10, 5, 5, Color.GRAY);

            if ( jGame.has("description") ) {
                this.tDescription.setTypeface(ParentActivity.font_quicksand);
                this.tDescription.setText(jGame.getString("description"));
            }

			// canPlay 0 gives a grey, fully opaque button whose listener explains why play is
			// unavailable. This replaces the listener set in onCreate, so the grey button never
			// starts a game. Any other value gives the orange drawable at 0.8 alpha with an
			// id-specific play listener.
			if ( jGame.getInt("canPlay") == 0 ) {
				this.ivPlay.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.bouton_gris));
				this.ivPlay.setAlpha(1.0f);
				this.ivPlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						try {

							String sMessage = null;

							// reason 1 builds the explanation and offers a shop link opened with
							// ACTION_VIEW on the dixe_shop URI. Other reasons use the same text,
							// but a dialog appears only for the ids tested below; for ids such as
							// 4000001, 4000004 or 4000010 the click shows nothing.
							if ( jGame.getInt("reason") == 1 ) {

								sMessage = DataHolder.res.getString(R.string.msg_info_gameRules1);
								// This reads Type_number_of_dice, a different key from the
								// Type_number_of_dice_by used for the count display. Only
								// "atleast" selects rules2; any other value selects rules3.
								if (jGame.getString("Type_number_of_dice").equals("atleast")) {
									sMessage +=  DataHolder.res.getString(R.string.msg_info_gameRules2);
								} else {
									sMessage +=  DataHolder.res.getString(R.string.msg_info_gameRules3);
								}
								// The message is assembled as rules1 + (rules2 or rules3) + dice
								// count + rules4 + the game label + ".".
								sMessage += jGame.getString("Number_of_dice") + DataHolder.res.getString(R.string.msg_info_gameRules4) + gameLabel + ".";


								new AlertDialog.Builder(GameActivity.this)
										.setTitle("Info")
										.setMessage(sMessage)
										.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_buyDiXes), new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												Uri uri = Uri.parse(DataHolder.res.getString(R.string.dixe_shop));
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(intent);

											}
										}).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {

									}
								}).setIcon(android.R.drawable.ic_dialog_info).show();
							} else {

								sMessage = DataHolder.res.getString(R.string.msg_info_gameRules1);
								if (jGame.getString("Type_number_of_dice").equals("atleast")) {
									sMessage += DataHolder.res.getString(R.string.msg_info_gameRules2);
								} else{
									sMessage +=  DataHolder.res.getString(R.string.msg_info_gameRules3);
								}

								sMessage += jGame.getString("Number_of_dice") + DataHolder.res.getString(R.string.msg_info_gameRules4) + gameLabel + ".";


								// For these three ids the neutral button leads to the deck list,
								// matching the Decks button that onCreate shows for them.
								if (gameId.equals("4000005") || gameId.equals("4000003") || gameId.equals("4000009") ) {

									new AlertDialog.Builder(GameActivity.this)
											.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
											.setMessage(sMessage)
											.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_decks), new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {

													Intent intent = new Intent(GameActivity.this, DecksActivity.class);
													intent.putExtra("gameId", gameId);
													startActivity(intent);
												}
											}).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {

										}
									}).setIcon(android.R.drawable.ic_dialog_info).show();
								}

								// For these two ids the neutral button opens the single "default"
								// deck, matching the Deck button that onCreate shows for them.
								if (gameId.equals("4000006") || gameId.equals("4000008") ) { // if puzzle game 6 or game 8
									new AlertDialog.Builder(GameActivity.this)
											.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
											.setMessage(sMessage)
											.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_deck), new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {

													Intent intent = new Intent(GameActivity.this, EditDeckActivity.class);
													intent.putExtra("gameId", gameId);
													intent.putExtra("deckname", "default");
													startActivity(intent);
												}
											}).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
										}
									}).setIcon(android.R.drawable.ic_dialog_info).show();

								}
							}
						} catch (Exception e) {
							// A JSONException from reason, Type_number_of_dice or Number_of_dice
							// ends up here, so the click does nothing visible.
							e.printStackTrace();
						}
					}
				});
			} else {

				this.ivPlay.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.bouton_orange));
				this.ivPlay.setAlpha(0.8f);

				// These branches re-create the onCreate play listeners. They matter when an
				// earlier loadGame set the grey listener and a reload now reports canPlay
				// non-zero. 4000010 has no branch, so it keeps whichever listener was set last.
				if ( gameId.equals("4000001") ) {
					this.ivPlay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ivPlay.setImageResource(R.drawable.bouton_orange_clicked);

							Intent intent = new Intent(GameActivity.this, GameInitSoloActivity.class);
							intent.putExtra("gameId", gameId);
							startActivity(intent);
						}
					});
				} else if ( gameId.equals("4000005") || gameId.equals("4000009") ) { // 4000009: OnCard
					this.ivPlay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if ( gameId.equals("4000005") ) {
								ivPlay.setImageResource(R.drawable.bouton_orange_clicked);
								Intent intent = new Intent(GameActivity.this, GameInitActivity.class);
								intent.putExtra("gameId", gameId);
								startActivity(intent);

							}

                            if ( gameId.equals("4000009") ) { // If OnCard
                                ivPlay.setImageResource(R.drawable.bouton_orange_clicked);
                                Intent intent = new Intent(GameActivity.this, GameInitOnCardActivity.class);
                                startActivity(intent);
                            }

                        }
					});
				} else if ( gameId.equals("4000004") ) { // If DiXKibluff
					this.ivPlay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ivPlay.setImageResource(R.drawable.bouton_orange_clicked);
							Intent intent = new Intent(GameActivity.this, GameDiXkibluffActivity.class);
							intent.putExtra("gameId", gameId);
							startActivity(intent);
						}
					});
				} else if ( gameId.equals("4000006") ) { // puzzle game 6
					this.ivPlay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ivPlay.setImageResource(R.drawable.bouton_orange_clicked);
							Log.d("GameActivity", "play puzzle : " + gameId);
							Intent intent = new Intent(GameActivity.this, GameInitPuzzleActivity.class);
							intent.putExtra("gameId", gameId);
							startActivity(intent);
						}
					});
				} else if ( gameId.equals("4000008") ) {
											this.ivPlay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ivPlay.setImageResource(R.drawable.bouton_orange_clicked);

							Intent intent = new Intent(GameActivity.this, GameRollActivity.class);
							intent.putExtra("gameId", gameId);
							startActivity(intent);
						}
					});

				} else if ( gameId.equals("4000003") ) {
					this.ivPlay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ivPlay.setImageResource(R.drawable.bouton_orange_clicked);
							Intent intent = new Intent(GameActivity.this, GameInitActivity.class);
							intent.putExtra("gameId", gameId);
							startActivity(intent);
						}
					});
				}
			}

			// A JSON null comes back from Android's getString as the text "null", so this test
			// skips both a JSON null and the literal string.
			if (jGame.has("gameImage") && !jGame.getString("gameImage").equals("null")) {

				final Hashtable<String, Object> img = new Hashtable<String, Object>();
				img.put("gameImage",jGame.getString("gameImage"));
				img.put("gameId",gameId);
				// A new ImageCallTask starts on every loadGame call, including reloads; after the
				// first download it reads the local file instead.
				new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
			}

			// The Rules and Skills listeners are attached here rather than in onCreate, so they
			// work only after game data has been shown once.
			this.ivRules.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ivRules.setImageResource(R.drawable.bouton_vert_clicked);
					Intent intent = new Intent(GameActivity.this, RulesActivity.class);
					intent.putExtra("gameId", gameId);
					startActivity(intent);
				}
			});

			this.ivSkills.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ivSkills.setImageResource(R.drawable.bouton_turquoise_clicked);

					Intent intent = new Intent(GameActivity.this, SkillsActivity.class);
					intent.putExtra("gameId", gameId);
					startActivity(intent);

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			// The dialog's OK goes back in history. If the dialog itself cannot be shown, for
			// example because the activity window is gone, goHistory is called directly.
			try {
				new AlertDialog.Builder(GameActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								ParentActivity.goHistory(GameActivity.this);
							}
						}).setIcon(android.R.drawable.ic_dialog_info).show();
			} catch (Exception e2) {

				e2.printStackTrace();
				ParentActivity.goHistory(GameActivity.this);
			}
		}
	}


	/**
	 * Fetches the game from the server off the UI thread and reports back in a Hashtable. "result"
	 * is "ok" or "ko", an optional "network_failure" holds an exception message, and an optional
	 * "reload" means the cache file was rewritten.
	 */
	private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {	// Params, Progress, Result
	    public NetworkCallTask() {
	    }

	    protected void onProgressUpdate(String... progress) {
	    }

	    @Override
	    protected void onPostExecute(Hashtable result) {

	    	try {
		    	// Cancelled tasks skip all UI work, including hiding the progress bar, which is
		    	// left to the next task.
		    	if ( !isCancelled() ) {
					// doInBackground always puts "result" before any exit, so this lookup does not
					// return null.
					if (result.get("result").equals("ko")) {

						// If nothing is locally available we cannot continue
						if (!loaded) {

							// Starts from the generic page-KO text and then switches to a specific
							// message when the failure string matches one of the two known values.
							network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
							if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
								network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
							}
							if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
								network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
							}

							// Nothing is on screen to fall back to, so OK takes the user back
							// through goHistory.
							new AlertDialog.Builder(GameActivity.this)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(network_msg)
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {

											goHistory(GameActivity.this);
										}
									})
									.setIcon(android.R.drawable.ic_dialog_info).show();
						} else {                                    // If something has been loaded from cache (locally available)

							// The cached page stays visible; only the icon changes. Its dialog's
							// Reload button has an empty handler and just closes.
							network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
							if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
								network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
							}
							if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
								network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
							}

							ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
							ivDisconnected.setVisibility(View.VISIBLE);
							ivDisconnected.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {

									new AlertDialog.Builder(GameActivity.this)
											.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
											.setMessage(network_msg)
											.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
												}
											})
											.setIcon(android.R.drawable.ic_dialog_info).show();
								}
							});


						}
					} else {							// If network access was ok

						// loadGame runs again only when the fetched copy differed from the cache,
						// so an unchanged page is not redrawn and its listeners are not replaced.
						if ( result.containsKey("reload") ) {
							loadGame();
						}

						// A successful fetch hides the offline marker that onCreate or onResume
						// may have shown.
						ivDisconnected.setVisibility(View.INVISIBLE);
					}

		            pbGlobal.setVisibility(View.INVISIBLE);
		        }
			} catch (Exception e) {

				e.printStackTrace();

				try {
					new AlertDialog.Builder(GameActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {

									goHistory(GameActivity.this);
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
				} catch (Exception e2) {

					e2.printStackTrace();
					goHistory(GameActivity.this);
				}
			}
	    }

	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected Hashtable doInBackground(String... gameId) {

	    	Hashtable<String, Object> result = new Hashtable<String, Object>();
	    	// The parameter array shadows the gameId field; element 0 is the id passed to
	    	// executeOnExecutor.
	    	String sGame = gameId[0];

	        try {

	        	// The fetched copy is held in jNew. On return jGame holds the fresh server copy,
	        	// the copy reread from cache after a failure, or its previous value.
	        	JSONObject jNew = null;
	        	result.put("result", "ok");
	        	Hashtable<String, Object> args = new Hashtable<String, Object>();

				try {
					// A reconnect failure records its message, for example "network", and marks
					// "ko", but execution continues to the account check below. That check then
					// returns early because the account is still null.
					if (!isCancelled() && DataHolder.connected && (DataHolder.account == null)) {
						reconnect();
					}
				} catch (Exception e) {
					result.put("network_failure", e.getMessage());
					result.put("result", "ko");
				}

				// Second we check for account again
				if (isCancelled() || (!DataHolder.connected || (DataHolder.account == null))) {

					// Returning here leaves the cache and jGame untouched. onPostExecute then
					// shows an error dialog or the marker, depending on loaded.
					result.put("result", "ko");
					return result;
				} else {

					try {

						args.put("jwt-token", DataHolder.account.getIdToken());
						// For id 4000003 the path is "/game-id?id=4000003&locale=" followed by
						// DataHolder.locale. The id token goes in the "jwt-token" argument, and
						// the parent helper resolves the relative path.
						jNew = getJSONObjectFromURI("/game-id?id="+sGame+"&locale=" + DataHolder.locale, args);

						boolean bTokenTimeOut = false;

						// optString returns "" for a missing key, so only an explicit
						// "token_timeout" triggers the retry.
						if (jNew.optString("result").equals("token_timeout")) {
							bTokenTimeOut = true;
						}

						try {

							// There is exactly one retry: refresh the account with
							// simpleReconnect, take a new token and fetch again. A second timeout
							// is left in jNew and fails the "ok" test below.
							if (bTokenTimeOut	) {

								Log.d("MainActivity", "disconnected");
								simpleReconnect();
								args.put("jwt-token", DataHolder.account.getIdToken());
								jNew = getJSONObjectFromURI("/game-id?id="+sGame+"&locale=" + DataHolder.locale, args);
							}

							Log.d("MainActivity", "jGame : " + jNew.toString());

						} catch (Exception vne) {

							vne.printStackTrace();
							// Only the failure message is recorded. jNew keeps whatever the first
							// fetch returned, and the "ok" test below decides the outcome.
							result.put("network_failure", vne.getMessage());
						}
					} catch (Exception e) {

						e.printStackTrace();
						result.put("network_failure", e.getMessage());
					}
				}

				Boolean modified = false;

				// getString throws when "result" is missing, which sends the task to the outer
				// catch with "ko". Any value other than "ok", such as "token_timeout", takes the
				// cache-fallback branch.
				if ( jNew != null && jNew.getString("result").equals("ok") ) {

					jGame = jNew;
					result.put("result", "ok");

					if ((fGame != null) && fGame.exists()) {

						BufferedReader br = new BufferedReader (new FileReader (fGame));
						String sPreviousGame = br.readLine();
						br.close();
						// With no cache file, or a stored line different from the new toString(),
						// the file is rewritten and "reload" is set. When they are identical, only
						// the file's timestamp changes.
						if ( !jGame.toString().equals(sPreviousGame)) {
							modified = true;
						}

					} else {
						modified = true;
					}

					// Save game within specific file
					if ( modified ) {

						// FileWriter truncates the file, so the cache always holds exactly one
						// line with the latest copy.
						FileWriter fw = new FileWriter(fGame);
						fw.write(jGame.toString());
						fw.flush();
						fw.close();
						result.put("reload", "true");
					} else {
						// Touching the modification time records that the cached copy was
						// confirmed by the server without rewriting it.
						fGame.setLastModified(new Date().getTime());
					}

				} else { // jGame == null or ko
					// On failure jGame is reparsed from the cache file, so it does not keep a
					// partial or error response. An empty file leaves jGame as it was.
					result.put("result", "ko");

					if ( (fGame != null) && fGame.exists() ) {

						BufferedReader br = new BufferedReader (new FileReader (fGame));
						String sCachedGame = br.readLine();
						br.close();
						if ( (sCachedGame != null) && !sCachedGame.equals("") ) {
							jGame = new JSONObject(sCachedGame);
						}
					}
				}
	        }
	        catch(Exception e) {
	            e.printStackTrace();
	            // Any exception here, including file or JSON errors, reports "ko" without a
	            // network_failure entry unless an earlier step had set one.
	            result.put("result", "ko");
	        }
	        return result;
	    }
	}




	/**
	 * Loads the game picture for mImage. It first looks for a local file named by the game id in a
	 * per-locale "games-" directory; if that is absent, it downloads from DataHolder.dixeIO plus
	 * "/dixes-media/" plus the image path and saves the result as PNG for later calls.
	 */
	private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {	// Params, Progress, Result

		/**
		 * Kept so that doInBackground can resolve the private directory from the activity context.
		 */
		private Context	mContext = null;

		public ImageCallTask( Context context ) {
			this.mContext = context;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			try {
				// A missing "img" entry gives null, which setImageBitmap accepts and which leaves
				// the view without a bitmap.
				mImage.setImageBitmap((Bitmap) result.get("img"));
			} catch(Exception e) {

				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Hashtable doInBackground(Hashtable... imagePath) {

			Hashtable result = new Hashtable();
			Hashtable<String, Object> h = imagePath[0];

			try {

				Bitmap image = null;
				String sUrl = (String)h.get("gameImage");
				String sId = (String)h.get("gameId");

		    	ContextWrapper cw = new ContextWrapper(mContext);
				// Keying the directory by DataHolder.locale means a change of locale finds no file
				// and downloads the picture again.
				File directory = cw.getDir("games-" + DataHolder.locale, Context.MODE_PRIVATE);

				File file = new File(directory, sId);

				if ( (file == null) || !file.exists() ) {
					String sFile = null;
					sFile = DataHolder.dixeIO + "/dixes-media/" + sUrl;

					try {
						// The stream is closed in the finally block even when decoding throws.
						InputStream io = (InputStream) new URL(sFile).getContent();
						try {
							image = BitmapFactory.decodeStream(io);
						} finally {
							io.close();
						}

						// decodeStream returns null for undecodable data, so nothing is written
						// and the next call tries the download again.
						if ( image != null ) {
  							FileOutputStream out = new FileOutputStream(file);
  							try {
  								// PNG is lossless, so the quality argument of 100 has no effect on
  								// the output.
  								image.compress(Bitmap.CompressFormat.PNG, 100, out);
  								out.flush();
  							} finally {
  								out.close();
  							}
						}
					} catch (IOException e) {
						// An IOException from the download or the file write leaves image as it
						// was, usually null.
						e.printStackTrace();
					}
				} else {

					// decodeFile returns null when the file cannot be decoded; that null then
					// reaches the put below.
					image = BitmapFactory.decodeFile(file.toString());
				}

				// Hashtable rejects null values, so when image is null this put throws
				// NullPointerException. The catch then returns a map without "img", and
				// onPostExecute sets a null bitmap.
				result.put("img", image);
				result.put("gameId", sId);

			} catch (Exception e) {

				e.printStackTrace();
				return result;
			}

			return result;
		}
	}

}
