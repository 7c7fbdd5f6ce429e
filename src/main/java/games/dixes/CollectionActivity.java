/*
 * Displays one collection's label, description and logo from a JSON copy cached in app-private
 * storage, refreshing that copy from the server in the background. onCreate wires the views,
 * records the screen in the shared history and reports reconnection failures. onWindowFocusChanged
 * reads the cache, renders it through loadCollection, and starts NetworkCallTask when the cache is
 * unusable, dated another day, or a reload is flagged. NetworkCallTask rewrites the cache only
 * when the fetched JSON differs, then re-renders or shows an error. loadCollection starts
 * ImageCallTask for the logo, and pending fetches are cancelled on pause and stop.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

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

public class CollectionActivity extends ParentMenuActivity {
    /**
     * Key of the collection shown; it names both the cache file and the server query.
     */
    private String collectionId = null;
    /**
     * Parsed collection that loadCollection renders; set from the cache file or from a fetch
     * result before that call.
     */
    private JSONObject jCollection = null;  
    /**
     * Cache file holding the collection JSON on a single line; only the first line is ever read
     * back.
     */
    private File fCollection = null;
    private CircleImageView mLogo;
    private TextView mCollection;
    private TextView mDescription;
    /**
     * Locale-specific private directory, so each locale keeps its own cached collections.
     */
    private File directory = null;
    private ProgressBar pbGlobal;
    private ImageView ivDisconnected = null;	
    /**
     * Running fetch, kept so onPause and onStop can cancel it; null until the first fetch starts.
     */
    private AsyncTask networkCall = null;
    /**
     * Kept in a field because the click listeners read it later, after the current branch has set
     * it.
     */
    private String network_msg = null;	
	/**
	 * Becomes true once the cache has been parsed and rendered and is never reset; it decides
	 * whether a failed fetch ends the page with a dialog or only shows the disconnected icon.
	 */
	private Boolean loaded = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
        // The launching intent must carry a collectionId extra; for id 42 the cache is the file
        // collection_42 in the directory obtained for jsons-<locale>.
        collectionId = getIntent().getExtras().getString("collectionId");
        directory = new ContextWrapper(this).getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);
        fCollection = new File(directory, "collection_" + collectionId);
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        // init
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // When offline from the start, the icon offers a restart through the login screen, while
        // OK only closes the dialog.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(CollectionActivity.this)
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                    .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { 
                            Intent intent = new Intent(CollectionActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { 
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();                
                }
            });            
        }
        mCollection = findViewById(R.id.textView_Collection);
        mDescription = findViewById(R.id.textView_Description);     
        mLogo = (CircleImageView) findViewById(R.id.imageView_logo);  
        // history
        if (savedInstanceState == null) {
            // Pushes this screen onto the front of the history unless the top entry already names
            // this activity class, in which case that entry and its stored collectionId are left
            // as they are.
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable<String,Object> h = new Hashtable<>();
                h.put("activity",this.getClass()); 
                Hashtable<String,String> ex = new Hashtable<>();
                ex.put("collectionId", this.collectionId);
                h.put("extra",ex);  
                DataHolder.history.add(0,h);
            }                    
         }            
        ImageView iv_Background = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000019", iv_Background, "");           
        getOptions(iv_Background); 
        // get account
        if (DataHolder.connected) {
            // With no account in memory the session is restored; a failure message of "network" or
            // "google" picks a specific text, and any other message keeps the generic one.
            if (DataHolder.account == null) {
                try {
                    this.reconnect();
                } catch (Exception e) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                    if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);	
                    if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);	
                    // Swaps in the failure icon and makes it tappable; its reload button only
                    // dismisses the dialog.
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(View.VISIBLE); 
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        @Override 
                        public void onClick(View v) {
                            new AlertDialog.Builder(CollectionActivity.this)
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
        }
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, including after a dialog closes, so the cache read, rendering
        // and freshness check repeat each time; losing focus does nothing.
        if (hasFocus) {
            super.onMenuCreate(this);
            try {
                // Day-only format: the cache counts as fresh only if written on the same calendar
                // day, so a file written just before midnight is stale just after it.
                SimpleDateFormat  simpleDateformat = new SimpleDateFormat("ddMMyyyy"); 
                String sJSON = null;  
    			Date expDate = new Date();	     
                if (fCollection != null && fCollection.exists()) {
                	BufferedReader br = new BufferedReader(new FileReader(fCollection));
                	try {
                		sJSON = br.readLine();
                	} finally {
                		br.close();
                	}
                    // An empty or missing first line leaves the page unrendered from cache and
                    // loaded unchanged.
                    if (sJSON != null && !sJSON.equals("")) { 
                        try {
                            jCollection = new JSONObject(sJSON);
                            loadCollection();
                            loaded = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sJSON = null;
                        }
                    }
                }  
                // Fetches when connected and the page was not rendered from cache, the file was
                // last modified on another day, or DataHolder.reloadJSON is set; !loaded comes
                // first, so a missing file reaches the fetch without its lastModified mattering.
                if (DataHolder.connected && (!loaded || !simpleDateformat.format(fCollection.lastModified()).equals(simpleDateformat.format(expDate)) || DataHolder.reloadJSON)) {
                    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,collectionId); 
                } else {
                	// Without a usable cache line there is nothing to display, so the dialog sends
                	// the user back through the history.
                	if (sJSON == null) {
                		(new android.support.v7.app.AlertDialog.Builder(CollectionActivity.this))
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	goHistory(CollectionActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
                    }
                	// No fetch runs on this path, so the progress bar is hidden here instead of in
                	// onPostExecute.
                	pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                 // A file read failure is only logged, leaving the progress bar visible.
                 e.printStackTrace();
            }
        }
    } 	
	
    @Override
    protected void onStop() {
        if (networkCall != null) {
        	// Cancelling skips the task's onPostExecute; a new fetch starts only on the next focus
        	// gain, not in onResume.
        	networkCall.cancel(true);  
        }
        super.onStop();
    }  	

	@Override
	public void onPause() {
        if (networkCall != null) {
        	// Also cancelled on pause; cancelling a task that already finished or was cancelled
        	// has no effect.
        	networkCall.cancel(true);  
        }
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// get account
        if (DataHolder.connected) {
        	// Repeats the reconnection from onCreate, so each return to the screen retries it
        	// while no account is held.
        	if (DataHolder.account == null) {
        		try {
        			this.reconnect();
        		} catch (Exception e) {
                	network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                	if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);	
                	if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);					
                	ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                	ivDisconnected.setVisibility(View.VISIBLE); 
                	ivDisconnected.setOnClickListener(new View.OnClickListener() {
                		@Override 
                		public void onClick(View v) {
                			new AlertDialog.Builder(CollectionActivity.this)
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
        }		
	} 	

    /**
     * Fills the views from jCollection, which must hold label, description, collectionId and
     * image; a missing key jumps to the catch and sends the user back through the history.
     */
    private void loadCollection() {
        try {
            mCollection.setText(jCollection.getString("label"));
            mCollection.setTypeface(font_grunge);	
            mCollection.setTextColor(Color.parseColor("#99660000"));
            mDescription.setText(jCollection.getString("description"));
            mDescription.setTypeface(font_quicksand);	
            Hashtable<String,Object> h = new Hashtable<>();
            h.put("collectionId",jCollection.getString("collectionId"));	
            h.put("image",jCollection.getString("image"));
            h.put("imageView",mLogo);
            // The thread pool lets the logo load run alongside a fetch instead of queuing behind
            // it on the serial executor.
            new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,h);                 
        } catch (Exception e) {
            e.printStackTrace();
            try {
                (new AlertDialog.Builder(this))
                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	goHistory(CollectionActivity.this);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();               
            } catch (Exception e1) {
                e1.printStackTrace();
                // If even the dialog cannot be shown, navigation back happens directly.
                goHistory(CollectionActivity.this);
            }
        }
    }	

    /**
     * Fetches a collection by id and reports through a table: result is ok or ko, network_failure
     * holds the fetch exception message, and reload with json appear only when the fetched copy
     * differed from the stored line and was written to disk.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;
         
        public NetworkCallTask (Context context){
            mContext = context;
        }
 
        @Override 
        protected Hashtable<String,Object> doInBackground(String... params) {
        	Hashtable<String,Object> rsl = new Hashtable<>();
        	String cId = params[0];
           	try {   
           		// The fetch fills a local copy; the shared field is set on the UI thread. A missing
           		// "result" key makes getString throw, and the outer catch turns that into "ko".
           		JSONObject jc = null;
           		try {
            		// A cancelled task skips the request, leaving jc null so the ko branch reads
            		// the cache instead.
            		if (!isCancelled()) {
                		jc = getJSONObjectFromURI("/collection-id?id=" + cId + 
                											"&locale=" + DataHolder.locale);          			
           			}
            	} catch (Exception e) {        
                    e.printStackTrace(); 
                    rsl.put("network_failure",e.getMessage());          		
            	}
            	Boolean bReload = false;
                // Only a response whose result field is ok is accepted; any other value is handled
                // like a failed fetch.
                if (jc != null && jc.getString("result").equals("ok")) {
                	rsl.put("result","ok");
                	if (fCollection != null && fCollection.exists()) {
                		BufferedReader br = new BufferedReader(new FileReader(fCollection));
                		String sJSON;
                		try {
                			sJSON = br.readLine();
                		} finally {
                			br.close();
                		}
                		// Compared as serialized text: an identical response writes nothing and
                		// sets no reload key, so the page rendered from cache stays as is.
                		if (!jc.toString().equals(sJSON)) bReload = true;
                	} else bReload = true;
                	if (bReload) {
                        // Rewriting the file makes its last-modified day today, so the next focus
                        // gain counts the cache as fresh.
                        FileWriter fw = new FileWriter(fCollection);
                        try {
                            fw.write(jc.toString());
                            fw.flush();
                        } finally {
                            fw.close();
                        }
                        rsl.put("reload","true");
                        rsl.put("json",jc);
                	}
            	} else {
            		// On failure a present, non-empty cache is parsed back into jCollection so the
            		// stored data is kept.
            		rsl.put("result","ko");
                   	if (fCollection != null && fCollection.exists()) { 
                		BufferedReader br = new BufferedReader(new FileReader(fCollection));
                		String sJSON;
                		try {
                			sJSON = br.readLine();
                		} finally {
                			br.close();
                		}
                		if (sJSON != null && !sJSON.equals("")) jCollection = new JSONObject(sJSON);
                	}
                }
            } catch (Exception e) {
                e.printStackTrace();
                // File or parse errors here also end as ko, with a network_failure entry only if
                // the request itself had failed.
                rsl.put("result","ko");
            }
       		return rsl;
        }

        @Override 
        protected void onPostExecute(Hashtable rsl) {
            try {
            	if (!isCancelled()) {
            		if (rsl == null || rsl.get("result").equals("ko")) {
            			// Nothing was rendered from cache, so the dialog's OK leads back through
            			// the history; a network_failure of "google" selects the network text
            			// instead of the page text.
            			if (!loaded) {
            				network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    		if (rsl.containsKey("network_failure")) {
                    			if (rsl.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    		}
    	                	(new AlertDialog.Builder(CollectionActivity.this))
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog,int which) {
    	                        	goHistory(CollectionActivity.this);
    	                        }
    	                    })
    	                    .setIcon(android.R.drawable.ic_dialog_info)
    	                    .show();
                		} else {
    	                	// Cached content is on screen, so only the disconnected icon changes;
    	                	// a "google" failure selects the with-cache network text.
    	                	network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
    	                	if (rsl.containsKey("network_failure")) {
    	                		if (rsl.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
    	                	}
    	                	ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
    	                	ivDisconnected.setVisibility(View.VISIBLE); 
    	                	ivDisconnected.setOnClickListener(new View.OnClickListener() {
    	                		@Override 
    	                		public void onClick(View v) {
    	                			new AlertDialog.Builder(CollectionActivity.this)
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
                	} else {   
                		// The reload key exists only when the fetched JSON differed from the
                		// cache, so an unchanged response just hides the icon.
                		if (rsl.containsKey("reload")) { jCollection = (JSONObject) rsl.get("json"); loadCollection(); }
    	                ivDisconnected.setVisibility(View.INVISIBLE);
                	}             	
                	// Hidden for both outcomes once a result arrives; a cancelled task leaves it
                	// visible.
                	pbGlobal.setVisibility(View.INVISIBLE); 
            	}
            } catch (Exception e) {
                // Any failure while updating the screen falls back to a generic error dialog that
                // also returns through the history.
                e.printStackTrace();
                try {
                    (new AlertDialog.Builder(CollectionActivity.this))
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	goHistory(CollectionActivity.this);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();  
                } catch (Exception e1) {
                    e1.printStackTrace();
                    goHistory(CollectionActivity.this);
                }
            }
 
        }
 
        @Override 
        protected void onPreExecute() {

        }
 
        protected void onProgressUpdate(String... str) {

        }
    }

    /**
     * Loads a logo from a private file named by the collection id, downloading it from the media
     * path and storing it as PNG when the file is missing or undecodable; the target view travels
     * with the request and back in the result table.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
         
        public ImageCallTask (Context context){
            mContext = context;
        }
 
        @Override 
        protected Hashtable<String,Object> doInBackground(Hashtable... params) {
        	Hashtable<String,Object> rsl = new Hashtable<>();
        	Hashtable<String,Object> h = params[0];
           	try {
                String sImage = (String) h.get("image");
                String sId = (String) h.get("collectionId");
                rsl.put("imageView",(CircleImageView) h.get("imageView"));	
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("collections", Context.MODE_PRIVATE);
                File myPath = new File(directory, sId);
                Bitmap b = null;
                // A file that exists but does not decode is treated as missing and replaced by a
                // download; a valid file is decoded a second time to keep the bitmap.
                if (myPath.exists() && BitmapFactory.decodeFile(myPath.toString()) !=  null) {
                	b = BitmapFactory.decodeFile(myPath.toString());
                } else {
	                String sURL =  DataHolder.dixeIO + "/dixes-media/" + sImage;   
	                try {
	                	URL mUrl = new URL(sURL);
	                    InputStream is = (InputStream) mUrl.getContent();
	                    try {
	                        b = BitmapFactory.decodeStream(is);
	                    } finally {
	                        is.close();
	                    }
	                    // A failed decode writes nothing, so the next attempt downloads again.
	                    if (b != null) {
	                        FileOutputStream fos = new FileOutputStream(myPath);
	                        try {
	                            b.compress(Bitmap.CompressFormat.PNG, 100, fos); 
	                            fos.flush();
	                        } finally {
	                            fos.close();
	                        }
	                    }
	                } catch (IOException e) {
	                    // A download error leaves b null, and the view then receives a null
	                    // bitmap.
	                    e.printStackTrace();
	                }
                }
                rsl.put("img",b);
                rsl.put("collectionId",sId);	
            } catch (Exception e) {
                // Failures here leave img, or even imageView, out of the table; onPostExecute
                // absorbs the resulting error in its own catch.
                e.printStackTrace();
            }
       		return rsl;
        }

        @Override 
        protected void onPostExecute(Hashtable rsl) {
            try {    
               	// The view comes from the result table, so the task updates whichever view
               	// loadCollection passed.
               	CircleImageView mCircleImageView = (CircleImageView) rsl.get("imageView");  
                mCircleImageView.setImageBitmap((Bitmap) rsl.get("img"));   
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
 
        @Override 
        protected void onPreExecute() {
 
        }
 
        protected void onProgressUpdate(String... str) {

        }
    }	

}
