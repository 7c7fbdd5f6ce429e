/*
 * Fetches a game's status and its player list every DataHolder.refresh_rate seconds and broadcasts
 * both in one local intent. The server base is DataHolder.dixeIO. onStartCommand takes the game
 * key from the starting intent, cancels any earlier schedule and starts a new one on a
 * single-thread scheduler. onDestroy cancels the schedule and shuts the scheduler down. Each
 * request goes through getJSONObjectFromURI, which switches servers and retries once on failure,
 * then through getInternalJSONObjectFromURL, which runs the read on its own executor with a
 * 5-second cutoff.
 */
package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that periodically polls the game status and the player list of a game
 * and broadcasts them locally.
 */
public class GameInit2Service extends Service {

    /**
     * Action and extra keys of the broadcast intent; receivers register for INIT_RESULT and read
     * MSG_STATUS and MSG_RESULT.
     */
    public static final String MSG_RESULT = "MSG";
    public static final String MSG_STATUS = "STATUS";
    public static final String INIT_RESULT = "REQUEST_PROCESSED";
    /**
     * Set in onCreate, which runs before any onStartCommand, so it is ready before the poller
     * first runs.
     */
    LocalBroadcastManager broadcaster;
    private String gameKey;
    /**
     * The status request runs first, then the player-list request; any exception in either, or a
     * missing "status" key, is printed, and that tick sends nothing.
     */
    final Runnable poller = new Runnable() {
        public void run() {
            try {
                Intent localIntentMsg = new Intent(INIT_RESULT);
                JSONObject aux = getJSONObjectFromURI("/game-status?gameKey=" + gameKey);
                String msg = getJSONObjectFromURI("/list-players-game?key=" + gameKey).toString();
                String aux2 = aux.getString("status");
                localIntentMsg.putExtra(MSG_STATUS, aux2);
                localIntentMsg.putExtra(MSG_RESULT, msg);
                broadcaster.sendBroadcast(localIntentMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Null until pollPeriodically and again after stopPolling; onStartCommand relies on this to
     * cancel only a schedule that exists.
     */
    ScheduledFuture pollerHandle;
    /**
     * Runs of the same fixed-rate task never overlap; if a poll takes longer than the period, the
     * next one starts late.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    public GameInit2Service() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // A null intent carries no game key to poll, so this start id is stopped at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        gameKey = extras.getString("gameKey");
        // The intent must carry a "gameKey" extra. poller reads gameKey on its first run, which
        // starts immediately, so gameKey is set before scheduling. A new start replaces the
        // earlier periodic task.
        stopPolling();
        pollPeriodically(DataHolder.refresh_rate);
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public void onDestroy() {
        stopPolling();
        // shutdownNow interrupts a running poll, and this scheduler cannot take new tasks
        // afterward.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    public void pollPeriodically(long rate) {
        // The initial delay is 0 and the rate is in seconds; with a rate of 3, polls start at 0,
        // 3, 6 seconds and so on.
        this.pollerHandle = scheduler.scheduleAtFixedRate(poller, 0, rate, TimeUnit.SECONDS);
    }

    /**
     * Does nothing before pollPeriodically, while pollerHandle is null. cancel(true) also
     * interrupts a poll in progress.
     */
    public void stopPolling() {
        if (pollerHandle != null) pollerHandle.cancel(true);
        pollerHandle = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * DataHolder.dixeIO is static, so a switch here also changes the server used by later requests
     * from any code that reads it. If the retry also fails, its exception propagates to the
     * caller.
     */
    public JSONObject getJSONObjectFromURI(String uri) throws IOException, JSONException, InterruptedException, ExecutionException {
        JSONObject jo = null;
        try {
            jo = getJSONObjectFromURL(DataHolder.dixeIO + uri);
        } catch (Exception e) {
            // switch to the other server and retry once
            if (DataHolder.dixeIO.equals(getString(R.string.dixeIOfree)))
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            else
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            jo = getJSONObjectFromURL(DataHolder.dixeIO + uri);
        }
        return jo;
    }

    public static JSONObject getJSONObjectFromURL(final String urlString) throws IOException, JSONException, InterruptedException, ExecutionException {
        final HttpURLConnection urlConnection = initConnection(urlString);
        return getInternalJSONObjectFromURL(urlConnection);
    }

    private static JSONObject getInternalJSONObjectFromURL(final HttpURLConnection urlConnection) throws IOException, JSONException, InterruptedException, ExecutionException {
        // One thread runs the read and the other runs the 5-second cutoff task.
        final ScheduledExecutorService exec = Executors.newScheduledThreadPool(2);
        final Future<String> handler = exec.submit(new Callable<String>() {

            @Override
            public String call() throws Exception {
                urlConnection.connect();

                BufferedReader reader = null;
                try {
                    // The lines are joined with "\n" into one string for JSONObject to parse.
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StringBuilder sb = new StringBuilder();
                String line = null;

                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } finally {
                    if (reader != null) reader.close();
                    // The finally block closes the reader and disconnects whether reading succeeds
                    // or throws.
                    urlConnection.disconnect();
                }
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
        // Blocks until the read ends. If the cutoff cancelled it, get throws
        // CancellationException; if the read threw, get throws ExecutionException. Both reach the
        // retry in getJSONObjectFromURI.
        String response = handler.get();
        // shutdownNow drops the still-pending cutoff task, so it does not run after a response has
        // arrived.
        exec.shutdownNow();
        // Throws JSONException if the body is not a JSON object.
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

    public class LocalBinder extends Binder {
        GameInit2Service getService() {
            return GameInit2Service.this;
        }
    }

}
