/*
 * Polls a game server on a fixed schedule to learn whether it is the signed-in player's turn in
 * one game, and reports what it finds to the app through local broadcasts. onStartCommand reads
 * the game key and schedules poller on a one-thread scheduler. Each tick sends an authenticated
 * GET; if the server reports an expired token, it does one silent Google sign-in and retries. It
 * then broadcasts a win, a turn to play, or a changed players object; win and play stop both
 * polling and the service. Requests go through getJSONObjectFromURI, which switches the shared
 * base address DataHolder.dixeIO to the other server when a request fails, and each fetch is cut
 * off by a five-second watchdog.
 */
package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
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

import org.json.JSONException;
import org.json.JSONObject;

public class GamePuxeService extends Service {

    /**
     * Action of every broadcast this service sends; MSG_RESULT and MSG_STATUS are the extra keys
     * receivers read from it.
     */
    public static final String INIT_RESULT = "REQUEST_PROCESSED";
    public static final String MSG_RESULT = "MSG";
    public static final String MSG_STATUS = "STATUS";

    /**
     * One thread, and scheduleAtFixedRate never starts a run before the previous one ends, so
     * ticks of poller cannot overlap or race on curPlayersStatus.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Handle of the live schedule, null when none; only the synchronized pollPeriodically and
     * stopPolling write it.
     */
    ScheduledFuture pollerHandle;

    /**
     * Text of the last broadcast players object. It starts as {}, so the first not-my-turn
     * response with any players is broadcast.
     */
    private JSONObject curPlayersStatus = new JSONObject();

    LocalBroadcastManager broadcaster;

    private String gameKey;
    private GoogleSignInResult result;

    @Override
    public void onCreate(){
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With the sticky default returned below, the system can restart the service with a null
        // intent; there is no game key to poll then.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The start intent must carry extras with "gameKey"; without extras getExtras() returns
        // null and this line throws.
        gameKey = intent.getExtras().getString("gameKey");

        // Each start replaces the previous schedule, so pollerHandle holds the only one, which is
        // the one stopPolling cancels.
        stopPolling();
        // refresh_rate is read as seconds, and the first tick runs at once.
        pollPeriodically(DataHolder.refresh_rate);

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        Log.d("GamePuxeService","onDestroy");
        stopPolling();
        // Interrupts a tick that is still running and ends the scheduler thread; the scheduler
        // cannot take new work after this.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public class LocalBinder extends Binder {
        GamePuxeService getService() {
            // Return this service instance so clients can call public methods
            return GamePuxeService.this;
        }
    }

