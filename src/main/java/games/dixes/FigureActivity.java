/*
 * Shows one figure's label, family, drawer, description and image from a JSON record cached per
 * locale in a private directory. onCreate binds the views, pushes a history entry and checks the
 * session. Each time the window gains focus, the cached record is drawn first, and
 * NetworkCallTask2 refetches when connected and the cache is missing, not from today, or a reload
 * is forced. That task writes the fetched record to the cache and redraws only when it differs
 * from the cached text. loadFigure starts ImageCallTask, which downloads or reads the cached
 * image, and both tasks write into this activity's fields and views.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class FigureActivity extends ParentMenuActivity {

	private ProgressBar pbGlobal;

	private TextView mLabel;                
	private TextView mDrawer;               
	private TextView mFamily;              
	private TextView mDescription;          
	private ImageView iImage;               

	private String figureId;

	/**
	 * The record being shown. It is set from the cache in onWindowFocusChanged, cleared and
	 * replaced by NetworkCallTask2 on its worker thread, and read by loadFigure on the UI thread.
	 */
	private JSONObject jFigure = null;

	/**
	 * Cache file "figure_<id>" holding the record as a single line of JSON; its modification day
	 * decides whether a refetch is due.
	 */
	private File fFigure = null;
	private File directory = null;

	private ImageView ivDisconnected = null;
	/**
	 * The running fetch, kept so repeated focus gains don't start a second one and so onPause and
	 * onStop can cancel it.
	 */
	private AsyncTask networkCall = null;
	/**
	 * Kept as a field because the disconnected-icon listeners read it when tapped, so they show
	 * whatever message was set last.
	 */
	private String network_msg = null;

	private Boolean loaded = false; // true only if the element info is available (due to a fetch or a cache load)

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_figure);

		// The launching intent must carry a "figureId" extra; with no extras at all, getExtras()
		// returns null and this line throws.
		figureId = getIntent().getExtras().getString("figureId");

		ContextWrapper cw = new ContextWrapper(this);
		// One directory per locale, so records fetched in different languages never overwrite each
		// other; getDir creates the directory when it is missing.
		directory = cw.getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);
		fFigure = new File(directory, "figure_" + figureId);

		ivDisconnected = (ImageView)findViewById(R.id.image_disconnected);

		// Offline from the start: the icon's dialog offers a restart through LoginActivity or
		// plain dismissal.
		if (!DataHolder.connected) {
			ivDisconnected.setVisibility(View.VISIBLE);
			ivDisconnected.setOnClickListener(new View.OnClickListener() { // when users tap the network failure icon, warn them.
				public void onClick(View v) {
					new AlertDialog.Builder(FigureActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
																.setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
																.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart),
																		new DialogInterface.OnClickListener() {
																            public void onClick(DialogInterface dialog, int which) { // back to the login page
																		        Intent intent = new Intent(FigureActivity.this, LoginActivity.class);
																		        startActivity(intent);
																            }
																        }
																		)
																.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
																		new DialogInterface.OnClickListener() {
																			public void onClick(DialogInterface dialog, int which) {  }
																		}
																		)
																.setIcon(android.R.drawable.ic_dialog_info)
                                                                		.show();
				}
			});
		}

		pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);

		mLabel		= (TextView)findViewById(R.id.textView_Label);
		mDrawer		= (TextView)findViewById(R.id.textView_Drawer);
		mFamily		= (TextView)findViewById(R.id.textView_Family);
		mDescription= (TextView)findViewById(R.id.textView_Description);
		iImage		= (ImageView)findViewById(R.id.imageView_image);

		// Skipped when the activity is recreated from saved state, so a rotation doesn't add a
		// duplicate entry. Entries are inserted at index 0, making index 0 the newest, and none is
		// added when the newest already belongs to this activity class.
		if (savedInstanceState == null) {		
			if ((DataHolder.history.size() == 0) || (DataHolder.history.get(0).get("activity") != this.getClass())) { 
				Hashtable history = new Hashtable();
				history.put("activity", this.getClass());
				Hashtable extra = new Hashtable();
				extra.put("figureId", figureId);
				history.put("extra", extra);
				DataHolder.history.add(0, history);
			}
		}

		// Connected but without an account, the session is rebuilt first. An exception message of
		// "network" or "google" selects a specific text; any other failure keeps the generic one.
		if (DataHolder.connected && DataHolder.account == null) { // first check the session
			try {
				reconnect();
			} catch (Exception e) {
				network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
				if ("network".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				}
				if ("google".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				}
				// The icon switches to the failure image, and tapping it shows network_msg. Its
				// reload button only closes the dialog.
				ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				ivDisconnected.setVisibility(View.VISIBLE);
				ivDisconnected.setOnClickListener(new View.OnClickListener() { // when users tap the network failure icon, warn them.
					public void onClick(View v) {
						new AlertDialog.Builder(FigureActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
																	.setMessage(network_msg)
																	.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
																			new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int which) {  }
																			}
																			)
																	.setIcon(android.R.drawable.ic_dialog_info)
                                                                		.show();

					}
				});
			}
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			super.onMenuCreate(this);

			try {
				// Only the calendar day is compared: two times on the same day format to the same
				// string, while two times a minute apart across midnight do not, which makes the
				// cache stale.
				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
				Date dNow = new Date();
				String jTmp = null;

				if (fFigure != null && fFigure.exists()) {

					// load the cached figure first
					BufferedReader br = new BufferedReader(new FileReader(fFigure));
					try {
						// The cache is a single line, so readLine returns the whole record, or
						// null for an empty file.
						jTmp = br.readLine();
					} finally {
						br.close();
					}
					// An empty line or JSON that fails to parse leaves jTmp null. In the offline
					// branch that triggers the page-error dialog instead of a blank page.
					if (jTmp != null && !jTmp.equals("")) {
						try {
							jFigure	= new JSONObject(jTmp);
							loadFigure();
							loaded = true;
						} catch (Exception e) {
							e.printStackTrace();
							jTmp = null;
						}
					}
				}
				// fetch again if nothing is cached, the cache is not from today, or a reload is forced
				if (DataHolder.connected && (!loaded || !sdf.format(fFigure.lastModified()).equals(sdf.format(dNow)) || DataHolder.reloadJSON)) {
					// Starts a fetch only when none is active. A task cancelled in onPause counts
					// as inactive, so returning to the page starts a new one. The thread-pool
					// executor lets it run alongside ImageCallTask instead of queuing behind it.
					if (networkCall == null || networkCall.isCancelled() || networkCall.getStatus() == AsyncTask.Status.FINISHED) {
						networkCall = new NetworkCallTask2(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, figureId);
					}
				} else {
					// This branch is also reached when connected with a fresh cache; jTmp is then
					// set and only the progress bar is hidden.
					if (jTmp == null) {
						new AlertDialog.Builder(this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
													 .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
													 .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
																        new DialogInterface.OnClickListener() {
																        	public void onClick(DialogInterface dialog, int which) {  
																        		goHistory(FigureActivity.this);
																        	}
																        }
																        )
													 .setIcon(android.R.drawable.ic_dialog_info)
                                             		 .show();
					}

					// Hidden here because no task was started that would hide it.
					pbGlobal.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onStop() {
		// cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so no dialog
		// or redraw runs after the page is gone.
		if (networkCall != null) networkCall.cancel(true);
		super.onStop();
	}

	@Override
	public void onPause() {
		if (networkCall != null) networkCall.cancel(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Repeats the session check from onCreate, so the page checks again whenever it comes back
		// to the foreground.
		if (DataHolder.connected && DataHolder.account == null) { // first check the session
			try {
				reconnect();
			} catch (Exception e) {
				network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
				if ("network".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				}
				if ("google".equals(e.getMessage())) {
					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				}
				ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				ivDisconnected.setVisibility(View.VISIBLE);
				ivDisconnected.setOnClickListener(new View.OnClickListener() { // when users tap the network failure icon, warn them.
					public void onClick(View v) {
						new AlertDialog.Builder(FigureActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
																	.setMessage(network_msg)
																	.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
																			new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int which) {  }
																			}
																			)
																	.setIcon(android.R.drawable.ic_dialog_info)
                                                                		.show();
					}
				});
			}
		}
	}

	/**
	 * Every key read here must exist: a missing key throws, and the catch shows the unknown-error
	 * dialog. Views set before the failing key keep their new values.
	 */
	private void loadFigure() {
		try {
			final String familyId = jFigure.getString("FamilyId");

			mLabel.setText(jFigure.getString("Label"));
			mLabel.setTypeface(font_grunge);
			// The first byte is alpha: 0x99 is 153 of 255, so the text is drawn at about 60%
			// opacity.
			mLabel.setTextColor(Color.parseColor("#99660000"));
			mLabel.setShadowLayer(10, 5, 5, Color.GRAY);

			ImageView iBackground = (ImageView)findViewById(R.id.image_background);
			getBackground("family", "figure" + jFigure.getString("FamilyId"), iBackground, jFigure.getString("background"));
			getOptions(iBackground);

			mFamily.setText(jFigure.getString("Family"));
			mFamily.setTypeface(font_grunge);
			mFamily.setTextColor(Color.parseColor("#99000000"));

			mDrawer.setText(jFigure.getString("Drawer"));
			mDrawer.setTypeface(font_grunge);
			mDrawer.setTextColor(Color.parseColor("#99000000"));
			// Captured as a final local so the listener opens the URL of the record drawn at this
			// time, even if jFigure is later replaced.
			final String drawerURL = jFigure.getString("DrawerURL");
			mDrawer.setOnClickListener(new View.OnClickListener() {
				                           @Override
				                           public void onClick(View v) {
				                           	   Uri uri = Uri.parse(drawerURL);
			  								   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			                                   startActivity(intent);
				                           }
				                       });

			mDescription.setText(jFigure.getString("Description"));
			mDescription.setTypeface(font_quicksand);

			// Tapping the image opens ZoomActivity with the image name and finishes this activity,
			// so going back does not return to this page.
			final String figureZoomImage = jFigure.getString("Figure_Image_Application");
			iImage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
					Intent intent = new Intent(FigureActivity.this, ZoomActivity.class);
					intent.putExtra("figureZoomImage", figureZoomImage);
					startActivity(intent);
					finish();
                }
            });

			// "identifiant" names the image's cache file, and "Image" is its path on the media
			// server.
			Hashtable parameters = new Hashtable();
			parameters.put("figureId", jFigure.getString("identifiant"));
			parameters.put("figureImage", jFigure.getString("Image"));
			new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);

			// Like the zoom, opening the family page finishes this one.
			mFamily.setOnClickListener(new View.OnClickListener(){
						               @Override
						               public void onClick(View v) {
											Intent intent = new Intent(FigureActivity.this, FamilyActivity.class);
											intent.putExtra("familyId", familyId);
											startActivity(intent);
											finish();
						               }
						           });

		} catch (Exception e) {
			e.printStackTrace();

			// The dialog itself can fail, for example when the activity is finishing; the fallback
			// then leaves through goHistory directly.
			try {
				new AlertDialog.Builder(this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
											 .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
											 .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int which) {  
																		goHistory(FigureActivity.this);
																	}
																}
																)
											 .setIcon(android.R.drawable.ic_dialog_info)
                                     		 .show();
            } catch (Exception exception) {
				exception.printStackTrace();

				goHistory(this);
            }
		}
	}

	/**
	 * Loads the figure image off the UI thread. It reuses a cached PNG when one decodes, otherwise
	 * it downloads the image and caches it, then sets iImage.
	 */
	private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

		private Context mContext;

		public ImageCallTask(Context context) {
			mContext = context;
		}

		protected void onPreExecute() {
		}

		protected Hashtable doInBackground(Hashtable... parameters) { 
			Hashtable returnValues = new Hashtable();
			Hashtable rawValues = parameters[0];

			try {
				String figureId = (String)rawValues.get("figureId");
				String figureImage = (String)rawValues.get("figureImage");

				ContextWrapper cw = new ContextWrapper(mContext);
				File directory = cw.getDir("figures-" + DataHolder.locale, Context.MODE_PRIVATE);
				File fFigureImage = new File(directory,figureId);

				Bitmap bi = null;
				// A cache file that exists but no longer decodes, such as a truncated write, is
				// treated as missing and downloaded again. On the cached path the file is decoded
				// twice.
				if (!fFigureImage.exists() || (BitmapFactory.decodeFile(fFigureImage.toString()) == null)) {

					URL aURL;
					String requete = "";

					// download the image and cache it on disk
					try {
						// The remote image is addressed as DataHolder.dixeIO + "/dixes-media/" +
						// the record's "Image" value.
						requete = DataHolder.dixeIO + "/dixes-media/" + figureImage;

						aURL = new URL(requete);
						InputStream in = (InputStream)aURL.getContent();
						try {
							// decodeStream returns null for data it cannot decode. compress then
							// throws, and since that is not an IOException, the outer catch
							// handles it.
							bi = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}

						FileOutputStream out = new FileOutputStream(fFigureImage);
						try {
							// PNG is lossless, so the quality argument 100 has no effect.
							bi.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
						} finally {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					bi = BitmapFactory.decodeFile(fFigureImage.toString());
				}

				// Hashtable rejects null values, so when no bitmap was obtained this throws and
				// the table stays empty. onPostExecute then passes null and the image view is
				// cleared.
				returnValues.put("img", bi);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnValues;
		}

		protected void onProgressUpdate(String... data) {
		}

		protected void onPostExecute(Hashtable data) {
			try {
				iImage.setImageBitmap((Bitmap)data.get("img")); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the record, reconciles it with the cache file and reports to the UI thread through a
	 * table. The "result" key holds "ok" or "ko", the optional "reload" key means the file was
	 * rewritten, and the optional "network_failure" key holds the fetch exception's message.
	 */
	private class NetworkCallTask2 extends AsyncTask<String, Void, Hashtable> {

		private Context mContext;

		public NetworkCallTask2(Context context) {
			mContext = context;
		}

		protected void onPreExecute() {
		}

		protected Hashtable doInBackground(String... params) { 
			String sGlobal = "";
			Hashtable returnValues = new Hashtable();
			String figureId = params[0];
			try {

				// Cleared first, so a failed or skipped fetch leaves null and falls through to the
				// cache-restore branch below.
				jFigure		= null;
				try {
					if (!isCancelled()) {
						jFigure	= getJSONObjectFromURI("/figure-id?id=" + figureId + "&locale=" + DataHolder.locale);
					}
				} catch (Exception e) {
					e.printStackTrace();
					returnValues.put("network_failure", e.getMessage());
				}

				Boolean hasChanged = false;
				if (jFigure != null) {
					// A reply without "result" throws here, and the outer catch reports "ko".
					if (jFigure.getString("result").equals("ok")) {
						returnValues.put("result", "ok");

						if (fFigure != null && fFigure.exists()) {
							BufferedReader r = new BufferedReader(new FileReader(fFigure));
							String jStr;
							try {
								jStr = r.readLine();
							} finally {
								r.close();
							}
							// Compared as text against the single cached line, so any difference
							// in the serialized form counts as a change.
							if (!jFigure.toString().equals(jStr)) hasChanged = true;
						} else {
							hasChanged = true;
						}

						if (hasChanged) {
							FileWriter writer = new FileWriter(fFigure);
							writer.write(jFigure.toString());
							writer.flush();
							writer.close();

							// Tells onPostExecute to redraw the views from the new record.
							returnValues.put("reload", "true");
						} else { // to refresh the countdown
							// Touching the timestamp makes the cache count as today's, so the next
							// focus gain doesn't refetch.
							fFigure.setLastModified(new Date().getTime());
						}
					} else {
						// The server answered but not with "ok". jFigure is restored from the
						// cache, so the record on screen stays backed by data.
						returnValues.put("result", "ko");
						if (!isCancelled()) {
							if (fFigure != null && fFigure.exists()) {
								BufferedReader r = new BufferedReader(new FileReader(fFigure));
								try {
									sGlobal = r.readLine();
								} finally {
									r.close();
								}
								if (sGlobal != null && !sGlobal.equals("")) {
									jFigure = new JSONObject(sGlobal);
								}
							}
						}
					}
				} else {
					// The fetch failed or was skipped; the cache is restored the same way.
					returnValues.put("result", "ko");
					if (!isCancelled()) {
						if (fFigure != null && fFigure.exists()) {
							BufferedReader r = new BufferedReader(new FileReader(fFigure));
							try {
								sGlobal = r.readLine();
							} finally {
								r.close();
							}
							if (sGlobal != null && !sGlobal.equals("")) {
								jFigure = new JSONObject(sGlobal);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any read, write or JSON failure here ends as "ko" without a "network_failure"
				// entry.
				returnValues.put("result", "ko");
			}
			return returnValues;
		}

		/**
		 * Runs only if the task was not cancelled. It decides between an error dialog, a failure
		 * icon over cached content, or a redraw.
		 */
		protected void onPostExecute(Hashtable data) {
			try {
                if (!isCancelled()) {
					if (data.get("result").equals("ko")) {
						// Nothing is on screen yet, so the dialog leads back through goHistory. A
						// "network" failure selects the network-specific text.
						if (!loaded) {
							network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
							if (data.containsKey("network_failure") && ((String)data.get("network_failure")).equals("network")) {
								network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
							}
							new AlertDialog.Builder(FigureActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
																		.setMessage(network_msg)
																		.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
																						   new DialogInterface.OnClickListener() {
																						   	   public void onClick(DialogInterface dialog, int which) {  
																						   	   	   goHistory(FigureActivity.this);
																						   	   }
																						   }
																						   )
																		.setIcon(android.R.drawable.ic_dialog_info)
		                                                                		.show();
						} else {
							// Cached content is already shown, so it stays, and only the failure
							// icon signals the problem.
							network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
							if (data.containsKey("network_failure") && ((String)data.get("network_failure")).equals("network")) {
								network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
							}
							ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
							ivDisconnected.setVisibility(View.VISIBLE);
							ivDisconnected.setOnClickListener(new View.OnClickListener() { // when users tap the network failure icon, warn them.
								public void onClick(View v) {
									new AlertDialog.Builder(FigureActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
																				.setMessage(network_msg)
																				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
																						new DialogInterface.OnClickListener() {
																							public void onClick(DialogInterface dialog, int which) {  }
																						}
																						)
																				.setIcon(android.R.drawable.ic_dialog_info)
		                                                                		.show();
								}
							});
						}
					} else {
						// Redraws only when the cache file was rewritten; the icon is hidden after
						// any "ok" reply.
						if (data.containsKey("reload")) {
							loadFigure();
						}
						ivDisconnected.setVisibility(View.INVISIBLE);
					}

					pbGlobal.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();

				// An exception here, such as a null "result" if the table came back without it,
				// shows the unknown-error dialog. If showing that dialog fails too, the page
				// leaves through goHistory.
				try {
					new AlertDialog.Builder(FigureActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
																.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
																.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
																				   new DialogInterface.OnClickListener() {
																				   	   public void onClick(DialogInterface dialog, int which) {  
																				   	   	   goHistory(FigureActivity.this);
																				   	   }
																				   }
																				   )
																.setIcon(android.R.drawable.ic_dialog_info)
                                                                		.show();
				} catch (Exception exception) {
					exception.printStackTrace();

					goHistory(FigureActivity.this);
				}
			}
		}
	}
}
