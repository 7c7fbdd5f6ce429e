/*
 * Polls a player's status for a fixed game id every DataHolder.refresh_rate seconds, sending the
 * Google sign-in ID token in a "jwt-token" header. It broadcasts a local intent only when the
 * status differs from DataHolder.puzzleStatus. Each tick also advances DataHolder.puzzleCount
 * through 0 to 3 and fetches only while DataHolder.puzzleGame is 3. When the server answers
 * "token_timeout", the poller signs in silently, stores the new account in DataHolder.account and
 * retries once. Requests switch servers and retry once on failure, and reads are cut off after 5
 * seconds.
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

import org.json.JSONException;
import org.json.JSONObject;

public class GameInitPuzzleService extends Service {

    public static final String MSG_RESULT = "MSG";
    public static final String MSG_STATUS = "STATUS";
    public static final String INIT_RESULT = "REQUEST_PROCESSED";
    LocalBroadcastManager broadcaster;
    /**
     * All state this poller reads and writes lives in static DataHolder fields, which other code
     * can change between ticks.
     */
    final Runnable poller = new Runnable() {
        public void run() {
            try {
                Log.d("GameInitPuzzleS", "poller : beep");
                // puzzleCount cycles 0, 1, 2, 3: from 3, it becomes 4 and is reset to 0 in the
                // same tick.
                DataHolder.puzzleCount += 1;
                if (DataHolder.puzzleCount == 4) {
                    DataHolder.puzzleCount = 0;
                }
                if (DataHolder.puzzleGame == 3) {
                    Intent localIntentMsg = new Intent(INIT_RESULT);
                    Hashtable<String, String> headers = new Hashtable<>();
                    // DataHolder.account must already hold a signed-in account, or getIdToken
                    // fails and the tick ends in the outer catch.
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    JSONObject aux = getJSONObjectFromURI("/player-status?game=4000006", headers);

                    // token expired: sign in silently again and retry with the new token
                    if (aux.optString("result").equals("token_timeout")) {
                        // The options request an ID token for the web client id from resources,
                        // which the new "jwt-token" header needs.
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(DataHolder.res.getString(R.string.default_web_client_id)).build();
                        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
                        try {
                            OptionalPendingResult<GoogleSignInResult> pendingResult = null;
                            // blockingConnect and await block the calling thread, which here is
                            // the scheduler thread, not the main thread.
                            if (mGoogleApiClient.blockingConnect().isSuccess()) {
                                pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                                GoogleSignInResult result = pendingResult.await();
                                // If silent sign-in fails, DataHolder.account keeps the old
                                // account, and the retry sends the old token.
                                if (result.isSuccess()) {
                                    DataHolder.account = result.getSignInAccount();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The client is disconnected whether sign-in succeeds, fails or
                            // throws.
                            mGoogleApiClient.disconnect();
                        }
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        // The retry result replaces aux whatever it contains; if it has no
                        // "status", getString below throws and the tick ends in the outer catch.
                        aux = getJSONObjectFromURI("/player-status?game=4000006", headers);
                    }

                    // puzzleStatus is updated before the broadcast, so repeated equal statuses are
                    // sent once. With polls returning "A", "A", "B" and a stored status that is
                    // not "A", the first and third polls broadcast.
                    if (!aux.getString("status").equals(DataHolder.puzzleStatus)) {
                        Log.d("GameInitPuzzleS", "status : " + aux.getString("status"));
                        DataHolder.puzzleStatus = aux.getString("status");
                        localIntentMsg.putExtra(MSG_STATUS, aux.getString("status"));
                        localIntentMsg.putExtra(MSG_RESULT, aux.toString());
                        broadcaster.sendBroadcast(localIntentMsg);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    ScheduledFuture pollerHandle;
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    public GameInitPuzzleService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.d("GameInitPuzzleS", "onStartCommand");
        // The broadcaster is assigned before scheduling, so it is set when the first poll runs
        // with zero delay.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Repeated starts reuse the running schedule instead of adding a second poller.
        if (pollerHandle == null) {
            pollPeriodically(DataHolder.refresh_rate);
        }
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("GameInitPuzzleS", "onDestroy");
        // stopPolling cancels the schedule, then shutdownNow interrupts any poll still running.
        stopPolling();
        scheduler.shutdownNow();
        super.onDestroy();
    }

    public void pollPeriodically(long rate) {
        this.pollerHandle = scheduler.scheduleAtFixedRate(poller, 0, rate, TimeUnit.SECONDS);
    }

    /**
     * Only valid after pollPeriodically, since pollerHandle is null before it. cancel(true)
     * also interrupts a poll in progress.
     */
    public void stopPolling() {
        Log.d("GameInitPuzzleS", "poller : cancel");
        pollerHandle.cancel(true);
        pollerHandle = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public class LocalBinder extends Binder {
        GameInitPuzzleService getService() {
            return GameInitPuzzleService.this;
        }
    }

    /**
     * Same switch-and-retry as the overload below, but it passes the headers to both attempts.
     */
    public JSONObject getJSONObjectFromURI(String uri, final Hashtable<String, String> headers) throws IOException, JSONException, InterruptedException, ExecutionException {
        JSONObject jo = null;
        try {
            jo = getJSONObjectFromURL(DataHolder.dixeIO + uri, headers);

        } catch (Exception e) {
            // switch to the other server and retry once
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree)))
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            else
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            jo = getJSONObjectFromURL(DataHolder.dixeIO + uri, headers);
        }
        return jo;
    }

    public JSONObject getJSONObjectFromURI(String uri) throws IOException, JSONException, InterruptedException, ExecutionException {
        JSONObject jo = null;
        try {
            jo = getJSONObjectFromURL(DataHolder.dixeIO + uri);

        } catch (Exception e) {
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree)))
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            else
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            jo = getJSONObjectFromURL(DataHolder.dixeIO + uri);
        }
        return jo;
    }

    /**
     * Each header entry becomes a request property before connecting; adding properties after
     * connect would fail.
     */
    public static JSONObject getJSONObjectFromURL(final String urlString, Hashtable<String, String> headers) throws IOException, JSONException, InterruptedException, ExecutionException {
        final HttpURLConnection urlConnection = initConnection(urlString);
        for (Enumeration<String> keys = headers.keys(); keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            urlConnection.addRequestProperty(key, headers.get(key));
        }
        return getInternalJSONObjectFromURL(urlConnection);
    }

    public static JSONObject getJSONObjectFromURL(final String urlString) throws IOException, JSONException, InterruptedException, ExecutionException {
        final HttpURLConnection urlConnection = initConnection(urlString);
        return getInternalJSONObjectFromURL(urlConnection);
    }

    private static JSONObject getInternalJSONObjectFromURL(final HttpURLConnection urlConnection) throws IOException, JSONException, InterruptedException, ExecutionException {
        // One thread reads the response while the other runs the 5-second cutoff task.
        final ScheduledExecutorService exec = Executors.newScheduledThreadPool(2);
        final Future<String> handler = exec.submit(new Callable<String>() {

            @Override
            public String call() throws Exception {
                urlConnection.connect();

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StringBuilder sb = new StringBuilder();
                String line = null;

                // The lines are joined with "\n" so JSONObject can parse the whole body.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                return sb.toString();
            }
        });
        // abort the request if it has not completed after 5 seconds
        exec.schedule(new Runnable() {
            @Override
            public void run() {
                urlConnection.disconnect();
                handler.cancel(true);
                exec.shutdownNow();
            }
        }, 5000, TimeUnit.MILLISECONDS);
        // Blocks until the read ends. A cutoff makes get throw CancellationException, and a failed
        // read makes it throw ExecutionException; the caller's retry catches both.
        String response = handler.get();
        // shutdownNow drops the still-pending cutoff task once the response has arrived.
        exec.shutdownNow();
        return new JSONObject(response);
    }

    private static HttpURLConnection initConnection(String urlString) throws IOException, JSONException {

        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        // Read timeout 10 s and connect timeout 15 s; the 5-second cutoff usually ends a slow
        // request first.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        return urlConnection;
    }
}
