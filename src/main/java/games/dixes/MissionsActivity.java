/*
 * Shows the player's missions and daily tasks in two tables, drawn first from a cache kept per
 * locale and then refreshed from the server. Each time the window gains focus, the cached JSON
 * files are read and drawn by loadMissions. NetworkCallTask then fetches both lists in the
 * background, rewrites any cache file whose text changed, and has onPostExecute redraw the tables
 * and set updated, which turns on row clicks and deletes. A failed refresh sends the user back
 * through the history when nothing was drawn, or otherwise shows a failure icon over the cached
 * view. DeleteMissionCallTask sends one delete at a time under the working flag and restarts this
 * page to reload the lists.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Both inner tasks are non-static and read and write this activity's fields directly: the lists,
 * the flags, the cache files and the progress bar.
 */
public class MissionsActivity extends ParentMenuActivity {
	
	/**
	 * Each call to loadMissions rebuilds these rows from scratch.
	 */
	private TableLayout tMissions;
	private TableLayout tDailies;
	private ProgressBar pbGlobal;
	
	/**
	 * Guard for DeleteMissionCallTask. It is set when a delete starts its server call and cleared
	 * in onPostExecute, so a delete started in the meantime returns "working" without calling the
	 * server.
	 */
	private boolean working = false;
	
	/**
	 * The lists now drawn, holding their rows in a "missions" or a "dailies" array. They are
	 * filled from the cache on focus, or from the server result when that differs.
	 */
	private JSONObject jMissions = null;
	private JSONObject jDailies = null;
	/**
	 * Cache files in a private directory named after the locale, so each locale keeps its own
	 * copy. Each file holds one JSON object on a single line, which is why only the first line is
	 * ever read.
	 */
	private File fMissions = null;
	private File fDailies = null;
	private File directory = null;
	
	private ImageView ivDisconnected = null;
	
	/**
	 * Stays false until a server refresh succeeds. Until then rows are drawn, but clicks on rows
	 * and delete icons do nothing, except the daily that opens the game deck.
	 */
	private Boolean updated = false;
	
	/**
	 * Kept so that onStop can cancel the refresh when the page leaves the screen.
	 */
	private AsyncTask networkCall = null;
	/**
	 * Text for the failure dialogs. The click listeners read it when clicked, so they show the
	 * value last set before the click, not the value set when the listener was created.
	 */
	private String network_msg = null;
	
