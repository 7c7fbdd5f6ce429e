/*
 * Shows one player's profile page: level progress, rank, collected dixes grouped by figure, the
 * avatar and a follow toggle. onCreate binds the views and records the page in DataHolder.history.
 * Each time the window gains focus, the profile cached in a private jsons file is drawn by
 * loadGamer. While connected, a NetworkCallTask then fetches the fresh profile and follow state,
 * rewrites the cache when the text changed and redraws. loadGamer starts ImageCallTask,
 * ImageCall2Task and AvatarCallTask, which fill figure, rare-badge and avatar images from
 * private-directory caches or from DataHolder.dixeIO. The fields jGamer, updated, loaded and
 * network_msg are shared between the UI callbacks and these tasks' onPostExecute handlers.
 */
package games.dixes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Unqualified helpers used below, such as reconnect, simpleReconnect, getJSONObjectFromURI,
 * goHistory, onMenuCreate and the font fields, come from the ParentMenuActivity chain.
 */
public class GamerActivity extends ParentMenuActivity {
	
	/**
	 * Shared spinner; hidden by NetworkCallTask.onPostExecute, or directly in onWindowFocusChanged
	 * when offline.
	 */
	private ProgressBar pbGlobal;
	private String accountId;
	private ImageView mAvatar;
	private ImageView ivGoogleAvatar;
	private ImageView mFollowed;
	private ImageView mNot_followed;
	private TextView mName;
	private LinearLayout mFigures;
	private TextView mRank;
	private TextView mLevel;
	private ProgressBar mLevelBar;
	private TextView mNbDixes;
	private ImageView mAccountAvatar;
	/**
	 * Profile JSON currently rendered. It is replaced from the cache file in onWindowFocusChanged
	 * or from a NetworkCallTask result, then read by loadGamer, which expects the keys level,
	 * levelPoint, rank, name, avatar and a dixes array.
	 */
	private JSONObject jGamer=null;
	/**
	 * One-line cache of the profile JSON, named gamer_ plus the account id inside the private
	 * jsons directory. It is read on every focus gain and rewritten by NetworkCallTask only when
	 * the server's text differs.
	 */
	private File fGamer=null;
	private File directory=null;
	private ImageView ivDisconnected = null;
	/**
	 * False until a NetworkCallTask succeeds and has shown the real follow state; the follow icons
	 * ignore taps while it is false.
	 */
	private Boolean updated = false;
	/**
	 * Handle of the running NetworkCallTask, used to avoid starting a second one and cancelled in
	 * onStop.
	 */
	private AsyncTask networkCall = null;
	/**
	 * Shared text read by the disconnected icon's click listeners when they are tapped, so
	 * whichever handler assigned it last decides what the dialog says.
	 */
	private  String network_msg=null;
	/**
	 * True once a cached profile has been drawn. On a network failure it chooses between leaving
	 * the page, when nothing is shown, and keeping the cached page with a warning icon.
	 */
	private Boolean loaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamer);
		
		// Throws if the intent carries no extras. Every caller must pass accountId, which also
		// names this profile's cache and avatar files.
		accountId = (String) getIntent().getExtras().get("accountId");
				
		// getDir creates the private directory when it is absent, so fGamer's parent exists before
		// NetworkCallTask writes to it.
		directory = new ContextWrapper(this).getDir("jsons", Context.MODE_PRIVATE);
		fGamer = new File(directory, "gamer_"+this.accountId);
		
		ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
		
		// Offline start: the icon opens a dialog whose restart button goes to LoginActivity, while
		// OK only dismisses it.
		if (!DataHolder.connected){
			ivDisconnected.setVisibility(View.VISIBLE);		
			ivDisconnected.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) {
					new AlertDialog.Builder(GamerActivity.this)
	        		.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))				
					.setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							Intent loginIntent = new Intent(GamerActivity.this, LoginActivity.class);
							startActivity(loginIntent);
	
						}
					})
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setIcon(android.R.drawable.ic_dialog_info).show();
					
	       		}
			}
			);
		} 
		
		pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);		
		mAvatar= (ImageView) findViewById(R.id.imageView_avatar);	
		ivGoogleAvatar= (ImageView) findViewById(R.id.google_avatar);
		mNot_followed= (ImageView) findViewById(R.id.imageView_not_followed);
		mFollowed= (ImageView) findViewById(R.id.imageView_followed);
		mName = (TextView) findViewById(R.id.textView_Name);
		mFigures = (LinearLayout) findViewById(R.id.linearLayout_Figures);
		mLevel = (TextView) findViewById(R.id.textView_Level);
		mLevelBar = (ProgressBar) findViewById(R.id.progressbar_level);
		mRank = (TextView) findViewById(R.id.textView_Rank);
		mNbDixes= (TextView) findViewById(R.id.textView_NbDixes);	
		
		// The ten symbol drawables are built once and kept in DataHolder. A dixe's symb1 to symb5
		// values, from 1 to 10, index this array minus one, so value 10 maps to
		// symbole_personnage.
		if (DataHolder.symboles == null){
			Drawable symbole1 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency);
			Drawable symbole2 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency);
			Drawable symbole3 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency);
			Drawable symbole4 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency);
			Drawable symbole5 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency);
			Drawable symbole6 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency);
			Drawable symbole7 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency);
			Drawable symbole8 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency);
			Drawable symbole9 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency);
			Drawable symbole10 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage);
			
			DataHolder.symboles = new Drawable[]{symbole1, symbole2,symbole3,symbole4,symbole5,symbole6, symbole7, symbole8, symbole9,symbole10};
		};
		
		// Tapping the filled icon unfollows. The icons swap at once and FollowCallTask sends the
		// delete call with false, without waiting for the server.
		mFollowed.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	 if (updated){
					mNot_followed.setVisibility(View.VISIBLE);
					mFollowed.setVisibility(View.INVISIBLE);
					new FollowCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            	 };
            }
	    });	
		
		// Tapping the empty icon follows: the icons swap immediately and FollowCallTask sends the
		// add call with true.
		mNot_followed.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	if (updated){
					mNot_followed.setVisibility(View.INVISIBLE);
					mFollowed.setVisibility(View.VISIBLE);
					
					new FollowCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            	};
            }
	    });
		
		ImageView imageBackground = (ImageView) this.findViewById(R.id.image_background);
		getBackground("page", "7000006", imageBackground, "");	
		
		getOptions(imageBackground);	
			
		// Pushes this page onto DataHolder.history at index 0, storing accountId as its extra.
		// This happens only on a fresh create, and only when the top entry is not already this
		// class. The check compares the class alone, so a recreated activity adds nothing, and
		// neither does a second gamer page opened directly from this one.
		if (savedInstanceState == null && (
				(DataHolder.history.size() == 0) || 
				(DataHolder.history.get(0).get("activity") != this.getClass()))
			){
			Hashtable<String, Object> hActivity = new Hashtable<String, Object>();
			hActivity.put("activity",this.getClass());
			Hashtable<String, Object> hExtra = new Hashtable<String, Object>();
			hExtra.put("accountId",accountId);
			hActivity.put("extra",hExtra);
			DataHolder.history.add(0,hActivity);
		};
		// A session that is marked connected but has lost its account is restored before any
		// request. On failure the cached page stays usable and the disconnected icon explains why.
		if (DataHolder.connected && DataHolder.account == null){
			try {
				reconnect();
			} catch (Exception e) {
				network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
  				// The exception message chooses the text. The values network and google select the
  				// cache-aware variants, and any other failure keeps the generic not-connected
  				// text.
  				if ("network".equals(e.getMessage())){
  					network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
				};
  				if ("google".equals(e.getMessage())){
  					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
				};
				ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
				ivDisconnected.setVisibility(View.VISIBLE);		
				ivDisconnected.setOnClickListener(new View.OnClickListener(){
		            public void onClick(View v) {
						new AlertDialog.Builder(GamerActivity.this)
		        		.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(network_msg)
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new Dialog.OnClickListener() {
							// Reload has no action of its own. Closing the dialog returns focus to
							// the window, and onWindowFocusChanged then redraws from cache and, if
							// connected, starts a new NetworkCallTask.
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(android.R.drawable.ic_dialog_info).show();					
		       		}
				}
				);	
			};
		};
		
	};
	
	/**
	 * Runs every time the window regains focus, including after a dialog closes. The cached
	 * profile is therefore shown again each time, and a new NetworkCallTask starts each time while
	 * connected, unless one is still running.
	 */
	@Override					
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus == true) {
			super.onMenuCreate(this);
			String sGamer = null;
			try {
				
				// The cache is optional; without it sGamer stays null, and only the offline branch
				// below treats that as fatal.
				if (fGamer != null && fGamer.exists()){
					BufferedReader bufReader = new BufferedReader(new FileReader(fGamer));
					// Only the first line is read, which matches how NetworkCallTask writes the
					// cache: one JSONObject.toString line.
					sGamer = bufReader.readLine();
					bufReader.close();
					if (sGamer != null && !(sGamer.equals(""))) {
						try {
				            jGamer = new JSONObject(sGamer);
				            loadGamer();
				            loaded = true;
						} catch (Exception e) {
							e.printStackTrace();
							sGamer = null;
						};
			        };
				};				
				if (DataHolder.connected){
					// Starts a task only when none exists or the last one was cancelled or
					// finished, so repeated focus changes do not stack requests.
					if (networkCall == null || networkCall.isCancelled() || networkCall.getStatus() == AsyncTask.Status.FINISHED)
						networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountId);
				} else {
					// Offline with nothing drawable: the dialog's OK leaves through goHistory.
					if (sGamer == null){
						Log.d("GamerActivity","sGamer == null");
						new AlertDialog.Builder(GamerActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))				
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								goHistory(GamerActivity.this);
							}
						})
						.setIcon(android.R.drawable.ic_dialog_info).show();
					};
					// Offline there is no NetworkCallTask to hide the spinner, so it is hidden
					// here.
					pbGlobal.setVisibility(ProgressBar.INVISIBLE);
				};
			} catch (Exception e) {
				e.printStackTrace();
			};
		};
	    
	};
	
	@Override
	protected  void onStop(){
		super.onStop();
		// cancel(true) may interrupt the request thread. A cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, and the isCancelled checks in doInBackground stop it before
		// the first request where possible.
		if (networkCall != null){
			networkCall.cancel(true);
		};		
	};
	
	@Override
	protected void onResume(){
		super.onResume();
		// onResume also follows onCreate and every return to this page, so the same account
		// recovery and warning icon are repeated here.
		if (DataHolder.connected && DataHolder.account == null){
			try{
				reconnect();
			} catch (Exception e) {
	  				network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
	  				if ("network".equals(e.getMessage())){
						network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
					};
	  				if ("google".equals(e.getMessage())){
	  					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
					};
					ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
					ivDisconnected.setVisibility(View.VISIBLE);		
					ivDisconnected.setOnClickListener(new View.OnClickListener(){
			            public void onClick(View v) {
							new AlertDialog.Builder(GamerActivity.this)
			        		.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
							.setMessage(network_msg)
							.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {							
								}
							})
							.setIcon(android.R.drawable.ic_dialog_info).show();
							}
					}
					);
				};
		};
	};
	
	/**
	 * Renders jGamer in three guarded blocks: header figures, then figure columns and avatar, then
	 * name and google badge. Failures in the first two blocks open LoginActivity; a failure in the
	 * last shows an error dialog that leaves through goHistory. It runs on the UI thread, from
	 * onWindowFocusChanged and from NetworkCallTask.onPostExecute, and it starts the image tasks
	 * each time.
	 */
	private void loadGamer(){
		try{
			// level and levelPoint arrive as strings; a non-numeric value throws into the catch
			// below, which opens LoginActivity.
			int level = Integer.parseInt(jGamer.getString("level"));
			int levelPoint = Integer.parseInt(jGamer.getString("levelPoint"));
			int percent= 0;
			// Each divisor is the number of points needed to complete that level. Percent uses
			// integer division: level 3 with 150 points gives 150*100/200 = 75, and level 1 with
			// 49 points gives 98. A level outside 1 to 10 leaves the bar at 0.
			if (level == 1){percent = levelPoint * 100 / 50;};
			if (level == 2){percent = levelPoint * 100 / 100;};
			if (level == 3){percent = levelPoint * 100 / 200;};
			if (level == 4){percent = levelPoint * 100 / 350;};
			if (level == 5){percent = levelPoint * 100 / 550;};
			if (level == 6){percent = levelPoint * 100 / 800;};
			if (level == 7){percent = levelPoint * 100 / 1100;};
			if (level == 8){percent = levelPoint * 100 / 1450;};
			if (level == 9){percent = levelPoint * 100 / 1850;};
			if (level == 10){percent = levelPoint * 100 / 2300;};
			mLevelBar.setProgress(percent);
			mLevel.setText(jGamer.getString("level"));	
			mLevel.setTypeface(font_grunge);
			mLevel.setTextColor(Color.parseColor("#ffffff"));
			
			String sRank = jGamer.getString("rank");
			mRank.setTypeface(font_quicksand);
			mRank.setText(DataHolder.res.getString(R.string.msg_info_ranking)+" : " + sRank);
			
			// Counts every dixe in the array, including several of the same figure, unlike the
			// figure columns below.
			String sNbDixes = String.valueOf(jGamer.getJSONArray("dixes").length())+" "+DataHolder.res.getString(R.string.msg_dixes);
			mNbDixes.setTypeface(font_quicksand);
			mNbDixes.setText(sNbDixes);	
			
		} catch (Exception e) {
			e.printStackTrace();
			Intent loginIntent = new Intent(GamerActivity.this, LoginActivity.class);
			startActivity(loginIntent);
		};
		
		// Both follow icons are hidden on every redraw; only a successful NetworkCallTask shows
		// the matching one again.
		mNot_followed.setVisibility(View.INVISIBLE);
		mFollowed.setVisibility(View.INVISIBLE);
		
		try {
			
			// Cleared because loadGamer runs on every focus gain and after each refresh; without
			// it the figure columns would be appended again.
			mFigures.removeAllViews();			
            
			// Groups dixes by figureId. For dixes d1, d2 and d3 with figures A, B and A, this
			// gives A -> [d1, d3] and B -> [d2], so one column is built per figure.
			Hashtable<String, Vector<JSONObject>> hDixes = new Hashtable<String, Vector<JSONObject>>();
			for (int i=0;i<jGamer.getJSONArray("dixes").length();i++){
				if (hDixes.get(jGamer.getJSONArray("dixes").getJSONObject(i).getString("figureId")) == null){
					Vector<JSONObject> vDixes = new Vector<JSONObject>();
					vDixes.add(jGamer.getJSONArray("dixes").getJSONObject(i));
					hDixes.put(jGamer.getJSONArray("dixes").getJSONObject(i).getString("figureId"), vDixes);
				} else {
					hDixes.get(jGamer.getJSONArray("dixes").getJSONObject(i).getString("figureId")).add(jGamer.getJSONArray("dixes").getJSONObject(i));
				};
			};
			
	    	// Hashtable enumeration has no defined order, so the figure columns need not follow
	    	// the order of the dixes array.
	    	Enumeration<String> e = hDixes.keys();
	    	
            while(e.hasMoreElements()) {
                String figureId=e.nextElement();
        		// Weight 1 on every column shares the width of mFigures equally among the figures.
        		LinearLayout.LayoutParams lpLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        		
                RelativeLayout rlLayout = new RelativeLayout(GamerActivity.this);
                rlLayout.setLayoutParams(lpLayout);
                ImageView ivImage = new ImageView(GamerActivity.this);
                // Sizes derive from the height H of mFigures: the figure image is H/3 square and
                // the badge H/12, pushed right by H/3 - H/12. For H = 360 that is 120, 30 and a
                // margin of 90. getHeight is 0 until mFigures has been laid out, which would give
                // zero-sized views.
                RelativeLayout.LayoutParams lpMsgOK = new RelativeLayout.LayoutParams(mFigures.getHeight()/3, mFigures.getHeight()/3);
                ivImage.setLayoutParams(lpMsgOK);
                ivImage.setAdjustViewBounds(true);
                ivImage.setBackgroundResource(R.drawable.border_orange);
                ivImage.setScaleType(ImageView.ScaleType.FIT_XY);
                
                rlLayout.addView(ivImage);
                
                LinearLayout lLayout = new LinearLayout(GamerActivity.this);
                lLayout.addView(rlLayout);                
                                
                ImageView ivRare = new ImageView(GamerActivity.this);
                RelativeLayout.LayoutParams lpMsgOKRare = new RelativeLayout.LayoutParams(mFigures.getHeight()/12, mFigures.getHeight()/12);
                lpMsgOKRare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lpMsgOKRare.setMargins(mFigures.getHeight()/3-mFigures.getHeight()/12, 0, 0, 0);
                ivRare.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                
                // A figure is rare when any of its dixes has rare true; otherwise the badge is
                // greyed by a zero-saturation colour filter. getBoolean throws if a dixe lacks the
                // key, which ends the whole figures block.
                boolean zoom = false;
                for (int i=0; i< hDixes.get(figureId).size(); i++){
                	if (hDixes.get(figureId).get(i).getBoolean("rare")){
                		Log.d("GamerActivity", "zoom = true");
                		zoom = true;	
                	};
                };
                if (!zoom){
                	ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter=new ColorMatrixColorFilter(matrix);
                    ivRare.setColorFilter(filter);
                };
                
                ivRare.setLayoutParams(lpMsgOKRare);	
     
                rlLayout.addView(ivRare);
				
				boolean bImgLoaded = false;
				
                // Rare badges are cached per figureId in the private figuresZoom directory; a file
                // that exists but does not decode counts as missing.
                File directoryZoom = new ContextWrapper(GamerActivity.this).getDir("figuresZoom", Context.MODE_PRIVATE);
                File fZoom = new File(directoryZoom, figureId);
				
				if (
						(fZoom.exists()) && 
						(BitmapFactory.decodeFile(fZoom.toString()) != null)
					)
				{
					ivRare.setImageBitmap(BitmapFactory.decodeFile(fZoom.toString()));
					bImgLoaded  = true;
				};

				// Downloads only while connected. ImageCall2Task stores the badge under
				// figuresZoom by figureId, so the next redraw finds it above. The media path comes
				// from the first dixe of the group.
				if (
						(bImgLoaded == false) &&
						(DataHolder.connected)
					){
					
					Hashtable<String, Object> hashtable1 = new Hashtable<String, Object>();
					hashtable1.put("figureImage", hDixes.get(figureId).elementAt(0).getString("Figure_Image_Zoom"));
					hashtable1.put("figureId", figureId);
					hashtable1.put("imageView", ivRare);
					hashtable1.put("figureType", "figuresZoom");
					new ImageCall2Task(GamerActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hashtable1);				
				};
				
				// A count label appears only for figures owned more than once, showing how many
				// dixes share that figure.
				if (hDixes.get(figureId).size()!=1) {
            		TextView tvNbDixes = new TextView(GamerActivity.this);
                	tvNbDixes.setText(String.valueOf(hDixes.get(figureId).size()));
                	tvNbDixes.setTypeface(null,Typeface.BOLD);
                	tvNbDixes.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                	tvNbDixes.setLayoutParams(lpMsgOK);
                	tvNbDixes.setPadding(20,0,0,0);
                	rlLayout.addView(tvNbDixes);
                };
                
	            // Empty column under the figure image. ImageCallTask's click handler fills it with
	            // one table per dixe or empties it, and the ScrollView lets a long list scroll.
	            ScrollView scrollLayout = new ScrollView(GamerActivity.this);
	            LinearLayout eLayout = new LinearLayout(GamerActivity.this);
	            eLayout.setOrientation(LinearLayout.VERTICAL);
	            eLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	            scrollLayout.addView(eLayout);
	            scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
	            lLayout.addView(scrollLayout);
	            	            
	            LinearLayout.LayoutParams lpLayoutGlobal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	            lLayout.setOrientation(LinearLayout.VERTICAL);
	            lLayout.setLayoutParams(lpLayoutGlobal);

	            mFigures.addView(lLayout);
                
    			// Passes the whole group so the click handler can list every dixe; figureImage and
    			// dixeId come from the group's first element.
    			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
    			hashtable.put("dixe", hDixes.get(figureId));
    			hashtable.put("figureImage", hDixes.get(figureId).elementAt(0).getString("figureImage"));
    			hashtable.put("figureId", figureId);
    			hashtable.put("dixeId", hDixes.get(figureId).elementAt(0).getString("dixeId"));
    			hashtable.put("imageView", ivImage);
    			hashtable.put("linearLayout", eLayout);
    			new ImageCallTask(GamerActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hashtable);
            };
            
            ContextWrapper cw = new ContextWrapper(this);
            
         // charger l'avatar
            File directoryAvsURL = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
            File yAvURL = new File(directoryAvsURL, accountId);

            File directoryAvs = cw.getDir("avatars", Context.MODE_PRIVATE);
            File yAv = new File(directoryAvs, accountId);
            
            // Cached avatar files count only if modified on the current calendar day, compared as
            // ddMMyyyy strings. A file written at 23:59 is therefore stale one minute later.
            SimpleDateFormat  sdf     = new SimpleDateFormat("ddMMyyyy");
            Date              dMaj    = new Date();
            Boolean bImgLoaded = false;
            if (
            		(yAv.exists()) && 
            		(BitmapFactory.decodeFile(yAv.toString()) != null) && 
            		((sdf.format(yAv.lastModified()).equals(sdf.format(dMaj))))
            	){
            	mAvatar.setImageBitmap(BitmapFactory.decodeFile(yAv.toString()));
				bImgLoaded = true;
            } else {
	            // The avatarsURLs file holds the avatar descriptor written by AvatarCallTask, and
	            // it too is trusted only on the day it was written.
	            if (
	            		(yAvURL.exists()) && 
	            		((sdf.format(yAvURL.lastModified()).equals(sdf.format(dMaj))))
            		){
	            	BufferedReader bAvatar=new BufferedReader(new FileReader(yAvURL));
	            	String sAv=bAvatar.readLine();
	            	bAvatar.close();
	    			// The descriptor is semicolon-separated, with field 0 giving the type. A
	    			// google avatar was saved under avatars by account id; otherwise fields 1 and
	    			// 2 name a private directory and a file in it. A shorter descriptor throws
	    			// into the catch, which opens LoginActivity.
	    			String[] stab = sAv.split(";");
					
					String avatarType = stab[0];
	            	if (avatarType.equals("google")){
	            		if (
	            				(yAv.exists()) && 
	    	            		(BitmapFactory.decodeFile(yAv.toString()) != null) &&
	                    		((sdf.format(yAv.lastModified()).equals(sdf.format(dMaj))))
	                    	){
	            			mAvatar.setImageBitmap(BitmapFactory.decodeFile(yAv.toString()));	          
	            			bImgLoaded = true;
	            		};
	            	} else {
	            		String co_file = stab[1];
	                	String fileName = stab[2];            		
	                    File directoryAv = cw.getDir(co_file, Context.MODE_PRIVATE);            
	                    File file = new File(directoryAv, fileName);
		                if (
		                		(file.exists()) && 
		                		(BitmapFactory.decodeFile(file.toString()) != null)
		            		){
		                	mAvatar.setImageBitmap(BitmapFactory.decodeFile(file.toString()));	          
		                	bImgLoaded = true;
		                };
	            	};
	            };
            };
            // Any miss starts AvatarCallTask while connected: no same-day file, an undecodable
            // image or a stale descriptor. Offline, the avatar view keeps whatever it showed.
            if (bImgLoaded == false && DataHolder.connected){
    			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
    			hashtable.put("userId", accountId);
    			new AvatarCallTask(GamerActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hashtable);        	
            	
            };
            
	    } catch (Exception e) {
			e.printStackTrace();
			Intent loginIntent = new Intent(GamerActivity.this, LoginActivity.class);
			startActivity(loginIntent);
	    };
		
        try {
        	mName.setText(jGamer.getString("name"));
        	mName.setTypeface(font_grunge);	
        	mName.setTextColor(Color.parseColor("#99660000"));
        	mName.setShadowLayer(10, 5, 5, Color.GRAY);
        	// The google badge follows the profile's own avatar descriptor, independent of which
        	// cached image was shown above.
        	String avatar = jGamer.getString("avatar");
        	String[] stab = avatar.split(";");            	
        	String avatarType = stab[0];
        	if (avatarType.equals("google")){
        		ivGoogleAvatar.setVisibility(View.VISIBLE);
        	} else {
        		ivGoogleAvatar.setVisibility(View.INVISIBLE);
        	};

        } catch (Exception e){
        	// A missing name or avatar field shows an error dialog whose OK leaves through
        	// goHistory; if even the dialog cannot be built, goHistory runs directly.
        	e.printStackTrace();
			try{
				new AlertDialog.Builder(GamerActivity.this)
				.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
				.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))				
				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					goHistory(GamerActivity.this);
				}
				})
				.setIcon(android.R.drawable.ic_dialog_info).show();	
        	} catch (Exception e2){
        		e2.printStackTrace();
        		goHistory(GamerActivity.this);
        	};
        };
	};
	
	/**
	 * Resolves base/name and rejects any name whose canonical path is not strictly below base. A
	 * plain figure id resolves to base/id and is returned, while names such as .. or ../x throw
	 * IOException. Canonical resolution also follows symbolic links. Each caller's catch handles
	 * the exception like a failed image load.
	 */
	private static File childFile(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	};
	
	/**
	 * Fetches the profile and follow state for one account off the UI thread and reports through a
	 * Hashtable. The keys are result (ok or ko), network_failure, reload with gamer when the cache
	 * was rewritten, and isFollowed as the string true or false.
	 */
	private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
			private Context mContext;
	
			public NetworkCallTask(Context context) {
			    mContext = context;
			};
			
			@Override
			protected Hashtable doInBackground(String... params) {
				String accountId = params[0];
				Hashtable<String, Object> hReturn = new Hashtable<String, Object>();
				
				try {
					JSONObject jGamer = null;
					JSONObject jIsFollowed = null;
					
					hReturn.put("result","ok");
					hReturn.put("accountId",accountId);
					
					Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
					
					try {
						// Reconnects first when the account was lost. A failure records the
						// exception message for onPostExecute's text, but only the check below
						// decides whether to stop.
						if (!isCancelled() && DataHolder.connected && DataHolder.account == null){
							reconnect();
						}
					} catch (Exception e2) {
	  					hReturn.put("network_failure",e2.getMessage());
	  					hReturn.put("result","ko");
					};			
							
					// Stops early when cancelled or still without an account, since the token
					// below needs DataHolder.account.
					if (isCancelled() || !DataHolder.connected || DataHolder.account == null){
						hReturn.put("result","ko");
						return hReturn;
					};
					// The same header table serves both requests, so a token refreshed during the
					// first retry is also used by the second.
					hashtable.put("jwt-token", DataHolder.account.getIdToken());
					
					Boolean bReload = false;	
					try {
						// A token_timeout result triggers simpleReconnect and exactly one retry
						// with a fresh token; a second timeout is not retried and fails the ok
						// check below.
						jGamer = getJSONObjectFromURI("/account-id?account="+URLEncoder.encode(accountId, "UTF-8")+"&locale="+DataHolder.locale, hashtable);
						if (jGamer.optString("result").equals("token_timeout")){
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hashtable.put("jwt-token", DataHolder.account.getIdToken());
							jGamer = getJSONObjectFromURI("/account-id?account="+URLEncoder.encode(accountId, "UTF-8")+"&locale="+DataHolder.locale, hashtable);
						};
  
					} catch (Exception e1) {
				      // The exception message is kept as network_failure so onPostExecute can
				      // choose the network or google text.
				      e1.printStackTrace();
				      hReturn.put("network_failure",e1.getMessage());
					};	        
        			
					Log.d("GamerActivity", "jGamer json : "+jGamer.toString());      
					// Only result ok counts as success. The cached line is then compared as text
					// with the fresh JSON, and the file is rewritten and a redraw requested only
					// when they differ or no cache exists. An unchanged profile returns ok without
					// reload, so the screen keeps what the cache drew.
					if (jGamer != null && jGamer.getString("result").equals("ok")){
						
						hReturn.put("result","ok");
						bReload = false;
						if (fGamer != null && fGamer.exists()){
							BufferedReader bufReader = new BufferedReader(new FileReader(fGamer));
							String sGamer = bufReader.readLine();	
							bufReader.close();
							if (!jGamer.toString().equals(sGamer))
							{
								bReload = true;
							};
						} else {
							bReload = true;
						};
		        		if (bReload){
		        			
		        			FileWriter writerGamer = new FileWriter(fGamer);
		        			writerGamer.write(jGamer.toString());
		        			writerGamer.flush();
		        			writerGamer.close();
		        			hReturn.put("reload", "true");
		        			hReturn.put("gamer", jGamer);
		        		};           		
		        	} else {
		        		// A non-ok answer marks the whole call ko, so onPostExecute shows the
		        		// failure even if the follow query below succeeds.
		        		hReturn.put("result","ko");  	
		        		
						if (fGamer != null && fGamer.exists()){
							BufferedReader bufReader = new BufferedReader(new FileReader(fGamer));
							String sGamer = bufReader.readLine();	
							bufReader.close();
							if (sGamer != null && !(sGamer.equals(""))) {
								jGamer = new JSONObject(sGamer);
							};
						};
						
		        	};
					
					// Runs after either branch above. Any failure here, including a missing
					// followed key, reports false, so the not-followed icon appears.
					try {
						jIsFollowed = getJSONObjectFromURI("/follow-id/isFollowed?followed="+URLEncoder.encode(accountId, "UTF-8")+"&locale="+DataHolder.locale, hashtable);
						if (jIsFollowed.optString("result").equals("token_timeout")){
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hashtable.put("jwt-token", DataHolder.account.getIdToken());
							jIsFollowed = getJSONObjectFromURI("/follow-id/isFollowed?followed="+URLEncoder.encode(accountId, "UTF-8")+"&locale="+DataHolder.locale, hashtable);
						};	
						hReturn.put("isFollowed",jIsFollowed.getString("followed"));
	        		} catch (Exception e1) {
	      
				      e1.printStackTrace();
				      hReturn.put("isFollowed","false");
					};
				} catch (Exception e) {
					// Errors not handled above, such as a failed cache read or write, make the
					// whole result ko with isFollowed false.
					e.printStackTrace();
					hReturn.put("result","ko");
					hReturn.put("isFollowed","false");
				};
				
				return hReturn;
			};
			/**
			 * On ko it either leaves the page, when nothing was drawn from cache, or keeps the
			 * cached page and arms the disconnected icon. On ok it redraws if the profile changed,
			 * shows the follow state, hides the warning icon and sets updated so follow taps are
			 * accepted.
			 */
			@Override
			protected void onPostExecute(Hashtable hashtable) {
	
				try {
					if (!isCancelled()){
						if (hashtable.get("result").equals("ko")){
							if (!loaded){
								network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
				  				// network_failure holds the exception message from doInBackground;
				  				// network and google select specific texts, and anything else
				  				// keeps the page error.
				  				if (
				  						(hashtable.containsKey("network_failure")) && 
				  						(hashtable.get("network_failure").equals("network"))
			  					){
									network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
								};
				  				if (
				  						(hashtable.containsKey("network_failure")) && 
				  						(hashtable.get("network_failure").equals("google"))
			  					){
				  					network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
								};
								new AlertDialog.Builder(GamerActivity.this)
								.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
				  				.setMessage(network_msg)				
								.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new Dialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										goHistory(GamerActivity.this);
									}
								})
								.setIcon(android.R.drawable.ic_dialog_info).show();
							} else {
								network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
				  				if (
				  						(hashtable.containsKey("network_failure")) && 
				  						(hashtable.get("network_failure").equals("network"))
			  					){
									network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
								};
				  				if (
				  						(hashtable.containsKey("network_failure")) && 
				  						(hashtable.get("network_failure").equals("google"))
			  					){
				  					network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
								};
								ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
								ivDisconnected.setVisibility(View.VISIBLE);		
								ivDisconnected.setOnClickListener(new View.OnClickListener(){
						            public void onClick(View v) {
										new AlertDialog.Builder(GamerActivity.this)
						        		.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
										.setMessage(network_msg)
										.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new Dialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {							
											}
										})
										.setIcon(android.R.drawable.ic_dialog_info).show();
										}
								}
								);
							};
						} else {
							// reload is present only when doInBackground rewrote the cache; jGamer
							// then takes the fresh object before the redraw.
							if (hashtable.containsKey("reload")){
								jGamer = (JSONObject) hashtable.get("gamer");
								loadGamer();
							};
							if (hashtable.get("isFollowed").equals("true")) {
								mNot_followed.setVisibility(View.INVISIBLE);
								mFollowed.setVisibility(View.VISIBLE);
							} else {
								mNot_followed.setVisibility(View.VISIBLE);
								mFollowed.setVisibility(View.INVISIBLE);
							};
							ivDisconnected.setVisibility(View.INVISIBLE);	
							updated = true;
						};
						// The spinner is hidden after both outcomes, but not when the task was
						// cancelled.
						pbGlobal.setVisibility(ProgressBar.INVISIBLE);
					};
				} catch (Exception e){
					e.printStackTrace();
					try{
						new AlertDialog.Builder(GamerActivity.this)
						.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
						.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))				
						.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							goHistory(GamerActivity.this);
						}
						})
						.setIcon(android.R.drawable.ic_dialog_info).show();	
		        	} catch (Exception e2){
		        		e2.printStackTrace();
		        		goHistory(GamerActivity.this);
		        	};
				};
			};
			@Override
			protected void onPreExecute() {
				
			};
			protected void onProgressUpdate(String... progress) {
				
			};
	};		
	/**
	 * Sends add (true) or delete (false) for the shown account with the session token, retrying
	 * once after a token_timeout. The icons were already swapped by the click handler, and nothing
	 * here swaps them back.
	 */
	private class FollowCallTask extends AsyncTask<Boolean, Void, Hashtable> {
		
		@Override
		protected Hashtable doInBackground(Boolean... params) {
			Boolean follow = params[0];
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			Hashtable<String, Object> hReturn = new Hashtable<String, Object>();
			try {
				
				hReturn.put("result","ok");
	
				try {
					// Restores a lost account before sending; a failure is recorded, and the check
					// below ends the task if there is still no account.
					if (DataHolder.connected && DataHolder.account == null){
						reconnect();
					}
				} catch (Exception e) {
					hReturn.put("network_failure",e.getMessage());
					hReturn.put("result","ko");
				};
				
  				// Without an account there is no token to send, so the task ends as ko, here
  				// without network_failure unless the reconnect above failed.
  				if (!DataHolder.connected || DataHolder.account == null){ 
  					hReturn.put("result","ko");
  					return hReturn;
  				};
				hashtable.put("jwt-token", DataHolder.account.getIdToken());
				JSONObject jFollow = null;
				
				if (follow)
				{
					try {
						jFollow = getJSONObjectFromURI("/follow-id/add?followed="+URLEncoder.encode(accountId, "UTF-8")+"&locale="+DataHolder.locale, hashtable);
						if (jFollow.optString("result").equals("token_timeout")){
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hashtable.put("jwt-token", DataHolder.account.getIdToken());
							jFollow = getJSONObjectFromURI("/follow-id/add?followed="+URLEncoder.encode(accountId, "UTF-8")+"&locale="+DataHolder.locale, hashtable);
						};	 
	        		} catch (Exception e1) {
  					hReturn.put("network_failure",e1.getMessage());
  					hReturn.put("result","ko");
					};
					
				} else {
					try {
						jFollow = getJSONObjectFromURI("/follow-id/delete?followed="+URLEncoder.encode(accountId, "UTF-8")+"&locale="+DataHolder.locale, hashtable);
						if (jFollow.optString("result").equals("token_timeout")){
							Log.d("MainActivity", "disconnected");
							simpleReconnect();
							hashtable.put("jwt-token", DataHolder.account.getIdToken());
							jFollow = getJSONObjectFromURI("/follow-id/delete?followed="+URLEncoder.encode(accountId, "UTF-8")+"&locale="+DataHolder.locale, hashtable);
						};
	        		} catch (Exception e1) {
  					hReturn.put("network_failure",e1.getMessage());
  					hReturn.put("result","ko");
					};
				};
				// a failed follow call itself is not reported as an error
				hReturn.put("result","ok");
			} catch (Exception e) {
				e.printStackTrace();
				hReturn.put("result","ko");
			};
			return hReturn;
		};
		@Override
		protected void onPostExecute(Hashtable hashtable) {
			try {
			
  				// A dialog appears only for a ko that carries network_failure, and its OK leaves
  				// the page through goHistory.
  				if (hashtable.get("result").equals("ko") && hashtable.containsKey("network_failure")){
					network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
	  				if (
	  						(hashtable.containsKey("network_failure")) && 
	  						(hashtable.get("network_failure").equals("network"))
  					){
	  					network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
					};
	  				if (
	  						(hashtable.containsKey("network_failure")) && 
	  						(hashtable.get("network_failure").equals("google"))
  					){
	  					network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
					};					
					new AlertDialog.Builder(GamerActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
	  				.setMessage(network_msg)				
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							goHistory(GamerActivity.this);
						}
					})
					.setIcon(android.R.drawable.ic_dialog_info).show();
  				};
			} catch (Exception e){
				// If building that dialog fails, a generic action-error dialog is shown that only
				// dismisses.
				e.printStackTrace();
				try{
					new AlertDialog.Builder(GamerActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
					.setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))				
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
					})
					.setIcon(android.R.drawable.ic_dialog_info).show();	
	        	} catch (Exception e2){
	        		e2.printStackTrace();
	        	};
			};
		};
		@Override
		protected void onPreExecute() {
			
		};
		protected void onProgressUpdate(String... progress) {
			
		};
	};
			
	/**
	 * Loads one figure's image from the private figures directory by figureId, or else from
	 * dixes-media on DataHolder.dixeIO, saving a downloaded copy as PNG. onPostExecute puts the
	 * image into the figure's view and turns the view into a toggle that lists or hides the
	 * figure's dixes.
	 */
	private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
		
		private Context mContext;
		
		public ImageCallTask (Context context){
			mContext=context;
		};
			
			@Override
			protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> hashtable = params[0];
			Hashtable<String, Object> hResponse=new Hashtable<String, Object>();
			try{
				Bitmap bAvIm = null;
				ImageView ivIma = (ImageView) hashtable.get("imageView");
				// The view, the dixe group and the list container travel through the result table
				// because onPostExecute has no other link to this figure's column.
				hResponse.put("imageView", ivIma);
				String sImage=(String) hashtable.get("figureImage");
				String sDixe=(String) hashtable.get("figureId");
				String sDixeId=(String) hashtable.get("dixeId");
				Vector<JSONObject> vDixe=(Vector<JSONObject>) hashtable.get("dixe");
				LinearLayout eLayout = (LinearLayout) hashtable.get("linearLayout");
				hResponse.put("dixeId", sDixeId);
				hResponse.put("dixe", vDixe);
				hResponse.put("linearLayout", eLayout);
		    	Hashtable<String, Object> hTab = new Hashtable<String, Object>();
	            String fileName = sDixe;
	            File directory = new ContextWrapper(mContext).getDir("figures", Context.MODE_PRIVATE);
	            // The figureId becomes a file name, so it goes through childFile, which keeps it
	            // inside the figures directory.
	            File file = childFile(directory, fileName);
				if (
						(file.exists()) && 
						(BitmapFactory.decodeFile(file.toString()) != null)
					)
				{
					bAvIm = (BitmapFactory.decodeFile(file.toString()));		           
				} else {
			        String sFile = DataHolder.dixeIO + "/dixes-media/"+sImage;
					try {	
						InputStream in = (InputStream)new URL(sFile).getContent();
						try {
							bAvIm = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						// A stream that does not decode is not saved, so the next redraw tries the
						// download again.
						if (bAvIm != null) {
							FileOutputStream fos = new FileOutputStream(file);
							bAvIm.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
						    fos.close();	                		        
						}
					} catch (IOException e) {
						e.printStackTrace();
					};					
				};
				// Hashtable rejects null values, so without a bitmap this put throws into the
				// catch below. The result then lacks img, and onPostExecute sets a null bitmap but
				// still attaches the click handler.
				hResponse.put("img", bAvIm);
				hResponse.put("dixeId", sDixeId);
			} catch (Exception e) {
				e.printStackTrace();
			};
			return hResponse;
		};
		@Override
		protected void onPostExecute(Hashtable hashtable) {
			try {
				ImageView ivIma = (ImageView) hashtable.get("imageView");
				final Vector<JSONObject> vDixe=(Vector<JSONObject>) hashtable.get("dixe");
				ivIma.setImageBitmap((Bitmap) hashtable.get("img"));
				final LinearLayout eLayout = (LinearLayout) hashtable.get("linearLayout");
	            ivIma.setOnClickListener(new OnClickListener(){
	                    public void onClick(View v) {
	                    	// An empty container means collapsed: a click adds one table per dixe.
	                    	// The next click finds children and removes them all.
	                    	if (eLayout.getChildCount() == 0) {	
		                        for (int i = 0 ; i < vDixe.size(); i++) {
		                        	
		                        	TableLayout eTableLayout = new TableLayout(mContext);
		                        	TableRow mRowLine = new TableRow(mContext);
		                        	final TableRow mRowSymb_1 = new TableRow(mContext);
		                        	ImageView mImg1 = new ImageView(mContext);
		                        	mImg1.setBackgroundColor(Color.parseColor("#d0ffffff"));
		                        	ImageView mImg2 = new ImageView(mContext);
		                        	mImg2.setBackgroundColor(Color.parseColor("#d0ffffff"));
		                        	ImageView mImg3 = new ImageView(mContext);
		                        	mImg3.setBackgroundColor(Color.parseColor("#d0ffffff"));
		                        	ImageView mImg4 = new ImageView(mContext);
		                        	mImg4.setBackgroundColor(Color.parseColor("#d0ffffff"));
		                        	ImageView mImg5 = new ImageView(mContext);
		                        	mImg5.setBackgroundColor(Color.parseColor("#d0ffffff"));
		                        	ImageView mSep = new ImageView(mContext);
		                        	mSep.setBackgroundColor(Color.parseColor("#d0ffffff"));
		                        	
		                        	
		                        	// Symbol cells are H/18 square and the level cells H/20, with
		                        	// H the height of mFigures; for H = 360 that is 20 and 18
		                        	// pixels.
		                        	TableRow.LayoutParams lpImgSymb = new TableRow.LayoutParams(mFigures.getHeight()/18, mFigures.getHeight()/18);
		                        	TableRow.LayoutParams lpLine= new TableRow.LayoutParams(0, 10);
		                		
		
		                    		TableRow mRowEmptyLine1 = new TableRow(mContext);
		                    		ImageView ivEmptyLine1 = new ImageView(mContext);
		                    		ivEmptyLine1.setAdjustViewBounds(true);
		                    		ivEmptyLine1.setScaleType(ImageView.ScaleType.FIT_XY);
		                    		ivEmptyLine1.setLayoutParams(lpLine);
		                    		ivEmptyLine1.setImageResource(android.R.drawable.divider_horizontal_dark);
		                    		mRowEmptyLine1.addView(ivEmptyLine1);
		                    		
		                    		TableRow mRowEmptyLine2 = new TableRow(mContext);
		                    		ImageView ivEmptyLine2 = new ImageView(mContext);
		                    		ivEmptyLine2.setAdjustViewBounds(true);
		                    		ivEmptyLine2.setScaleType(ImageView.ScaleType.FIT_XY);
		                    		ivEmptyLine2.setLayoutParams(lpLine);
		                    		ivEmptyLine2.setImageResource(android.R.drawable.divider_horizontal_dark);
		                    		mRowEmptyLine2.addView(ivEmptyLine2);
		                    		
		                    		ImageView mImg10 = new ImageView(mContext);	
		                    		mImg10.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

		                    		mImg10.setAdjustViewBounds(true);
		                    		// Image alpha runs from 0 to 255, so 100 leaves the title
		                    		// frame about 39 percent opaque.
		                    		mImg10.setImageAlpha(100);
		                    		mImg10.setScaleType(ImageView.ScaleType.FIT_XY);
		                    		// lpLine is a single object shared by both divider images and
		                    		// the title frame, so this span of 6 applies to all three.
		                    		lpLine.span = 6;
		                    		mImg10.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 30));    
		                    		
		                    		final TableRow mRowTitre = new TableRow(mContext);
		                    		mImg10.setLayoutParams(lpLine);
		                    		mRowTitre.addView(mImg10);
									
	                	        	try {
	                					TextView eTitre = new TextView(mContext);	
	                					
	                					String titre = "lvl " + String.valueOf(vDixe.get(i).getInt("level"));
	                					                					
	                					TableRow.LayoutParams lpTitre = new TableRow.LayoutParams(mFigures.getHeight()/20, mFigures.getHeight()/20);
	                					// The level label spans two columns, next to the level
	                					// image in the same row.
	                					lpTitre.span = 2;
	
										eTitre.setText(titre);
									
	                					eTitre.setLayoutParams(lpTitre);
	                					eTitre.setTypeface(font_quicksand_bold);	                					
	
	                					mRowLine.addView(eTitre);
	                					
	                					ImageView eLevel = new ImageView(GamerActivity.this);
	                					eLevel.setLayoutParams(lpTitre);
	                					eLevel.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                					
	                					mRowLine.addView(eLevel);
			                			
		                				// Rare dixes show the zoom badge only if it is already
		                				// cached under figuresZoom; nothing is downloaded here.
		                				if (vDixe.get(i).getBoolean("rare")){
		                        			
		                        			File directory = new ContextWrapper(GamerActivity.this).getDir("figuresZoom", Context.MODE_PRIVATE);
		                                    File file = new File(directory, vDixe.get(i).getString("figureId"));
		                        			
		                        			if (
		                        					(file.exists()) && 
		                        					(BitmapFactory.decodeFile(file.toString()) != null)
		                        				)
		                        			{
		                        				eLevel.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
		                        			};                    					
		                				};
		                		    	 	
		                				// Symbol values run from 1 to 10 and index
		                				// DataHolder.symboles minus one, so symb1 = 3 shows
		                				// symb3_transparency. A value outside that range throws,
		                				// the catch below logs it, and the partly built table is
		                				// still added.
		                				mImg1.setImageDrawable(DataHolder.symboles[vDixe.get(i).getInt("symb1")-1]);
		                    			mImg1.setAdjustViewBounds(true);
		                    			mImg1.setScaleType(ImageView.ScaleType.FIT_XY);
		                    			mImg1.setLayoutParams(lpImgSymb);	                    			
		                    			mRowSymb_1.addView(mImg1);
		                    			    	
		                    			mSep.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_separator));
		                    			mSep.setAdjustViewBounds(true);
		                    			mSep.setScaleType(ImageView.ScaleType.FIT_XY);
		                    			mSep.setLayoutParams(lpImgSymb);	                    			
		                    			mRowSymb_1.addView(mSep);
		                    			                    			
		                    			mImg2.setImageDrawable(DataHolder.symboles[vDixe.get(i).getInt("symb2")-1]);
		                    			mImg2.setAdjustViewBounds(true);
		                    			mImg2.setScaleType(ImageView.ScaleType.FIT_XY);
		                    			mImg2.setLayoutParams(lpImgSymb);                    			
		                    			mRowSymb_1.addView(mImg2);
		                    			
		                    			mImg3.setAdjustViewBounds(true);
		                    			mImg3.setScaleType(ImageView.ScaleType.FIT_XY);
		                    			mImg3.setLayoutParams(lpImgSymb);		                    			
		                    			mImg3.setImageDrawable(DataHolder.symboles[vDixe.get(i).getInt("symb3")-1]);
		                    			mRowSymb_1.addView(mImg3);
		                    			                  
		                    			mImg4.setAdjustViewBounds(true);
		                    			mImg4.setScaleType(ImageView.ScaleType.FIT_XY);
		                    			mImg4.setLayoutParams(lpImgSymb);		 		                    			
		                    			mImg4.setImageDrawable(DataHolder.symboles[vDixe.get(i).getInt("symb4")-1]);
		                    			mRowSymb_1.addView(mImg4);
		       
		                    			mImg5.setAdjustViewBounds(true);
		                    			mImg5.setScaleType(ImageView.ScaleType.FIT_XY);
		                    			mImg5.setLayoutParams(lpImgSymb);	  		                    			
		                    			mImg5.setImageDrawable(DataHolder.symboles[vDixe.get(i).getInt("symb5")-1]);
		                    			mRowSymb_1.addView(mImg5);		                    			
	                    			
		                    			// Rows stack as divider, title frame, divider, level row,
		                    			// then the symbol row of symb1, separator and symb2 to
		                    			// symb5.
		                    			eTableLayout.addView(mRowEmptyLine1);
		                    			eTableLayout.addView(mRowTitre);
		                    			eTableLayout.addView(mRowEmptyLine2);
		                    			eTableLayout.addView(mRowLine);                			
		                    			eTableLayout.addView(mRowSymb_1);	
	                    			
		                    			// Copied into a final local so the click listener opens
		                    			// this dixe, not the loop's last one.
		                    			final String dixeId = vDixe.get(i).getString("dixeId");
		                    			
		            					eTableLayout.setOnClickListener(new OnClickListener(){
		            							@Override
		            				            public void onClick(View v) {
		    	                        			// Marks the tapped dixe's symbol row with a black
		    	                        			// border, then opens DixeActivity for it.
		    	                        			mRowSymb_1.setBackgroundResource(R.drawable.border_black);
		            				            	Intent dixeIntent = new Intent(GamerActivity.this, DixeActivity.class);
		            									dixeIntent.putExtra("dixeId",dixeId);
		            									startActivity(dixeIntent);   						            	
		            				            }
	                            	
		            					});
		            					
	    	                    		
	                				} catch(Exception e){
	                	        		e.printStackTrace();
	                	        	};
	                	        	
	                	        	eLayout.addView(eTableLayout);
		                        };
		                	} else {                    		
		                    	eLayout.removeAllViews();                    		
		                    };                 						                						

	                    };
	            });
			} catch (Exception e) {
				e.printStackTrace();
			};
	    };
	    @Override
	    protected void onPreExecute() {

	    };
	    protected void onProgressUpdate(String... progress) {

	    };
	};
	/**
	 * Resolves the avatar for userId from a server descriptor and returns its bitmap as imgAcc. A
	 * google avatar is downloaded from the URL in the descriptor and saved under avatars. Any
	 * other avatar is read from the private directory and file it names, or downloaded from
	 * dixes-media and saved there.
	 */
	private class AvatarCallTask extends AsyncTask<Hashtable,Void, Hashtable> {
		private Context mContext;
		
		public AvatarCallTask (Context context){
			mContext=context;
		};
		@Override
		protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> hReturn = new Hashtable<String, Object>();
			Hashtable<String, Object> hashtable = params[0];
			try {
				String userId= (String) hashtable.get("userId");
				JSONObject jAvatar=null;
				try {  					
					// This request goes out without the jwt header table used by the other calls.
					jAvatar =getJSONObjectFromURI("/get-avatar?account="+URLEncoder.encode(userId, "UTF-8"));						
					                    						                    						
				} catch (Exception e) {
		      		e.printStackTrace();
		      		// After a failed fetch jAvatar stays null; its first use below throws into the
		      		// outer catch, so no imgAcc is returned and onPostExecute clears the avatar.
		      		hReturn.put("network_failure","true");
				};		                
		
		        ContextWrapper cw = new ContextWrapper(mContext);
		        File directoryAvsURL = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
		        File yAvURL = new File(directoryAvsURL, userId);
		        // Either branch leaves the descriptor file modified today, which is what the
		        // same-day check in loadGamer needs.
		        if (                		
		        		(!yAvURL.exists()) || 
		        		(!yAvURL.toString().equals(jAvatar.getString("avatar")))
	        		){
		        	String sAvatar=jAvatar.getString("avatar");
		        	FileWriter FW = new FileWriter(yAvURL);
		        	FW.write(sAvatar);
		        	FW.flush();
		        	FW.close();
		        } else {
		        	yAvURL.setLastModified(new  Date().getTime());
		        };
		        		                	
	        	String avatar=jAvatar.getString("avatar");
	        	String[] stab = avatar.split(";");
				
				String avatarType = stab[0];
				hReturn.put("avatarType",avatarType);
                String co_file;
			
				// For google, field 1 is the image URL; the bitmap is saved under avatars by
				// userId only if it decodes.
				if (avatarType.equals("google")){
					
					String avatarUrl=stab[1];
		            File directoryAvs = cw.getDir("avatars", Context.MODE_PRIVATE);
		            File yAv = new File(directoryAvs, userId);
		        	
							
					Bitmap bAvIm = null;
					try {
						InputStream in = (InputStream)new URL(avatarUrl).getContent();
						try {
							bAvIm = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						if (bAvIm != null) {							
							hReturn.put("imgAcc", bAvIm);
							FileOutputStream fos = new FileOutputStream(yAv);
		                    bAvIm.compress(CompressFormat.PNG, 100, fos);
		                    fos.flush();
		                    fos.close();
						};
					} catch (IOException e) {
						e.printStackTrace();
					};                		                		                	
				} else {
					// Other avatars use fields 1 to 3: private directory name, file name and media
					// path. A descriptor with fewer fields throws into the outer catch.
					co_file=stab[1];
					String fileName=stab[2];            		
					String figureImage=stab[3];
					
					File directoryAv = cw.getDir(co_file, Context.MODE_PRIVATE);            
		            // The file name comes from the server descriptor, so childFile keeps it inside
		            // the named directory.
		            File file = childFile(directoryAv, fileName);
		
		            Bitmap bAvIm = null;		                		
					if (
							(file.exists()) && 
							(BitmapFactory.decodeFile(file.toString()) != null)
						)
					{
						bAvIm = (BitmapFactory.decodeFile(file.toString()));		        		
						hReturn.put("imgAcc", bAvIm);
					} else {		                			
				        String sFile = DataHolder.dixeIO + "/dixes-media/"+figureImage;

						try {	
							InputStream in = (InputStream)new URL(sFile).getContent();
							try {
								bAvIm = BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
							// If the stream does not decode, bAvIm is null and Hashtable.put
							// throws, so the outer catch ends the task without an image or a saved
							// file.
							hReturn.put("imgAcc", bAvIm);
							FileOutputStream fos = new FileOutputStream(file);
	                    	bAvIm.compress(CompressFormat.PNG, 100, fos);
	                    	fos.flush();
	                    	fos.close();						                		        
						} catch (IOException e) {
							e.printStackTrace();
						};
					};
				};			
			} catch (Exception e) {
				e.printStackTrace();
			};
			
			return hReturn;
		};
		@Override
		protected void onPostExecute(Hashtable hashtable) {
			try {
				// A missing imgAcc gives null, which clears the avatar view.
				Bitmap bAvatar = (Bitmap) hashtable.get("imgAcc");
				mAvatar.setImageBitmap(bAvatar);
			} catch (Exception e) {
				e.printStackTrace();
			};
		};
		@Override	
		protected void onPreExecute() {
			
		};
	};
	
	/**
	 * Downloads a figure image from dixes-media without reading any cache. It stores the image as
	 * PNG under the private directory named by figureType, using figureId as the file name; here
	 * that directory is figuresZoom, for the rare badges.
	 */
	private class ImageCall2Task extends AsyncTask<Hashtable, Void, Hashtable> {
		
		private Context mContext;
		
		public ImageCall2Task (Context context){
			mContext=context;
		};
			
			@Override
			protected Hashtable doInBackground(Hashtable... params) {
			Hashtable<String, Object> hashtable = params[0];
			Hashtable<String, Object> hResponse=new Hashtable<String, Object>();
			Bitmap bAvIm = null;
			hResponse.put("imageView", (ImageView) hashtable.get("imageView"));
			String sImage=(String) hashtable.get("figureImage");
			String sDixe=(String) hashtable.get("figureId");
			String sType=(String) hashtable.get("figureType");
            String fileName = sDixe;
            File directory = new ContextWrapper(mContext).getDir(sType, Context.MODE_PRIVATE);
            File file = new File(directory, fileName);
            String sFile = DataHolder.dixeIO + "/dixes-media/"+sImage;
			try {	
				InputStream in = (InputStream)new URL(sFile).getContent();
				try {
					bAvIm = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				// A stream that does not decode becomes an IOException, so it takes the same
				// failure path as a network error.
				if (bAvIm == null)
					throw new IOException();
				// The save path is checked with childFile, so a figureId that resolves outside the
				// directory is rejected as a failure.
				FileOutputStream fos = new FileOutputStream(childFile(directory, fileName));
				bAvIm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			    fos.close();	                		        
				hResponse.put("img", bAvIm);
			} catch (IOException e) {
				e.printStackTrace();
	  			hResponse.put("network_failure","true");
			};
			return hResponse;
		};
		@Override
		protected void onPostExecute(Hashtable hashtable) {
			try {
				// Any failed badge download shows the page error, and its OK leaves this page
				// through goHistory.
				if (hashtable.containsKey("network_failure")){
					new android.support.v7.app.AlertDialog.Builder(GamerActivity.this)
					.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
	  				.setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))				
					.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							goHistory(GamerActivity.this);
						}
					})
					.setIcon(android.R.drawable.ic_dialog_info).show();
				} else {
					// On success the bitmap goes into the badge view passed in by loadGamer.
					ImageView ivIma = (ImageView) hashtable.get("imageView");
					ivIma.setImageBitmap((Bitmap) hashtable.get("img"));
				};
			} catch (Exception e) {
				e.printStackTrace();
			};
	    };
	    @Override
	    protected void onPreExecute() {

	    };
	    protected void onProgressUpdate(String... progress) {
	    	
	    };
	};

};
