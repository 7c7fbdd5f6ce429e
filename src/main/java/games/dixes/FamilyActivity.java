/*
 * Shows one family of figures, identified by the "familyId" intent extra, using a per-locale JSON
 * cache file that is refreshed from the network at most once a day unless DataHolder.reloadJSON is
 * set. Each time the window gains focus the cached JSON is drawn through loadFamily, and then
 * NetworkCallTask may fetch a fresh copy on a background thread. When the fetched JSON differs
 * from the file, the task rewrites the file and onPostExecute redraws. loadFamily builds one
 * clickable ImageView per figure, filling it from a per-figure image file or, failing that,
 * through ImageCallTask, which downloads and stores the picture. The fields jFamily, loaded and
 * network_msg are shared by the lifecycle methods, both tasks and the dialog listeners.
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
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import org.json.JSONObject;

/**
 * Extends ParentMenuActivity, which supplies onMenuCreate, reconnect, goHistory, getBackground,
 * getOptions and the fonts used here.
 */
public class FamilyActivity extends ParentMenuActivity {

	private String familyId = null;
	/**
	 * Parsed family JSON last drawn or last received. It is set from the cache in
	 * onWindowFocusChanged or from the task result in onPostExecute, and loadFamily reads it.
	 */
	private JSONObject jFamily = null; 
	/**
	 * Cache file for this family, created in onCreate. Its first line holds the whole JSON text
	 * and its last-modified day decides whether a fetch is due.
	 */
	private File fFamily = null;
	private File directory = null;
	
	private LinearLayout mFigures;
	private TextView mDrawer;
	private TextView mDescription;
	private ImageView mAvatar;
	private ImageView iBanner;
	private ImageView iBackground;
	private ImageView ivDisconnected = null;
	private ProgressBar pbGlobal;

