/*
 * Polls the server for the status of one puzzle level in discover mode and passes changes to the
 * app by local broadcasts. onStartCommand takes the game key and level from the start intent and
 * schedules poller. Each tick sends an authenticated GET and, after an expired-token reply, does
 * one silent sign-in and retries. A reply with an "end" field or a non-"ok" result is forwarded,
 * and polling and the service stop. Otherwise the tick broadcasts the server's event and/or a
 * change in the other_puzzle and other_bonus arrays. other_dixes, other_bonus and first carry
 * state between ticks, so only changes are sent, and a sound plays when a new bonus id appears.
 * The HTTP helpers behave as in GamePuxeService.
 */
package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePuzzleDiscoverService extends Service {

    /**
     * Same action and keys as GamePuxeService, so a receiver registered for this action also gets
     * that service's broadcasts.
     */
    public static final String INIT_RESULT = "REQUEST_PROCESSED";
    public static final String MSG_RESULT = "MSG";
    public static final String MSG_STATUS = "STATUS";

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    ScheduledFuture pollerHandle;

    private JSONObject curPlayersStatus = new JSONObject();

    LocalBroadcastManager broadcaster;

    private String gameKey;
    private int level;
    /**
     * Length of other_puzzle when a change was last recorded; it starts at 0.
     */
    private int other_dixes = 0;
    /**
     * JSON text of the other_bonus array last recorded. It stays null until the first response
     * with other_puzzle, and while null it turns off the sound check.
     */
    private String other_bonus;
    /**
     * Stays true until a tick runs to its end without throwing, so bonuses already present when
     * polling starts never trigger the sound.
     */
    private Boolean first=true;

    @Override
    public void onCreate(){
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The intent must carry extras; getInt returns 0 when "level" is absent.
        Bundle extras = intent.getExtras();
        gameKey = extras.getString("gameKey");
        level = extras.getInt("level");

        // Each start replaces the previous schedule.
        stopPolling();
        // Seconds between ticks; the first tick runs at once.
        pollPeriodically(DataHolder.refresh_rate);

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        Log.d("GamePuzzleService","onDestroy");
        stopPolling();
        // Interrupts any running tick and frees the scheduler thread for good.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public class LocalBinder extends Binder {
        GamePuzzleDiscoverService getService() {
            // Return this service instance so clients can call public methods
            return GamePuzzleDiscoverService.this;
        }
    }

    final Runnable poller = new Runnable() {
        public void run() {
            try {
                // A new intent per tick keeps extras such as MSG_STATUS from carrying over between
                // broadcasts.
                Intent intent = new Intent(INIT_RESULT);

                Hashtable header = new Hashtable();
                // The ID token is read anew from DataHolder.account, so a refresh made in an
                // earlier tick takes effect.
                header.put("jwt-token",DataHolder.account.getIdToken());

                JSONObject json = getJSONObjectFromURI("/game-puzzle-status?gameKey=" + gameKey + "&level=" + level + "&type=discover&locale=" + DataHolder.locale,header);

                // optString gives "" for a missing "result", so only an explicit token_timeout
                // triggers the refresh.
                if(json.optString("result").equals("token_timeout")){
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                            .build();

                    GoogleApiClient mGoogleSignInClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                    try {
                        if (mGoogleSignInClient.blockingConnect().isSuccess()) {
                            // This blocking wait is possible only because poller runs on the
                            // scheduler thread.
                            GoogleSignInResult res = Auth.GoogleSignInApi.silentSignIn(mGoogleSignInClient).await();
                            if (res.isSuccess() && res.getSignInAccount() != null) {
                                DataHolder.account = res.getSignInAccount();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mGoogleSignInClient.disconnect();
                    }
                    // The retry uses whatever account DataHolder holds after the attempt. If the
                    // token has still expired, result is not "ok" and the else branch below
                    // forwards the reply and stops.
                    header.put("jwt-token",DataHolder.account.getIdToken());
                    json = getJSONObjectFromURI("/game-puzzle-status?gameKey=" + gameKey + "&level=" + level + "&type=discover&locale=" + DataHolder.locale, header);
                }

                // A missing "result" throws to the catch, so the tick is dropped, first is
                // unchanged and polling continues.
                if(json.getString("result").equals("ok")){
                    if (json.has("end")) {
                        // The server's "end" string is passed through unchanged as the status,
                        // with the full response in MSG_RESULT.
                        intent.putExtra(MSG_STATUS, json.getString("end"));
                        intent.putExtra(MSG_RESULT, json.toString());
                        broadcaster.sendBroadcast(intent);
                        stopPolling();
                        stopSelf();
                    } else {
                        boolean puzzle = false;

                        // A change means other_puzzle is present and either its length differs
                        // from other_dixes or other_bonus's text differs from the last record.
                        // Example: the first reply with other_puzzle [] and other_bonus []
                        // compares "[]" with null, so it counts as a change. Whenever other_puzzle
                        // is present, other_bonus must be too, or getJSONArray throws and the tick
                        // is dropped.
                        if(json.has("other_puzzle")&&(json.getJSONArray("other_puzzle").length() != other_dixes || !json.getJSONArray("other_bonus").toString().equals(other_bonus))) {
                            puzzle = true;
                            //Sonar
                            if(!first && other_bonus != null) {
                                JSONArray bonus = new JSONArray(other_bonus);
                                Boolean newBonus = false;
                                // newBonus becomes true when any id in the new other_bonus is
                                // missing from the old list. Example: old [3,5], new [5,7] gives
                                // true because of 7; new [5] gives false, since removals never
                                // count. Entries are read with getInt, so they must be integers.
                                for(int i=0; i<json.getJSONArray("other_bonus").length();i++){
                                    Boolean bonusKnown =false;
                                    for(int j=0; j<bonus.length();j++){
                                        if(bonus.getInt(j)==json.getJSONArray("other_bonus").getInt(i)) {
                                            bonusKnown = true;
                                        }
                                    }
                                    if(!bonusKnown){
                                        newBonus = true;
                                    }
                                }

                                if (newBonus) {
                                        // Plays a resource of this package on the ring stream.
                                        // prepareAsync returns at once, and the listeners start
                                        // the player when ready and release it on completion, so
                                        // the tick never waits for the sound.
                                        MediaPlayer mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setDataSource(GamePuzzleDiscoverService.this, Uri.parse("android.resource://" + getPackageName() + "/2131558412"));
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                        mediaPlayer.prepareAsync();
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mp.start();
                                            }
                                        });
                                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.release();
                                            }
                                        });
                                }
                            }

                            // The baseline moves only when a change was found, and the next tick
                            // compares against it.
                            other_dixes = json.getJSONArray("other_puzzle").length();
                            other_bonus = json.getJSONArray("other_bonus").toString();
                        }

                        // When a change was also found, the status becomes the event followed by
                        // "+puzzle"; for example, event "A" gives STATUS "A+puzzle".
                        if (json.has("event")) {
                            intent.putExtra(MSG_RESULT, json.toString());
                            if (puzzle){
                                intent.putExtra(MSG_STATUS, json.getString("event") + "+puzzle");
                            } else {
                                intent.putExtra(MSG_STATUS, json.getString("event"));
                            }
                            broadcaster.sendBroadcast(intent);
                        } else if (puzzle){
                            intent.putExtra(MSG_RESULT, json.toString());
                            intent.putExtra(MSG_STATUS, "puzzle");
                            broadcaster.sendBroadcast(intent);
                        }
                    }
                }else{
                    // STATUS is set only when "end" exists, so receivers may get MSG_RESULT with
                    // no status before polling and the service stop.
                    if (json.has("end")) {
                        intent.putExtra(MSG_STATUS, json.getString("end"));
                    }
                    intent.putExtra(MSG_RESULT, json.toString());
                    broadcaster.sendBroadcast(intent);
                    stopPolling();
                    stopSelf();
                }

                // Reached only by ticks that did not throw, including the ones that just stopped
                // the service.
                first=false;

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * refresh is in seconds. Call stopPolling before this, or the earlier schedule loses its
     * handle and keeps running.
     */
    public synchronized void pollPeriodically(long refresh) {
        pollerHandle = scheduler.scheduleAtFixedRate(poller,0, refresh, TimeUnit.SECONDS);
    }

    /**
     * poller calls this on itself; cancel(true) then interrupts the current thread, but the rest
     * of that tick does not block, so it still runs to its end.
     */
    public synchronized void stopPolling() {
        if(pollerHandle != null){
            pollerHandle.cancel(true);
        }
        pollerHandle = null;
    }

    /**
     * The path is appended to DataHolder.dixeIO. On any failure the shared address switches to the
     * other configured server and the request is retried once, and the switch lasts for later
     * calls and for the other service.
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
     * Header-less form of the same failover; a second failure propagates.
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
     * Keys and values must be Strings, since both are cast before being added as request
     * properties.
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
     * The read runs on its own pool while a watchdog cancels it after 5000 ms, so handler.get
     * either returns the body or throws (CancellationException on timeout, ExecutionException on a
     * read error).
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
                    // The added newlines are whitespace to the JSON parser and change nothing in
                    // the result.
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
        // Removes the pending watchdog once the body has arrived, so it cannot disconnect a
        // finished request, and lets the pool's threads end.
        executor.shutdownNow();

        // Only a JSON object body parses here; anything else throws JSONException, which starts
        // the server failover in getJSONObjectFromURI.
        return new JSONObject(jsonString);
    }

    /**
     * The 15 s connect and 10 s read timeouts exceed the 5 s watchdog, so in practice the watchdog
     * bounds each request.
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
