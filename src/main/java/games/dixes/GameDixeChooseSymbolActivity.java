/*
 * Shows the start-of-turn screen of a dixe game. The player picks one of nine symbols, sees which
 * symbols the other players picked and looks at the figures in play, then moves on to the actions
 * screen after ten seconds. onCreate builds the symbol bar and starts NetworkCallTask. Its
 * background step fetches the dixes and the player order, and its UI step fills four table rows
 * (avatar, name, rank, chosen symbol) and the figure strip, then starts both timers. Tapping a
 * symbol sends it through ToggleSymbolCallTask, and other players' picks arrive as JSON in local
 * broadcasts relayed by GameDixeChooseSymbolService. The inner tasks share gameKey, sPlayers,
 * network_msg and pbGlobal, and cache downloaded images as PNG files in the private folders
 * avatars, figures and figures_skills.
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
import android.os.CountDownTimer;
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
 * font_grunge, reconnect, simpleReconnect, getJSONObjectFromURI and goHistory are used unqualified
 * and are not declared in this class, so they are inherited.
 */
public class GameDixeChooseSymbolActivity extends ParentActivity {
	static boolean working;
	/**
	 * Elements
	 */
	private TableRow mRowSymb_1;
	/**
	 * The four rows are cleared and refilled together, one column per player, so child index z in
	 * any row belongs to the player at sPlayers[z].
	 */
	private TableRow mRowSymb_2;
	private TableRow mRowSymb_3;
	private TableRow mRowSymb_4;
	/**
	 * Its measured height sets the size of the square avatar and symbol cells, at 40% of that
	 * height.
	 */
	private ConstraintLayout clPlayers;
	/**
	 * Holds one image per dixe, added in ascending figureId order.
	 */
	private LinearLayout llDixes;
	/**
	 * The child index of each icon equals the symbol index sent to the server, so the order of
	 * children must match DataHolder.symboles.
	 */
	private LinearLayout llSymbols;
	private ImageView ivValidate;
	private TextView tvValidate;
	/**
	 * Booleans
	 */
	private Boolean bValidated = false;
	/**
	 * -1 means no symbol has been picked yet. The validate button ignores taps while it holds that
	 * value.
	 */
	private int iSymbol = -1;
	/**
	 * Strings
	 */
	private String gameKey;
	/**
	 * Stays null until NetworkCallTask has loaded the player order. The broadcast receiver matches
	 * incoming player names against it.
	 */
	private String[] sPlayers = null;
    /**
     * Holds the text of the latest error dialog. The reconnect handler and every task write it
     * before showing a dialog.
     */
    private String network_msg = null;
    /**
     * Tasks
     */
    private AsyncTask networkCall = null;
    /**
     * Timer
     */
    private CountDownTimer cT;
	/**
	 * Animate
	 */
    private CountDownTimerView cdtView;
	/**
	 * Shown by the symbol and share tasks in onPreExecute and hidden again in their onPostExecute.
	 */
	private ProgressBar pbGlobal;
    private ImageView ivDisconnected = null;
    /**
     * Else
     */
	BroadcastReceiver receiver;
	/**
	 * Built in onStart, which always runs before onResume starts the service with it.
	 */
	private Intent myIntent;
	/**
	 * Its width and height size the figure image in the details dialog.
	 */
	private ConstraintLayout rootContainer;

	/**
	 * Sets the screen up in order: layout, shared symbol drawables, views, gameKey from the
	 * extras, title and background, click handlers, receiver, symbol bar, an optional reconnect,
	 * and finally the first NetworkCallTask.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_dixe_choose_symbol);

		rootContainer = findViewById(R.id.rootContainer);

        // DataHolder.symboles is static and shared, so it is filled once per process. Every symbol
        // index used here, whether from the bar, from broadcasts or from dixe data, points into
        // this ten-entry array.
        if(DataHolder.symboles == null){
            /**
             * Load drawables
             */
            DataHolder.symboles = new Drawable[]{
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
					ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
        }


		/**
		 * Custom elements
		 */
		mRowSymb_1 = findViewById(R.id.TableRow01);
		mRowSymb_2 = findViewById(R.id.TableRow02);
		mRowSymb_3 = findViewById(R.id.TableRow03);
		mRowSymb_4 = findViewById(R.id.TableRow04);

		cdtView = findViewById(R.id.timer);
		cdtView.setAlpha(0.4f);

		ivValidate = findViewById(R.id.button_validate);
		tvValidate = findViewById(R.id.button_toggle_txt);
		tvValidate.setTypeface(font_grunge);
		tvValidate.setTextColor(Color.parseColor("#ffffff"));

		clPlayers = findViewById(R.id.cl_players);
		llDixes = findViewById(R.id.linearLayout_dixes);

		pbGlobal = findViewById(R.id.global_progressbar);

		ivDisconnected = findViewById(R.id.image_disconnected);

		/**
		 * Bundle
		 */
		Bundle baBundle = getIntent().getExtras();
		// The extras must carry gameKey. With no extras at all, getExtras returns null and this
		// line throws. The key goes into every request URI and to the service intent.
		gameKey = baBundle.getString("gameKey");

		llSymbols = findViewById(R.id.linearLayout_symbols);