	/**
	 * Only the latest family fetch is kept here, so onPause and onStop can cancel it. Figure image
	 * tasks are not tracked.
	 */
	private AsyncTask networkCall = null;
	/**
	 * Kept as a field because the click listeners build their dialog later and read whatever
	 * message was stored last.
	 */
	private String network_msg = null;
	/**
	 * Becomes true once cached JSON has been drawn. NetworkCallTask uses it to choose between a
	 * blocking error dialog and the quieter disconnected icon. Nothing here sets it back to false.
	 */
	private Boolean loaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("FamilyActivity","onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family);

		// get familyId
		familyId = getIntent().getExtras().getString("familyId");

		// get cache directory for family files
		directory = new ContextWrapper(this).getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
		// The directory is named after DataHolder.locale, so each locale keeps its own family
		// files.
		fFamily = new File(directory, "family_"+familyId);
		
		// progressbar
		pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
		
		// RETRY LOADING (IMPORTANT)
		ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
		
		// When offline, the icon stays visible for the whole visit and only explains the state.
		// The negative button starts LoginActivity.
		if (!DataHolder.connected) {
			ivDisconnected.setVisibility(View.VISIBLE);
			ivDisconnected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {		
					new AlertDialog.Builder(FamilyActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
					.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new  DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(FamilyActivity.this, LoginActivity.class);
							FamilyActivity.this.startActivity(intent);
						}
				    })
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new  DialogInterface.OnClickListener() {
						// The empty handler just closes the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which) {}
				    })
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
				}
			});		
		}
		
		
		// Layout
		mFigures = (LinearLayout) findViewById(R.id.linearLayout_Figures);
		mDrawer = (TextView) findViewById(R.id.textView_Drawer);
		mDescription = (TextView) findViewById(R.id.textView_Description);
		mAvatar = (ImageView) findViewById(R.id.imageView_avatar);
		iBanner = (ImageView) findViewById(R.id.imageView_banner);
		
		// history
		if (savedInstanceState == null) {
			// The entry is only added when this is a fresh creation, not a restore, and the top of
			// the history is not already this activity class. Opening another family from a
			// FamilyActivity therefore adds no second entry.
			if (DataHolder.history.size()==0 || DataHolder.history.get(0).get("activity")!=this.getClass()) {
				Log.d("FamilyActivity","=====> history !!!!!!!!!!!");
				Hashtable history = new Hashtable();
				history.put("activity", this.getClass());
				Hashtable extra = new Hashtable();
				extra.put("familyId", familyId);
				history.put("extra", extra);
				DataHolder.history.add(0, history);	
			}
		}
		
		// reconnect reports failures through the exception message. The message "network" or
		// "google" picks a cache-aware text, and any other message keeps the generic not-connected
		// text.
		if (DataHolder.connected && DataHolder.account==null) {
			try {
				reconnect();
			} catch (final Exception e) {
				// local
				network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

				if ("network".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				}
				if ("google".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				}

				// show
				ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				ivDisconnected.setVisibility(View.VISIBLE);		
				ivDisconnected.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The message is read from network_msg when the icon is tapped, not when
						// the listener is created.
						new AlertDialog.Builder(FamilyActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(network_msg)
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
							// The handler is empty. Closing the dialog gives window focus back to
							// the activity, and onWindowFocusChanged, which can start a new fetch,
							// runs again.
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						})
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
					}
				});
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("FamilyActivity","onWindowFocusChanged");

		// Focus also returns whenever one of this activity's dialogs closes, so this block can run
		// several times in one visit. Each run rereads the cache and may start a new fetch.
		if(hasFocus) {
			
			// MENU
			super.onMenuCreate(this);
		
			try {
			
				// The ddMMyyyy pattern compares calendar days only. A file written late yesterday
				// and the current time give different strings, so a fetch starts, while a file
				// written earlier today does not trigger one.
				SimpleDateFormat fmt = new SimpleDateFormat("ddMMyyyy");
				Date modifiedDate = new Date();
			
				String sfContent = null;

				// IS CACHED ?
				if (fFamily!=null && fFamily.exists()) {
					sfContent = readFirstLine(fFamily);

					// fill image
					if (sfContent!=null && !sfContent.equals("")) {
						jFamily = new JSONObject(sfContent);
						loadFamily();
						loaded = true;
					}
				}
				
				// COMPARE DATE ?
				if (DataHolder.connected && (!loaded || !fmt.format(fFamily.lastModified()).equals(fmt.format(modifiedDate)) || DataHolder.reloadJSON)) {
					// A fetch runs when online and one of these holds: nothing has been drawn yet,
					// the cache was not modified today, or DataHolder.reloadJSON forces it.
					// lastModified is a long, and SimpleDateFormat.format accepts it as
					// milliseconds. familyId is passed as params[0].
					networkCall = new NetworkCallTask(FamilyActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{familyId});
				}
				// ELSE
				else {
					// IF NO CACHE
					if (sfContent==null) {
						// This is reached only offline or with a fresh cache. A null first line
						// means no cache file existed, so there is nothing to show and OK returns
						// through the history.
						new android.support.v7.app.AlertDialog.Builder(FamilyActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								goHistory(FamilyActivity.this);
							}
					    })
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
					}
					// The spinner is hidden here only when no fetch was started. Otherwise
					// NetworkCallTask.onPostExecute hides it.
					pbGlobal.setVisibility(View.INVISIBLE);
				}
				
			} catch(Exception e) { 
				e.printStackTrace();
				return;
			}
		}
	}

	@Override
	protected void onStop() {
		// cancel(true) interrupts the background thread. AsyncTask then calls onCancelled instead
		// of onPostExecute, so a cancelled result never touches the views.
		if (networkCall!=null) {
			networkCall.cancel(true);
		}
		super.onStop();
	}
	
	@Override
	public void onPause() {
		if (networkCall!=null) {
			networkCall.cancel(true);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This repeats the reconnect check from onCreate, because onResume also runs after
		// returning from another activity.
		if (DataHolder.connected && DataHolder.account==null) {
			try {
				reconnect();
			} catch (final Exception e) {
				// local
				network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

				if ("network".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				}
				if ("google".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				}

				// show
				ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				ivDisconnected.setVisibility(View.VISIBLE);		
				ivDisconnected.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new AlertDialog.Builder(FamilyActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(network_msg)
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						})
						.setIcon(android.R.drawable.ic_dialog_info)
						.show();
					}
				});
			}
		}
	}
	
	private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
		private Context mContext;

		public NetworkCallTask(Context context) {
			mContext = context;
		}

		// params comes from the execute() call: params[0] is the familyId.
		@Override
		protected Hashtable doInBackground(String... params) {
			// Result keys: "result" ("ok" or "ko", set on every path), "family" (the JSON to use),
			// "reload" (the file was rewritten) and "network_failure" (the fetch exception's
			// message).
			Hashtable result = new Hashtable();
			try { 

				// load JSON
				JSONObject family = null;
				
				// FAMILY
				try {
					if (!isCancelled()) {
						// The task keeps the result in a local that onPostExecute hands to jFamily.
						// It starts null, so a failed fetch leaves it null until the cache
						// fallback below.
						family = getJSONObjectFromURI("/family-id?id="+familyId+"&locale="+DataHolder.locale);
					}
				} catch(Exception e) {
					e.printStackTrace();
					result.put("network_failure", e.getMessage());
				}
					
				// OK ?
				Boolean reload = false;
				// A reply without a "result" key throws JSONException here. The outer catch then
				// marks the result "ko" and no "family" is returned.
				if (family!=null && family.getString("result").equals("ok")) {
					result.put("result", "ok");
					// Is different ?
					if (fFamily!=null && fFamily.exists()) {
						
						// get cach (find only 1st line)
						String sfContent = readFirstLine(fFamily);
						
						// compare JSON
						if (!family.toString().equals(sfContent)) {
							// The comparison uses the exact serialized text against the first line
							// of the cache. Any difference, including key order, counts as a
							// change and rewrites the file.
							reload = true;
						}
					} else {
						// create cache
						reload = true;
					}
					
					// reload
					if (reload) {
						// Rewriting the file also resets its last-modified day, so the next focus
						// gain on the same day skips the fetch. An unchanged reply leaves the file
						// and its date untouched.
						FileWriter fileWriter = new FileWriter(fFamily);
						fileWriter.write(family.toString());
						fileWriter.flush();
						fileWriter.close();

						// send reload request
						result.put("reload", "true");
					}
				}
				else {
					// On failure the family is restored from the cache, when there is one, so
					// jFamily still holds the shown data.
					result.put("result", "ko");
					
					// get cache if exists
					if (fFamily!=null && fFamily.exists()) {
						
						// get cach (find only 1st line)
						String sfContent = readFirstLine(fFamily);
						// If the cache is missing or empty, family keeps whatever the fetch
						// returned, possibly null, and that is what gets passed on.
						if (sfContent!=null && !sfContent.equals("")) {
							family = new JSONObject(sfContent);
						}
					}
				}
				if (family!=null) {
					result.put("family", family);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result.put("result", "ko");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			try { 
				// With "ko", the current jFamily may still be replaced from the cache, but nothing
				// is redrawn here. The view keeps its earlier content.
				if (!isCancelled()) {
					
					if (result.containsKey("family")) {
						jFamily = (JSONObject) result.get("family");
					}

					// if wrong retry
					if (result.get("result").equals("ko")) {
						// CASE 1: family download KO
						if (!loaded) {
							// Case 1 covers a failure when nothing has been drawn, for example no
							// cache file. The dialog ends by going back through the history. A
							// "network" failure message selects the network-specific text.
							network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
							if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
								network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
							}
							
							new AlertDialog.Builder(FamilyActivity.this)
							.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new  DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										goHistory(FamilyActivity.this);
									}
							    })
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
						}
						// CASE 2: download KO but cached family already shown
						else {
							// message
							network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

							// Case 2 keeps the cached page on screen and only reveals the
							// disconnected icon, whose tap shows the message chosen here.
							if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
								network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
							}
							
							// show
							ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
							ivDisconnected.setVisibility(View.VISIBLE);		
							ivDisconnected.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									new AlertDialog.Builder(FamilyActivity.this)
									.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
									.setMessage(network_msg)
									.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {}
									})
									.setIcon(android.R.drawable.ic_dialog_info)
									.show();
								}
							});
						}
					}
					else {
						// reload ?
						if (result.containsKey("reload")) {
							// loadFamily is called only when the file was rewritten. An unchanged
							// reply keeps the views already drawn from the cache.
							loadFamily();
						}
						
						// A successful fetch hides the icon, including one shown earlier by a
						// failed reconnect.
						ivDisconnected.setVisibility(View.INVISIBLE);	
					}

					// The spinner is hidden for both "ok" and "ko" results, but not when an
					// exception escapes above.
					pbGlobal.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				try {
					// If even the error dialog cannot be shown, for example because the activity
					// is finishing, the catch below goes back through the history directly.
					new AlertDialog.Builder(FamilyActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new  DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								goHistory(FamilyActivity.this);
							}
					    })
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
				} catch(Exception ex) {
					ex.printStackTrace();
					goHistory(FamilyActivity.this);
				}			
			}
			
			return;
		}

		@Override
		protected void onPreExecute() {}

		protected void onProgressUpdate(String... values) {}
	}

	/**
	 * Loads one figure picture. params[0] carries "figureImage" (the media file name), "figureId"
	 * (the cache file name) and the target "imageView".
	 */
	private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

		private Context mContext;

		public ImageCallTask(Context context) {
			mContext = context;
		}

		@Override
		protected Hashtable doInBackground(Hashtable... params) {

			Hashtable result = new Hashtable();
			Hashtable img_args = params[0];
			
			try {
				
				String figureImage = (String)img_args.get("figureImage");
				String figureId = (String)img_args.get("figureId");
				
				// imageView
				result.put("imageView", (ImageView)img_args.get("imageView"));
				
				// file
				File directory = new ContextWrapper(mContext).getDir("figures", Context.MODE_PRIVATE);
				// This is the same file that loadFamily checks first, so a downloaded picture is
				// read from disk on later visits.
				File file = new File(directory, figureId);
				
				Bitmap img = null;
				
				// url
				String url = DataHolder.dixeIO+"/dixes-media/"+figureImage;
				// The picture URL is DataHolder.dixeIO followed by "/dixes-media/" and the
				// figureImage name.
				try {
					// get the url
					InputStream in = (InputStream) new URL(url).getContent();
					try {
						img = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}

					// save
					if (img!=null) {
						FileOutputStream out = new FileOutputStream(file);
						// PNG compression is lossless, so the quality value of 100 has no effect.
						img.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
					}
				}catch (IOException e) {
					e.printStackTrace();
					
					// network KO
					result.put("network_failure", "true");
				}
				
				// save bitmap + figureId
				result.put("img", img);
				// Hashtable rejects null values, so a null img makes the put above throw. figureId
				// is then skipped; "network_failure" is set only if the download threw.
				result.put("figureId", figureId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			try { 
				// image not loaded
				if (result.containsKey("network_failure")) {
					// network dialog
					new android.support.v7.app.AlertDialog.Builder(FamilyActivity.this)
					        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					        .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
					        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new  DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	goHistory(FamilyActivity.this);
						        }
					        })
					        .setIcon(android.R.drawable.ic_dialog_info)
					        .show();
				}
				else {
					// set image
					ImageView imageView = (ImageView)result.get("imageView");
					// The ImageView was put into the result before any download step, so it is
					// present whenever "network_failure" is absent.
					imageView.setImageBitmap((Bitmap)result.get("img"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {}

		protected void onProgressUpdate(String... values) {}
	}
	
	/**
	 * Draws jFamily on the current views. Any missing JSON key throws, which leads to the
	 * unknown-error dialog and a return through the history.
	 */
	private void loadFamily() {
		// LOAD FAMILY
		try {

			Hashtable html = new Hashtable();
			html.put("image", jFamily.getString("banner"));
			
			// background
			ImageView backgroundView = (ImageView)findViewById(R.id.image_background);
			getBackground("family", familyId, backgroundView, jFamily.getString("background_family"));	

			// set background transparency
			getOptions(backgroundView);
			
			// create figure views
			mFigures.removeAllViews();
			// Clearing the views first lets this run on every focus gain and every reload without
			// duplicating figures.
			for (int i=0; i<jFamily.getJSONArray("figures").length(); i++) {
				
				// create view
				ImageView imageView = new ImageView(this);

				// parameters
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

				// add containt to view
				final String figureId = jFamily.getJSONArray("figures").getJSONObject(i).getString("figureId");
				
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(FamilyActivity.this, FigureActivity.class);
						intent.putExtra("figureId", figureId);
						FamilyActivity.this.startActivity(intent); 
					}
				});

				// add view to layout
				imageView.setImageResource(R.drawable.common_google_signin_btn_text_dark);
				// The placeholder resource stays visible until a cached or downloaded picture
				// replaces it.
				mFigures.addView(imageView);
				
				// get image
				File directory = new ContextWrapper(this).getDir("figures", Context.MODE_PRIVATE);
				File file = new File(directory, figureId);
				
				Boolean decoded = false;
				
				// file exist ?
				if (file.exists()) {
					// file is an image ?
					Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
					// decodeFile returns null for an unreadable file. In that case decoded stays
					// false and the picture is fetched again, overwriting the file.
					if (bitmap!=null) {
						imageView.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
						decoded = true;
					}
				}
				
				// if not decoded
				if (!decoded) {
					// Each missing picture starts its own task on the thread pool, so the pictures
					// can arrive in any order. Every task updates only its own ImageView.
					if (DataHolder.connected) { 
						Hashtable args = new Hashtable();
						args.put("figureImage", jFamily.getJSONArray("figures").getJSONObject(i).getString("figureImage"));
						args.put("figureId", figureId);
						args.put("imageView" , imageView);
						
						new ImageCallTask(FamilyActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Hashtable[]{args});
					}
					// no network
					else {
						// Offline, each figure without a cached picture opens its own dialog, and
						// OK leaves through the history.
						new android.support.v7.app.AlertDialog.Builder(FamilyActivity.this)
						        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						        .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
						        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new  DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int which) {
						            	goHistory(FamilyActivity.this);
						            }
						        })
						        .setIcon(android.R.drawable.ic_dialog_info)
						        .show();
					}
				}
			}

			// Drawer Name
			mDrawer.setText(jFamily.getString("drawerName"));
			mDrawer.setTypeface(font_grunge);
			// The eight-digit form is read by Color.parseColor as alpha first, so 0x99 gives an
			// opacity of 153/255, about 60%.
			mDrawer.setTextColor(Color.parseColor("#99660000"));
			// set URL
			final String drawerURL = jFamily.getString("DrawerURL");
			// The URL from the JSON is opened with ACTION_VIEW, so the system picks the app that
			// handles it.
			mDrawer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Open web page
					Uri webpage = Uri.parse(drawerURL);
					Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
					FamilyActivity.this.startActivity(intent);	
				}
			});

			// Drawer description
			mDescription.setText(jFamily.getString("description"));
			mDescription.setTypeface(font_quicksand);

		} catch (Exception e) {
			e.printStackTrace();
			
			try {
			new AlertDialog.Builder(FamilyActivity.this)
			        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
			        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
			        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new  DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	goHistory(FamilyActivity.this);
			            }
			        })
			        .setIcon(android.R.drawable.ic_dialog_info)
			        .show();
			} catch(Exception ex) {
				ex.printStackTrace();
	        	// This is used when the dialog itself cannot be built or shown.
	        	goHistory(FamilyActivity.this);
			}
		}
	}
}
