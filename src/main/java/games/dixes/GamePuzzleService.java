/*
 * Runs as a started Android service that repeatedly fetches a puzzle game's status as JSON from a
 * remote server and relays it inside the app through local broadcasts. onStartCommand stores the
 * game key and schedules the poller at a fixed rate on a single-thread scheduler. Each poll sends
 * a GET with an ID-token header, and if the server reports a token timeout it does one silent
 * Google sign-in and repeats the request. The poll then either broadcasts the end status and stops
 * the service, or compares the other_bonus array with the previous poll's, plays a sound for new
 * entries and broadcasts events. The fetch helpers switch DataHolder.dixeIO between two base
 * addresses and retry once when a request throws, and each request runs on its own executor with a
 * five-second watchdog.
 */
package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that periodically polls the puzzle game status and broadcasts
 * the results locally.
 */
public class GamePuzzleService extends Service {

    /**
     * One thread means poll runs never overlap, so gameKey, other_bonus and first are only touched
     * by one poll at a time.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    public static final String MSG_STATUS = "STATUS";
    public static final String MSG_RESULT = "MSG";
    /**
     * Action that receivers must filter for; MSG_STATUS and MSG_RESULT are the extra keys carrying
     * the status word and the full JSON text.
     */
    public static final String INIT_RESULT = "REQUEST_PROCESSED";

    LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private String gameKey;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The value returned by super.onStartCommand can let the system recreate the service with
        // a null intent; with no game key to poll, the service stops itself instead.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start command replaces the key and restarts polling, because pollPeriodically
        // cancels the previous task first; the intent must carry extras or this throws.
        gameKey = intent.getExtras().getString("gameKey");
        pollPeriodically(DataHolder.refresh_rate);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("GamePuzzleService", "onDestroy");
        // Cancel the periodic task before shutting the scheduler down so no new poll starts during
        // teardown.
        stopPolling();
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public class LocalBinder extends Binder {
        GamePuzzleService getService() {
            return GamePuzzleService.this;
        }
    }
    private JSONObject curPlayersStatus = new JSONObject();

/**
 * JSON text of the last other_bonus array seen, null until one arrives; comparing text means a
 * reordered array also counts as a change.
 */
private String other_bonus;
/**
 * Stays true until a poll completes without exception, and while true any other_bonus change plays
 * the sound unconditionally.
 */
private Boolean first = true;

    // Handle of the scheduled polling task, kept so that stopPolling() can cancel it.
    ScheduledFuture pollerHandle;
    /**
     * Period is in seconds and the initial delay is 0, so the first poll runs at once.
     */
    public void pollPeriodically(long period) {
        stopPolling();
        pollerHandle =
                scheduler.scheduleAtFixedRate(poller, 0, period, TimeUnit.SECONDS);
    }

    // stop polling by canceling the current future task,
// if any.
    public void stopPolling() {
        if (pollerHandle != null) {
            // cancel(true) also interrupts a poll that is currently running.
            pollerHandle.cancel(true);
        }
        pollerHandle = null;
    }

