/*
 * Shows a game's rules, read from a JSON cache file kept per locale and refreshed from the server,
 * and opens the game's PDF rules on request. onCreate binds the views and builds the cache path.
 * Each time the window gains focus, the cached file is parsed and shown. Unless the app is
 * offline, or the cache loaded and was already modified today, a NetworkCallTask then fetches the
 * rules, rewrites the file when they differ and has loadRules redraw on the UI thread. onPause and
 * onStop cancel that task, and failures end either in a disconnected icon, when cached rules are
 * on screen, or in a dialog that leaves through the history stack.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class RulesActivity extends ParentMenuActivity {

	/**
	 * Id of the game whose rules are shown, taken from the launching intent and used for the cache
	 * file name, the server query and the history entry.
	 */
	private String gameId;
	/**
	 * Rules read by loadRules; set from the cache file on focus and replaced from
	 * NetworkCallTask's result map.
	 */
	private JSONObject jRules = null;
	/**
	 * Cache file "rules_" plus gameId inside a directory named after the locale, so each language
	 * keeps its own copy; it holds the rules JSON on a single line.
	 */
	private File fRules = null;
	private File directory = null;
	private ProgressBar pbGlobal;
	private TextView tRule;
	private TextView tLabel;
	private TextView tvLinkPDF;
	private ImageView ivDownload;
	private TextView tRulePrepare;
	private TextView tRuleEnd;
	private TextView tRuleAdvanced;
	private TextView tRuleStartTitle;
	private TextView tRuleTitle;
	private TextView tRuleEndTitle;
	private TextView tRuleAdvancedTitle;
	
	/**
	 * Shown when offline or after a failed fetch; tapping it opens a dialog about the connection
	 * state.
	 */
	private ImageView ivDisconnected = null;
	/**
	 * The running NetworkCallTask, kept so that a new focus event, onPause or onStop can cancel
	 * it.
	 */
	private AsyncTask networkCall = null;
	/**
	 * Text for the disconnected dialog, chosen when the failure is detected and read later, when
	 * the icon is tapped.
	 */
	private String network_msg = null;

	/**
	 * True once cached rules have been shown; decides whether a failed fetch only marks the page
	 * offline or sends the user back.
	 */
	private Boolean loaded = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rules);

		// The launching intent must carry extras, with the game id under "gameId", or this line
		// throws.
		gameId = getIntent().getExtras().getString("gameId");

		pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

		//JSON
		ContextWrapper cw = new ContextWrapper(this);
		directory = cw.getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
		fRules = new File(directory, "rules_"+gameId);

		ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
		// When offline, the icon is shown at once; its dialog offers a restart through
		// LoginActivity or a plain dismiss.
		if (!DataHolder.connected) {
			ivDisconnected.setVisibility(View.VISIBLE);
			ivDisconnected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(RulesActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
							.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int whichButton) {
									Intent intent = new Intent(RulesActivity.this, LoginActivity.class);
									RulesActivity.this.startActivity(intent);
								}
							})
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int whichButton) {
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
				}
			});
		}

		tLabel = (TextView) findViewById(R.id.textView_Label);
		tvLinkPDF = (TextView) findViewById(R.id.textView_pdf);
		tRulePrepare = (TextView) findViewById(R.id.textView_RulePrepare);
		tRule = (TextView) findViewById(R.id.textView_Rule);
		tRuleEnd = (TextView) findViewById(R.id.textView_RuleEnd);
		tRuleAdvanced = (TextView) findViewById(R.id.textView_RuleAdvanced);
		tRuleStartTitle = (TextView) findViewById(R.id.textView_RuleStartTitle);
		tRuleTitle = (TextView) findViewById(R.id.textView_RuleTitle);
		tRuleEndTitle = (TextView) findViewById(R.id.textView_RuleEndTitle);
		tRuleAdvancedTitle = (TextView) findViewById(R.id.textView_RuleAdvancedTitle);

		ImageView imageView_back = (ImageView) findViewById(R.id.imageView_back);
		imageView_back.setVisibility(View.INVISIBLE);

		ivDownload = (ImageView) findViewById(R.id.button_download);
		ivDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetPDFCallTask().execute();
			}
		});

		tvLinkPDF.setTypeface(font_quicksand_bold);
		tvLinkPDF.setTextColor(Color.parseColor("#99660000"));
		tvLinkPDF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetPDFCallTask().execute();
			}
		});

		tRuleStartTitle.setTypeface(font_quicksand_bold);
		tRuleTitle.setTypeface(font_quicksand_bold);
		tRuleEndTitle.setTypeface(font_quicksand_bold);

		ImageView iv = (ImageView) findViewById(R.id.image_background);
		getBackground("page", "7000010", iv, "");
		getOptions(iv);

		// Pushes this page on the history stack only on a fresh start, not on recreation, and only
		// when the top entry is not already a RulesActivity. Since only the class is compared, a
		// rules page for another game on top also skips the push.
		if (savedInstanceState == null) {
			if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
				Hashtable<String, Object> currentActivity = new Hashtable<String, Object>();
				currentActivity.put("activity", this.getClass());
				Hashtable<String, String> extras = new Hashtable<String, String>();
				extras.put("gameId", gameId);
				currentActivity.put("extra", extras);
				DataHolder.history.add(0, currentActivity);
			}
		}

		if (DataHolder.connected) {
			// Connected but with no account: reconnect, and if that throws, turn its message into
			// the icon's dialog text, with "network" and "google" selecting their own messages and
			// anything else the generic not-connected one.
			if (DataHolder.account == null) {
				try {
					reconnect();
				} catch (Exception e) {
					network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
					if ("network".equals(e.getMessage()))
						network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
					if ("google".equals(e.getMessage()))
						network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

					ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
					ivDisconnected.setVisibility(View.VISIBLE);
					ivDisconnected.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							new AlertDialog.Builder(RulesActivity.this)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(network_msg)
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int whichButton) {
										}
									}).setIcon(android.R.drawable.ic_dialog_info).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Runs on every focus gain, not only the first, so coming back from a dialog or another app
	 * repeats the cache read and may start another fetch.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
	    if (hasFocus) {
    		super.onMenuCreate(this);

	    	try {
	    		
	    		// Formats to day, month and year digits only, so the freshness check below
	    		// compares calendar days, not elapsed time: a file written just before midnight
	    		// counts as stale a few minutes later.
	    		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
	    		Date date = new Date();
	    		String datecurrent = sdf.format(date); 
	    		String contents = null;
	    		
	    		if (fRules != null && fRules.exists()) {
					try {
						BufferedReader br = new BufferedReader(new FileReader(fRules.getAbsolutePath()));
						// Only the first line is read; NetworkCallTask writes the file as one
						// JSONObject.toString(), which escapes line breaks inside strings.
						contents = br.readLine();
						br.close();
						if (contents != null && !contents.equals("")) {
							jRules = new JSONObject(contents);
							loadRules();
							loaded = true;
						}
					} catch (Exception e) {
						// An unreadable cache counts as none: the rules are fetched, or offline the
						// page says so.
						e.printStackTrace();
						contents = null;
					}
				}
				// Skips the fetch when offline, or when the cache parsed, was last modified today
				// and no reload was requested. While connected, a cache touched yesterday, or one
				// that failed to parse, leads to a fetch.
				if (!DataHolder.connected || (loaded && sdf.format(fRules.lastModified()).equals(datecurrent) && !DataHolder.reloadJSON)) {
					// No readable cache, since contents is still null, and no fetch is coming, so
					// the page reports the failure and leaves through the history stack.
					if (contents == null) {
						new AlertDialog.Builder(RulesActivity.this)
								.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
								.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
								.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int whichButton) {
										ParentActivity.goHistory(RulesActivity.this);
									}
								}).setIcon(android.R.drawable.ic_dialog_info).show();
					}
					pbGlobal.setVisibility(View.INVISIBLE);
				}
				else {
					// Cancels any earlier fetch so that only one result reaches onPostExecute; the
					// thread pool keeps this task from queueing behind other AsyncTasks on the
					// default serial executor.
					if (networkCall != null) networkCall.cancel(true);
					networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}

	@Override
    protected void onStop() {
		super.onStop();
		// A cancelled task skips onPostExecute, so a fetch that ends after the page is hidden
		// never touches its views.
		if (networkCall != null)
			networkCall.cancel(true);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Also cancelled on pause; a later focus gain may start a fresh fetch.
		if (networkCall != null)
			networkCall.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same reconnect check as onCreate, run again each time the page resumes.
		if (DataHolder.connected) {
			if (DataHolder.account == null) {
				try {
					reconnect();
				} catch (Exception e) {
					network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
					if ("network".equals(e.getMessage()))
						network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
					if ("google".equals(e.getMessage()))
						network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

					ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
					ivDisconnected.setVisibility(View.VISIBLE);
					ivDisconnected.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							new AlertDialog.Builder(RulesActivity.this)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(network_msg)
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int whichButton) {
										}
									}).setIcon(android.R.drawable.ic_dialog_info).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Fetches the rules for gameId and keeps fRules in sync with the server. The result map holds
	 * "result" ("ok" or "ko"), "network_failure" with the fetch exception message, and "reload"
	 * only when the file was rewritten, and "rules" with the parsed rules when there are any.
	 * onPostExecute copies them into the activity's jRules field on the UI thread.
	 */
	private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
		private Context mContext;
		public NetworkCallTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
		}

		protected Hashtable doInBackground(String... params) {

			Hashtable result = new Hashtable();
			String gameId = params[0];

			try {
				// Starts as null so that a failed or skipped fetch reaches the ko branch, which
				// restores jRules from the file.
				JSONObject jRules = null;
				try {
					// Skips the request once cancelled; a thrown fetch records its message, which
					// onPostExecute compares with "network".
					if (!isCancelled())
						jRules = getJSONObjectFromURI("/rule-id?id="+gameId+"&locale="+DataHolder.locale);
				}
				catch (Exception e) {
					e.printStackTrace();
					result.put("network_failure", e.getMessage());
				}

				Boolean bUpdate = false;
				// A reply counts as usable only when its "result" field is "ok"; a reply without
				// that field throws here and ends in the outer catch as ko.
				if (jRules != null && jRules.getString("result").equals("ok")) {
					result.put("result", "ok");
					// The server JSON is serialised the same way the file was written and compared
					// with the stored line. Any difference, or no file at all, means a rewrite
					// plus a "reload" flag, so onPostExecute redraws.
					if (fRules != null && fRules.exists()) {
						BufferedReader br = new BufferedReader(new FileReader(fRules.getAbsolutePath()));
						String contents = br.readLine();
						br.close();
						if (!jRules.toString().equals(contents))
							 bUpdate = true;
					}
					else
						 bUpdate = true;
					if (bUpdate) {
						FileWriter writer = new FileWriter(fRules);
						writer.write(jRules.toString());
						writer.flush();
						writer.close();
						result.put("reload", "true");
					}
					else {
						// on met à jour la date de dernière mise à jour
						fRules.setLastModified(new Date().getTime());
					}
				}
				else {
					result.put("result", "ko");
					// On failure the cached rules, if any, become the result, so the page can keep
					// showing them; the isCancelled check avoids disk work for a task whose result
					// will not be used.
					if (!isCancelled() && fRules != null && fRules.exists()) {
						BufferedReader br = new BufferedReader(new FileReader(fRules.getAbsolutePath()));
						String contents = br.readLine();
						br.close();
						if (contents != null && !contents.equals(""))
							jRules = new JSONObject(contents);
					}
				}
				// Hashtable rejects null values
				if (jRules != null)
					result.put("rules", jRules);
			} catch (Exception e) {
				// Any read, parse or write error turns the whole run into ko; "result" is set on
				// every path, which onPostExecute relies on.
				e.printStackTrace();
				result.put("result", "ko");
			}

			return result;
		}

		protected void onProgressUpdate(String... progress) {
		}

		protected void onPostExecute(Hashtable result) {
			try {
				if (isCancelled())
					return;
				if (result.containsKey("rules"))
					jRules = (JSONObject) result.get("rules");
				// On ko, a page that never showed rules only offers a way back, while one with
				// cached rules stays and shows the failure icon. In both cases a "network" failure
				// message selects the network-specific text.
				if (result.get("result").equals("ko")) {
					if (!loaded) {
						network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
						if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
							network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
						new AlertDialog.Builder(RulesActivity.this)
								.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
								.setMessage(network_msg)
								.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int whichButton) {
										ParentActivity.goHistory(RulesActivity.this);
									}
								}).setIcon(android.R.drawable.ic_dialog_info).show();
					}
					else {
						network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
						if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
							network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
						ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
						ivDisconnected.setVisibility(View.VISIBLE);
						ivDisconnected.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								new AlertDialog.Builder(RulesActivity.this)
										.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
										.setMessage(network_msg)
										.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int whichButton) {
											}
										}).setIcon(android.R.drawable.ic_dialog_info).show();
							}
						});
					}
				}
				else {
					// Views are redrawn only when the file changed; unchanged rules were already
					// drawn from the cache read in onWindowFocusChanged.
					if (result.containsKey("reload"))
						loadRules();
					ivDisconnected.setVisibility(View.INVISIBLE);
				}

				pbGlobal.setVisibility(View.INVISIBLE);

			} catch (Exception e) {
				// An error here, or while building the error dialog, still leaves the page through
				// the history stack.
				e.printStackTrace();
				try {
					new AlertDialog.Builder(RulesActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int whichButton) {
									ParentActivity.goHistory(RulesActivity.this);
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
				} catch (Exception e2) {
					e2.printStackTrace();
					ParentActivity.goHistory(RulesActivity.this);
				}
			}

		}
	}

	  /**
	   * Copies jRules into the views. "label" is required, and a missing one throws into the error
	   * path; each rule section is set only when its key is present, so otherwise the view keeps
	   * its earlier text.
	   */
	  private void loadRules() {
		  try {
			  tLabel.setText(jRules.getString("label"));
			  tLabel.setTypeface(font_grunge);
			  tLabel.setTextColor(Color.parseColor("#99660000"));
			  tLabel.setShadowLayer(10, 5, 5, Color.GRAY);
			  if (jRules.has("Rules")) {
				  tRule.setText(jRules.getString("Rules"));
				  tRule.setTypeface(font_quicksand);
			  }
			  if (jRules.has("Rules_ending")) {
				  tRuleEnd.setText(jRules.getString("Rules_ending"));
				  tRuleEnd.setTypeface(font_quicksand);
			  }
			  if (jRules.has("Rules_prepare")) {
				  tRulePrepare.setText(jRules.getString("Rules_prepare"));
				  tRulePrepare.setTypeface(font_quicksand);
			  }
			  // A JSON null reads back through getString as the text "null", so it hides the
			  // advanced section and its title just as a missing key does.
			  if (jRules.has("Rules_advanced") && !jRules.getString("Rules_advanced").equals("null")) {
				  tRuleAdvanced.setText(jRules.getString("Rules_advanced"));
				  tRuleAdvanced.setTypeface(font_quicksand);
			  }
			  else {
				  tRuleAdvanced.setVisibility(View.INVISIBLE);
				  tRuleAdvancedTitle.setVisibility(View.INVISIBLE);
			  }
		  } catch (Exception e) {
			  // Any error ends in the unknown-error dialog, which leaves through the history
			  // stack; if even the dialog fails, the page leaves at once.
			  e.printStackTrace();
			  try {
				  new AlertDialog.Builder(RulesActivity.this)
					  .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					  .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
					  .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
						  public void onClick(final DialogInterface dialog, final int whichButton) {
							  ParentActivity.goHistory(RulesActivity.this);
						  }
					  }).setIcon(android.R.drawable.ic_dialog_info).show();
			  } catch (Exception e2) {
				  e2.printStackTrace();
				  ParentActivity.goHistory(RulesActivity.this);
			  }
		  }
	  }
	  
	  /**
	   * Asks the server for the game's PDF link and opens it with whatever app handles that link;
	   * each failure shows the page error dialog, whose OK leaves through the history stack.
	   */
	  private class GetPDFCallTask extends AsyncTask<Void, Void, Hashtable> {
			
			@Override
			protected void onPreExecute() {
			}
			
			protected Hashtable doInBackground(Void... unused) {
				Hashtable result = new Hashtable();
				
				JSONObject jRulesURL = null;
		    	try {
		    		// Only the first two characters of the locale are sent, so "fr_FR" becomes
		    		// "fr"; a locale shorter than two characters throws and ends as ko.
		    		jRulesURL = getJSONObjectFromURL("https://boardgames.example/api/gamePdf?game_pim_id="+gameId+"&locale="+DataHolder.locale.substring(0,2));

					// When the server rejects that language, one retry is made in English.
					if (jRulesURL.has("error") && jRulesURL.getString("error").equals("wrong locale"))
						jRulesURL = getJSONObjectFromURL("https://boardgames.example/api/gamePdf?game_pim_id="+gameId+"&locale=en");

					// Reached only when no request threw; a null reply would throw at has() and
					// also end as ko.
					result.put("result", "ok");
		    	} catch (Exception e) {
		    		result.put("result", "ko");
				}
		    	// Hashtable rejects null values
		    	if (jRulesURL != null)
		    		result.put("jRulesURL", jRulesURL);
				return result;
			}
			
			protected void onProgressUpdate(String... progress) {
			}
			
			protected void onPostExecute(Hashtable result) {
				try {
					if (result.get("result").toString().equals("ko")) {
						new AlertDialog.Builder(RulesActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int whichButton) {
								ParentActivity.goHistory(RulesActivity.this);
							}
						}).setIcon(android.R.drawable.ic_dialog_info).show();
					}
					else {
						// The link is used only when the reply is present and has "pdfUrl"; a
						// missing reply or key falls through to the same error dialog.
						JSONObject jRulesURL = (JSONObject) result.get("jRulesURL");
						if (jRulesURL != null) {
							if (jRulesURL.has("pdfUrl")) {
								try {
									// ACTION_VIEW hands the URI to whichever app handles it; with
									// none installed, startActivity throws and the error dialog is
									// shown.
									Uri uri = Uri.parse(jRulesURL.getString("pdfUrl"));
									Intent intent = new Intent(Intent.ACTION_VIEW,uri);
									RulesActivity.this.startActivity(intent);
								} catch (Exception e) {
									new AlertDialog.Builder(RulesActivity.this)
											.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
											.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
											.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, final int whichButton) {
													ParentActivity.goHistory(RulesActivity.this);
												}
											}).setIcon(android.R.drawable.ic_dialog_info).show();
								}
							}
							else
								new AlertDialog.Builder(RulesActivity.this)
										.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
										.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
										.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int whichButton) {
												ParentActivity.goHistory(RulesActivity.this);
											}
										}).setIcon(android.R.drawable.ic_dialog_info).show();
						}
						else
							new AlertDialog.Builder(RulesActivity.this)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int whichButton) {
											ParentActivity.goHistory(RulesActivity.this);
										}
									}).setIcon(android.R.drawable.ic_dialog_info).show();
					}

					// Hides the global progress bar after success and after handled failures
					// alike.
					pbGlobal.setVisibility(View.INVISIBLE);
					
				} catch (Exception e) {
					e.printStackTrace();
					try {
						new AlertDialog.Builder(RulesActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int whichButton) {
								ParentActivity.goHistory(RulesActivity.this);
							}
						}).setIcon(android.R.drawable.ic_dialog_info).show();
					} catch (Exception e2) {
						e2.printStackTrace();
						ParentActivity.goHistory(RulesActivity.this);
					}
				}
				
			}
	  }
	  
}
