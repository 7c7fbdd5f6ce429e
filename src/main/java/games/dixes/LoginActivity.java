/*
 * Runs the login screen: it signs the player in with Google Sign-In, asks the game server for the
 * player's record and then opens the next screen. onCreate reads the launch extras and builds the
 * shared GoogleApiClient. onResume tries a silent sign-in, and the sign-in button starts the
 * interactive flow, whose result arrives in onActivityResult. Both paths meet in
 * handleSignInResult, which starts NetworkCallTask to fetch the user, cache avatar files and apply
 * the server locale in the background before picking the next activity on the UI thread. Network
 * and sign-in failures are handed to loginDisconnected, which resumes offline from a saved config
 * file or shows an error and closes the app. State is shared through static DataHolder fields.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate needs a failure
 * listener, and OnClickListener for the sign-in button.
 */
public class LoginActivity extends ParentActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener
{
	/**
	 * Request code for the interactive sign-in; onActivityResult handles only results carrying it.
	 */
	private static final int RC_SIGN_IN = 9001;
	/**
	 * Request code passed to the Play services error dialog in checkPlayServices.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "LoginActivity";

	private TextView mStatusTextView;
	private ProgressBar pbGlobal;
	/**
	 * Notification kind from the launch extras; onPostExecute uses it to choose DixeActivity,
	 * GameInitPuzzleActivity or GamerActivity, and null means the normal welcome flow.
	 */
	private String type;
	private String gameKey;
	/**
	 * Target id forwarded as dixeId or accountId, depending on type.
	 */
	private String id;
	private String name;
	/**
	 * Kept as a string and compared with "true", so any other extra value skips the sign-out.
	 */
	private String logout = "false";
	/**
	 * Set once an interactive sign-in returns RESULT_OK, so the onResume that follows
	 * onActivityResult does not start a second, silent sign-in.
	 */
	private Boolean started = false;	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "===> on Create new");

		setContentView(R.layout.activity_login);

		// DataHolder.locale starts as the device locale, such as en_US, and is later replaced by
		// the server or saved-config value; DataHolder.res is the Resources object this class
		// reads strings from and reconfigures.
		DataHolder.locale = Locale.getDefault().toString();
		DataHolder.res = getResources();

		// Extras are optional; each missing key leaves its field null, or logout at its default.
		if (getIntent().getExtras() != null)
		{
			if (getIntent().getExtras().containsKey("type"))
				type = getIntent().getExtras().getString("type");

			if (getIntent().getExtras().containsKey("gameKey"))
				gameKey = getIntent().getExtras().getString("gameKey");

			if (getIntent().getExtras().containsKey("name"))
				name = getIntent().getExtras().getString("name");

			if (getIntent().getExtras().containsKey("id"))
				id = getIntent().getExtras().getString("id");

			if (getIntent().getExtras().containsKey("logout"))
				logout = getIntent().getExtras().getString("logout");
		}

		mStatusTextView = findViewById(R.id.status);
		pbGlobal = findViewById(R.id.global_progressbar);

		findViewById(R.id.sign_in_button).setOnClickListener(this);
		
		GoogleSignInOptions gso;
		
		// Both branches build the same options; the logout branch also signs the cached account
		// out through a separate GoogleSignInClient before the shared client is built.
		if(logout.equals("true"))
		{
			Log.d(TAG, "logout true");
			
			// Requesting the ID token with the web client id is what lets NetworkCallTask send
			// account.getIdToken() as the jwt-token header.
			gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
					.build();

			GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
			
			googleSignInClient.signOut();
		}
		else
		{
			gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
					.build();
		}

		// enableAutoManage ties connect and disconnect to this activity's lifecycle and routes
		// unresolved connection failures to onConnectionFailed; keeping the client in DataHolder
		// lets signIn, signOut and revokeAccess use the same instance.
		DataHolder.mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		SignInButton signInButton = findViewById(R.id.sign_in_button);
		signInButton.setSize(SignInButton.SIZE_STANDARD);
	}

	/**
	 * Returns true only when Play services report SUCCESS; a user-recoverable problem shows the
	 * platform's error dialog, any other code finishes the activity, and both of those cases
	 * return false.
	 */
	private boolean checkPlayServices()
	{    	
		Log.d("MainActivity", "dans checkPlayServices");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} 
			else
			{
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	    Log.d(TAG, "onStart : start");

		// Reset on every start so the shared locale and Resources match this activity's device
		// locale each time it becomes visible.
		DataHolder.locale = Locale.getDefault().toString();
		DataHolder.res = getResources();
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "========================================> onResume");
		super.onResume();

		// Skipped after a successful interactive sign-in; otherwise each resume tries silent
		// sign-in, which can start NetworkCallTask again.
		if(!started) 
		{

			DataHolder.locale = Locale.getDefault().toString();
			DataHolder.res = getResources();

			OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(DataHolder.mGoogleApiClient);

			if (opr.isDone())
			{
				// If the user's cached credentials are valid, the OptionalPendingResult will be "done"
				// and the GoogleSignInResult will be available instantly.
				Log.d(TAG, "Got cached sign-in");
				GoogleSignInResult result = opr.get();
				handleSignInResult(result);
			}
			else
			{
				// No cached result yet, so the spinner stays visible until the callback delivers
				// one.
				pbGlobal.setVisibility(View.VISIBLE);
				opr.setResultCallback(new ResultCallback<GoogleSignInResult>()
				{
					@Override
					public void onResult(GoogleSignInResult googleSignInResult)
					{
						pbGlobal.setVisibility(View.INVISIBLE);

						Log.d(TAG, "onStart : after opr.setResultCallback");
						handleSignInResult(googleSignInResult);
					} });
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "========================================> onActivityResult, resultCode : "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK sign-in result is handled; a cancelled or failed interactive sign-in
		// leaves the screen unchanged.
		if (requestCode == RC_SIGN_IN)
		{
			if (resultCode == RESULT_OK)
			{
				started = true;
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				handleSignInResult(result);
			}
		}
	}

	/**
	 * Dispatches a sign-in result: null goes to the offline fallback, success stores the account
	 * and starts the server lookup, and a failure is routed by its status code.
	 */
	private void handleSignInResult(GoogleSignInResult result)
	{
		if(result == null)
		{
			Log.d(TAG, "result null");

			pbGlobal.setVisibility(View.VISIBLE);
			loginDisconnected("login");
		}
		else if (result.isSuccess())
		{
			Log.d(TAG, "result.isSuccess");

			// Signed in successfully
			GoogleSignInAccount acct = result.getSignInAccount();
			// Stored before the task starts because doInBackground reads DataHolder.account for
			// the token and photo URL, not the email passed to it.
			DataHolder.account = acct;

			pbGlobal.setVisibility(View.VISIBLE);
			NetworkCallTask rVT = new NetworkCallTask(this);		// Instantiate+start NetworkCallTask
			// The email becomes accountId in the task's result table and is later written to the
			// config file.
			rVT.execute(acct.getEmail());
		}
		else
		{
			Log.d(TAG, "handleSignInResult is null or not success");

			if(result.getSignInAccount() == null)
				Log.d(TAG, "handleSignInResult.account is null");

			Log.d(TAG, "result code : "+result.getStatus().getStatusCode());
			// Failure codes other than 7, 8 and 4 only log and leave the screen as it is.
			if(result.getStatus().getStatusCode() == 7 || result.getStatus().getStatusCode() == 8)		// no internet or internal error
			{
				pbGlobal.setVisibility(View.VISIBLE);
				loginDisconnected("login");
			}
			if(result.getStatus().getStatusCode() == 4)		// sign-in required
				findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Launches the interactive account picker; its outcome returns through onActivityResult with
	 * RC_SIGN_IN.
	 */
	private void signIn()
	{

		Log.d(TAG, "========================================> dans signIn");

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(DataHolder.mGoogleApiClient);
			startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * Signs out through the shared client and calls updateUI(false) once the status arrives.
	 */
	private void signOut()
	{
		Auth.GoogleSignInApi.signOut(DataHolder.mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>()
				{
					@Override
					public void onResult(Status status)
					{
						updateUI(false);
					} });
	}

	/**
	 * Revokes this app's access for the account through the shared client, then calls
	 * updateUI(false).
	 */
	private void revokeAccess()
	{
		Auth.GoogleSignInApi.revokeAccess(DataHolder.mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>()
				{
					@Override
					public void onResult(Status status)
					{
						updateUI(false);
					} });
	}

	private void updateUI(boolean signedIn)
	{
	}

	/**
	 * Receives connection failures that enableAutoManage could not resolve; it only logs them.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
	    Log.d(TAG, "onConnectionFailed:" + connectionResult);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Dispatches by view id; ids not listed are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.sign_in_button:
			signIn();
			break;
		case R.id.sign_out_button:
			signOut();
			break;
		case R.id.disconnect_button:
			revokeAccess();
			break;
		}
	}

	/**
	 * Background half of login: doInBackground does the server request and file I/O off the UI
	 * thread and returns a table that onPostExecute, on the UI thread, uses to pick the next
	 * screen. The table can hold accountId (the email), user (the server JSONObject) and
	 * network_failure (the request exception message).
	 */
	private class NetworkCallTask extends AsyncTask<String, Void, Hashtable>
	{
		/**
		 * The owning activity, used for file directories, package info, dialogs and starting
		 * activities.
		 */
		private Context mContext;

		public NetworkCallTask(Context context)
		{
			mContext = context;
		}

		@Override
		protected void onPreExecute()
		{
			// We could do some stuff here but nothing
		}

		@Override
		protected Hashtable doInBackground(String... param)
		{

			Log.d(TAG, "========================================> dans doInBackground");
			Hashtable hResult = new Hashtable();
			
			// Without an email the table stays empty, so onPostExecute finds no user and calls
			// loginDisconnected with a null failure, which shows the network message.
			if(param.length == 0)
				return hResult;

			hResult.put("accountId", param[0]);

			try
			{
				Hashtable headers = new Hashtable();
				if(DataHolder.account == null)
					simpleReconnect();

				headers.put("jwt-token", DataHolder.account.getIdToken());

				// DataHolder.version contains the version code for Google Play
				DataHolder.version = String.valueOf(mContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

				JSONObject result2 = null;

				Random random = new Random();

				// nextInt(2) yields 0 or 1, choosing one of two server prefixes with roughly equal
				// odds; the choice is also used for the media URL built below.
				int n = random.nextInt(2);

				if(n==0)
					DataHolder.dixeIO = DataHolder.res.getString(R.string.dixeIOfree);
				else
					DataHolder.dixeIO = DataHolder.res.getString(R.string.dixeIOnumericable);

				// found becomes true as soon as the request returns without throwing; the server's
				// found field may override it below, and it stays true if that field is absent.
				boolean found = false;
				try
				{
					result2 = getJSONObjectFromURI("/get-user?version="+DataHolder.version, headers);
					found = true;
				}
				catch (Exception e3)
				{
					e3.printStackTrace();
					Log.d(TAG, "e3.getMessage : "+e3.getMessage());
					// The failure is recorded for loginDisconnected, but the avatar caching below
					// still runs before the early return.
					hResult.put("network_failure", e3.getMessage());
				}

				Log.d(TAG, "result2 : "+result2);

				// we write the google avatar file in myDir
				ContextWrapper cw = new ContextWrapper(mContext);
				// cw.getDir returns a private app directory; the googleAvatar and myAvatar files
				// are kept there.
				File directory = cw.getDir(".", Context.MODE_PRIVATE);

				// GoogleSignInAccount get from login activity start with an object call "account"
				GoogleSignInAccount account = DataHolder.account;

				File googleAvatarfile = new File(directory, "googleAvatar");
				String url = DataHolder.account.getPhotoUrl() == null ? null : DataHolder.account.getPhotoUrl().toString();

				// The avatar is downloaded only when the account has a photo URL and the cached
				// googleAvatar file is missing or does not decode as a bitmap; with no URL nothing
				// is written. A download error thrown here jumps to the outer catch, which skips
				// the rest of this method, including adding user to the table.
				if(url == null || googleAvatarfile.exists())
				{

					if(url != null && BitmapFactory.decodeFile(googleAvatarfile.toString()) == null)
					{
						saveAvatar(url, googleAvatarfile);	// write google avatar file in myDir
					}
				}
				else
				{
					saveAvatar(url, googleAvatarfile);	// write google avatar file in myDir
				}

				// A failed request, or a result other than "ok", returns with no user, which sends
				// onPostExecute to loginDisconnected.
				if(result2==null ||  !result2.getString("result").equals("ok"))
					return hResult;

				if (result2.has("found") && result2.getString("found").equals("true"))
					found = true;	// to manage if true or "true" on the server

				if (result2.has("found") && (result2.getString("found").equals("false")))
					found = false;	// to manage if false or "false" on the server

				// An outdated app version returns early, skipping refresh_rate, the service start
				// and the avatar copies. When found, user is added and onPostExecute shows the
				// update dialog because version is not "ok"; when not found, no user is added and
				// loginDisconnected runs instead.
				if(result2.has("version") && result2.getString("version").equals("ko"))
				{
					if(found)
						hResult.put("user", result2);

					if(result2.has("locale") && !result2.get("locale").equals(""))
					{
						DataHolder.locale = result2.getString("locale");
					}

					Configuration config = DataHolder.res.getConfiguration();
					// Expects at least five characters shaped like fr_FR: substring(0,2) gives
					// language fr and substring(3,5) gives country FR; a shorter value throws and
					// lands in the outer catch.
					config.locale = new Locale(DataHolder.locale.substring(0,2), DataHolder.locale.substring(3,5));
					DataHolder.res.updateConfiguration(config, null);

					return hResult;
				}

				if(result2.has("refresh_rate"))
				{
					DataHolder.refresh_rate = result2.getInt("refresh_rate");
				}

				if(result2.has("date"))
					DataHolder.createDate = result2.getString("date");

				if(result2.has("locale") && !result2.get("locale").equals(""))
				{
					DataHolder.locale = result2.getString("locale");
				}

				Configuration config = DataHolder.res.getConfiguration();
				config.locale = new Locale(DataHolder.locale.substring(0,2), DataHolder.locale.substring(3,5));
				DataHolder.res.updateConfiguration(config, null);


				// Added before the found check so that an unknown user still reaches
				// onPostExecute, which sends them to FirstLoginActivity.
				hResult.put("user", result2);

				Log.d(TAG, "start MyFirebaseInstanceIDService");

				Intent intentMF = new Intent(LoginActivity.this, MyFirebaseInstanceIDService.class);
				// Started on every successful current-version lookup, whether or not the user was
				// found.
				startService(intentMF);

				// The avatar copying below reads a known user's avatar field, so it is skipped for
				// unknown users.
				if(!found)
					return hResult;

				String avatar = result2.getString("avatar");

				// avatar is a semicolon-separated record whose field 0 is the source; when it is
				// not "google", fields 1 to 3 are read as the figure directory, the figure file
				// name and the media path.
				String[] splitAvatar = avatar.split(";");
				String type = splitAvatar[0];
				Log.d(TAG, "type : "+type);

				// Move perso file in the directory avatar in our internal memory if there's not a default avatar
				if (type.equals("google"))		// it's the google avatar
				{
					Log.d(TAG, "copy files");

					// googleAvatar is copied twice: into the avatars directory under the account
					// email, and into myAvatar. The first copy has no catch of its own, so a
					// failure there skips the second copy through the outer catch.
					File avatarsdirectory = cw.getDir("avatars", Context.MODE_PRIVATE);

					String mail = account.getEmail();

					File file = new File(avatarsdirectory, mail);		// in avatars is a copy of google avatar

					try (InputStream in = new FileInputStream(googleAvatarfile);
						OutputStream out = new FileOutputStream(file))
					{
						byte[] buf = new byte[1024];
						int len;
						// read returns -1 at end of stream, which ends the loop; the 1024-byte
						// buffer keeps memory use fixed for any file size.
						while ((len = in.read(buf)) > 0)
						{
							out.write(buf, 0, len);
						}
					}		// copy google avatar file in avatars directory

					// This copy has its own catch, so a failure here is only logged and the task
					// still returns user.
					try
					{
						cw = new ContextWrapper(mContext);
						directory = cw.getDir(".", Context.MODE_PRIVATE);
						File myAvatarFile = new File(directory, "myAvatar");		// myAvatar file is the file use to show our avatar during game

						try (InputStream in1 = new FileInputStream(googleAvatarfile);
							OutputStream out1 = new FileOutputStream(myAvatarFile))
						{
							byte[] buf = new byte[1024];
							int len;
							while ((len = in1.read(buf)) > 0)
							{
								out1.write(buf, 0, len);
							}
						}		// copy google avatar file in myAvatar, the one use to show our avatar during game
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.d(TAG, "Exception");
					}

				}
				else
				{
					String figureType = splitAvatar[1];
					String figureId = splitAvatar[2];

					Log.d(TAG, "figureType : "+figureType);
					Log.d(TAG, "figureId : "+figureId);
					// get this file in myavatars and create copy in myAvatar

					File avatarsDirectory = cw.getDir(figureType, Context.MODE_PRIVATE);
					File avatarFigureFile = new File(avatarsDirectory, figureId);		// locally stored figure file

					directory = cw.getDir(".", Context.MODE_PRIVATE);
					File myAvatarFile = new File(directory, "myAvatar");

					// A cached figure is used only if it exists and decodes; otherwise it is
					// fetched from DataHolder.dixeIO plus /dixes-media/ plus field 3 and
					// re-encoded into myAvatar.
					if(avatarFigureFile.exists() && BitmapFactory.decodeFile(avatarFigureFile.toString()) != null)
					{
						Log.d(TAG, "create file myAvatar ");

						try (InputStream in = new FileInputStream(avatarFigureFile);
							OutputStream out = new FileOutputStream(myAvatarFile))
						{
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0)
							{
								out.write(buf, 0, len);
							}
						}
					}
					else
					{
						String url2 = DataHolder.dixeIO + "/dixes-media/" + splitAvatar[3];

						// saveAvatar throws before opening myAvatar on a download or decode
						// failure, so the previous file is left as it was and the failure is only
						// logged.
						try
						{
							saveAvatar(url2, myAvatarFile);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				Log.d(TAG, "Exception");
			}

			return hResult;
		}

		/**
		 * Marks the session connected and then branches. A user with version "ok" and found "true"
		 * refreshes the local JSON caches, saves the config and opens the next screen; version
		 * "ok" without found "true" opens FirstLoginActivity; any other version shows an update
		 * dialog; a table without user goes to loginDisconnected. Any exception ends in
		 * loginDisconnected("login").
		 */
		@Override
		protected void onPostExecute(Hashtable hResult)
		{

			try
			{
				ContextWrapper cw = new ContextWrapper(mContext);
				File dirconfig = cw.getDir("jsons", Context.MODE_PRIVATE);
				File fConfig = new File(dirconfig,"config");

				// Set before the branches; loginDisconnected resets it to false only when it reads
				// a saved config.
				DataHolder.connected = true;

				if (hResult.containsKey("user"))
				{
					Log.d(TAG, "hResult contain user");
				
						JSONObject user = (JSONObject) hResult.get("user");
						
						
						if (user != null)
						{
							if(user.has("version") && user.getString("version")!=null && user.getString("version").equals("ok"))
							{

								if(user.has("found") && user.getString("found")!=null && user.getString("found").equals("true"))
								{
				
									// we delete files which are updated in the server
									
									File file = cw.getDir("jsons", Context.MODE_PRIVATE);
									
									// listf collects every file below jsons recursively, including
									// config, which is rewritten just below.
									List<File> files = new ArrayList<File>();
									
									listf(file, files);
								
									Date maxDate = null;
									 
									// max_date has twelve digits, from year down to minute; if it
									// is missing or unparsable, maxDate stays null and no file is
									// deleted.
									SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
									 
									try
									{
									   maxDate = format.parse(user.getString("max_date"));
									}
									catch (Exception e)
									{
									   e.printStackTrace();
									}
									
									for(int g=0;g<files.size();g++)
									{
										File f = files.get(g);
										
										Date d = new Date(f.lastModified());
										
										// A positive difference means the file was last modified
										// before max_date, so its cached copy is removed.
										if(maxDate != null && maxDate.getTime() - d.getTime() > 0)		// means last modified before maxDate
										{
											Log.d(TAG, "delete file : "+f.getAbsoluteFile());
											f.delete();
										}
									}
									
									Log.d(TAG, "123 DataHolder.history.get(0)");
				
									// Only the string "false" turns showTxt off; any other value
									// keeps the current setting, and a missing field throws into
									// the catch below.
									if(user.getString("showTxt").equals("false"))
										DataHolder.showTxt = false;
				
									DataHolder.email = DataHolder.account.getEmail();
									DataHolder.accountName2.put(user.getString("accountId"), user.getString("user"));
				
									// Written as one line with single quotes, which the lenient
									// org.json parser accepts; loginDisconnected reads back only
									// the first line, and JSONObject.quote escapes line breaks in
									// the name so it stays on that line.
									String sConfig = "{'email': " + DataHolder.email + ", 'showTxt': " + DataHolder.showTxt + ", 'user': " + JSONObject.quote(user.getString("name")) + ", 'accountId': '" + hResult.get("accountId") + "', 'locale': '" + DataHolder.locale +"'}";
				
									FileWriter fos = new FileWriter(fConfig);		// reset file config with new player infos
									fos.write(sConfig);
									fos.flush();
									fos.close();
				
									Log.d(TAG, "123 DataHolder.history.size : "+DataHolder.history.size());
									// Here type is the activity's launch extra, not the
									// avatar-type local of doInBackground. With no saved history,
									// or with a notification type, the route is chosen from type;
									// a type matching none of the four cases starts nothing, but
									// the activity still finishes.
									if(DataHolder.history.size() == 0 || type!=null) {
				
										Log.d(TAG, "DataHolder.history.get(0) is null or type is not null");
				
										if (type != null)
											Log.d(TAG, "type : " + type);
										if (type == null) {
											Log.d(TAG, "type is null");
											DataHolder.name = user.getString("name");
				
											Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
											startActivity(intent);
										} else if (type.equals("dixe") || type.equals("contest")) {
											Intent intent = new Intent(LoginActivity.this, DixeActivity.class);
											intent.putExtra("dixeId", id);
											intent.putExtra("notif", type);
											startActivity(intent);
										} else if (type.equals("puzzle")) {
											Intent intent = new Intent(LoginActivity.this, GameInitPuzzleActivity.class);
											intent.putExtra("notification", "true");
											intent.putExtra("gameId", "4000006");
											startActivity(intent);
										} else if (type.equals("user")) {
				
											Intent intent = new Intent(LoginActivity.this, GamerActivity.class);
											intent.putExtra("accountId", id);
											intent.putExtra("notif", type);
											startActivity(intent);
										}
									}
									else
									{				
										Log.d(TAG, "123 DataHolder.history.get(0) not null");
										// Otherwise the first history entry is resumed: its
										// activity class and optional string extras are copied
										// into an intent, and the entry is removed before starting
										// so it is not replayed.
										Hashtable hRecord = DataHolder.history.get(0);
				
										Class cl = (Class) hRecord.get("activity");
										Intent intent = new Intent(mContext, cl);
				
										if (hRecord.containsKey("extra")) {
											Log.d(TAG, "123 theres extra");
											Hashtable hextra = (Hashtable) hRecord.get("extra");
				
											Enumeration keys = hextra.keys();
				
											while (keys.hasMoreElements()) {
												String key = (String) keys.nextElement();
												String value = (String) hextra.get(key);
												intent.putExtra(key, value);
				
											}
										}
				
										Log.d(TAG, "123 start activity");
				
										DataHolder.history.remove(0);
										
										mContext.startActivity(intent);
										
										Log.d(TAG, "123 after start activity");
									}
								}
								else		// user not found
								{
									Intent intent = new Intent(LoginActivity.this, FirstLoginActivity.class);		// identify when first login
									startActivity(intent);
								}

								// Reached on both the found and not-found paths, so the login
								// screen leaves the back stack once the next screen starts.
								finish();
							}
							else
							{			// app version is not up todate
								// Outdated app version: the OK button opens the store address, and
								// finishAffinity closes this task's activities.
								String storeURL = DataHolder.GoogleStoreURI;
							
								new AlertDialog.Builder(mContext)
								.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
								.setMessage(DataHolder.res.getString(R.string.msg_info_problemAppVersion))
								.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
				                	{
	                		  
										Uri uri = Uri.parse(storeURL);
		                		   
										Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
										startActivity(intent);
										finishAffinity();
				                	}
								})
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
							}
						}
						else
						{
							Intent intent = new Intent(LoginActivity.this, IdentifyActivity.class);		// if user is null before, identify
							startActivity(intent);

							finish();
						}
				}
				else
				{
					Log.d(TAG, "hResult dont contain user");
					// network_failure is null when the request did not throw, and
					// loginDisconnected maps null to the network message.
					loginDisconnected((String) hResult.get("network_failure"));

				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception : "+e.getMessage());
				loginDisconnected("login");
			}
		}

		protected void onProgressUpdate(String... values)
		{
			// We could do some stuff here but nothing
		}
	}

	/**
	 * Fallback when online login fails. The failure tag picks the message: "dixe" and "login" have
	 * their own strings, and anything else, null included, gets the network one. If a saved config
	 * exists, no message is shown: the last player's name, email, showTxt and locale are restored,
	 * connected is set to false and WelcomeActivity opens offline. With no config, or if reading
	 * it throws, a dialog appears whose OK button closes the app's task.
	 */
	public void loginDisconnected(String failure)
	{
		try
		{
			String msg = "";

			Log.d(TAG, "1");
			Log.d(TAG, "failure : "+failure);

			ContextWrapper cw = new ContextWrapper(this);

			File dir = cw.getDir("jsons", Context.MODE_PRIVATE);
			Log.d(TAG, "2");
			File fConfig = new File(dir, "config");		

			Log.d(TAG, "3");

			if("dixe".equals(failure))
			{
					msg = DataHolder.res.getString(R.string.msg_error_appKO);
			}
			else if("login".equals(failure))
			{
				msg = DataHolder.res.getString(R.string.msg_error_loginKO);
			}
			else
				msg = DataHolder.res.getString(R.string.msg_error_networkKO);

			Log.d(TAG, "message : "+msg);

			if(fConfig.exists())		// config of the last connected player
			{
				FileReader fr = new FileReader(fConfig);

				BufferedReader br = new BufferedReader(fr);
				// Only the first line is read, matching the single-line JSON written in
				// onPostExecute.
				String sConfig = br.readLine();
				br.close();

				Log.d(TAG, "file fConfig exist: "+sConfig);

				JSONObject config = new JSONObject(sConfig);

				DataHolder.connected = false;
				DataHolder.showTxt = config.getBoolean("showTxt");
				DataHolder.name = config.getString("user");
				DataHolder.email = config.getString("email");
				DataHolder.accountName2.put(config.getString("accountId"), config.getString("user"));
				DataHolder.locale = config.getString("locale");

				Configuration configuration = DataHolder.res.getConfiguration();
				// Same five-character locale rule as in doInBackground; a shorter saved value
				// throws into the catch below, which shows the unknown-error dialog.
				configuration.locale = new Locale(DataHolder.locale.substring(0,2), DataHolder.locale.substring(3,5));
				DataHolder.res.updateConfiguration(configuration, null);

				Intent intent = new Intent(this, WelcomeActivity.class);

				startActivity(intent);

				finish();
			}
			else
			{
				Log.d(TAG, "file fConfig doesnt exist");

				new AlertDialog.Builder(this)
				.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
				.setMessage(msg)
				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finishAffinity();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
			}
		}
		catch(Exception e)
		{
			new AlertDialog.Builder(this)
			.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
			.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
			.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finishAffinity();
				}
			})
			.setIcon(android.R.drawable.ic_dialog_info)
			.show();
		}
	}

	/**
	 * Downloads the image at url, decodes it and writes it to file as PNG, which is lossless, so
	 * the quality argument 100 has no effect. A null decode throws before file is opened, so an
	 * existing file is never replaced by an undecodable image.
	 */
	private static void saveAvatar(String url, File file) throws IOException
	{
		Bitmap bitmap;
		try (InputStream in = (InputStream) new URL(url).getContent())
		{
			bitmap = BitmapFactory.decodeStream(in);
		}
		if (bitmap == null)
			throw new IOException("avatar not decoded: " + url);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		}
	}

	/**
	 * Appends every regular file under directory to files, descending into subdirectories depth
	 * first; a null listing, as for a non-directory or unreadable path, adds nothing.
	 */
	public void listf(File directory, List<File> files)
	{
		File[] fList = directory.listFiles();

		if(fList!=null)
		{
			for (File file : fList)
			{
				if(file.isFile())
				{
					files.add(file);
				}
				else if (file.isDirectory())
				{
					listf(new File(file.getAbsolutePath()), files);
				}
			}
		}
	}
}
