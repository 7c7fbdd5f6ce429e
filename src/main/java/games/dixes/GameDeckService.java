/*
 * Polls a game server for one game's deck status and tells the app, through a local broadcast,
 * when the game is closed or its locks are set, then stops itself. onStartCommand stores gameKey
 * and schedules poller on a one-thread scheduler. Each poller run fetches JSON through
 * getJSONObjectFromURI, which switches the shared DataHolder.dixeIO base to the other server on
 * failure. Below that, getInternalJSONObjectFromURL reads the response on its own executor and
 * cancels it after five seconds. An expired token triggers one silent Google sign-in and a single
 * retry, and stopPolling with onDestroy ends the scheduled work.
 */
package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDeckService extends Service {

    /**
     * INIT_RESULT is the broadcast action; MSG_STATUS is the extra key whose value is "closed" or
     * "finished".
     */
    public static final String INIT_RESULT = "DECK_REQUEST_PROCESSED";
    public static final String MSG_STATUS = "DECK_STATUS";

    /**
     * Written in onStartCommand on the main thread and read by poller on the scheduler thread.
     */
    private String gameKey;
    LocalBroadcastManager broadcaster;
    /**
     * A single thread means poller runs never overlap; a run that outlasts the period only delays
     * the next one.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Holds the current fixed-rate task so it can be cancelled; null when nothing is scheduled.
     */
    ScheduledFuture<?> pollerHandle;

    @Override
    public void onCreate() {
        Log.d("GameDeckService", "onCreate");
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("GameDeckService", "onStartCommand");
        // The system can deliver a null intent when it restarts the service, and there is then no
        // game key to poll for.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        gameKey = extras.getString("gameKey");
        // The period is in seconds and the first run is immediate; for example a refresh_rate of 3
        // gives a run every 6 seconds.
        pollPeriodically(2*DataHolder.refresh_rate);
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling the task before shutting the scheduler down keeps a late run from sending a
        // broadcast after the service is gone.
        stopPolling();
        scheduler.shutdownNow();
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        /**
         * Gives in-process code a direct reference to the running service instance.
         */
        GameDeckService getService() {
            return GameDeckService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding throws, so the service is driven only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void pollPeriodically(long period){
        pollerHandle = scheduler.scheduleAtFixedRate(poller, 0, period,TimeUnit.SECONDS);
    }

    /**
     * Every failure inside run is caught at its end, which matters because an exception escaping a
     * fixed-rate task would stop all later runs.
     */
    final Runnable poller = new Runnable() {
        public void run() {
            try {
                Intent intent = new Intent(INIT_RESULT);
                Hashtable<String, String> headers = new Hashtable<String, String>();
                headers.put("jwt-token", DataHolder.account.getIdToken());
                JSONObject jObject = getJSONObjectFromURI("/players-deck-status?gameKey=" + gameKey + "&locale=" + DataHolder.locale, headers);
                // optString returns an empty string when "result" is absent, so a normal response
                // skips this branch without an exception.
                if (jObject.optString("result").equals("token_timeout")){
                    // Token expired: sign in silently again and retry once with the fresh token
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                            .build();
                    GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();

                    // Blocking sign-in calls are acceptable here because poller runs on the
                    // scheduler thread, not the main thread.
                    try {
                        // blockingConnect and await block the calling thread, so the sign-in must
                        // stay off the main thread.
                        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();
                        if (connectionResult.isSuccess()) {
                            GoogleSignInResult result = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).await();
                            if (result.isSuccess() && result.getSignInAccount() != null) {
                                // The stored account is replaced only on success; otherwise the
                                // retry below sends the old token again.
                                DataHolder.account = result.getSignInAccount();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mGoogleApiClient.disconnect();
                    }
                    // The request is retried only once; if the token is still rejected, the checks
                    // below see that response.
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    jObject = getJSONObjectFromURI("/players-deck-status?gameKey=" + gameKey + "&locale=" + DataHolder.locale, headers);
                }
                // getString throws JSONException when "closed" or "locks" is missing, so such a
                // response ends the run quietly and polling continues.
                if (jObject.getString("closed").equals("true")){
                    intent.putExtra(MSG_STATUS, "closed");
                    broadcaster.sendBroadcast(intent);
                    // Polling stops before stopSelf, so the onDestroy that follows finds
                    // pollerHandle already null.
                    stopPolling();
                    stopSelf();
                } else if (jObject.getString("locks").equals("true")){
                    intent.putExtra(MSG_STATUS, "finished");
                    broadcaster.sendBroadcast(intent);
                    stopPolling();
                    stopSelf();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Clearing the handle makes a second call a no-op, as when onDestroy follows the stopSelf
     * issued inside poller.
     */
    public void stopPolling(){
        if (pollerHandle != null) {
            // Passing true interrupts a run in progress, including this task when poller cancels
            // itself.
            pollerHandle.cancel(true);
        }
        pollerHandle = null;
    }

    // On failure, switch to the other server and retry once
    public JSONObject getJSONObjectFromURI (String uri, Hashtable<String,String> headers) throws IOException, JSONException, InterruptedException, ExecutionException {
        // The switched base stays in DataHolder.dixeIO for all later requests, and a failure on
        // the second server propagates to the caller. For example, with dixeIOfree active and a
        // timeout, the base becomes dixeIOnumericable and the same uri is requested there.
        JSONObject result = null;
        try {
            result = getJSONObjectFromURL(DataHolder.dixeIO+uri,headers);
        } catch (Exception e) {
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))) {
                DataHolder.dixeIO=getString(R.string.dixeIOnumericable);
            } else {
                DataHolder.dixeIO=getString(R.string.dixeIOfree);
            };
            result = getJSONObjectFromURL(DataHolder.dixeIO+uri,headers);
        }
        return result;
    }

    /**
     * Same server switch and single retry as the overload above, but without request headers.
     */
    public JSONObject getJSONObjectFromURI (String uri) throws IOException, JSONException, InterruptedException, ExecutionException {
        JSONObject result = null;
        try {
            result = getJSONObjectFromURL(DataHolder.dixeIO+uri);
        } catch (Exception e) {
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))) {
                DataHolder.dixeIO=getString(R.string.dixeIOnumericable);
            } else {
                DataHolder.dixeIO=getString(R.string.dixeIOfree);
            };
            result = getJSONObjectFromURL(DataHolder.dixeIO+uri);
        }
        return result;
    }

    public static JSONObject getJSONObjectFromURL(String urlString, Hashtable<String,String> headers) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(urlString);
        Set<String> it = headers.keySet();
        for (Iterator<String> iterator1 = it.iterator(); iterator1.hasNext(); ) {
            String current = iterator1.next();
            // addRequestProperty adds each header before connect is called, which the connection
            // requires.
            urlConnection.addRequestProperty(current, headers.get(current));
        }
        return getInternalJSONObjectFromURL(urlConnection);
    }

    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(urlString);
        return getInternalJSONObjectFromURL(urlConnection);
    }

    private static JSONObject getInternalJSONObjectFromURL(final HttpURLConnection urlConnection) throws IOException, JSONException, InterruptedException, ExecutionException {
        // Each request gets its own pool of two threads: one runs the read and the other runs the
        // five-second timeout.
        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                StringBuilder result = new StringBuilder();
                urlConnection.connect();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing newline, which the JSON parser treats as
                    // whitespace.
                    result.append(line + "\n");
                }
                reader.close();
                return result.toString();
            }
        };
        final Future<String> handler = executor.submit(callable);

        // Abort the request if it has not completed within 5 seconds
        executor.schedule(new Runnable(){
            @Override
            public void run() {
                urlConnection.disconnect();
                handler.cancel(true);
                executor.shutdownNow();
            }}, 5000, TimeUnit.MILLISECONDS);

        // Blocks until the read finishes, fails or is cancelled; an exception thrown inside the
        // callable comes out as ExecutionException.
        JSONObject result = new JSONObject(handler.get());
        // Shutting down after a successful read drops the pending timeout task, so it never
        // disconnects later.
        executor.shutdownNow();
        return result;
    }

    private static HttpURLConnection initConnection(String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        // These limits are longer than the five-second cancel, which in practice fires first.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        return urlConnection;
    }
}