    /**
     * Every exception is caught inside run, because scheduleAtFixedRate suppresses all later runs
     * once a run throws.
     */
    final Runnable poller = new Runnable() {
        public void run() {
            try {
                // Create intent with action
                Intent s_intent = new Intent(INIT_RESULT);

                // Request headers
                Hashtable<String, String> headers = new Hashtable<String, String>();
                // Get token
                headers.put("jwt-token", DataHolder.account.getIdToken());
                JSONObject result = getJSONObjectFromURI("/game-puzzle-status?gameKey=" + gameKey
                        + "&type=challenge&locale=" + DataHolder.locale, headers);
                // optString yields an empty string when "result" is absent, so responses without
                // it skip the refresh.
                if(result.optString("result").equals("token_timeout")) {
                    // token timeout, refreshing token
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                            .build();

                    // blockingConnect and await block the calling thread, which is acceptable here
                    // because this runs on the scheduler thread, not the main thread.
                    GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                    try {
                        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();
                        if (connectionResult.isSuccess()) {
                            GoogleSignInResult opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).await();
                            if (opr.isSuccess()) {
                                DataHolder.account = opr.getSignInAccount();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        // Disconnect in finally so the temporary client is released whether
                        // sign-in succeeded, failed or threw.
                        mGoogleApiClient.disconnect();
                    }
                    // The retry uses whatever account DataHolder now holds, refreshed or not; a
                    // second timeout is simply handled on the next poll.
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    result = getJSONObjectFromURI("/game-puzzle-status?gameKey=" + gameKey
                            + "&type=challenge&locale=" + DataHolder.locale, headers);
                }
                // An "end" key is final: the result is broadcast once, then polling and the
                // service stop.
                if (result.has("end")) {
                    s_intent.putExtra(MSG_STATUS, result.getString("end"));
                    s_intent.putExtra(MSG_RESULT, result.toString());
                    broadcaster.sendBroadcast(s_intent);
                    // Called from inside the poller, this interrupts the current thread, but the
                    // broadcast has already been sent.
                    stopPolling();
                    stopSelf();
                } else {
                    Boolean other_bonus_diff = false;
                    // A text difference marks a change; e.g. stored "[1,2]" and new "[1,2,3]"
                    // differ, while an identical array leaves other_bonus_diff false.
                    if(result.has("other_bonus") && !result.getJSONArray("other_bonus").toString().equals(other_bonus)) {
                        other_bonus_diff = true;
                        // On the first poll other_bonus is null, so any array, even "[]", differs
                        // and the else branch plays the sound.
                        if(!first) {
                            JSONArray old_bonus_json = other_bonus != null ? new JSONArray(other_bonus) : new JSONArray();
                            // play the sound only if a new bonus appeared
                            Boolean new_bonus = false;
                            // Looks for any entry of the new array absent from the old one; e.g.
                            // old [3,5], new [5,7]: 7 is missing, so new_bonus is true; new [5]
                            // only removes an entry, so no sound plays but the change is still
                            // broadcast.
                            for(int i=0; i<result.getJSONArray("other_bonus").length(); i++) {
                                Boolean contains = false;
                                for(int j=0; j<old_bonus_json.length(); j++) {
                                    if(old_bonus_json.getInt(j) == result.getJSONArray("other_bonus").getInt(i)) {
                                        contains = true;
                                    }
                                }
                                if(!contains) {
                                    new_bonus = true;
                                    break;
                                }
                            }
                            if(new_bonus) {
                                // The player prepares asynchronously, starts in onPrepared and
                                // releases itself in onCompletion, so this poll does not wait for
                                // playback; STREAM_RING ties the volume to the ringer.
                                final MediaPlayer mPlayer = new MediaPlayer();
                                mPlayer.setDataSource(GamePuzzleService.this, Uri.parse("android.resource://"
                                        + getPackageName() + "/" + R.raw.puzzle_end));
                                mPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });
                                mPlayer.prepareAsync();
                            }
                        } else {
                            final MediaPlayer mPlayer = new MediaPlayer();
                            mPlayer.setDataSource(GamePuzzleService.this, Uri.parse("android.resource://"
                                    + getPackageName() + "/" + R.raw.puzzle_end));
                            mPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    player.release();
                                }
                            });
                            mPlayer.prepareAsync();
                        }
                        // Stored after the sound decision so the next poll compares against this
                        // array.
                        other_bonus = result.getJSONArray("other_bonus").toString();
                    }
                    // Status is the event name, or the event name plus "+puzzle" when the bonus
                    // array changed; with only a bonus change the status is "puzzle", and with
                    // neither nothing is broadcast.
                    if (result.has("event")) {
                        s_intent.putExtra(MSG_RESULT, result.toString());
                        if(other_bonus_diff)
                            s_intent.putExtra(MSG_STATUS, result.getString("event")+"+puzzle");
                        else
                            s_intent.putExtra(MSG_STATUS, result.getString("event"));
                        broadcaster.sendBroadcast(s_intent);
                    } else if(other_bonus_diff) {
                        s_intent.putExtra(MSG_RESULT, result.toString());
                        s_intent.putExtra(MSG_STATUS, "puzzle");
                        broadcaster.sendBroadcast(s_intent);
                    }
                }
                // Reached only when the whole run succeeded, so a failing first poll keeps first
                // true.
                first = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * On any exception the base address flips to the other of the two resource values and the
     * request is retried once; the switch persists in DataHolder.dixeIO for all later requests,
     * and a second failure propagates. E.g. dixeIOfree fails, so dixeIO becomes dixeIOnumericable.
     */
    public JSONObject getJSONObjectFromURI(String uriStr, Hashtable<String, String> headers) throws IOException, JSONException,
            InterruptedException, ExecutionException {
        JSONObject mainObject = null;

        try {
            mainObject = getJSONObjectFromURL(DataHolder.dixeIO + uriStr, headers);
        } catch (Exception e) {
            // try with other IO provider
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree)))
            {
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            }
            else {
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            }
            mainObject = getJSONObjectFromURL(DataHolder.dixeIO + uriStr, headers);
        }

        return mainObject;
    }

    /**
     * Same fallback as the header variant, for requests that need no headers.
     */
    public JSONObject getJSONObjectFromURI(String uriStr) throws IOException, JSONException,
            InterruptedException, ExecutionException {
        JSONObject mainObject = null;

        try {
            mainObject = getJSONObjectFromURL(DataHolder.dixeIO + uriStr);
        } catch (Exception e) {
            // try with other IO provider
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree)))
            {
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            }
            else {
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            }
            mainObject = getJSONObjectFromURL(DataHolder.dixeIO + uriStr);
        }

        return mainObject;
    }

    public static JSONObject getJSONObjectFromURL(String urlString, Hashtable<String, String> headers) throws IOException, JSONException,
            InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(urlString);
        // Each header becomes a request property before the connection is opened in
        // getInternalJSONObjectFromURL.
        Enumeration<String> keys = headers.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            urlConnection.addRequestProperty(key, headers.get(key));
        }

        JSONObject jobj = getInternalJSONObjectFromURL(urlConnection);
        return jobj;

    }

    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException,
            InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(urlString);
        JSONObject jobj = getInternalJSONObjectFromURL(urlConnection);
        return jobj;

    }

    private static JSONObject getInternalJSONObjectFromURL(final HttpURLConnection urlConnection) throws IOException, JSONException,
            InterruptedException, ExecutionException {
        // A fresh executor per request: one thread reads the body while another can run the
        // watchdog.
        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        // Any exception thrown in call, including from connect or reading, reaches the caller
        // wrapped in an ExecutionException from future.get, which triggers the base-address
        // fallback.
        final Future<String> future = executor.submit(new Callable<String>() {
                 public String call() throws Exception {
                     urlConnection.connect();
                     BufferedReader bufferedReader = null;
                     try {
                         bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                     StringBuilder stringBuilder = new StringBuilder();
                     String line;
                     while ((line = bufferedReader.readLine()) != null) {

                         // Lines are rejoined with newlines; JSON parsing ignores them.
                         stringBuilder.append(line).append("\n");
                     }
                     bufferedReader.close();
                     return stringBuilder.toString();
                     }
         });
         // abort the request if it has not finished after 5 seconds
         executor.schedule(new Runnable() {
             public void run() {
                 urlConnection.disconnect();
                 future.cancel(true);
                 executor.shutdownNow();
             }
         }, 5000, TimeUnit.MILLISECONDS);
         // Blocks until the body is read, the read fails or the watchdog cancels it.
         String jsonString = future.get();
         // shutdownNow drops the still-pending watchdog so it never disconnects a finished
         // request.
         executor.shutdownNow();
         // The body must be a single JSON object; an empty or array body throws JSONException.
         JSONObject jobj = new JSONObject(jsonString);
         return jobj;
        }

    private static HttpURLConnection initConnection(String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = null;
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        // These timeouts exceed the 5-second watchdog, which ends a stalled request first.
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        return urlConnection;
    }
}