	/**
	 * Becomes true once the cached lists are drawn. It decides whether a failed refresh blocks the
	 * page or only shows the failure icon.
	 */
	private Boolean loaded = false; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missions);
        
        tMissions = (TableLayout) findViewById(R.id.tableLayout_missions);
        tDailies = (TableLayout) findViewById(R.id.tableLayout_dailies);
        
        ContextWrapper cw = new ContextWrapper(this);
		// getDir creates the directory if it is missing, and the locale suffix keeps lists in
		// different languages apart.
		directory = cw.getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
		fMissions = new File(directory, "missions");
		fDailies = new File(directory, "dailies");
		
		ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
		// In offline mode the icon explains the state and offers a restart through LoginActivity;
		// the OK button only closes the dialog.
		if (DataHolder.connected == false) {
			ivDisconnected.setVisibility(View.VISIBLE);
			ivDisconnected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new AlertDialog.Builder(MissionsActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
					.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(MissionsActivity.this, LoginActivity.class);
	                    	startActivity(intent);
						}
					})
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
				}
			});
		}
		
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        
		TextView l = (TextView) findViewById(R.id.textView_title);
        l.setTypeface(font_grunge);
        l.setTextColor(Color.parseColor("#99660000"));
		l.setShadowLayer(10, 5, 5, Color.GRAY);		
		getPage("7000005", l, null);
		
		ImageView iv = (ImageView) findViewById(R.id.image_background);
		getBackground("page", "7000005", iv, "");
		getOptions(iv);
		
		// The entry is added only on a fresh start, because a recreated activity already has one.
		// The head check stops a repeated launch of this page from stacking a second entry for it.
		if (savedInstanceState == null) {
			if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != getClass()) {
				Hashtable<String, Object> hScene = new Hashtable<String, Object>();
				hScene.put("activity", getClass());
			 	DataHolder.history.add(0, hScene);
			 }
		}
	
		// When connected but without an account, the session is restored here. A thrown message of
		// "network" or "google" picks the matching text, and any other message picks the generic
		// one. The icon then switches to the failure image; its reload button only closes the
		// dialog.
		if (DataHolder.connected == true && DataHolder.account == null) {
			try {
				reconnect();
			} catch (Exception e) {
				network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
				if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				ivDisconnected.setVisibility(View.VISIBLE);
				ivDisconnected.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						new AlertDialog.Builder(MissionsActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(network_msg)
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						})
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
					}
				});
			}
		}
    }
	
	
    /**
     * Runs on every focus gain, including after a dialog closes or another page returns, so the
     * cache is redrawn and a new refresh starts each time. Layout is finished by then, which
     * loadMissions needs because it sizes the cells from the tables' widths.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
        	super.onMenuCreate(this);
        	
        	try {
            	String sMissions = null;
            	String sDailies = null;
	            // Both files must exist. If only one does, nothing is drawn from the cache and
	            // both strings stay null.
	            if (fMissions != null && fMissions.exists() && fDailies != null && fDailies.exists()) {
	            	BufferedReader buf = new BufferedReader(new FileReader(fMissions));
	        		sMissions = buf.readLine();
	        		buf.close();
	        		buf = new BufferedReader(new FileReader(fDailies));
	        		sDailies = buf.readLine();
	        		buf.close();
	        		// If either first line is empty or missing, the page stays blank until the
	        		// refresh answers.
	        		if (sMissions != null && !sMissions.equals("") && sDailies != null && !sDailies.equals("")) {
	        			try {
	        				jMissions = new JSONObject(sMissions);
	                		jDailies = new JSONObject(sDailies);
	                		loadMissions();
	                		loaded = true;
	        			} catch (Exception e) {
	        				// A cache that does not parse counts as none: the lists are fetched, or
	        				// offline the page says so.
	        				e.printStackTrace();
	        				sMissions = null;
	        			}
	        		}
	            }
	            
	            // Online, the refresh runs even after a cache hit, because updated stays false
	            // until a refresh succeeds. onPostExecute then hides the progress bar.
	            if (DataHolder.connected == true) {
	        		networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	} else {
	        		// Offline with no usable cache the page has nothing to show, so OK goes back
	        		// through the history.
	        		if (sMissions == null || sDailies == null) {
	        			new AlertDialog.Builder(this)
	        			.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
	        			.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
	        			.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int whichButton) {
	        					goHistory(MissionsActivity.this);
	        				}
	        			})
	        			.setIcon(android.R.drawable.ic_dialog_info)
	        			.show();
	        		}
	        		// Offline, nothing runs in the background, so the progress bar is hidden here.
	        		pbGlobal.setVisibility(View.INVISIBLE);
	        	}
            } catch (Exception e) {
        		e.printStackTrace();
        		// An unreadable cache still lets the lists be fetched.
        		if (DataHolder.connected == true) networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	}  
        }
    }


    protected void onStop() {
        super.onStop();
        // cancel(true) may interrupt the background work. AsyncTask then calls onCancelled instead
        // of onPostExecute.
        if (networkCall != null) networkCall.cancel(true);
    }
    
    
    protected void onResume() {
        super.onResume();

        // Same check as in onCreate, which runs just before this on a first start. It also covers
        // a return to this page after the account was lost.
        if (DataHolder.connected == true && DataHolder.account == null) {
			try {
				reconnect();
			} catch (Exception e) {
				network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
				if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				ivDisconnected.setVisibility(View.VISIBLE);
				ivDisconnected.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						new AlertDialog.Builder(MissionsActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(network_msg)
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						})
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
					}
				});
			}
		}
    }
	
	
	private void loadMissions() {
		
		try {
			// Cleared first so that a redraw replaces the rows instead of adding to them.
			tMissions.removeAllViewsInLayout();
			
	        // Rows are keyed by id, so of two entries with the same id only the last one is kept.
	        // The keys are then sorted, so rows appear in ascending id order whatever the order of
	        // the array.
	        Hashtable<Integer, JSONObject> missions = new Hashtable<Integer, JSONObject>();
	        for (int i=0 ; i < jMissions.getJSONArray("missions").length() ; i++) {
	        	missions.put(new Integer(jMissions.getJSONArray("missions").getJSONObject(i).getInt("id")), jMissions.getJSONArray("missions").getJSONObject(i));
	        }
	        List<Integer> mkeys = Collections.list(missions.keys());
	        Collections.sort(mkeys);
	        for (Integer key : mkeys) {
	        	
	        	final JSONObject mission = missions.get(key);
	        	final String missionId = Integer.toString(mission.getInt("id"));
	        
	        	TableRow row = new TableRow(this);
	        	row.setGravity(Gravity.CENTER_VERTICAL);
	        
	        	ImageView iv = new ImageView(this);
	        	iv.setAdjustViewBounds(true);
	        	iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        	// The icon cell is 8% of the table width: a 1000 px table gives Math.round(80.0) =
	        	// 80 px. The title below takes 90%, which is 900 px.
	        	double dTmp = tMissions.getWidth() * 0.08;
	        	int layoutWidth = (int) Math.round(dTmp);
	        	iv.setLayoutParams(new TableRow.LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT));
	        
	        	final String sTitle = mission.getString("title");
	        
	        	final TextView mission_title = new TextView(this);
		        mission_title.setTypeface(font_grunge);
		        mission_title.setTextColor(Color.parseColor("#99660000"));
	        
	        	Log.d("MissionsActivity", "key : "+key);
	        
	        	// A mission with status "done" gets a check mark and a struck-through title; any
	        	// other status gets a delete icon.
	        	if (mission.getString("status").equals("done")) {
	        		iv.setImageResource(R.drawable.checked);
	        		mission_title.setPaintFlags(mission_title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	        	} else {
	        		iv.setImageResource(R.drawable.delete);
	        		iv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Ignored until updated is true. The confirm dialog appends the title
							// to the question, and OK starts the delete with this row's id.
							if (updated == true) {
								new android.support.v7.app.AlertDialog.Builder(MissionsActivity.this)
			    				.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_confirm))
			    				.setMessage(DataHolder.res.getString(R.string.msg_question_deleteMission)+sTitle)
			    				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int whichButton) {
			    						new DeleteMissionCallTask(MissionsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, missionId);
			    					}
			    				})
			    				.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int whichButton) {}
			    				})
			    				.setIcon(android.R.drawable.ic_dialog_alert)
			    				.show();
							}
						}
	        		});
	        	}
	        	
	        	mission_title.setText(mission.getString("title"));
	        
	        	dTmp = tMissions.getWidth() * 0.90;
	        	layoutWidth = (int) Math.round(dTmp);
	        	mission_title.setLayoutParams(new TableRow.LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT));
	        	mission_title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	        
	        	// The title is added first and the icon second, so the icon sits after the title
	        	// in the row.
	        	row.addView(mission_title);
	        	row.addView(iv);
	    		
	    		row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Opens the mission page with the id as a string extra. The tint marks the
						// tapped row and stays until the list is redrawn.
						if (updated == true) {
							row.setBackgroundColor(Color.parseColor("#33660000"));
							Intent intent = new Intent(MissionsActivity.this, MissionActivity.class);
							intent.putExtra("missionId", missionId);
							startActivity(intent);
						}
						
					}
	        	});
	    		
	    		tMissions.addView(row);
	        } 
	        
	        tDailies.removeAllViewsInLayout();
	        
	        Hashtable<Integer, JSONObject> dailies = new Hashtable<Integer, JSONObject>();
	        for (int i=0 ; i < jDailies.getJSONArray("dailies").length() ; i++) {
	        	dailies.put(new Integer(jDailies.getJSONArray("dailies").getJSONObject(i).getInt("id")), jDailies.getJSONArray("dailies").getJSONObject(i));
	        }
	        List<Integer> dkeys = Collections.list(dailies.keys());
	        Collections.sort(dkeys);
	        for (Integer key : dkeys) {
	        		        	
	        	final JSONObject daily = dailies.get(key);
	        	
	        	TableRow row = new TableRow(this);
	        	row.setGravity(Gravity.CENTER_VERTICAL);
	    		
	        	AppCompatTextView title = new AppCompatTextView(this);
	        	title.setText(daily.getString("title"));
	        	title.setTypeface(font_grunge);
		        title.setTextColor(Color.parseColor("#99660000"));
		        
	    		// Daily cells: the title is 50% of the width, and the state is 45% wide and 11% of
	    		// the width tall. For a 1000 px table that is 500, 450 and 110 px.
	    		double dTmp = tDailies.getWidth() * 0.50;
	    		int layoutWidth = (int) Math.round(dTmp);
	    		title.setLayoutParams(new TableRow.LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT));
		     
		        TextView state = new TextView(this);
		        // key is an Integer compared to an int literal, so it is unboxed and the test is
		        // numeric. For this daily the state field is itself a JSON string, and its "state"
		        // value is shown with the days suffix, for example "3" followed by the suffix. A
		        // value of "7" strikes through both cells. Other dailies leave the state cell
		        // empty.
		        if (key == 13000001) {
		        	JSONObject jState = new JSONObject(daily.getString("state"));
		        	state.setText(jState.getString("state")+DataHolder.res.getString(R.string.msg_info_days));
		        	if (jState.getString("state").equals("7")) {
		        		state.setPaintFlags(state.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		        		title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		        	}
		        }
		        state.setTypeface(font_grunge);
		        state.setTextColor(Color.parseColor("#99660000"));
	        	
	    		dTmp = tDailies.getWidth() * 0.45;
	    		layoutWidth = (int) Math.round(dTmp);
	    		dTmp = tDailies.getWidth() * 0.11;
	    		int layoutHeight = (int) Math.round(dTmp);
	    		state.setLayoutParams(new TableRow.LayoutParams(layoutWidth, layoutHeight));
	    		state.setGravity(Gravity.RIGHT);
	        
	    		row.addView(title);
	    		row.addView(state);
	    		
	    		// Kept as a string for the intent extra, in the same way as missionId.
	    		final String dailyId = Integer.toString(daily.getInt("id"));
	    		
	    		// Each of these dailies opens its own page chosen by id: this one opens the build
	    		// mini-game, the next one the game deck with fixed settings, and all others the
	    		// mission page.
	    		if (key == 13000003) {
		    		row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (updated == true) {
								row.setBackgroundColor(Color.parseColor("#33660000"));
								Intent intent = new Intent(MissionsActivity.this, MiniGameBuildActivity.class);
								startActivity(intent);
							}
						}
		        	});
	    		} else if (key == 13000002) {
	    			// There is no updated check here, so this row opens the deck even before a
	    			// refresh succeeds. The integer 0 values stand for false.
	    			row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(MissionsActivity.this, GameDeckActivity.class);
							intent.putExtra("mode", 1);
							intent.putExtra("difficulty", 1);
							intent.putExtra("help", 0 /*False*/);
							intent.putExtra("random", 0 /*False*/);
							intent.putExtra("withDiXes", 0 /*False*/);
							intent.putExtra("gameId", "4000009");
			     			startActivity(intent);
						}
		        	});
	    		} else {
		    		row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (updated == true) {
								row.setBackgroundColor(Color.parseColor("#33660000"));
								Intent intent = new Intent(MissionsActivity.this, MissionActivity.class);
								intent.putExtra("missionId", dailyId);
								startActivity(intent);
							}
						}
		        	});
	    		}
	    		
	    		tDailies.addView(row);
	        }
		} catch (Exception e) {
			e.printStackTrace();
			try {
				new AlertDialog.Builder(this)
				.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
				.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						goHistory(MissionsActivity.this);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
			} catch (Exception ex) {
				ex.printStackTrace();
				goHistory(this);
			}
		}
	}
	
	
	
	/**
	 * Refreshes both lists off the main thread. It returns a map with "result" set to ok or ko, an
	 * optional "network_failure" text, and on success the two lists, plus "reload" when a cache
	 * file was rewritten.
	 */
	private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
		
		private Context mContext;
		
		public NetworkCallTask (Context context){  
		    this.mContext = context;
		}
		
		protected Hashtable doInBackground(String... params) {
			Hashtable<String, Object> hResult = new Hashtable<String, Object>();
			// l'appel reseau ne doit jamais planter ... meme s'il y a des anomalies
			try {
				// This task's own copies, null until loaded; onPostExecute hands new lists to the
				// fields on the UI thread.
				JSONObject jMissions = null;
				JSONObject jDailies = null;
				hResult.put("result", "ok");
					
				// ============================== PREPARATION DE L'APPEL ==============================
				Hashtable<String, String> hHeaders = new Hashtable<String, String>();
				
				// ============================== RECONNECT ==============================
				try {
					// The cancel checks here and just below let a task stopped by onStop skip the
					// reconnect and every server call.
					if (!isCancelled() && DataHolder.connected == true && DataHolder.account == null) reconnect();
				} catch (Exception e) {
					hResult.put("network_failure", e.getMessage());
					hResult.put("result", "ko");
				}
				// Without a connection or an account, no call is made and the result is ko.
				if (isCancelled() || DataHolder.connected == false || DataHolder.account == null) {
					hResult.put("result", "ko");
				} else {
					// The token goes into a header map shared by both list calls, so a token
					// refreshed during the missions call is reused for the dailies.
					hHeaders.put("jwt-token",  DataHolder.account.getIdToken());

					// ============================== LISTE MISSIONS ==============================
					try {
						String uri = "/list-missions?locale="+DataHolder.locale;
						jMissions = getJSONObjectFromURI(uri, hHeaders);
						// A "token_timeout" reply triggers one re-login and one retry with a new
						// token. A second timeout is not retried, and the list then fails the ok
						// test below. optString returns an empty string when the reply has no
						// result field.
						if (jMissions.optString("result").equals("token_timeout")) {
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hHeaders.put("jwt-token",  DataHolder.account.getIdToken());
							jMissions = getJSONObjectFromURI(uri, hHeaders);
						}
					} catch (Exception e) {
						e.printStackTrace();
						hResult.put("network_failure", e.getMessage());
					}
					
					// ============================== LISTE DAILIES ==============================
					try {
						String uri = "/list-dailies?locale="+DataHolder.locale;
						jDailies = getJSONObjectFromURI(uri, hHeaders);
						if (jDailies.optString("result").equals("token_timeout")) {
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hHeaders.put("jwt-token",  DataHolder.account.getIdToken());
							jDailies = getJSONObjectFromURI(uri, hHeaders);
						}
					} catch (Exception e) {
						e.printStackTrace();
						hResult.put("network_failure", e.getMessage());
					}

					
					// ============================== RESULTAT ==============================
					if (jMissions == null || !jMissions.getString("result").equals("ok") || jDailies == null || !jDailies.getString("result").equals("ok")) {
						if (jMissions.getString("result").equals("ko")) jMissions = null;
						if (jDailies.getString("result").equals("ko")) jDailies = null;
						hResult.put("result", "ko");
						if (fMissions != null && fMissions.exists()) {
							BufferedReader buf = new BufferedReader(new FileReader(fMissions));
							String sMissions = buf.readLine();
							buf.close();
							if (sMissions != null && !sMissions.equals("")) jMissions = new JSONObject(sMissions);
						}
						if (fDailies != null && fDailies.exists()) {
							BufferedReader buf = new BufferedReader(new FileReader(fDailies));
							String sDailies = buf.readLine();
							buf.close();
							if (sDailies != null && !sDailies.equals("")) jDailies = new JSONObject(sDailies);
						}
					} else {
						hResult.put("result", "ok");
						
						// Each list is compared as text with the cached line and written only if
						// it differs or no file exists; any write sets "reload". With no change,
						// the screen already shows the same data from the cache, so no redraw is
						// needed.
						Boolean changed = false;
						if (fMissions != null && fMissions.exists()) {
							BufferedReader buf = new BufferedReader(new FileReader(fMissions));
							String s = buf.readLine();
							buf.close();
							if (!jMissions.toString().equals(s)) changed = true;
						} else {
							changed = true;
						}
						if (changed) {
							// FileWriter replaces the file's content. toString writes the object
							// on one line, which matches the single readLine used to load it.
							FileWriter writer = new FileWriter(fMissions);
							writer.write(jMissions.toString());
							writer.flush();
							writer.close()	;
							hResult.put("reload", "true");
						}
						
						changed = false;
						if (fDailies != null && fDailies.exists()) {
							BufferedReader buf = new BufferedReader(new FileReader(fDailies));
							String s = buf.readLine();
							buf.close();
							if (!jDailies.toString().equals(s)) changed = true;
						} else {
							changed = true;
						}
						if (changed) {
							FileWriter writer = new FileWriter(fDailies);
							writer.write(jDailies.toString());
							writer.flush();
							writer.close()	;
							hResult.put("reload", "true");
						}
						// Both lists are returned even without "reload", but onPostExecute uses
						// them only when "reload" is present.
						hResult.put("missions", jMissions);
						hResult.put("dailies", jDailies);
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
				// Any other failure, from file access or JSON, turns the result to ko, so the task
				// ends with a map instead of an exception.
				hResult.put("result", "ko");
			}
			return hResult;
        }
		
		protected void onPreExecute() {
        }
		
		protected void onProgressUpdate(String... progress) {
        }
		
		/**
		 * Runs on the main thread, so this is where the activity's lists, flags and views are
		 * changed.
		 */
		protected void onPostExecute(Hashtable result) {
			try {
				// A cancelled task changes nothing, not even the progress bar.
				if (!isCancelled()) {
					if (result.get("result").equals("ko")) {
						// With nothing drawn from the cache the page has no content, so the user
						// is sent back. With a cache on screen, the failure shows only as an icon
						// whose dialog explains it.
						if (loaded == false) {
							network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
							if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
							if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
							new AlertDialog.Builder(MissionsActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									goHistory(MissionsActivity.this);
								}
							})
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
						} else {
							network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
							if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
							if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
							ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
							ivDisconnected.setVisibility(View.VISIBLE);
							ivDisconnected.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									new AlertDialog.Builder(MissionsActivity.this)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(network_msg)
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}
									})
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
								}
							});
						}
					} else {	
						// The fields are replaced only when "reload" is set, then redrawn. Setting
						// updated turns on row clicks and delete icons for the lists now shown.
						if (result.containsKey("reload")) { jMissions = (JSONObject) result.get("missions"); jDailies = (JSONObject) result.get("dailies"); loadMissions(); }
						ivDisconnected.setVisibility(View.INVISIBLE);
						updated = true;
					}
					pbGlobal.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					new AlertDialog.Builder(MissionsActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							goHistory(MissionsActivity.this);
						}
					})
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
				} catch (Exception ex) {
					ex.printStackTrace();
					goHistory(MissionsActivity.this);
				}
			}
    	}
    }
	
	
	
	/**
	 * Deletes the mission whose id is passed as params[0] on the server, and on success restarts
	 * this page to load the lists again.
	 */
	private class DeleteMissionCallTask extends AsyncTask<String, Void, Hashtable> {
		
		private Context mContext;
		
		public DeleteMissionCallTask (Context context){  
		    this.mContext = context;
		}
		
		protected void onPreExecute() {
			// Only a delete started while none is running shows the progress bar; a later one
			// leaves it as it is.
			if (working == false) pbGlobal.setVisibility(View.VISIBLE);
        }
		
		protected Hashtable doInBackground(String... params) {
			Hashtable<String, String> hResult = new Hashtable<String, String>();
			JSONObject jResult = null;
			String missionId = params[0];
			try {
				hResult.put("result", "ok");
				
				// The guard is checked and set here on the background thread. While it is set, the
				// call answers "working" and touches nothing else.
				if (working == false) {
					working = true;
					
					// ============================== PREPARATION DE L'APPEL ==============================
					Hashtable<String, String> hHeaders = new Hashtable<String, String>();
					
					// ============================== RECONNECT ==============================
					try {
						if (DataHolder.connected == true && DataHolder.account == null) reconnect();
					} catch (Exception e) {
						hResult.put("network_failure", e.getMessage());
						hResult.put("result", "ko");
					}
					if (DataHolder.connected == false || DataHolder.account == null) {
						hResult.put("result", "ko");
					} else {
						hHeaders.put("jwt-token",  DataHolder.account.getIdToken());
					
						// ============================== SUPPRESSION DE LA MISSION ==============================
						try {
							String uri = "/delete-mission?id="+missionId;
							jResult = getJSONObjectFromURI(uri, hHeaders);
							// Same handling of a token timeout as in the list calls: one re-login
							// and one retry.
							if (jResult.optString("result").equals("token_timeout")) {
								Log.d("MainActivity", "disconnected");
								simpleReconnect();
								hHeaders.put("jwt-token",  DataHolder.account.getIdToken());
								jResult = getJSONObjectFromURI(uri, hHeaders);
							}
						} catch (Exception e) {
							hResult.put("network_failure", e.getMessage());
							hResult.put("result", "ko");
							jResult = null;
						}
						// The result becomes the server's own result text, so any value other than
						// "ko" or "working" is treated as done below.
						if (jResult != null) {
							hResult.put("result", jResult.getString("result"));
						}
					}
				} else {
					hResult.put("result", "working");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return hResult;
        }

		protected void onProgressUpdate(String... progress) {
        }

		@Override
		protected void onPostExecute(Hashtable result) {
			try {
				// A network failure sends the user back after OK. A plain ko from the server only
				// reports that the delete failed, and the page stays open.
				if (result.get("result").equals("ko") && result.containsKey("network_failure")) {
					network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
					if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
					if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
					new AlertDialog.Builder(MissionsActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(network_msg)
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							goHistory(MissionsActivity.this);
						}
					})
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
				} else {
					if (result.get("result").equals("ko")) {
						new AlertDialog.Builder(mContext)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(DataHolder.res.getString(R.string.msg_games_problemDeletingMission))
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int whichButton) {}
            			})
            			.setIcon(android.R.drawable.ic_dialog_info)
            			.show();
					} else {
						// On success a fresh copy of this page starts; it reads the cache and
						// fetches the lists again.
						if (!result.get("result").equals("working")) {
							Intent intent = new Intent(MissionsActivity.this, MissionsActivity.class);
							startActivity(intent);
						}
					}
				}
				// Clears the guard so another delete may start. A call turned away with "working"
				// leaves the running delete's guard and progress bar alone.
				if (!result.get("result").equals("working")) {
					working = false;
					pbGlobal.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				// An error while handling the result only raises a generic message, and its OK
				// leaves the page open.
				e.printStackTrace();
				try {
					new AlertDialog.Builder(MissionsActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
        }
    }
	
}
