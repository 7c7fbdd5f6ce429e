/*
 * Runs in the background to follow a two-player puzzle game on a remote server, keeping the
 * opponent's progress in step and reporting the end of the game. onStartCommand takes the game key
 * from the intent and starts a fixed-rate poller on a one-thread scheduler. Each poll sends an
 * authenticated GET; if the token has timed out, it signs in silently and retries once. Changes
 * are broadcast inside the app with action INIT_RESULT, and a result carrying "end" stops the
 * service. Requests go through a helper that switches between two server hosts on failure and
 * another that enforces a 5-second watchdog.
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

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

public class GamePuzzleVersusService extends Service {

    public static final String MSG_RESULT = "MSG";
    public static final String MSG_STATUS = "STATUS";
    public static final String INIT_RESULT = "REQUEST_PROCESSED";
    /**
     * Created in onCreate, so it is non-null before any start command schedules the poller that
     * uses it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * A single worker runs the polls. scheduleAtFixedRate never overlaps runs of one task, so a
     * slow poll pushes back the next one.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Handle of the current polling task, or null when nothing is scheduled.
     */
    ScheduledFuture <?> pollerHandle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Written on the main thread by each start command and read by the poller on the scheduler
     * thread.
     */
    private String gameKey;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system can restart a killed service with a null intent; with no game key there is
        // nothing to poll, so the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each start replaces the key and restarts polling, so a second start switches games
        // instead of adding a second poller.
        gameKey = intent.getExtras().getString("gameKey");
        // DataHolder.refresh_rate is read as a number of seconds.
        pollPeriodically(DataHolder.refresh_rate);
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        Log.d("GamePuzzleService", "onDestroy");
        // The handle is cancelled first, then shutdownNow interrupts a poll still in flight; the
        // scheduler cannot be reused afterwards.
        stopPolling();
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Cancelling first keeps at most one poller; the initial delay of 0 makes the first poll run
     * at once, then every `seconds` seconds.
     */
    public void pollPeriodically(long seconds) {
        stopPolling();
        pollerHandle = scheduler.scheduleAtFixedRate(poller, 0, seconds, TimeUnit.SECONDS);
    }

    /**
     * cancel(true) also interrupts a run in progress; calling this when nothing is scheduled just
     * leaves the handle null.
     */
    public void stopPolling() {
        if(pollerHandle != null){
            pollerHandle.cancel(true);
        }
        pollerHandle = null;
    }

    /**
     * JSON text of the opponent's bonus array as last broadcast; null until a change has been
     * recorded.
     */
    private String other_bonus;

    /**
     * Cached opponent values compared on each poll; other_dixes holds the length of
     * "other_puzzle". Both start at 0, so nonzero values on the first poll count as a change.
     */
    private int other_minX=0;
    private int other_dixes=0;

    /**
     * True until a poll finishes without an exception; while true, the bonus-sound check is
     * skipped because there is no earlier array to compare with.
     */
    private Boolean first = true;
    final Runnable poller = new Runnable() {
        public void run() {
            JSONObject result;
            try {
                Intent intent = new Intent(INIT_RESULT);
                // The header table is reused for the retry after a silent sign-in, with only the
                // token replaced.
                Hashtable hashmap = new Hashtable();
                hashmap.put("jwt-token", DataHolder.account.getIdToken());
                result = getJSONObjectFromURI("/game-puzzle-status?gameKey=" + gameKey + "&type=versus" + "&locale=" + DataHolder.locale, hashmap);
                // optString yields an empty string when "result" is absent, so this check cannot
                // throw.
                if (result.optString("result").equals("token_timeout")) {
                    // blockingConnect and await block; this is allowed here because the poller
                    // runs on the scheduler thread, not the main thread.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                            .build();
                    GoogleApiClient mGoogleSignInClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                    try {
                        if (mGoogleSignInClient.blockingConnect().isSuccess()) {
                            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleSignInClient);
                            GoogleSignInResult signIn = opr.await();
                            if (signIn.isSuccess()) {
                                DataHolder.account = signIn.getSignInAccount();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Disconnects whether sign-in succeeded, failed or threw.
                        mGoogleSignInClient.disconnect();
                    }
                    // If silent sign-in failed, the account is unchanged and the old token is sent
                    // again; the retry is made once and its result is used as is.
                    hashmap.put("jwt-token", DataHolder.account.getIdToken());
                    result = getJSONObjectFromURI("/game-puzzle-status?gameKey=" + gameKey + "&type=versus" + "&locale=" + DataHolder.locale, hashmap);
                }
                // getString throws when "result" is missing; the outer catch then skips this poll
                // and polling continues.
                if (result.getString("result").equals("ok")) {
                    if (result.has("end")) {
                        if (result.getString("end").equals("win")) {
                            // Only a win makes the end call; its response is checked only for a
                            // token timeout, and the response of the retried call is discarded.
                            JSONObject jEnd = getJSONObjectFromURI("/game-end?gameKey=" + gameKey, hashmap);
                            if (jEnd.optString("result").equals("token_timeout")) {
                                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestEmail()
                                        .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                                        .build();
                                GoogleApiClient mGoogleSignInClient = new GoogleApiClient.Builder(getApplicationContext())
                                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                        .build();
                                try {
                                    if (mGoogleSignInClient.blockingConnect().isSuccess()) {
                                        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleSignInClient);
                                        GoogleSignInResult signIn = opr.await();
                                        if (signIn.isSuccess()) {
                                            DataHolder.account = signIn.getSignInAccount();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    mGoogleSignInClient.disconnect();
                                }
                                hashmap.put("jwt-token", DataHolder.account.getIdToken());
                                getJSONObjectFromURI("/game-end?gameKey=" + gameKey, hashmap);
                            }
                        }
                        // MSG_STATUS carries the "end" value and MSG_RESULT the full response
                        // before the poller and service stop.
                        intent.putExtra(MSG_STATUS, result.getString("end"));
                        intent.putExtra(MSG_RESULT, result.toString());
                        broadcaster.sendBroadcast(intent);
                        stopPolling();
                        stopSelf();
                    } else {
                        Boolean send = false;
                        if(result.has("other_bonus")) {
                            // The arrays are compared as serialized text, so any change in content
                            // or order counts.
                            if (!(result.getJSONArray("other_bonus").toString().equals(other_bonus) )&& (!first)) {
                                JSONArray bnps = new JSONArray(other_bonus);
                                Boolean play = false;
                                // play becomes true when any id in the new array is absent from
                                // the cached one. For example, cached [1,2] and new [1,2,5] plays
                                // the sound; cached [1,2,5] and new [1,2] does not.
                                for (int ll = 0; ll < result.getJSONArray("other_bonus").length(); ll++) {
                                    Boolean b = false;
                                    for (int kk = 0; kk < bnps.length(); kk++) {
                                        if (bnps.getInt(kk) == result.getJSONArray("other_bonus").getInt(ll)) b = true;
                                    }
                                    if (!b) {
                                        play = true;
                                    }
                                }
                                if (play) {
                                    final MediaPlayer mediaPlayer = new MediaPlayer();
                                    // Loads the raw click resource on the ring stream;
                                    // prepareAsync below leads to onPrepared starting playback,
                                    // and completion releases the player.
                                    mediaPlayer.setDataSource(GamePuzzleVersusService.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.click));
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mediaPlayer) {
                                            mediaPlayer.start();
                                        }
                                    });
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                            mediaPlayer.release();
                                        }
                                    });
                                    mediaPlayer.prepareAsync();
                                }
                            }
                        }

                        // Any one of the three differences sets send. These calls require
                        // other_minX, other_puzzle and other_bonus in the response; a missing key
                        // throws and skips the rest of this poll.
                        if(result.getInt("other_minX") != other_minX){
                            send = true;
                        }else if(result.getJSONArray("other_puzzle").length() != other_dixes){
                            send = true;
                        }else if(!result.getJSONArray("other_bonus").toString().equals(other_bonus)){
                            send = true;
                        }

                        // The cache is refreshed only on a change, so the next poll compares
                        // against the values last broadcast.
                        if(send){
                            other_minX = result.getInt("other_minX");
                            other_dixes = result.getJSONArray("other_puzzle").length();
                            other_bonus = result.getJSONArray("other_bonus").toString();
                        }

                        // With an event value E, the status is "E+puzzle" when the opponent's
                        // state also changed and plain E otherwise; a change without an event is
                        // sent as "puzzle".
                        if(result.has("event")){
                            // Puts the received data into the Intent
                            intent.putExtra(MSG_RESULT,result.toString());
                            if(send) {
                                intent.putExtra(MSG_STATUS, result.getString("event") +"+puzzle");
                            }else{
                                intent.putExtra(MSG_STATUS, result.getString("event"));
                            }
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(intent);
                        }else if(send) {
                            intent.putExtra(MSG_RESULT,result.toString());
                            intent.putExtra(MSG_STATUS, "puzzle");
                            broadcaster.sendBroadcast(intent);
                        }
                    }
                } else {
                    // A result other than "ok" is broadcast with the "end" value and no
                    // MSG_RESULT, then polling stops; if "end" is missing, getString throws and
                    // the poll is skipped instead.
                    intent.putExtra(MSG_STATUS, result.getString("end"));
                    broadcaster.sendBroadcast(intent);
                    stopPolling();
                    stopSelf();
                }
                // Cleared only after a poll has been handled completely.
                first = false;
            } catch (Exception e) {
                // Every failure is only logged; the next scheduled run tries again.
                e.printStackTrace();
            }
        }
    };

    /**
     * Tries the current host; on any exception it switches DataHolder.dixeIO to the other
     * configured host and retries once. The switch persists for later calls, a value matching
     * neither becomes dixeIOfree, and a second failure propagates.
     */
    public JSONObject getJSONObjectFromURI(String path, Hashtable hm) throws IOException, JSONException, InterruptedException, ExecutionException {
        JSONObject result;
        try {
            result = getJSONObjectFromURL(DataHolder.dixeIO + path, hm);
        } catch (Exception e) {
            if(DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))){
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            }else{
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            }
            result = getJSONObjectFromURL(DataHolder.dixeIO + path, hm);
        }
        return result;
    }

    /**
     * Same host fallback as the overload above, for requests without headers.
     */
    public JSONObject getJSONObjectFromURI(String path) throws IOException, JSONException, InterruptedException, ExecutionException {
        JSONObject result;
        try {
            result = getJSONObjectFromURL(DataHolder.dixeIO + path);
        } catch (Exception e) {
            if(DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))){
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            }else{
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            }
            result = getJSONObjectFromURL(DataHolder.dixeIO + path);
        }
        return result;
    }

    /**
     * Each table entry becomes a request header; keys and values are cast to String.
     */
    public static JSONObject getJSONObjectFromURL(String urlString, Hashtable hm) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection;
        urlConnection = initConnection(urlString);
        Enumeration e = hm.keys();
        String key;
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            urlConnection.addRequestProperty(key,(String)hm.get(key));
        }
        return getInternalJSONObjectFromURL(urlConnection);
    }

    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException, InterruptedException, ExecutionException {
        final HttpURLConnection urlConnection;
        urlConnection = initConnection(urlString);
        return getInternalJSONObjectFromURL(urlConnection);
    }

    /**
     * Connects and reads on a new two-thread executor while a scheduled task cancels the read
     * after 5 seconds. A cancelled read makes handler.get throw CancellationException, and a read
     * error is rethrown wrapped in ExecutionException.
     */
    private static JSONObject getInternalJSONObjectFromURL(final HttpURLConnection urlConnection) throws IOException, JSONException, InterruptedException, ExecutionException {

        final ScheduledExecutorService executor;
        executor = Executors.newScheduledThreadPool(2);
        final Future<String> handler = executor.submit(new Callable<String>(){
            @Override
            public String call() throws Exception {
                BufferedReader reader;
                urlConnection.connect();
                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                }catch (Exception ex){
                    reader = null;
                    ex.printStackTrace();
                }
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // The lines are joined back with newlines to rebuild the body for JSONObject.
                    sb.append(line + "\n");
                }
                reader.close();
                return sb.toString();
            }
        });
        // The 5-second watchdog is shorter than the read and connect timeouts, so it limits the
        // total wait.
        executor.schedule(new Runnable() {

            @Override
            public void run() {
                urlConnection.disconnect();
                handler.cancel(true);
                executor.shutdownNow();
            }
        }, 5000, TimeUnit.MILLISECONDS);
        String result = handler.get();
        // Shutting down also drops the pending watchdog once the body has been read.
        executor.shutdownNow();
        // The body must be a single JSON object; anything else throws JSONException.
        return new JSONObject(result);
    }

    /**
     * Sets up a GET with a 10-second read timeout and a 15-second connect timeout; no network
     * traffic happens until connect() is called.
     */
    private static HttpURLConnection initConnection(String urlString) throws IOException, JSONException {
        URL url;
        HttpURLConnection urlConnection;
        url = new URL(urlString);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        return urlConnection;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service instance.
         */
        GamePuzzleVersusService getService() {
            return GamePuzzleVersusService.this;
        }
    }

}