		/**
		 * Set title
		 */
		TextView tvTitle = findViewById(R.id.textView_title);
		tvTitle.setText("Début de tour");
		tvTitle.setTypeface(font_grunge);
		tvTitle.setTextColor(Color.parseColor("#99660000"));
		tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

		/**
		 * Set background
		 */
		ImageView ivBackground = findViewById(R.id.image_background);
		getBackground("page", "7000002", ivBackground, "");
		getOptions(ivBackground);

		ivValidate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until a symbol has been chosen, because iSymbol starts at -1.
				if(iSymbol != -1) new ToggleCallTask(GameDixeChooseSymbolActivity.this).execute();
			}
		});

		// MSG must be a JSON array of objects, each with a player and an optional symbol. The
		// symbol is a decimal index into DataHolder.symboles and is shown in the fourth-row column
		// whose sPlayers entry equals that player. Example: [{"player":"b","symbol":"3"}] with
		// sPlayers {a,b} puts symbol 3 in column 1. Entries without a symbol are skipped. Before
		// the order has loaded, sPlayers is null and the loop throws, and the catch prints the
		// error and drops the rest of the message.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String sResult = intent.getStringExtra("MSG");
				if(sResult != null) {
					try{
						JSONArray jArray = new JSONArray(sResult);

						for(int i=0 ; i < jArray.length() ; i++){
							JSONObject jObject = jArray.getJSONObject(i);
							String sPlayer = jObject.getString("player");
							if(jObject.has("symbol")) {
								String sSymbol = jObject.getString("symbol");
								for(int z=0 ; z < sPlayers.length ; z++) {
									if(sPlayers[z].equals(sPlayer)) {
										((ImageView) mRowSymb_4.getChildAt(z)).setImageDrawable(DataHolder.symboles[Integer.valueOf(sSymbol)]);
									}
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				} else {
					Log.d("GameDixeChooseSymbol","status is null !!!!");
				}
			}
        };

		 Drawable[] array_drawable = {
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
					 ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
		// Runs length-1 times, so the last drawable, the character symbol, is left out of the bar.
		// With ten drawables the bar offers indices 0 to 8.
		for(int cpt = 0 ; cpt < DataHolder.symboles.length-1 ; cpt++) {
			ImageView ivSymbol = new ImageView(this);
			ivSymbol.setAdjustViewBounds(true);
			ivSymbol.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ivSymbol.setImageDrawable(array_drawable[cpt]);
			llSymbols.addView(ivSymbol);
			// A final copy lets the anonymous listener capture this iteration's index.
			final int finalCpt = cpt;

			ivSymbol.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the symbol that is already selected does nothing. A new choice
					// clears every border, marks only the tapped icon, records its index and sends
					// it once with ToggleSymbolCallTask.
					if(iSymbol != finalCpt) {
						for (int z = 0; z < llSymbols.getChildCount(); z++) {
							llSymbols.getChildAt(z).setBackgroundResource(0);
						}
						iSymbol = finalCpt;
						v.setBackgroundResource(R.drawable.border_large_blue);
						Hashtable<String, Object> hParams = new Hashtable();
						hParams.put("symbol", finalCpt);
						new ToggleSymbolCallTask(GameDixeChooseSymbolActivity.this).execute(hParams);
					}
				}
			});
		}

		 /**
		  * Check if user is still connected to server
		  */
		 if (DataHolder.connected && DataHolder.account == null) {
			 try {
				 reconnect();
			 } catch (Exception e) {
				 network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
				 if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				 if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				 ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				 ivDisconnected.setVisibility(View.VISIBLE);
				 ivDisconnected.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 new AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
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

		 // Runs on the thread pool rather than the serial executor that plain execute() uses, so
		 // the load runs alongside the image downloads it starts.
		 networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onStart() {
		/**
		 * Instantiate service to handle WS connexions
		 */
		myIntent = new Intent(this, GameDixeChooseSymbolService.class);
		// The intent is only built here. onResume starts the service with it, after which the
		// service can broadcast players' picks for this gameKey.
		myIntent.putExtra("gameKey", gameKey);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * Listen to the service broadcasts
		 */
		LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("REQUEST_PROCESSED"));
		startService(myIntent);
		// A load cancelled by onPause or onStop is started again here. A load that finished
		// without being cancelled is not repeated, so the rows are not rebuilt on each resume.
		if (networkCall != null && networkCall.isCancelled()) {
			networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// The timer cancelled by onPause runs its 10 seconds again.
		if (cT != null) cT.start();
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		stopService(myIntent);
		// cancel(true) may interrupt the background thread. AsyncTask then calls onCancelled
		// instead of onPostExecute, so a cancelled load never builds views.
		if(networkCall != null && networkCall.getStatus() != AsyncTask.Status.FINISHED){
			networkCall.cancel(true);
		}
		super.onStop();
	}

	@Override
	public void onPause(){
		// The receiver, service and load are torn down on pause as well as on stop, so none of
		// them run while the screen is covered. The timer stops too, so it can't open the actions
		// screen once the player has left.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		stopService(myIntent);
		if(networkCall != null && networkCall.getStatus() != AsyncTask.Status.FINISHED){
			networkCall.cancel(true);
		}
		if (cT != null) cT.cancel();
		super.onPause();

	}

	/**
	 * Timer
	 */
	private void startCountDownTimer(){

		// There is a single 10 000 ms interval, so onFinish runs 10 seconds after the data has
		// loaded (or after the last resume) and opens the actions screen for the same gameKey.
		// Once finished, cT is null and onResume does not start it again. This timer is separate
		// from cdtView, which is started with 60 just before.
		cT=new CountDownTimer(10000, 10000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				// Runs on the main thread, which makes it safe to start an activity from here.
				cT = null;
				Runnable doThis =	new Runnable(){
					public void run(){
					}

				};
				// The actions screen gets the same gameKey. This activity is not finished, so it
				// stays on the back stack.
				Intent intent=new Intent(GameDixeChooseSymbolActivity.this,GameDixeChooseActionsActivity.class);
				intent.putExtra("gameKey", gameKey);
				startActivity(intent);
			}
		}.start();
	}

	/**
	 * Resolve a file name inside the given folder
	 */
	private static File fileInDir(File dir, String name) throws IOException {
		// Joins name to dir and compares canonical paths. The result must lie strictly inside dir,
		// so a name that climbs out with .. or resolves to dir itself throws an IOException.
		// Example: dir avatars with name p1 resolves to avatars/p1 and passes. The file does not
		// need to exist.
		File f = new File(dir, name);
		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return f;
	}

	/**
	 * Validate the chosen symbol
	 */
	private class ToggleCallTask extends AsyncTask<String, Void, Hashtable> {
		private Context mContext;
		public ToggleCallTask (Context context) {
			mContext = context;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			// Only hides the progress bar. The dialog appears only if hiding it throws.
			try {
				pbGlobal.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				/**
				 * Dialog
				 */
				try {
					new AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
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

		@Override
		protected void onPreExecute() {
			pbGlobal.setVisibility(View.VISIBLE);
		}

		@Override
		protected Hashtable doInBackground(String... params) {
			Hashtable<String, Object> result = new Hashtable();
			String sPlayer = params.length > 0 ? params[0] : null;
			return result;
		}
	}

	/**
	 * Call WS to send the chosen symbol
	 */
	private class ToggleSymbolCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
		private Context mContext;
		public ToggleSymbolCallTask (Context context) {
			mContext = context;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			try {
				pbGlobal.setVisibility(View.INVISIBLE);
				// A dialog appears only when the result is ko and carries network_failure. A ko
				// without it (not connected, or no account) closes quietly. "network" and "google"
				// pick specific texts, any other text falls back to msg_error_pageKO, and OK on
				// the dialog goes to history.
				if(result.get("result").toString().equals("ko") && result.containsKey("network_failure")) {
					network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
					if(result.containsKey("network_failure") && result.get("network_failure").equals("network"))
						network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
					if(result.containsKey("network_failure") && result.get("network_failure").equals("google"))
						network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
					new AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									goHistory(GameDixeChooseSymbolActivity.this);
								}
							})
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				/**
				 * Dialog
				 */
				try {
					// This fallback is reached when the result has no "result" key, for example
					// when reading the symbol parameter failed before that key was set.
					new AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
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

		@Override
		protected void onPreExecute() {
			pbGlobal.setVisibility(View.VISIBLE);
		}

		@Override
		protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> result = new Hashtable();
			try {
				// String.valueOf turns the boxed index into its decimal text. Picking the third
				// icon gives "2".
				String sSymbol = String.valueOf(params[0].get("symbol"));
				Hashtable<String, String> hParams = new Hashtable();
				// The result starts as ok and turns ko on any failure. network_failure holds the
				// thrown exception's message, which onPostExecute compares with "network" and
				// "google".
				result.put("result", "ok");
				/**
				 * Check if reconnect needed
				 */
				try {
					// A failed reconnect is recorded, but the account check below still runs and
					// decides whether the request is sent.
					if (DataHolder.connected && DataHolder.account == null) {
						reconnect();
					}
				} catch (Exception e) {
					result.put("network_failure", e.getMessage());
					result.put("result", "ko");
				}

				// The request needs both a connection and an account. Without them the result is
				// ko with no network_failure, so no dialog is shown.
				if(DataHolder.connected && DataHolder.account != null) {
					hParams.put("jwt-token", DataHolder.account.getIdToken());
					/**
					 * Send the symbol
					 */
					org.json.JSONObject jSymbol = null;
					try {
						// A token_timeout result triggers simpleReconnect and one retry with the
						// fresh token. A second timeout is stored as it is, with the result still
						// ok.
						jSymbol = getJSONObjectFromURI("/set-symbol-game?gameKey=" + gameKey + "&symbol=" + sSymbol, hParams);
						/**
						 * check if the sent token is valid,
						 * if false try to reconnect user with a simple flow (no consent screen)
						 * and recall the API
						 */
						if (jSymbol.optString("result").equals("token_timeout")) {
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hParams.put("jwt-token", DataHolder.account.getIdToken());
							jSymbol = getJSONObjectFromURI("/set-symbol-game?gameKey=" + gameKey + "&symbol="+ sSymbol, hParams);
						}
						result.put("jSymbol", jSymbol);
					} catch (Exception e) {
						result.put("network_failure", e.getMessage());
						result.put("result", "ko");
					}
				} else {
					result.put("result", "ko");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Call WS to sharePlayer
	 */
	private class SharePlayerCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
		private Context mContext;
		public SharePlayerCallTask (Context context) {
			mContext = context;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			try {
				// Uses the same ko and network_failure rule as the symbol task. Here the progress
				// bar is hidden only after the dialog has been built.
				if(result.get("result").toString().equals("ko") && result.containsKey("network_failure")) {
					network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
					if(result.containsKey("network_failure") && result.get("network_failure").equals("network"))
						network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
					if(result.containsKey("network_failure") && result.get("network_failure").equals("google"))
						network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
					new AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									goHistory(GameDixeChooseSymbolActivity.this);
								}
							})
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
				pbGlobal.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				/**
				 * Dialog
				 */
				try {
					new AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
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

		@Override
		protected void onPreExecute() {
			pbGlobal.setVisibility(View.VISIBLE);
		}

		@Override
		protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> result = new Hashtable();
			try {
				// The account comes from the avatar confirmation dialog built in NetworkCallTask.
				String sPlayer = String.valueOf(params[0].get("player"));
				Hashtable<String, String> hParams = new Hashtable();
				result.put("result", "ok");
				/**
				 * Check if reconnect needed
				 */
				try {
					if (DataHolder.connected && DataHolder.account == null) {
						reconnect();
					}
				} catch (Exception e) {
					result.put("network_failure", e.getMessage());
					result.put("result", "ko");
				}

				// Same rule as the symbol request: both a connection and an account are needed,
				// otherwise the result is ko with no network_failure.
				if(DataHolder.connected && DataHolder.account != null) {
					hParams.put("jwt-token", DataHolder.account.getIdToken());
					/**
					 * Share the symbol with the player
					 */
					org.json.JSONObject jPlayer = null;
					try {
						// Sends the chosen account with gameKey to /clash-share-player. A
						// token_timeout result gets one simpleReconnect and one retry.
						jPlayer = getJSONObjectFromURI("/clash-share-player?gameKey=" + gameKey + "&player=" + sPlayer, hParams);
						/**
						 * check if the sent token is valid,
						 * if false try to reconnect user with a simple flow (no consent screen)
						 * and recall the API
						 */
						if (jPlayer.optString("result").equals("token_timeout")) {
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hParams.put("jwt-token", DataHolder.account.getIdToken());
							jPlayer = getJSONObjectFromURI("/clash-share-player?gameKey=" + gameKey + "&player="+ sPlayer, hParams);
						}
						result.put("jPlayer", jPlayer);
					} catch (Exception e) {
						result.put("network_failure", e.getMessage());
						result.put("result", "ko");
					}
				} else {
					result.put("result", "ko");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Call WS to get players account
	 */
	private class UserCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
		private Context mContext;
		public UserCallTask (Context context) {
			mContext = context;
		}

		@Override
		protected void onPostExecute(Hashtable input) {
			try {
				// If any background step failed, imgAcc is absent. Hashtable.get then returns
				// null, and a null bitmap is set on the view.
				ImageView imgView = (ImageView) input.get("view");
				imgView.setImageBitmap((Bitmap)input.get("imgAcc"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> result = new Hashtable();

			try {
				Hashtable<String, Object> hParams = params[0];
				// userId is the player's account string. It names both the remote profile entry
				// and the cache file.
				String account = String.valueOf(hParams.get("userId"));

				org.json.JSONObject jAcc = null;

				// The view is copied across first, so onPostExecute still has it when a later step
				// throws.
				result.put("view", hParams.get("view"));

				ContextWrapper cw = new ContextWrapper (mContext);
				File dirName = cw.getDir("avatars", Context.MODE_PRIVATE);
				// The account is checked to stay inside the avatars folder before anything is
				// downloaded. A name that escapes the folder throws and skips the fetch.
				File fAcc = fileInDir(dirName, account);
				/**
				 * Get only avatar
				 */
				jAcc = getJSONObjectFromURL("http://picasaweb.google.com/data/entry/api/user/" + account + "?alt=json");
				// The thumbnail address is read from entry, then gphoto$thumbnail, then $t in the
				// returned JSON.
				String sAcc = ((org.json.JSONObject)(jAcc.get("entry"))).getJSONObject("gphoto$thumbnail").getString("$t");
				InputStream is = (InputStream)new URL(sAcc).getContent();
				Bitmap b;
				try {
					b = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
				result.put("imgAcc",b);

				FileOutputStream fos;
				fos = new FileOutputStream(fAcc);
				try {
					// The cached PNG is the file NetworkCallTask later decodes under the same
					// account name. The quality value has no effect on PNG output.
					b.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Call WS to update image
	 */
	private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
		/**
		 * Downloads one figure image and caches it in the folder named by type under figureId.
		 * When an imageView was passed, it also hands the bitmap back for display.
		 */
		private Context mContext;
		public ImageCallTask (Context context) {
			mContext = context;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Hashtable input) {
			try {
				// An IOException during download or write sets network_failure. The pageKO dialog
				// then leads to history. A call with no imageView, such as the figures_skills one,
				// only fills the cache.
				if(input.containsKey("network_failure")){
					new android.support.v7.app.AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									goHistory(GameDixeChooseSymbolActivity.this);
								}
							})
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				} else {
					if(input.containsKey("imageView")) {
						ImageView imgView = (ImageView) input.get("imageView");
						imgView.setImageBitmap((Bitmap)input.get("img"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> result = new Hashtable();

			try {
				Hashtable<String, Object> hParams = params[0];
				if(hParams.containsKey("imageView")) result.put("imageView", (ImageView)hParams.get("imageView"));
				String sImage = String.valueOf(hParams.get("figureImage"));
				String sId = String.valueOf(hParams.get("figureId"));
				String sType = String.valueOf(hParams.get("type"));
				ContextWrapper cw = new ContextWrapper (mContext);
				// type names the private folder, either figures or figures_skills, which the UI
				// later reads back with plain File paths.
				File dirName = cw.getDir(sType, Context.MODE_PRIVATE);
				File fd = fileInDir(dirName, sId);
				/**
				 * Get only image
				 */
				String sUrl = DataHolder.dixeIO + "/dixes-media/" + sImage;
				try {
					InputStream is = (InputStream)new URL(sUrl).getContent();
					Bitmap b;
					try {
						b = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
					FileOutputStream fos;
					fos = new FileOutputStream(fd);
					try {
						b.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}
					/**
					 * Store b to store it to the imageView
					 */
					result.put("img", b);
				} catch (IOException e) {
					e.printStackTrace();
					// Only IOException marks a failure. Other exceptions fall to the outer catch
					// and return a table with neither img nor network_failure.
					result.put("network_failure", "true");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Call WS to get current game status for every players in order to display status
	 */
	private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {
		private Context mContext;
		public NetworkCallTask (Context context) {
			mContext = context;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(HashMap result) {
			try {
				if(isCancelled()) return;
				// Any "ko" shows this dialog, since nothing has loaded: offline or without an
				// account there is no failure reason and the text stays msg_error_pageKO.
				if(result.get("result").toString().equals("ko")) {
					network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
					if(result.containsKey("network_failure") && result.get("network_failure").equals("network"))
						network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
					if(result.containsKey("network_failure") && result.get("network_failure").equals("google"))
						network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
					new AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									goHistory(GameDixeChooseSymbolActivity.this);
								}
							})
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				} else if (result.get("result") != null && result.get("result").equals("ok")) {
					// Each block below runs only when its object is present. The two parts build
					// independently.
					org.json.JSONObject jOrder = (org.json.JSONObject)result.get("jOrder");
					org.json.JSONObject jDixes = (org.json.JSONObject)result.get("jDixes");

					if(jOrder != null) {
						// Players come from order.order. Each player's array position is their
						// column in all four rows, and position plus one is the rank shown.
						org.json.JSONArray players = jOrder.getJSONObject("order").getJSONArray("order");

						// Clearing every row first keeps a reload from adding a second set of
						// columns.
						mRowSymb_1.removeAllViews();
						mRowSymb_2.removeAllViews();
						mRowSymb_3.removeAllViews();
						mRowSymb_4.removeAllViews();

						sPlayers = new String[players.length()];

						/**
						 * Load players
						 */
						for(int i=0 ; i < players.length() ; i++){
							final String sAccount = players.getJSONObject(i).getString("account");
							sPlayers[i] = sAccount;
							String sName = players.getJSONObject(i).getString("name");
							final ImageView avatarView = new ImageView(mContext);
							avatarView.setAdjustViewBounds(true);
							avatarView.setScaleType(ImageView.ScaleType.FIT_XY);
							// The cells are square at 40% of clPlayers' current height. Example:
							// 500 px gives 200 px cells. If the layout has not been measured yet,
							// the height is 0 and so are the cells.
							int iHeight = clPlayers.getHeight();
							double dSize = ((double)iHeight)*0.4;
							TableRow.LayoutParams params = new TableRow.LayoutParams((int)dSize, (int)dSize);
							avatarView.setLayoutParams(params);
							mRowSymb_1.addView(avatarView);
							/**
							 * Name TEXTVIEW
							 */
							AppCompatTextView tvName = new AppCompatTextView(mContext);
							tvName.setText(sName);
							tvName.setLines(1);
							tvName.setGravity(Gravity.CENTER);
							// Text size is fitted between 1 and 200 px in 1 px steps, so the name
							// fills its cell on a single line.
							tvName.setAutoSizeTextTypeUniformWithConfiguration(1, 200, 1, TypedValue.COMPLEX_UNIT_PX);
							mRowSymb_2.addView(tvName);
							/**
							 * Ranking
							 */
							AppCompatTextView tvRanking = new AppCompatTextView(mContext);
							int iRank = i+1;
							tvRanking.setText(String.valueOf(iRank));
							tvRanking.setLines(1);
							tvRanking.setAutoSizeTextTypeUniformWithConfiguration(1, 200, 1, TypedValue.COMPLEX_UNIT_PX);

							tvRanking.setGravity(Gravity.CENTER);
							mRowSymb_3.addView(tvRanking);
							// Avatar cached in the app's private "avatars" folder
							File dirName = new ContextWrapper(GameDixeChooseSymbolActivity.this).getDir("avatars", Context.MODE_PRIVATE);
							File file = new File(dirName,  sAccount);
							// A file that exists but fails to decode counts as missing and is
							// downloaded again.
							if (file.exists() && BitmapFactory.decodeFile(file.toString()) != null) {
								avatarView.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
							} else {
								// When offline with no cached avatar, the cell stays blank.
								if(DataHolder.connected) {
									/**
									 * Add user photo locally
									 */
									Hashtable<String, Object> hParams = new Hashtable();
									hParams.put("userId", sAccount);
									hParams.put("view",avatarView);
									new UserCallTask(GameDixeChooseSymbolActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
								}
							}
							// The player's own column, where the account equals DataHolder.email,
							// gets no share action.
							if(!sAccount.equals(DataHolder.email)) {
								avatarView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// A null background means the symbol has not been shared
										// with this player yet. Yes sets a green border, so later
										// taps on that avatar show nothing.
										if(avatarView.getBackground() == null) {
											/**
											 * Dialog
											 */
											new android.support.v7.app.AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
													.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
													.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
													.setMessage(DataHolder.res.getString(R.string.msg_question_dixeShareSymbol))
													.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_yes), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															/**
															 * Change background
															 */
															avatarView.setBackgroundResource(R.drawable.border_large_green);
															/**
															 * Send choice to sAccount
															 */
															Hashtable<String, String> hParams = new Hashtable();
															hParams.put("player",sAccount);
															new SharePlayerCallTask(GameDixeChooseSymbolActivity.this).execute(hParams);
														}
													})
													.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
														}
													})
													.setIcon(android.R.drawable.ic_dialog_info)
													.show();
										}
									}
								});
							}
							/**
							 * SYMBOL
							 */
							ImageView ivSymbol = new ImageView(mContext);
							ivSymbol.setAdjustViewBounds(true);
							ivSymbol.setScaleType(ImageView.ScaleType.FIT_XY);
							ivSymbol.setLayoutParams(params);
							mRowSymb_4.addView(ivSymbol);
						}
					}


					if(jDixes != null) {
						// Keying by figureId keeps the last entry for a repeated id. The sorted
						// key list orders the strip by number, so ids 12, 3 and 7 appear as 3, 7,
						// 12.
						Hashtable<Integer, org.json.JSONObject> hDixes = new Hashtable();
						for(int i = 0 ; i < jDixes.getJSONArray("dixes").length(); i++) {
							hDixes.put(jDixes.getJSONArray("dixes").getJSONObject(i).getInt("figureId"), jDixes.getJSONArray("dixes").getJSONObject(i));
						}
						List<Integer> keys = Collections.list(hDixes.keys());
						Collections.sort(keys);

						for (final Integer i : keys) {
							hDixes.get(i).getString("dixeId");
							final String sIdFigure = hDixes.get(i).getString("figureId");
							final String sSkillImage = hDixes.get(i).getString("perso_skills");
							final String sFigureImage = hDixes.get(i).getString("figureImage");
							final String sLevel = hDixes.get(i).getString("level");
							final String sHitPoints = hDixes.get(i).getString("HPs");
							final String sAttacks = hDixes.get(i).getString("Hits");
							final String sAttackStrength = hDixes.get(i).getString("ATK");
							final String sDefenseStrength = hDixes.get(i).getString("DEF");
							final String sFigureName = hDixes.get(i).getString("figureName");
							// symbN values are 1-based and become indices into
							// DataHolder.symboles. A value of 1 maps to index 0, and 10 maps to
							// the character symbol at index 9.
							final int iSymb1 = hDixes.get(i).getInt("symb1") - 1;
							final int iSymb2 = hDixes.get(i).getInt("symb2") - 1;
							final int iSymb3 = hDixes.get(i).getInt("symb3") - 1;
							final int iSymb4 = hDixes.get(i).getInt("symb4") - 1;
							final int iSymb5 = hDixes.get(i).getInt("symb5") - 1;
							// A value of 1 tints that symbol in the dialog. Any other value leaves
							// it plain.
							final int iSymb1Activated = hDixes.get(i).getInt("symb1Activated");
							final int iSymb2Activated = hDixes.get(i).getInt("symb2Activated");
							final int iSymb3Activated = hDixes.get(i).getInt("symb3Activated");
							final int iSymb4Activated = hDixes.get(i).getInt("symb4Activated");
							final int iSymb5Activated = hDixes.get(i).getInt("symb5Activated");

							// A weight of 1 on each view shares the strip's remaining width
							// equally among the dixes.
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.MATCH_PARENT,
									1.0f
							           );

							final ImageView dixeView = new ImageView(GameDixeChooseSymbolActivity.this);
							dixeView.setLayoutParams(params);
							dixeView.setAdjustViewBounds(true);
							dixeView.setScaleType(ImageView.ScaleType.FIT_XY);
							llDixes.addView(dixeView);
							/**
							 * Get image from figureImage
							 */
							final ContextWrapper cw = new ContextWrapper(GameDixeChooseSymbolActivity.this);
							// The skill image is only cached here and is read when the dialog
							// opens. When offline and it is missing, the pageKO dialog leads to
							// history.
							File dirName = cw.getDir("figures_skills", Context.MODE_PRIVATE);
							final File fFigureSkill = new File(dirName, sIdFigure);
							if(!(fFigureSkill.exists() && BitmapFactory.decodeFile(fFigureSkill.toString()) != null)) {
								if(DataHolder.connected) {
									Hashtable<String, Object> hParams = new Hashtable();
									hParams.put("figureImage", sSkillImage);
									hParams.put("figureId", sIdFigure);
									hParams.put("type", "figures_skills");
									new ImageCallTask(GameDixeChooseSymbolActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
								} else {
									new android.support.v7.app.AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
											.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
											.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
											.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													goHistory(GameDixeChooseSymbolActivity.this);
												}
											})
											.setIcon(android.R.drawable.ic_dialog_info)
											.show();
								}
							}
							/**
							 * Add listener
							 */
							dixeView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(GameDixeChooseSymbolActivity.this);
									ContextWrapper cw = new ContextWrapper(GameDixeChooseSymbolActivity.this);
									File dirName = cw.getDir("figures", Context.MODE_PRIVATE);
									File fDix = new File(dirName, sIdFigure);

									alertDialog.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});

									/**
									 * Create the AlertDialog object
									 */
									AlertDialog dialog = alertDialog.create();
									/**
									 * Set view
									 */
									LayoutInflater inflater = GameDixeChooseSymbolActivity.this.getLayoutInflater();
									View dialogLayout = inflater.inflate(R.layout.dialog_game_clash, null);
									/**
									 * Add image
									 */
									ImageView dixeView = (ImageView) dialogLayout.findViewById(R.id.dialog_imageview);
									// The image is a square a third of the container's shorter
									// side. Example: 1080 by 1920 gives 360 by 360.
									if(rootContainer.getWidth() < rootContainer.getHeight()) {
										int iWidth = rootContainer.getWidth();
										iWidth = iWidth / 3;
										dixeView.setLayoutParams(new LinearLayout.LayoutParams(iWidth, iWidth));
									} else {
										int iHeight = rootContainer.getHeight();
										iHeight = iHeight / 3;
										dixeView.setLayoutParams(new LinearLayout.LayoutParams(iHeight, iHeight));
									}
									/**
									 * Get image
									 */
									dixeView.setImageBitmap(BitmapFactory.decodeFile(fFigureSkill.toString()));
									/**
									 *  Set figureName
									 */
									TextView name = (TextView) dialogLayout.findViewById(R.id.dialog_figure_name);
									name.setText(sFigureName);
									name.setTypeface(font_grunge);
									name.setTextColor(Color.parseColor("#99660000"));
									/**
									 * Set level
									 */
									TextView level = (TextView) dialogLayout.findViewById(R.id.dialog_lvl);
									level.setText("lvl " + sLevel);
									level.setTypeface(font_quicksand_bold);
									/**
									 * Set hps
									 */
									TextView hps = (TextView) dialogLayout.findViewById(R.id.dialog_hps);
									hps.setText(sHitPoints);
									hps.setTypeface(font_quicksand);
									/**
									 * Set hits
									 */
									TextView hits = (TextView) dialogLayout.findViewById(R.id.dialog_hits);
									hits.setText(sAttacks);
									hits.setTypeface(font_quicksand);
									/**
									 * Set attacks
									 */
									TextView atk = (TextView) dialogLayout.findViewById(R.id.dialog_atk);
									atk.setText(sAttackStrength);
									atk.setTypeface(font_quicksand);
									/**
									 * Set defense
									 */
									TextView def = (TextView) dialogLayout.findViewById(R.id.dialog_def);
									def.setText(sDefenseStrength);
									def.setTypeface(font_quicksand);
									/**
									 * Set symbols
									 */

									ImageView imgsymb1 = (ImageView) dialogLayout.findViewById(R.id.dialog_symb1);
									// newDrawable().mutate() gives this dialog its own drawable,
									// so the tint does not change the shared DataHolder.symboles
									// entry or other views drawing it.
									Drawable dSymb1 = DataHolder.symboles[iSymb1].getConstantState().newDrawable().mutate();
									if(iSymb1Activated == 1) dSymb1.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);

									imgsymb1.setImageDrawable(dSymb1);
									ImageView imgsymb2 = (ImageView) dialogLayout.findViewById(R.id.dialog_symb2);
									/**
									 * Copy of the symbol drawable
									 */
									Drawable dSymb2 = DataHolder.symboles[iSymb2].getConstantState().newDrawable().mutate();
									if(iSymb2Activated == 1) dSymb2.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
									imgsymb2.setImageDrawable(dSymb2);

									ImageView imgsymb3 = (ImageView) dialogLayout.findViewById(R.id.dialog_symb3);
									/**
									 * Copy of the symbol drawable
									 */
									Drawable dSymb3 = DataHolder.symboles[iSymb3].getConstantState().newDrawable().mutate();

									if(iSymb3Activated == 1) dSymb3.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
									imgsymb3.setImageDrawable(dSymb3);

									ImageView imgsymb4 = (ImageView) dialogLayout.findViewById(R.id.dialog_symb4);
									/**
									 * Copy of the symbol drawable
									 */
									Drawable dSymb4 = DataHolder.symboles[iSymb4].getConstantState().newDrawable().mutate();
									if(iSymb4Activated == 1) dSymb4.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
									imgsymb4.setImageDrawable(dSymb4);

									ImageView imgsymb5 = (ImageView) dialogLayout.findViewById(R.id.dialog_symb5);
									/**
									 * Copy of the symbol drawable
									 */
									Drawable dSymb5 = DataHolder.symboles[iSymb5].getConstantState().newDrawable().mutate();
									if(iSymb5Activated == 1) dSymb5.setColorFilter(0xFFD7AF0D, PorterDuff.Mode.SRC_ATOP);
									imgsymb5.setImageDrawable(dSymb5);

									/**
									 * set constructed LinearLayout and display diaglog box
									 */
									dialog.setView(dialogLayout);
									dialog.show();
								}});
							/**
							 * Do we already have a FILE from our folder ?
							 */
							File fdFig = new File(cw.getDir("figures", Context.MODE_PRIVATE), sIdFigure);
							// A cached figure is shown at once. Otherwise it is downloaded with
							// dixeView attached, so it appears when the task ends.
							if(fdFig.exists() && BitmapFactory.decodeFile(fdFig.toString()) != null) {
								dixeView.setImageBitmap(BitmapFactory.decodeFile(fdFig.toString()));
							} else {
								if(DataHolder.connected) {
									Hashtable<String, Object> hParams = new Hashtable();
									hParams.put("figureImage", sFigureImage);
									hParams.put("figureId", sIdFigure);
									hParams.put("imageView", dixeView);
									hParams.put("type", "figures");
									new ImageCallTask(GameDixeChooseSymbolActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
								} else {
									new android.support.v7.app.AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
											.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
											.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
											.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													goHistory(GameDixeChooseSymbolActivity.this);
												}
											})
											.setIcon(android.R.drawable.ic_dialog_info)
											.show();
								}
							}
						}
					}
					// Both the 60-unit view timer and the 10-second screen timer start only after
					// an ok load. The ko and exception paths start neither.
					cdtView.start(60);
					/**
					 * Timer
					 */
					startCountDownTimer();
				}
				// Hidden whichever branch ran.
				pbGlobal.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				/**
				 * Dialog
				 */
				try {
					// Any exception while building, such as a missing JSON key, shows the
					// unknown-error dialog and then goes to history. If even the dialog fails, the
					// screen goes to history directly.
					new AlertDialog.Builder(GameDixeChooseSymbolActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									goHistory(GameDixeChooseSymbolActivity.this);
								}
							})
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
				} catch (Exception e2) {
					e2.printStackTrace();
					goHistory(GameDixeChooseSymbolActivity.this);
				}
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected HashMap doInBackground(Void... params) {
			HashMap<String, Object> result = new HashMap();
			try {
				Hashtable<String, String> hParams = new Hashtable();

				result.put("result", "ok");
				/**
				 * Check if reconnect needed
				 */
				try {
					// The isCancelled checks skip network work once onPause or onStop has
					// cancelled the task.
					if(!isCancelled() && DataHolder.connected && DataHolder.account == null) {
						reconnect();
					}
				} catch (Exception e) {
					result.put("network_failure", e.getMessage());
					result.put("result", "ko");
				}
				if(!isCancelled() && DataHolder.connected && DataHolder.account != null) {
					hParams.put("jwt-token", DataHolder.account.getIdToken());
					/**
					 * get last dixes
					 */
					org.json.JSONObject jDixes = null;
					try {
						// Asks for the game's dixes with status unknown and the current locale. A
						// token_timeout result gets one simpleReconnect and one retry with the new
						// token.
						jDixes = getJSONObjectFromURI("/game-dixe-get-dixes?status=unknown&gameKey="+gameKey+"&locale="+DataHolder.locale,hParams);
						/**
						 * check if the sent token is valid,
						 * if false try to reconnect user with a simple flow (no consent screen)
						 * and recall the API
						 */
						if (jDixes.optString("result").equals("token_timeout")) {
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hParams.put("jwt-token", DataHolder.account.getIdToken());
							jDixes = getJSONObjectFromURI("/game-dixe-get-dixes?status=unknown&gameKey="+gameKey+"&locale="+DataHolder.locale,hParams);
						}
						result.put("jDixes", jDixes);
					} catch (Exception e) {
						result.put("network_failure", e.getMessage());
						result.put("result", "ko");
					}
					/**
					 * get players and order
					 */
					try {
						org.json.JSONObject jOrder = null;
						String sUri = "/players-order?gameKey=" + gameKey + "&locale=" + DataHolder.locale;
						// The order request uses the one-argument overload, without the jwt-token
						// map. A failure here also marks the whole load ko.
						jOrder = getJSONObjectFromURI(sUri);
						result.put("jOrder", jOrder);
					} catch (Exception e) {
						result.put("network_failure", e.getMessage());
						result.put("result", "ko");
					}
				} else {
					// Offline or without an account, the load is ko with no network_failure.
					result.put("result", "ko");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