    /**
     * Each tick builds a fresh intent, so extras put in one tick never reach a later broadcast.
     */
    final Runnable poller = new Runnable() {
        public void run() {
            try {
                Intent intent = new Intent(INIT_RESULT);

                Hashtable header = new Hashtable();
                // The token is read from DataHolder.account on every tick, so a token refreshed
                // during an earlier tick is used here.
                header.put("jwt-token",DataHolder.account.getIdToken());

                JSONObject json = getJSONObjectFromURI("/is-my-turn?gameKey=" + gameKey + "&locale=" + DataHolder.locale,header);

                // optString gives "" when "result" is absent, so ordinary responses skip the
                // refresh.
                if(json.optString("result").equals("token_timeout")){
                    // blockingConnect and await block, which is possible here because poller runs
                    // on the scheduler thread, not the main thread.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                            .build();

                    GoogleApiClient mGoogleSignInClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                    try {
                        if (mGoogleSignInClient.blockingConnect().isSuccess()) {
                            GoogleSignInResult res = Auth.GoogleSignInApi.silentSignIn(mGoogleSignInClient).await();
                            if (res.isSuccess() && res.getSignInAccount() != null) {
                                DataHolder.account = res.getSignInAccount();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even when sign-in throws, so the client built for this refresh is
                        // always disconnected.
                        mGoogleSignInClient.disconnect();
                    }
                    // If silent sign-in failed, DataHolder.account is unchanged and the retry
                    // sends the old token. The second response is used as it is, with no further
                    // refresh.
                    header.put("jwt-token",DataHolder.account.getIdToken());
                    json = getJSONObjectFromURI("/is-my-turn?gameKey=" + gameKey + "&locale=" + DataHolder.locale, header);
                }

                // A win ends polling and the service. The intent is queued, not copied, so this tick
                // ends here rather than rewrite it as an update.
                if (json.has("win")) {
                    intent.putExtra(MSG_STATUS, "win");
                    broadcaster.sendBroadcast(intent);
                    stopPolling();
                    stopSelf();
                    return;
                }

                // getString coerces its value, so a JSON boolean true and the string "true" both
                // match. If "myturn" is missing, the exception goes to the catch and the tick
                // sends nothing.
                if (json.getString("myturn").equals("true")) {
                    intent.putExtra(MSG_STATUS, "play");
                    broadcaster.sendBroadcast(intent);
                    // The tick goes on to the next check, which is false because myturn is "true",
                    // so no second broadcast follows.
                    stopPolling();
                    stopSelf();
                }

                // Players are compared as serialized text. Example: tick 1 sends {"a":1}, which
                // differs from {} and is broadcast; tick 2 sends the same text and nothing goes
                // out. A missing "players" throws, and the tick is dropped.
                if(json.getString("myturn").equals("false")&&!curPlayersStatus.toString().equals(json.getJSONObject("players").toString())) {

                    curPlayersStatus = json.getJSONObject("players");

                    // The whole response travels in MSG_RESULT, so receivers get the players and
                    // every other field.
                    intent.putExtra(MSG_RESULT, json.toString());
                    intent.putExtra(MSG_STATUS, "update");
                    broadcaster.sendBroadcast(intent);
                }

            }catch(Exception e) {
                    e.printStackTrace();
            }
        }
    };

    /**
     * refresh is in seconds. Callers must stopPolling first, as onStartCommand does; otherwise the
     * old schedule keeps running with no handle left to cancel it.
     */
    public synchronized void pollPeriodically(long refresh) {
        pollerHandle = scheduler.scheduleAtFixedRate(poller,0, refresh, TimeUnit.SECONDS);
    }

    public synchronized void stopPolling() {
        if(pollerHandle != null){
            // Passing true interrupts a poll in progress, and poller's catch absorbs the resulting
            // exception.
            pollerHandle.cancel(true);
        }
        // Setting null makes a repeated call a no-op, e.g. from onDestroy after the poller has
        // already stopped itself.
        pollerHandle = null;
    }

    /**
     * uri is the path and query that go after DataHolder.dixeIO. Any failure, including a body
     * that is not JSON, flips dixeIO between dixeIOfree and dixeIOnumericable (any other value
     * becomes dixeIOfree) and retries once. The switched address stays for later calls, and a
     * second failure propagates to the caller.
     */
    public  JSONObject getJSONObjectFromURI(String uri, Hashtable header) throws IOException, JSONException, InterruptedException, ExecutionException {
        JSONObject jSONObject;
        try {
            jSONObject = getJSONObjectFromURL(DataHolder.dixeIO + uri, header);
        } catch (Exception e) {
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree)))
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            else DataHolder.dixeIO = getString(R.string.dixeIOfree);
            jSONObject = getJSONObjectFromURL(DataHolder.dixeIO + uri, header);
        }
        return jSONObject;
    }

    /**
     * Same failover as the overload above, but the request carries no extra headers.
     */
    public  JSONObject getJSONObjectFromURI(String uri) throws IOException, JSONException, InterruptedException, ExecutionException {
        JSONObject jSONObject;
        try {
            jSONObject = getJSONObjectFromURL(DataHolder.dixeIO + uri);
        } catch (Exception e) {
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree)))
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            else DataHolder.dixeIO = getString(R.string.dixeIOfree);
            jSONObject = getJSONObjectFromURL(DataHolder.dixeIO + uri);
        }
        return jSONObject;
    }

    /**
     * Every key and value in header must be a String, or the casts throw ClassCastException; each
     * entry is added as a request property.
     */
    public static JSONObject getJSONObjectFromURL(String urlString, Hashtable header) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(urlString);
        Enumeration itr = header.keys();
        while(itr.hasMoreElements()){
            String key = (String)itr.nextElement();
            String value = (String)header.get(key);
            urlConnection.addRequestProperty(key,value);
        }
        return getInternalJSONObjectFromURL(urlConnection);
    }


    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(urlString);

        return getInternalJSONObjectFromURL(urlConnection);
    }

    /**
     * The read runs on a separate pool while a watchdog fires after 5000 ms, disconnecting and
     * cancelling. A hung request then ends in handler.get with a CancellationException instead of
     * waiting for the longer socket timeouts.
     */
    private static JSONObject getInternalJSONObjectFromURL(HttpURLConnection urlConnection) throws IOException, JSONException, InterruptedException, ExecutionException {

        final HttpURLConnection urlc=urlConnection;
        String jsonString;
        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

        Future<String> handler = executor.submit(new Callable<String>(){
            @Override
            public String call() throws Exception {

                urlc.connect();

                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                } catch (Exception e){
                    e.printStackTrace();
                }
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // A newline is appended to each line; the JSON parser ignores this extra
                    // whitespace.
                    sb.append(line + "\n");
                }
                bufferedReader.close();
                return sb.toString();
            }
        });

        executor.schedule(new Runnable() {
            public void run() {
                urlc.disconnect();
                handler.cancel(true);
                executor.shutdownNow();
            }
        }, 5000, TimeUnit.MILLISECONDS);

        jsonString = handler.get();
        // shutdownNow discards the still-pending watchdog, so a finished request is not
        // disconnected later and the pool threads end.
        executor.shutdownNow();

        // The body must be a JSON object; an array or an empty body throws JSONException, which
        // getJSONObjectFromURI handles like a network failure.
        return new JSONObject(jsonString);
    }

    /**
     * The connect timeout of 15 s and the read timeout of 10 s are both longer than the 5 s
     * watchdog, so the watchdog ends a slow request first.
     */
    private static HttpURLConnection initConnection (String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);

        return urlConnection;
    }
}
